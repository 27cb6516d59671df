/*
 * Gives typed access to the views of the activity_standalone_player layout, whose root is a
 * FrameLayout. inflate builds the tree and hands its root to bind. bind finds five required
 * children by id: a button container, two Buttons, an inner FrameLayout and a title TextView. It
 * either returns a binding holding all of them or throws, naming the first view it could not find.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

/**
 * Generated ViewBinding for activity_standalone_player.xml
 */
public final class ActivityStandalonePlayerBinding implements ViewBinding {
  /**
   * bind casts whatever root it receives to FrameLayout, so the layout root must be a FrameLayout
   * or a subclass.
   */
  private final FrameLayout rootView;

  public final LinearLayout buttonsContainer;

  public final Button closeButton;

  public final Button playAgainButton;

  public final FrameLayout standaloneContainer;

  public final TextView videoTitleText;

  /**
   * The constructor is reachable only from bind, so every field is filled with a view that was
   * actually found.
   */
  private ActivityStandalonePlayerBinding(FrameLayout rootView, LinearLayout buttonsContainer,
      Button closeButton, Button playAgainButton, FrameLayout standaloneContainer,
      TextView videoTitleText) {
    this.rootView = rootView;
    this.buttonsContainer = buttonsContainer;
    this.closeButton = closeButton;
    this.playAgainButton = playAgainButton;
    this.standaloneContainer = standaloneContainer;
    this.videoTitleText = videoTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStandalonePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with a null parent means the root's layout params from the XML are not applied
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStandalonePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but the false flag keeps inflate returning the root
    // itself. Attaching happens through addView only when it is requested.
    View root = inflater.inflate(R.layout.activity_standalone_player, parent, false);
    // Requires a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStandalonePlayerBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the shared throw, with id holding
    // the id that failed. Lookups run in field order, so with both buttons missing, only
    // close_button is reported.
    missingId: {
      id = R.id.buttons_container;
      LinearLayout buttonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.play_again_button;
      Button playAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (playAgainButton == null) {
        break missingId;
      }

      id = R.id.standalone_container;
      FrameLayout standaloneContainer = ViewBindings.findChildViewById(rootView, id);
      if (standaloneContainer == null) {
        break missingId;
      }

      id = R.id.video_title_text;
      TextView videoTitleText = ViewBindings.findChildViewById(rootView, id);
      if (videoTitleText == null) {
        break missingId;
      }

      // The cast cannot fail on the lookups above, only on the type of the root.
      return new ActivityStandalonePlayerBinding((FrameLayout) rootView, buttonsContainer,
          closeButton, playAgainButton, standaloneContainer, videoTitleText);
    }
    // The numeric id is converted to its resource name so that the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
