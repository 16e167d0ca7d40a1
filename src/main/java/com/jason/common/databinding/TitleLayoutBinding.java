/*
 * Gives typed access to the views of the title_layout layout: a back image and text, a content
 * text, and a sure image and text, all under a RelativeLayout root. inflate builds the tree and
 * calls bind. bind checks each child id in order and constructs the object only when all five are
 * found; otherwise it throws, naming the first missing id.
 */
package com.jason.common.databinding;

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

import com.jason.common.R;

public final class TitleLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the same object as rootView, because bind assigns the root to both.
   */
  @NonNull
  public final RelativeLayout rlSettingTopContainer;

  @NonNull
  public final ImageView viewTitleBackImage;

  @NonNull
  public final TextView viewTitleBackText;

  @NonNull
  public final TextView viewTitleContentText;

  @NonNull
  public final ImageView viewTitleSureImage;

  @NonNull
  public final TextView viewTitleSureText;

  private TitleLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout rlSettingTopContainer, @NonNull ImageView viewTitleBackImage,
      @NonNull TextView viewTitleBackText, @NonNull TextView viewTitleContentText,
      @NonNull ImageView viewTitleSureImage, @NonNull TextView viewTitleSureText) {
    this.rootView = rootView;
    this.rlSettingTopContainer = rlSettingTopContainer;
    this.viewTitleBackImage = viewTitleBackImage;
    this.viewTitleBackText = viewTitleBackText;
    this.viewTitleContentText = viewTitleContentText;
    this.viewTitleSureImage = viewTitleSureImage;
    this.viewTitleSureText = viewTitleSureText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TitleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies layout params while attachToRoot stays false, so the
    // returned view is the layout root and not the parent.
    View root = inflater.inflate(R.layout.title_layout, parent, false);
    // A true flag requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitleLayoutBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so that a missing view can be named in the exception below.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a RelativeLayout fails with
      // ClassCastException before any child id is checked.
      RelativeLayout rlSettingTopContainer = (RelativeLayout) rootView;

      id = R.id.view_title_back_image;
      ImageView viewTitleBackImage = ViewBindings.findChildViewById(rootView, id);
      if (viewTitleBackImage == null) {
        break missingId;
      }

      id = R.id.view_title_back_text;
      TextView viewTitleBackText = ViewBindings.findChildViewById(rootView, id);
      if (viewTitleBackText == null) {
        break missingId;
      }

      id = R.id.view_title_content_text;
      TextView viewTitleContentText = ViewBindings.findChildViewById(rootView, id);
      if (viewTitleContentText == null) {
        break missingId;
      }

      id = R.id.view_title_sure_image;
      ImageView viewTitleSureImage = ViewBindings.findChildViewById(rootView, id);
      if (viewTitleSureImage == null) {
        break missingId;
      }

      id = R.id.view_title_sure_text;
      TextView viewTitleSureText = ViewBindings.findChildViewById(rootView, id);
      if (viewTitleSureText == null) {
        break missingId;
      }

      return new TitleLayoutBinding((RelativeLayout) rootView, rlSettingTopContainer,
          viewTitleBackImage, viewTitleBackText, viewTitleContentText, viewTitleSureImage,
          viewTitleSureText);
    }
    // Reached only after a break. For example, if view_title_back_image is found but
    // view_title_back_text is not, id is R.id.view_title_back_text here, and that name goes into
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
