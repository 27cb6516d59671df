/*
 * Binds the tv4play_videoplayer_layout_adviewer layout: a RelativeLayout root holding a WebView
 * and a nested spinner layout. The spinner is exposed as its own Tv4playLayoutSpinnerBinding
 * rather than as a plain view. bind finds the spinner's root by ID, binds it with
 * Tv4playLayoutSpinnerBinding.bind, then finds the WebView. The inflate overloads end in the same
 * bind.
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

public final class Tv4playVideoplayerLayoutAdviewerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Tv4playLayoutSpinnerBinding spinner;

  @NonNull
  public final WebView webView;

  private Tv4playVideoplayerLayoutAdviewerBinding(@NonNull RelativeLayout rootView,
      @NonNull Tv4playLayoutSpinnerBinding spinner, @NonNull WebView webView) {
    this.rootView = rootView;
    this.spinner = spinner;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Tv4playVideoplayerLayoutAdviewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Tv4playVideoplayerLayoutAdviewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tv4play_videoplayer_layout_adviewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Tv4playVideoplayerLayoutAdviewerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.spinner;
      View spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }
      // The nested bind applies its own checks. A spinner view lacking progressBar throws from
      // inside that call with the progressBar ID rather than spinner, and the webView lookup is
      // never reached.
      Tv4playLayoutSpinnerBinding binding_spinner = Tv4playLayoutSpinnerBinding.bind(spinner);

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new Tv4playVideoplayerLayoutAdviewerBinding((RelativeLayout) rootView, binding_spinner,
          webView);
    }
    // Only the two lookups in this method lead here, so the message names either spinner or
    // webView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
