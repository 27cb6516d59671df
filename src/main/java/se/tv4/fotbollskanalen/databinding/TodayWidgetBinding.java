/*
 * Binds the today_widget layout: a RelativeLayout root with five FrameLayouts, a ListView, a
 * ProgressBar, a nested RelativeLayout and a TextView. bind looks up the nine child views one by
 * one and returns a binding only when all nine are present. Otherwise it stops at the first
 * missing view and puts its resource name in a NullPointerException. The inflate overloads create
 * the view tree and finish through bind.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

public final class TodayWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout flNetworkError;

  @NonNull
  public final FrameLayout flOpenApp;

  @NonNull
  public final FrameLayout flOpenPersonalization;

  @NonNull
  public final FrameLayout flRefresh;

  @NonNull
  public final FrameLayout flRefreshContainer;

  @NonNull
  public final ListView lvCollection;

  @NonNull
  public final ProgressBar pbRefresh;

  @NonNull
  public final RelativeLayout rlToolbar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this constructor, and only after every lookup has succeeded. As a result, each
   * public field is non-null for the life of the binding.
   */
  private TodayWidgetBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout flNetworkError, @NonNull FrameLayout flOpenApp,
      @NonNull FrameLayout flOpenPersonalization, @NonNull FrameLayout flRefresh,
      @NonNull FrameLayout flRefreshContainer, @NonNull ListView lvCollection,
      @NonNull ProgressBar pbRefresh, @NonNull RelativeLayout rlToolbar,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.flNetworkError = flNetworkError;
    this.flOpenApp = flOpenApp;
    this.flOpenPersonalization = flOpenPersonalization;
    this.flRefresh = flRefresh;
    this.flRefreshContainer = flRefreshContainer;
    this.lvCollection = lvCollection;
    this.pbRefresh = pbRefresh;
    this.rlToolbar = rlToolbar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TodayWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TodayWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout parameters. Adding the view to it happens in the
    // next step when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.today_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TodayWidgetBinding bind(@NonNull View rootView) {
    // id is overwritten before each lookup, so at the break it holds the ID that failed. The
    // lookups follow field order. For example, with both fl_refresh and tv_title missing, the
    // message names fl_refresh; once fl_refresh is present, the next call reports tv_title.
    int id;
    missingId: {
      id = R.id.fl_network_error;
      FrameLayout flNetworkError = ViewBindings.findChildViewById(rootView, id);
      if (flNetworkError == null) {
        break missingId;
      }

      id = R.id.fl_open_app;
      FrameLayout flOpenApp = ViewBindings.findChildViewById(rootView, id);
      if (flOpenApp == null) {
        break missingId;
      }

      id = R.id.fl_open_personalization;
      FrameLayout flOpenPersonalization = ViewBindings.findChildViewById(rootView, id);
      if (flOpenPersonalization == null) {
        break missingId;
      }

      id = R.id.fl_refresh;
      FrameLayout flRefresh = ViewBindings.findChildViewById(rootView, id);
      if (flRefresh == null) {
        break missingId;
      }

      id = R.id.fl_refresh_container;
      FrameLayout flRefreshContainer = ViewBindings.findChildViewById(rootView, id);
      if (flRefreshContainer == null) {
        break missingId;
      }

      id = R.id.lv_collection;
      ListView lvCollection = ViewBindings.findChildViewById(rootView, id);
      if (lvCollection == null) {
        break missingId;
      }

      id = R.id.pb_refresh;
      ProgressBar pbRefresh = ViewBindings.findChildViewById(rootView, id);
      if (pbRefresh == null) {
        break missingId;
      }

      id = R.id.rl_toolbar;
      RelativeLayout rlToolbar = ViewBindings.findChildViewById(rootView, id);
      if (rlToolbar == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast is checked only here. A root that is not a RelativeLayout throws a
      // ClassCastException, but only after all nine lookups succeed.
      return new TodayWidgetBinding((RelativeLayout) rootView, flNetworkError, flOpenApp,
          flOpenPersonalization, flRefresh, flRefreshContainer, lvCollection, pbRefresh, rlToolbar,
          tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
