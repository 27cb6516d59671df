/*
 * Gives typed access to the views of the fragment_next_content layout: a back image, a
 * cancel-countdown text, a play control built from an ImageView inside a FrameLayout, a
 * ProgressBar and a title text, all under a ConstraintLayout root. inflate creates the view tree
 * and passes the root to bind. bind resolves each of the six children by id in a fixed order and
 * either builds the binding or throws NullPointerException naming the first id that was not found.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

/**
 * Generated ViewBinding for fragment_next_content.xml
 */
public final class FragmentNextContentBinding implements ViewBinding {
  /**
   * The root that was passed to bind, cast to ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  public final ImageView backImageView;

  public final TextView cancelCountdownTextView;

  /**
   * Typed as ImageView although it acts as the play control, so clicks are attached to the image
   * itself.
   */
  public final ImageView nextPlayButton;

  public final FrameLayout nextPlayView;

  /**
   * The ProgressBar from the layout; its range and progress are whatever the caller sets on it.
   */
  public final ProgressBar nextProgressBar;

  public final TextView titleTextView;

  /**
   * Private; bind is its only caller and passes only views it has found.
   */
  private FragmentNextContentBinding(ConstraintLayout rootView, ImageView backImageView,
      TextView cancelCountdownTextView, ImageView nextPlayButton, FrameLayout nextPlayView,
      ProgressBar nextProgressBar, TextView titleTextView) {
    this.rootView = rootView;
    this.backImageView = backImageView;
    this.cancelCountdownTextView = cancelCountdownTextView;
    this.nextPlayButton = nextPlayButton;
    this.nextPlayView = nextPlayView;
    this.nextProgressBar = nextProgressBar;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNextContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's XML layout params are not applied to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNextContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lends layout params while the false flag keeps the returned view the layout root;
    // attaching happens below only on request.
    View root = inflater.inflate(R.layout.fragment_next_content, parent, false);
    // A true flag with a null parent would call addView on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNextContentBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks to the throw that follows the block, with id left at the failing
    // id. Lookups run top to bottom, so with both nextPlayView and titleTextView missing, only
    // nextPlayView is reported.
    missingId: {
      id = R.id.backImageView;
      ImageView backImageView = ViewBindings.findChildViewById(rootView, id);
      if (backImageView == null) {
        break missingId;
      }

      id = R.id.cancelCountdownTextView;
      TextView cancelCountdownTextView = ViewBindings.findChildViewById(rootView, id);
      if (cancelCountdownTextView == null) {
        break missingId;
      }

      id = R.id.nextPlayButton;
      ImageView nextPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (nextPlayButton == null) {
        break missingId;
      }

      id = R.id.nextPlayView;
      FrameLayout nextPlayView = ViewBindings.findChildViewById(rootView, id);
      if (nextPlayView == null) {
        break missingId;
      }

      id = R.id.nextProgressBar;
      ProgressBar nextProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (nextProgressBar == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Reached only after all six views were found.
      return new FragmentNextContentBinding((ConstraintLayout) rootView, backImageView,
          cancelCountdownTextView, nextPlayButton, nextPlayView, nextProgressBar, titleTextView);
    }
    // The numeric id is turned into a resource name so the exception identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
