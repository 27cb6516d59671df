/*
 * Gives typed access to the more_popup_menu layout: a ScrollView root wrapping one LinearLayout.
 * inflate creates the tree and passes its root to bind. bind finds the LinearLayout by id and
 * throws NullPointerException naming that id if it is absent.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

/**
 * Generated ViewBinding for more_popup_menu.xml
 */
public final class MorePopupMenuBinding implements ViewBinding {
  /**
   * The ScrollView root; bind casts the given view to it.
   */
  private final ScrollView rootView;

  /**
   * The LinearLayout inside the ScrollView, where menu entries can be added.
   */
  public final LinearLayout morePopupMenuLayout;

  private MorePopupMenuBinding(ScrollView rootView, LinearLayout morePopupMenuLayout) {
    this.rootView = rootView;
    this.morePopupMenuLayout = morePopupMenuLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MorePopupMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's XML layout params are not applied to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MorePopupMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives layout params, and attaching is done separately so that the root reaches bind.
    View root = inflater.inflate(R.layout.more_popup_menu, parent, false);
    // Attaching requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MorePopupMenuBinding bind(@NonNull View rootView) {
    // With only one view to find, the failure is handled inline instead of through a labeled
    // block.
    int id;

    id = R.id.more_popup_menu_layout;
    LinearLayout morePopupMenuLayout = ViewBindings.findChildViewById(rootView, id);
    if (morePopupMenuLayout == null) {
      // getResourceName gives the readable name of the missing id.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new MorePopupMenuBinding((ScrollView) rootView, morePopupMenuLayout);
  }
}
