/*
 * View binding for the player_view layout, whose root is the InitialAspectRatioPlayerView itself.
 * inflate expands the layout unattached, adds it to the parent only when asked, and passes the
 * root to bind. bind looks up no children, so getRoot and player give the same view.
 */
package se.tv4.nordicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import se.tv4.nordicplayer.R;
import se.tv4.nordicplayer.view.InitialAspectRatioPlayerView;

public final class PlayerViewBinding implements ViewBinding {
  @NonNull
  private final InitialAspectRatioPlayerView rootView;

  @NonNull
  public final InitialAspectRatioPlayerView player;

  private PlayerViewBinding(@NonNull InitialAspectRatioPlayerView rootView,
      @NonNull InitialAspectRatioPlayerView player) {
    this.rootView = rootView;
    this.player = player;
  }

  @Override
  @NonNull
  public InitialAspectRatioPlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.player_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast directly, so a layout whose root is any other view type fails here with
    // ClassCastException.
    InitialAspectRatioPlayerView player = (InitialAspectRatioPlayerView) rootView;

    return new PlayerViewBinding((InitialAspectRatioPlayerView) rootView, player);
  }
}
