/*
 * Binds the profile_menu_item_action_layout layout: a FrameLayout root that must contain an
 * AvatarView with ID avatarView. The inflate overloads create the view and pass it to bind. bind
 * returns the binding, or throws a NullPointerException naming avatarView if that view is missing.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;
import se.tv4.fotbollskanalen.widgets.AvatarView;

public final class ProfileMenuItemActionLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  private ProfileMenuItemActionLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull AvatarView avatarView) {
    this.rootView = rootView;
    this.avatarView = avatarView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileMenuItemActionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileMenuItemActionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.profile_menu_item_action_layout, parent, false);
    // The view is added to the parent only when attachToParent is true, and in that case parent
    // must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileMenuItemActionLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // There is a single required child, so any failure message names avatarView. A root that is
      // not a FrameLayout fails instead with a ClassCastException at the constructor call.
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      return new ProfileMenuItemActionLayoutBinding((FrameLayout) rootView, avatarView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
