/*
 * Gives typed access to the more_popup_menu_button layout, whose root is a single Button with no
 * children. inflate creates it and bind wraps it after checking for null and casting.
 */
package se.tv4.fotbollskanalen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import se.tv4.fotbollskanalen.R;

/**
 * Generated ViewBinding for more_popup_menu_button.xml
 */
public final class MorePopupMenuButtonBinding implements ViewBinding {
  /**
   * The Button that makes up the whole layout.
   */
  private final Button rootView;

  private MorePopupMenuButtonBinding(Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static MorePopupMenuButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the XML layout params are not applied to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MorePopupMenuButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params, and attaching is done below only on request.
    View root = inflater.inflate(R.layout.more_popup_menu_button, parent, false);
    // A true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MorePopupMenuButtonBinding bind(@NonNull View rootView) {
    // There is no child lookup, so this check is the only guard against a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Fails with ClassCastException if the root is not a Button.
    return new MorePopupMenuButtonBinding((Button) rootView);
  }
}
