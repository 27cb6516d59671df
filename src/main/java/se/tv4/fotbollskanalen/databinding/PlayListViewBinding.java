/*
 * Binds the play_list_view layout. Its ConstraintLayout root doubles as the playlistSheet field,
 * and it must contain a RecyclerView and a Button under the IDs playListRecyclerView and
 * showBrowserButton. inflate builds the view tree and defers to bind, which fills the fields or
 * throws a NullPointerException naming the first absent ID.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

public final class PlayListViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView playListRecyclerView;

  @NonNull
  public final ConstraintLayout playlistSheet;

  @NonNull
  public final Button showBrowserButton;

  private PlayListViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView playListRecyclerView, @NonNull ConstraintLayout playlistSheet,
      @NonNull Button showBrowserButton) {
    this.rootView = rootView;
    this.playListRecyclerView = playListRecyclerView;
    this.playlistSheet = playlistSheet;
    this.showBrowserButton = showBrowserButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayListViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.play_list_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayListViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.playListRecyclerView;
      RecyclerView playListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (playListRecyclerView == null) {
        break missingId;
      }

      // The sheet is the root itself rather than a looked-up child, so playlistSheet and getRoot()
      // return the same object. This step cannot fail, and it leaves id unchanged.
      ConstraintLayout playlistSheet = (ConstraintLayout) rootView;

      id = R.id.showBrowserButton;
      Button showBrowserButton = ViewBindings.findChildViewById(rootView, id);
      if (showBrowserButton == null) {
        break missingId;
      }

      return new PlayListViewBinding((ConstraintLayout) rootView, playListRecyclerView,
          playlistSheet, showBrowserButton);
    }
    // Reached only through a break. getResourceName turns the integer ID into its full resource
    // name, such as the name of showBrowserButton when that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
