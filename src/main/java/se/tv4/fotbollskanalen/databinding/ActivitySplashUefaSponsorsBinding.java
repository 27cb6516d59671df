/*
 * Gives typed access to the views of the activity_splash_uefa_sponsors layout. Both inflate
 * overloads build the view tree and then pass its root to bind, and bind is also the entry point
 * for a root that was inflated elsewhere. bind looks up ten required child views by id and stores
 * them in public final fields, together with the ConstraintLayout root. Because every path goes
 * through bind, the same missing-view check applies however the layout was created.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

/**
 * Generated ViewBinding for activity_splash_uefa_sponsors.xml
 */
public final class ActivitySplashUefaSponsorsBinding implements ViewBinding {
  /**
   * The root of the inflated tree. bind casts the view it receives to ConstraintLayout, so a root
   * of any other type fails with ClassCastException.
   */
  private final ConstraintLayout rootView;

  public final ImageView imageView3;

  public final ImageView imageView4;

  public final ImageView imageView5;

  public final ImageView imageView6;

  public final LinearLayout linearLayout;

  public final LinearLayout linearlayout1;

  public final LinearLayout linearlayout2;

  public final ImageView logoImageView;

  public final TextView sponsorTextView;

  public final TextView sponsoredByTextView;

  /**
   * The constructor is private, so instances come only from bind, after each of the ten lookups
   * has found its view.
   */
  private ActivitySplashUefaSponsorsBinding(ConstraintLayout rootView, ImageView imageView3,
      ImageView imageView4, ImageView imageView5, ImageView imageView6, LinearLayout linearLayout,
      LinearLayout linearlayout1, LinearLayout linearlayout2, ImageView logoImageView,
      TextView sponsorTextView, TextView sponsoredByTextView) {
    this.rootView = rootView;
    this.imageView3 = imageView3;
    this.imageView4 = imageView4;
    this.imageView5 = imageView5;
    this.imageView6 = imageView6;
    this.linearLayout = linearLayout;
    this.linearlayout1 = linearlayout1;
    this.linearlayout2 = linearlayout2;
    this.logoImageView = logoImageView;
    this.sponsorTextView = sponsorTextView;
    this.sponsoredByTextView = sponsoredByTextView;
  }

  /**
   * Returns the same object that was passed to bind, for setContentView or for adding to a
   * container.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching. The root therefore gets no layout
   * params from a parent.
   */
  @NonNull
  public static ActivitySplashUefaSponsorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashUefaSponsorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root can get layout params from it. The attach flag is false
    // here so that inflate returns the layout root itself rather than parent; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.activity_splash_uefa_sponsors, parent, false);
    // A true attachToParent needs a non-null parent; with a null parent, addView would be called
    // on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashUefaSponsorsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below. id still holds the
    // last id tried, so the message names the first missing view in this order. For example, if
    // imageView3 exists but imageView4 does not, the error names imageView4 and the later ids are
    // never checked.
    missingId: {
      id = R.id.imageView3;
      // findChildViewById searches the views below rootView and returns null when no view has this
      // id.
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.imageView6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.linearlayout_1;
      LinearLayout linearlayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearlayout1 == null) {
        break missingId;
      }

      id = R.id.linearlayout_2;
      LinearLayout linearlayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearlayout2 == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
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

      // Reached only when all ten lookups succeeded.
      return new ActivitySplashUefaSponsorsBinding((ConstraintLayout) rootView, imageView3,
          imageView4, imageView5, imageView6, linearLayout, linearlayout1, linearlayout2,
          logoImageView, sponsorTextView, sponsoredByTextView);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
