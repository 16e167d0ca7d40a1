/*
 * Gives typed, non-null references to the views of the dialog_adjust_state_common layout. Both
 * inflate overloads end in bind, which can also take a tree inflated elsewhere. bind either
 * returns an instance with every field filled or throws, and it reuses the root itself as
 * rlAdjustStateRoot.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jason.common.R;
import com.jason.common.widget.CenterTextView;

public final class DialogAdjustStateCommonBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivAdjustResult;

  @NonNull
  public final ProgressBar pbAdjustWait;

  /**
   * Same object as rootView and getRoot(); bind takes it from the root rather than searching for
   * it.
   */
  @NonNull
  public final RelativeLayout rlAdjustStateRoot;

  @NonNull
  public final CenterTextView tvAdjustDescribeCommon;

  private DialogAdjustStateCommonBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ivAdjustResult, @NonNull ProgressBar pbAdjustWait,
      @NonNull RelativeLayout rlAdjustStateRoot,
      @NonNull CenterTextView tvAdjustDescribeCommon) {
    this.rootView = rootView;
    this.ivAdjustResult = ivAdjustResult;
    this.pbAdjustWait = pbAdjustWait;
    this.rlAdjustStateRoot = rlAdjustStateRoot;
    this.tvAdjustDescribeCommon = tvAdjustDescribeCommon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdjustStateCommonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdjustStateCommonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets parent supply the LayoutParams while
    // attaching stays under attachToParent. If attachToParent is true and parent is null, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_adjust_state_common, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdjustStateCommonBinding bind(@NonNull View rootView) {
    int id;
    // The first failed lookup breaks out with id still holding that ID, so the exception names the
    // first missing view in the order image, progress bar, text.
    missingId: {
      id = R.id.iv_adjust_result;
      ImageView ivAdjustResult = ViewBindings.findChildViewById(rootView, id);
      if (ivAdjustResult == null) {
        break missingId;
      }

      id = R.id.pb_adjust_wait;
      ProgressBar pbAdjustWait = ViewBindings.findChildViewById(rootView, id);
      if (pbAdjustWait == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with a ClassCastException.
      RelativeLayout rlAdjustStateRoot = (RelativeLayout) rootView;

      id = R.id.tv_adjust_describe_common;
      CenterTextView tvAdjustDescribeCommon = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjustDescribeCommon == null) {
        break missingId;
      }

      return new DialogAdjustStateCommonBinding((RelativeLayout) rootView, ivAdjustResult,
          pbAdjustWait, rlAdjustStateRoot, tvAdjustDescribeCommon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
