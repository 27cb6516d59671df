/*
 * Holds typed, final references to the views of the activity_main layout so callers skip repeated
 * id lookups. An instance comes from inflate, which inflates the layout and hands the new root to
 * bind, or from bind directly on an existing tree. bind looks up every required child by id in a
 * fixed order. It either returns a fully populated binding or throws naming the first id it could
 * not find, so a binding never holds a null view.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import se.tv4.fotbollskanalen.R;
import se.tv4.fotbollskanalen.widgets.NonSwipeableViewPager;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top-level view returned by getRoot; bind casts the root to RelativeLayout, so a layout with
   * another root type fails in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final LinearLayout bottomNavigationContainer;

  @NonNull
  public final BottomNavigationView bottomNavigationView;

  @NonNull
  public final TextView castConnectingTextView;

  @NonNull
  public final LinearLayout castConnectingView;

  @NonNull
  public final FrameLayout castMiniControllerContainer;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbarLayout;

  /**
   * Same object as rootView: bind takes it from the root itself rather than a child lookup, so it
   * is never reported missing.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final View contentOverlay;

  @NonNull
  public final FrameLayout homeButton;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ConstraintLayout selectTextSizeBottomSheet;

  @NonNull
  public final ComposeView selectTextSizeComposeView;

  @NonNull
  public final TextView systemText;

  @NonNull
  public final ConstraintLayout targetVideoContainer;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final FrameLayout videoContainer;

  @NonNull
  public final NonSwipeableViewPager viewPager;

  /**
   * Private, so instances come only from bind, after every argument has been found non-null; it
   * only stores references.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull AppBarLayout appBarLayout,
      @NonNull LinearLayout bottomContainer, @NonNull LinearLayout bottomNavigationContainer,
      @NonNull BottomNavigationView bottomNavigationView, @NonNull TextView castConnectingTextView,
      @NonNull LinearLayout castConnectingView, @NonNull FrameLayout castMiniControllerContainer,
      @NonNull CollapsingToolbarLayout collapsingToolbarLayout, @NonNull RelativeLayout container,
      @NonNull View contentOverlay, @NonNull FrameLayout homeButton,
      @NonNull ImageView image, @NonNull ProgressBar progressBar,
      @NonNull ConstraintLayout selectTextSizeBottomSheet,
      @NonNull ComposeView selectTextSizeComposeView, @NonNull TextView systemText,
      @NonNull ConstraintLayout targetVideoContainer, @NonNull Toolbar toolbar,
      @NonNull TextView toolbarTitle, @NonNull FrameLayout videoContainer,
      @NonNull NonSwipeableViewPager viewPager) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.bottomContainer = bottomContainer;
    this.bottomNavigationContainer = bottomNavigationContainer;
    this.bottomNavigationView = bottomNavigationView;
    this.castConnectingTextView = castConnectingTextView;
    this.castConnectingView = castConnectingView;
    this.castMiniControllerContainer = castMiniControllerContainer;
    this.collapsingToolbarLayout = collapsingToolbarLayout;
    this.container = container;
    this.contentOverlay = contentOverlay;
    this.homeButton = homeButton;
    this.image = image;
    this.progressBar = progressBar;
    this.selectTextSizeBottomSheet = selectTextSizeBottomSheet;
    this.selectTextSizeComposeView = selectTextSizeComposeView;
    this.systemText = systemText;
    this.targetVideoContainer = targetVideoContainer;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.videoContainer = videoContainer;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, inflation ignores the root's layout params and nothing is attached; the caller
   * must add getRoot to a view tree.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent only supplies layout params and the
    // call returns the layout root rather than the parent; addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end in bind, so a layout lacking any required id fails right after
    // inflation, and when attached the root is already in the parent by then.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Set before each lookup so that after a break it still holds the id that failed; the error
    // path reads it.
    int id;
    // Labeled block as an early exit: any failed lookup breaks to the throw below, while success
    // returns from inside, so the lines after the block run only on failure.
    missingId: {
      id = R.id.appBarLayout;
      // Searches below rootView for this id; null means the layout lacks the view and ends the
      // bind.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottomContainer;
      LinearLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.bottomNavigationContainer;
      LinearLayout bottomNavigationContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationContainer == null) {
        break missingId;
      }

      id = R.id.bottomNavigationView;
      BottomNavigationView bottomNavigationView = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationView == null) {
        break missingId;
      }

      id = R.id.castConnectingTextView;
      TextView castConnectingTextView = ViewBindings.findChildViewById(rootView, id);
      if (castConnectingTextView == null) {
        break missingId;
      }

      id = R.id.castConnectingView;
      LinearLayout castConnectingView = ViewBindings.findChildViewById(rootView, id);
      if (castConnectingView == null) {
        break missingId;
      }

      id = R.id.castMiniControllerContainer;
      FrameLayout castMiniControllerContainer = ViewBindings.findChildViewById(rootView, id);
      if (castMiniControllerContainer == null) {
        break missingId;
      }

      id = R.id.collapsingToolbarLayout;
      CollapsingToolbarLayout collapsingToolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbarLayout == null) {
        break missingId;
      }

      // The root itself serves as container with no lookup; a root that is not a RelativeLayout
      // throws ClassCastException here, after the first eight lookups succeed, instead of the
      // missing-id error.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.contentOverlay;
      View contentOverlay = ViewBindings.findChildViewById(rootView, id);
      if (contentOverlay == null) {
        break missingId;
      }

      id = R.id.homeButton;
      FrameLayout homeButton = ViewBindings.findChildViewById(rootView, id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The resource id is snake_case while the field is camelCase, so search the layout for
      // select_text_size_bottom_sheet rather than the field name; the same holds for the next
      // lookup.
      id = R.id.select_text_size_bottom_sheet;
      ConstraintLayout selectTextSizeBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (selectTextSizeBottomSheet == null) {
        break missingId;
      }

      id = R.id.select_text_size_compose_view;
      ComposeView selectTextSizeComposeView = ViewBindings.findChildViewById(rootView, id);
      if (selectTextSizeComposeView == null) {
        break missingId;
      }

      id = R.id.systemText;
      TextView systemText = ViewBindings.findChildViewById(rootView, id);
      if (systemText == null) {
        break missingId;
      }

      id = R.id.targetVideoContainer;
      ConstraintLayout targetVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (targetVideoContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarTitle;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.viewPager;
      NonSwipeableViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only when all twenty lookups found a view; the root is cast again to fill the
      // private rootView field.
      return new ActivityMainBinding((RelativeLayout) rootView, appBarLayout, bottomContainer,
          bottomNavigationContainer, bottomNavigationView, castConnectingTextView,
          castConnectingView, castMiniControllerContainer, collapsingToolbarLayout, container,
          contentOverlay, homeButton, image, progressBar, selectTextSizeBottomSheet,
          selectTextSizeComposeView, systemText, targetVideoContainer, toolbar, toolbarTitle,
          videoContainer, viewPager);
    }
    // Turns the failing numeric id into its resource name for the message; e.g. if only toolbar is
    // absent, sixteen lookups succeed, the seventeenth fails with id equal to R.id.toolbar, and
    // the exception names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported; later ids are never checked, so restoring one view
    // may surface the next missing one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
