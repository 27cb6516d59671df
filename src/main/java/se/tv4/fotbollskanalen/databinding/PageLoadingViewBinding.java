/*
 * Holds the root FrameLayout of the page_loading_view layout. It is the only view this binding
 * exposes, because no child is looked up by ID. Both inflate overloads end in bind.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import se.tv4.fotbollskanalen.R;

public final class PageLoadingViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private PageLoadingViewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageLoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageLoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.page_loading_view, parent, false);
    // Attaching happens in this step rather than in the inflater. When attachToParent is true, a
    // null parent fails here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageLoadingViewBinding bind(@NonNull View rootView) {
    // No child lookup runs that could fail first, so null is checked here. A root that is not a
    // FrameLayout fails instead at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new PageLoadingViewBinding((FrameLayout) rootView);
  }
}
