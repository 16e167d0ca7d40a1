/*
 * Wraps the blue_loading_dialog layout, exposing its title and message texts, a progress bar and a
 * tips image under a RelativeLayout root. Callers get an instance from inflate or bind and then
 * set text or visibility on these fields. The fields are final, so a binding always refers to the
 * views it was built with.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jason.common.R;

public final class BlueLoadingDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView loadDialogMessageText;

  @NonNull
  public final ProgressBar loadDialogProgressView;

  @NonNull
  public final ImageView loadDialogTipsImage;

  @NonNull
  public final TextView loadDialogTitleText;

  private BlueLoadingDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView loadDialogMessageText, @NonNull ProgressBar loadDialogProgressView,
      @NonNull ImageView loadDialogTipsImage, @NonNull TextView loadDialogTitleText) {
    this.rootView = rootView;
    this.loadDialogMessageText = loadDialogMessageText;
    this.loadDialogProgressView = loadDialogProgressView;
    this.loadDialogTipsImage = loadDialogTipsImage;
    this.loadDialogTitleText = loadDialogTitleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlueLoadingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the returned root is free to be passed to a dialog or added
    // elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlueLoadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflation rather than passed to the inflater, so
    // bind always receives the inflated root itself rather than the parent.
    View root = inflater.inflate(R.layout.blue_loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlueLoadingDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The four required views are fetched one by one; the first null leaves the block with id
    // naming that view, and the later lookups are skipped.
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

      // The root cast succeeds only when the layout's top element is a RelativeLayout.
      return new BlueLoadingDialogBinding((RelativeLayout) rootView, loadDialogMessageText,
          loadDialogProgressView, loadDialogTipsImage, loadDialogTitleText);
    }
    // Example: if load_dialog_tips_image is missing, the message ends with that entry's full
    // resource name, and the title is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
