/*
 * Gives typed access to the fragment_tab_group layout, which is a single FrameLayout. The same
 * view serves as both the root and the container field, so no child lookup is done and bind only
 * checks for null and casts.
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

/**
 * Generated ViewBinding for fragment_tab_group.xml
 */
public final class FragmentTabGroupBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * The same object as rootView, exposed under the name container for adding child content.
   */
  public final FrameLayout container;

  private FragmentTabGroupBinding(FrameLayout rootView, FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's XML layout params are not applied to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTabGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params, and attaching is done below only when it is requested.
    View root = inflater.inflate(R.layout.fragment_tab_group, parent, false);
    // A true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabGroupBinding bind(@NonNull View rootView) {
    // With no child lookup to fail, this explicit check is what turns a null root into a
    // NullPointerException naming rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container is the root itself, so a root that is not a FrameLayout fails here with
    // ClassCastException.
    FrameLayout container = (FrameLayout) rootView;

    return new FragmentTabGroupBinding((FrameLayout) rootView, container);
  }
}
