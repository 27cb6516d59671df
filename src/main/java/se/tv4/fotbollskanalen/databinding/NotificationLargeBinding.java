/*
 * Holds typed references to the notification_large layout's root and its image, text and title
 * views: inflate builds the tree unattached, optionally adds it to parent, then bind finds each
 * child by ID.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.tv4.fotbollskanalen.R;

public final class NotificationLargeBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageView image;

  public final TextView text;

  public final TextView title;

  private NotificationLargeBinding(RelativeLayout rootView, ImageView image,
      TextView text, TextView title) {
    this.rootView = rootView;
    this.image = image;
    this.text = text;
    this.title = title;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static NotificationLargeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static NotificationLargeBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes inflate return the layout's own root, not parent, and bind then
    // casts that root to RelativeLayout.
    View root = inflater.inflate(R.layout.notification_large, parent, false);
    if (attachToParent) {
      // parent must be non-null here; the one-argument inflate passes null with false, so it never
      // reaches this line.
      parent.addView(root);
    }
    return bind(root);
  }

  public static NotificationLargeBinding bind(View rootView) {
    int id;
    // id is set before each lookup, so breaking out of the block leaves the first missing view's
    // ID for the exception message.
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new NotificationLargeBinding((RelativeLayout) rootView, image, text, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
