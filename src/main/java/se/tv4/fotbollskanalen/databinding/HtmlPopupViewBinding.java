/*
 * Gives typed access to the html_popup_view layout: a RelativeLayout root holding a WebView and an
 * included loading spinner. inflate builds the tree and delegates to bind. bind wraps the spinner
 * in its own PageLoadingViewBinding and finds the WebView, throwing NullPointerException naming
 * the first of the two ids that is missing.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

/**
 * Generated ViewBinding for html_popup_view.xml
 */
public final class HtmlPopupViewBinding implements ViewBinding {
  private final RelativeLayout rootView;

  /**
   * A nested binding for the included loading layout, rather than a single view.
   */
  public final PageLoadingViewBinding htmlPopupViewSpinner;

  public final WebView htmlPopupViewWebview;

  /**
   * Private; bind is its only caller.
   */
  private HtmlPopupViewBinding(RelativeLayout rootView, PageLoadingViewBinding htmlPopupViewSpinner,
      WebView htmlPopupViewWebview) {
    this.rootView = rootView;
    this.htmlPopupViewSpinner = htmlPopupViewSpinner;
    this.htmlPopupViewWebview = htmlPopupViewWebview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlPopupViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's XML layout params are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlPopupViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params only; addView below attaches the root when asked.
    View root = inflater.inflate(R.layout.html_popup_view, parent, false);
    // parent must be non-null when attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlPopupViewBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks to the throw with id set to its id. The spinner is checked first, so
    // it is reported even if the WebView is also absent.
    missingId: {
      id = R.id.html_popup_view_spinner;
      View htmlPopupViewSpinner = ViewBindings.findChildViewById(rootView, id);
      if (htmlPopupViewSpinner == null) {
        break missingId;
      }
      // The spinner's binding is built before the WebView lookup, so it already exists when a
      // missing WebView causes the throw.
      PageLoadingViewBinding binding_htmlPopupViewSpinner = PageLoadingViewBinding.bind(htmlPopupViewSpinner);

      id = R.id.html_popup_view_webview;
      WebView htmlPopupViewWebview = ViewBindings.findChildViewById(rootView, id);
      if (htmlPopupViewWebview == null) {
        break missingId;
      }

      return new HtmlPopupViewBinding((RelativeLayout) rootView, binding_htmlPopupViewSpinner,
          htmlPopupViewWebview);
    }
    // Converts the failing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
