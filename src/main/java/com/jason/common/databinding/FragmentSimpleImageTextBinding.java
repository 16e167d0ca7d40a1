/*
 * Gives typed, non-null references to the image and two text views of the
 * fragment_simple_image_text layout, whose root is a LinearLayout. Both inflate overloads feed the
 * inflated tree into bind, which throws unless all three children are found.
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

public final class FragmentSimpleImageTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFragmentSimpleImage;

  @NonNull
  public final TextView tvFragmentSimpleContent;

  @NonNull
  public final TextView tvFragmentSimpleSubTitle;

  private FragmentSimpleImageTextBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivFragmentSimpleImage, @NonNull TextView tvFragmentSimpleContent,
      @NonNull TextView tvFragmentSimpleSubTitle) {
    this.rootView = rootView;
    this.ivFragmentSimpleImage = ivFragmentSimpleImage;
    this.tvFragmentSimpleContent = tvFragmentSimpleContent;
    this.tvFragmentSimpleSubTitle = tvFragmentSimpleSubTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSimpleImageTextBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves LayoutInflater nothing to build LayoutParams from, so the root's
    // layout_ attributes are not applied to the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSimpleImageTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_simple_image_text, parent, false);
    // Attaching with a null parent throws a NullPointerException at addView; otherwise the parent
    // is only used for LayoutParams.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSimpleImageTextBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run image, content, subtitle. The first null breaks out with id holding its ID, and
    // that name goes into the exception.
    missingId: {
      id = R.id.iv_fragment_simple_image;
      ImageView ivFragmentSimpleImage = ViewBindings.findChildViewById(rootView, id);
      if (ivFragmentSimpleImage == null) {
        break missingId;
      }

      id = R.id.tv_fragment_simple_content;
      TextView tvFragmentSimpleContent = ViewBindings.findChildViewById(rootView, id);
      if (tvFragmentSimpleContent == null) {
        break missingId;
      }

      id = R.id.tv_fragment_simple_sub_title;
      TextView tvFragmentSimpleSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFragmentSimpleSubTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new FragmentSimpleImageTextBinding((LinearLayout) rootView, ivFragmentSimpleImage,
          tvFragmentSimpleContent, tvFragmentSimpleSubTitle);
    }
    // getResourceName gives the package:type/name form of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
