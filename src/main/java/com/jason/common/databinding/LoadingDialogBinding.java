/*
 * Gives typed, non-null references to the views of the loading_dialog layout: message and title
 * text, a progress bar, a tips image, and the LinearLayout root itself. inflate hands the new tree
 * to bind, and bind can also wrap a tree inflated elsewhere. bind searches for the four children
 * in field order and returns an instance only if all are present.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jason.common.R;

public final class LoadingDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView loadDialogMessageText;

  @NonNull
  public final ProgressBar loadDialogProgressView;

  @NonNull
  public final ImageView loadDialogTipsImage;

  @NonNull
  public final TextView loadDialogTitleText;

  /**
   * Same object as rootView and getRoot(); bind assigns the root here instead of searching for it.
   */
  @NonNull
  public final LinearLayout loadDialogView;

  private LoadingDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView loadDialogMessageText, @NonNull ProgressBar loadDialogProgressView,
      @NonNull ImageView loadDialogTipsImage, @NonNull TextView loadDialogTitleText,
      @NonNull LinearLayout loadDialogView) {
    this.rootView = rootView;
    this.loadDialogMessageText = loadDialogMessageText;
    this.loadDialogProgressView = loadDialogProgressView;
    this.loadDialogTipsImage = loadDialogTipsImage;
    this.loadDialogTitleText = loadDialogTitleText;
    this.loadDialogView = loadDialogView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes only LayoutParams. Attaching is left to attachToParent, which needs a
    // non-null parent or addView throws.
    View root = inflater.inflate(R.layout.loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id set to the ID just searched, so the exception reports
    // the first missing view and skips the rest.
    missingId: {
      id = R.id.load_dialog_message_text;
      TextView loadDialogMessageText = ViewBindings.findChildViewById(rootView, id);
      if (loadDialogMessageText == null) {
        break missingId;
      }

      id = R.id.load_dialog_progress_view;
      ProgressBar loadDialogProgressView = ViewBindings.findChildViewById(rootView, id);
      if (loadDialogProgressView == null) {
        break missingId;
      }

      id = R.id.load_dialog_tips_image;
      ImageView loadDialogTipsImage = ViewBindings.findChildViewById(rootView, id);
      if (loadDialogTipsImage == null) {
        break missingId;
      }

      id = R.id.load_dialog_title_text;
      TextView loadDialogTitleText = ViewBindings.findChildViewById(rootView, id);
      if (loadDialogTitleText == null) {
        break missingId;
      }

      // Taken by cast from the root; a root of another type throws ClassCastException before the
      // instance is built.
      LinearLayout loadDialogView = (LinearLayout) rootView;

      return new LoadingDialogBinding((LinearLayout) rootView, loadDialogMessageText,
          loadDialogProgressView, loadDialogTipsImage, loadDialogTitleText, loadDialogView);
    }
    // Turns the ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
