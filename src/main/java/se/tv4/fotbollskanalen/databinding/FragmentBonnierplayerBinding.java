/*
 * Gives typed access to the views of the fragment_bonnierplayer layout: a ConstraintLayout root
 * holding a ComposeView player, a FrameLayout used as the close control, and a rotate hint made of
 * a LinearLayout with an ImageView, plus a toolbar. inflate creates the tree and delegates to
 * bind. bind looks up the five children by id and fails with NullPointerException naming the first
 * one it cannot find.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

/**
 * Generated ViewBinding for fragment_bonnierplayer.xml
 */
public final class FragmentBonnierplayerBinding implements ViewBinding {
  /**
   * Set from the view passed to bind, cast to ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  /**
   * A FrameLayout rather than a Button, so click handling and styling are applied to the whole
   * frame.
   */
  public final FrameLayout closeButton;

  /**
   * A ComposeView, so the player's content is set through Compose on this view rather than through
   * child views in the XML.
   */
  public final ComposeView playerView;

  public final ImageView rotateHintImageView;

  public final LinearLayout rotateHintView;

  public final LinearLayout toolbar;

  /**
   * Private; the only caller is bind, which guarantees that each argument is a found view.
   */
  private FragmentBonnierplayerBinding(ConstraintLayout rootView, FrameLayout closeButton,
      ComposeView playerView, ImageView rotateHintImageView, LinearLayout rotateHintView,
      LinearLayout toolbar) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.playerView = playerView;
    this.rotateHintImageView = rotateHintImageView;
    this.rotateHintView = rotateHintView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBonnierplayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBonnierplayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attaching is handled by addView so that the root, not
    // parent, reaches bind.
    View root = inflater.inflate(R.layout.fragment_bonnierplayer, parent, false);
    // When attaching, parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBonnierplayerBinding bind(@NonNull View rootView) {
    int id;
    // Any missing view breaks to the throw after the block. id keeps the failing id, so if
    // playerView is absent the message names playerView even when later views are absent too.
    missingId: {
      id = R.id.closeButton;
      FrameLayout closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.playerView;
      // The lookup result is typed as ComposeView; a view with this id of another type fails at
      // this assignment with ClassCastException.
      ComposeView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.rotate_hint_image_view;
      ImageView rotateHintImageView = ViewBindings.findChildViewById(rootView, id);
      if (rotateHintImageView == null) {
        break missingId;
      }

      id = R.id.rotate_hint_view;
      LinearLayout rotateHintView = ViewBindings.findChildViewById(rootView, id);
      if (rotateHintView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All five views were found to get here; only the root cast remains as a way to fail.
      return new FragmentBonnierplayerBinding((ConstraintLayout) rootView, closeButton, playerView,
          rotateHintImageView, rotateHintView, toolbar);
    }
    // The id is resolved to its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
