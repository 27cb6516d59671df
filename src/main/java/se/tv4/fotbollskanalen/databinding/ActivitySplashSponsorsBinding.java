/*
 * Gives typed access to the four required views of the activity_splash_sponsors layout, whose root
 * is a ConstraintLayout. Both inflate overloads inflate that layout and delegate to bind. bind
 * resolves the ids one by one in a fixed order and throws on the first that is absent, so no field
 * is ever null.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

public final class ActivitySplashSponsorsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final ImageView sponsorCmoreImageView;

  @NonNull
  public final TextView sponsorTextView;

  @NonNull
  public final TextView sponsoredByTextView;

  /**
   * Only bind calls this, and only once every view has been found.
   */
  private ActivitySplashSponsorsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView logoImageView, @NonNull ImageView sponsorCmoreImageView,
      @NonNull TextView sponsorTextView, @NonNull TextView sponsoredByTextView) {
    this.rootView = rootView;
    this.logoImageView = logoImageView;
    this.sponsorCmoreImageView = sponsorCmoreImageView;
    this.sponsorTextView = sponsorTextView;
    this.sponsoredByTextView = sponsoredByTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashSponsorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashSponsorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes layout params because attachToRoot is false; addView
    // then attaches, and attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_splash_sponsors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashSponsorsBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the return and lands on the throw, with id left at the
    // lookup that failed.
    missingId: {
      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.sponsorCmoreImageView;
      ImageView sponsorCmoreImageView = ViewBindings.findChildViewById(rootView, id);
      if (sponsorCmoreImageView == null) {
        break missingId;
      }

      id = R.id.sponsorTextView;
      TextView sponsorTextView = ViewBindings.findChildViewById(rootView, id);
      if (sponsorTextView == null) {
        break missingId;
      }

      id = R.id.sponsoredByTextView;
      TextView sponsoredByTextView = ViewBindings.findChildViewById(rootView, id);
      if (sponsoredByTextView == null) {
        break missingId;
      }

      // The root is cast here, so a non-ConstraintLayout root throws ClassCastException rather
      // than the missing-id error.
      return new ActivitySplashSponsorsBinding((ConstraintLayout) rootView, logoImageView,
          sponsorCmoreImageView, sponsorTextView, sponsoredByTextView);
    }
    // E.g. a missing logoImageView fails the first lookup, and its resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
