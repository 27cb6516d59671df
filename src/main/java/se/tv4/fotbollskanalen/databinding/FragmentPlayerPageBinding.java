/*
 * Gives typed access to the views of the fragment_player_page layout, whose root is the app's own
 * SwipeRefreshLayout. inflate builds the tree and delegates to bind. bind finds a
 * PlayerContainerLayout and two RelativeLayout containers, and wraps the included playlist layout
 * in its own PlayListViewBinding. The root also serves as the swipeRefresh field, so rootView and
 * swipeRefresh are the same object.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;
import se.tv4.fotbollskanalen.player.PlayerContainerLayout;
import se.tv4.fotbollskanalen.widgets.SwipeRefreshLayout;

/**
 * Generated ViewBinding for fragment_player_page.xml
 */
public final class FragmentPlayerPageBinding implements ViewBinding {
  /**
   * The SwipeRefreshLayout root; getRoot returns it.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final PlayerContainerLayout playerPageConstraintLayout;

  /**
   * A nested binding for the included playlist layout, rather than a plain view.
   */
  @NonNull
  public final PlayListViewBinding playlist;

  /**
   * The same object as rootView, exposed under the layout root's id.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final RelativeLayout videoPlayerContainer;

  @NonNull
  public final RelativeLayout webContainer;

  /**
   * Private; only bind calls it, after every lookup has succeeded.
   */
  private FragmentPlayerPageBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull PlayerContainerLayout playerPageConstraintLayout, @NonNull PlayListViewBinding playlist,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull RelativeLayout videoPlayerContainer,
      @NonNull RelativeLayout webContainer) {
    this.rootView = rootView;
    this.playerPageConstraintLayout = playerPageConstraintLayout;
    this.playlist = playlist;
    this.swipeRefresh = swipeRefresh;
    this.videoPlayerContainer = videoPlayerContainer;
    this.webContainer = webContainer;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerPageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root's XML layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent provides layout params, and attaching is done by addView so that the root reaches
    // bind.
    View root = inflater.inflate(R.layout.fragment_player_page, parent, false);
    // When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerPageBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out to the throw, and id names the view that was missing. The
    // playlist check happens before the container checks, so a missing playlist is reported ahead
    // of a missing videoPlayerContainer.
    missingId: {
      id = R.id.playerPageConstraintLayout;
      PlayerContainerLayout playerPageConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (playerPageConstraintLayout == null) {
        break missingId;
      }

      id = R.id.playlist;
      // Found as a plain View because it is handed to PlayListViewBinding.bind rather than stored
      // directly.
      View playlist = ViewBindings.findChildViewById(rootView, id);
      if (playlist == null) {
        break missingId;
      }
      // The playlist's own binding is built here, before videoPlayerContainer and webContainer are
      // checked.
      PlayListViewBinding binding_playlist = PlayListViewBinding.bind(playlist);

      // The root is used as swipeRefresh without a lookup, so this cast fails with
      // ClassCastException if the root is not this SwipeRefreshLayout type.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.videoPlayerContainer;
      RelativeLayout videoPlayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayerContainer == null) {
        break missingId;
      }

      id = R.id.webContainer;
      RelativeLayout webContainer = ViewBindings.findChildViewById(rootView, id);
      if (webContainer == null) {
        break missingId;
      }

      // Passes the root twice, once as rootView and once as swipeRefresh.
      return new FragmentPlayerPageBinding((SwipeRefreshLayout) rootView,
          playerPageConstraintLayout, binding_playlist, swipeRefresh, videoPlayerContainer,
          webContainer);
    }
    // Resolves the failing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
