/*
 * Gives typed, non-null references to the six child views of the dialog_slideable layout: two
 * buttons, an exit image, a LinearLayout, a title and a ViewPager. Callers inflate through either
 * inflate overload, which both hand the new tree to bind, or call bind on a tree inflated
 * elsewhere. bind looks the children up one by one and returns an instance only when all six are
 * present, so no field needs a null check afterwards.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.jason.common.R;

public final class DialogSlideableBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btSlideableDialogNegative;

  @NonNull
  public final Button btSlideableDialogPositive;

  @NonNull
  public final ImageView ivDialogSlideableExit;

  @NonNull
  public final LinearLayout llPointList;

  @NonNull
  public final TextView tvDialogSlideableTitle;

  @NonNull
  public final ViewPager vpDialogSlideable;

  private DialogSlideableBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btSlideableDialogNegative, @NonNull Button btSlideableDialogPositive,
      @NonNull ImageView ivDialogSlideableExit, @NonNull LinearLayout llPointList,
      @NonNull TextView tvDialogSlideableTitle, @NonNull ViewPager vpDialogSlideable) {
    this.rootView = rootView;
    this.btSlideableDialogNegative = btSlideableDialogNegative;
    this.btSlideableDialogPositive = btSlideableDialogPositive;
    this.ivDialogSlideableExit = ivDialogSlideableExit;
    this.llPointList = llPointList;
    this.tvDialogSlideableTitle = tvDialogSlideableTitle;
    this.vpDialogSlideable = vpDialogSlideable;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSlideableBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no parent to build LayoutParams from, so the root's
    // layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSlideableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // An attachToParent of true requires a non-null parent, or addView below throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_slideable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSlideableBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the view that was not
    // found. Lookups run in field order, so only the first missing view is reported.
    missingId: {
      id = R.id.bt_slideable_dialog_negative;
      Button btSlideableDialogNegative = ViewBindings.findChildViewById(rootView, id);
      if (btSlideableDialogNegative == null) {
        break missingId;
      }

      id = R.id.bt_slideable_dialog_positive;
      Button btSlideableDialogPositive = ViewBindings.findChildViewById(rootView, id);
      if (btSlideableDialogPositive == null) {
        break missingId;
      }

      id = R.id.iv_dialog_slideable_exit;
      ImageView ivDialogSlideableExit = ViewBindings.findChildViewById(rootView, id);
      if (ivDialogSlideableExit == null) {
        break missingId;
      }

      id = R.id.ll_point_list;
      LinearLayout llPointList = ViewBindings.findChildViewById(rootView, id);
      if (llPointList == null) {
        break missingId;
      }

      id = R.id.tv_dialog_slideable_title;
      TextView tvDialogSlideableTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogSlideableTitle == null) {
        break missingId;
      }

      id = R.id.vp_dialog_slideable;
      ViewPager vpDialogSlideable = ViewBindings.findChildViewById(rootView, id);
      if (vpDialogSlideable == null) {
        break missingId;
      }

      // The root is only cast, never searched for, and must be a RelativeLayout or a
      // ClassCastException is thrown.
      return new DialogSlideableBinding((RelativeLayout) rootView, btSlideableDialogNegative,
          btSlideableDialogPositive, ivDialogSlideableExit, llPointList, tvDialogSlideableTitle,
          vpDialogSlideable);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
