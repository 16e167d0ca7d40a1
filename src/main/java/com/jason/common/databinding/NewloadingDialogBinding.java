/*
 * Gives typed, non-null references to the views of the newloading_dialog layout: two text views, a
 * tips image and the LinearLayout root. Both inflate overloads end in bind, which searches for the
 * three children and throws on the first absent one, so a returned instance has every field
 * filled.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jason.common.R;

public final class NewloadingDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView loadDialogMessageText;

  @NonNull
  public final TextView loadDialogTextView;

  @NonNull
  public final ImageView loadDialogTipsImage;

  /**
   * Not looked up: bind sets it to the root, so it is the same object getRoot() returns.
   */
  @NonNull
  public final LinearLayout loadDialogView;

  private NewloadingDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView loadDialogMessageText, @NonNull TextView loadDialogTextView,
      @NonNull ImageView loadDialogTipsImage, @NonNull LinearLayout loadDialogView) {
    this.rootView = rootView;
    this.loadDialogMessageText = loadDialogMessageText;
    this.loadDialogTextView = loadDialogTextView;
    this.loadDialogTipsImage = loadDialogTipsImage;
    this.loadDialogView = loadDialogView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewloadingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewloadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams; asking to attach with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.newloading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewloadingDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run message text, text view, tips image. The first null leaves id on that ID and
    // breaks to the throw.
    missingId: {
      id = R.id.load_dialog_message_text;
      TextView loadDialogMessageText = ViewBindings.findChildViewById(rootView, id);
      if (loadDialogMessageText == null) {
        break missingId;
      }

      id = R.id.load_dialog_text_view;
      TextView loadDialogTextView = ViewBindings.findChildViewById(rootView, id);
      if (loadDialogTextView == null) {
        break missingId;
      }

      id = R.id.load_dialog_tips_image;
      ImageView loadDialogTipsImage = ViewBindings.findChildViewById(rootView, id);
      if (loadDialogTipsImage == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      LinearLayout loadDialogView = (LinearLayout) rootView;

      return new NewloadingDialogBinding((LinearLayout) rootView, loadDialogMessageText,
          loadDialogTextView, loadDialogTipsImage, loadDialogView);
    }
    // The resource name of the missing ID goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
