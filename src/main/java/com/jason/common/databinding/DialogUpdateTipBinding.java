/*
 * Gives typed, non-null references to the views of the dialog_update_tip layout, using the same
 * field names and view IDs as the adjust-state binding but inflating a different layout. Both
 * inflate overloads funnel into bind. bind returns only when the image, progress bar and
 * CenterTextView are all found, and it reuses the root as rlAdjustStateRoot.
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

public final class DialogUpdateTipBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivAdjustResult;

  @NonNull
  public final ProgressBar pbAdjustWait;

  /**
   * Not a separate child: bind sets it to the root, so it is the same object getRoot() returns.
   */
  @NonNull
  public final RelativeLayout rlAdjustStateRoot;

  @NonNull
  public final CenterTextView tvAdjustDescribeCommon;

  private DialogUpdateTipBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivAdjustResult,
      @NonNull ProgressBar pbAdjustWait, @NonNull RelativeLayout rlAdjustStateRoot,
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
  public static DialogUpdateTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here; attachment happens below, and asking to attach
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_update_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateTipBinding bind(@NonNull View rootView) {
    int id;
    // A missing child breaks out with id set to its ID, and the exception reports that first
    // missing view.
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

      // Casting means a root of any other type throws ClassCastException.
      RelativeLayout rlAdjustStateRoot = (RelativeLayout) rootView;

      id = R.id.tv_adjust_describe_common;
      CenterTextView tvAdjustDescribeCommon = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjustDescribeCommon == null) {
        break missingId;
      }

      return new DialogUpdateTipBinding((RelativeLayout) rootView, ivAdjustResult, pbAdjustWait,
          rlAdjustStateRoot, tvAdjustDescribeCommon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
