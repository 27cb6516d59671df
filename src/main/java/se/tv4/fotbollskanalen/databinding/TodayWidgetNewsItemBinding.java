/*
 * Binds the today_widget_news_item layout: a RelativeLayout root, which also serves as
 * rlContainer, holding an ImageView and TextViews with IDs tv_category, tv_date and tv_title. bind
 * looks up the four children in that order and builds the binding, or throws a
 * NullPointerException naming the first missing ID. The inflate overloads create the view tree and
 * then call bind.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

public final class TodayWidgetNewsItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final RelativeLayout rlContainer;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvTitle;

  private TodayWidgetNewsItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivPreview,
      @NonNull RelativeLayout rlContainer, @NonNull TextView tvCategory, @NonNull TextView tvDate,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivPreview = ivPreview;
    this.rlContainer = rlContainer;
    this.tvCategory = tvCategory;
    this.tvDate = tvDate;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TodayWidgetNewsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TodayWidgetNewsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view here. The optional addView below does that, and it needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.today_widget_news_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TodayWidgetNewsItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_preview;
      // If iv_preview is absent, the block ends at once and the later TextViews are never checked.
      // The message therefore names iv_preview even when other views are missing too.
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      // rlContainer is the root itself, not a child lookup, so it cannot be missing and id still
      // holds iv_preview here. rlContainer and getRoot() return the same object.
      RelativeLayout rlContainer = (RelativeLayout) rootView;

      id = R.id.tv_category;
      TextView tvCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCategory == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new TodayWidgetNewsItemBinding((RelativeLayout) rootView, ivPreview, rlContainer,
          tvCategory, tvDate, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
