/*
 * View binding for the ads_display layout. inflate expands the layout and hands its root to bind,
 * which looks up the single child it needs. When that child is absent, bind throws with the
 * child's resource name. The root FrameLayout itself serves as adUiClip, so getRoot and adUiClip
 * give the same view.
 */
package se.tv4.nordicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.nordicplayer.R;

public final class AdsDisplayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout adUiClip;

  @NonNull
  public final FrameLayout adUiContainer;

  private AdsDisplayBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout adUiClip,
      @NonNull FrameLayout adUiContainer) {
    this.rootView = rootView;
    this.adUiClip = adUiClip;
    this.adUiContainer = adUiContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdsDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdsDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached so that the layout's root, not the parent, is
    // returned; attaching is done by addView below, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.ads_display, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdsDisplayBinding bind(@NonNull View rootView) {
    int id;
    // This is a labelled block: a missing view breaks out to the error below, with id still
    // holding the ID that was looked up.
    missingId: {
      FrameLayout adUiClip = (FrameLayout) rootView;

      id = R.id.adUiContainer;
      FrameLayout adUiContainer = ViewBindings.findChildViewById(rootView, id);
      if (adUiContainer == null) {
        break missingId;
      }

      return new AdsDisplayBinding((FrameLayout) rootView, adUiClip, adUiContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
