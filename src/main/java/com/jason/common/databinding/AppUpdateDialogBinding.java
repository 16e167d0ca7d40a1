/*
 * Gives typed access to the app_update_dialog layout: title, tip text, a forced-update label, ok
 * and cancel buttons, a container for choosing the update mode and an indicator image. A caller
 * inflates it or binds an existing view, then reads the public fields and shows getRoot as the
 * dialog content. Each of the seven children is required, so bind returns a complete binding or
 * throws, never a partial one.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jason.common.R;
import com.jason.common.widget.CenterTextView;

public final class AppUpdateDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnUpdateIdCancel;

  @NonNull
  public final TextView btnUpdateIdOk;

  @NonNull
  public final LinearLayout llChooseUpdateModeContainer;

  @NonNull
  public final TextView tvForcedUpdates;

  @NonNull
  public final CenterTextView tvUpdateTip;

  @NonNull
  public final TextView tvUpdateTitle;

  @NonNull
  public final ImageView umengWifiIndicator;

  /**
   * Only bind calls this, after confirming every argument is non-null.
   */
  private AppUpdateDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnUpdateIdCancel, @NonNull TextView btnUpdateIdOk,
      @NonNull LinearLayout llChooseUpdateModeContainer, @NonNull TextView tvForcedUpdates,
      @NonNull CenterTextView tvUpdateTip, @NonNull TextView tvUpdateTitle,
      @NonNull ImageView umengWifiIndicator) {
    this.rootView = rootView;
    this.btnUpdateIdCancel = btnUpdateIdCancel;
    this.btnUpdateIdOk = btnUpdateIdOk;
    this.llChooseUpdateModeContainer = llChooseUpdateModeContainer;
    this.tvForcedUpdates = tvForcedUpdates;
    this.tvUpdateTip = tvUpdateTip;
    this.tvUpdateTitle = tvUpdateTitle;
    this.umengWifiIndicator = umengWifiIndicator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppUpdateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppUpdateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; when attachToParent is true the root is added to parent
    // afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.app_update_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppUpdateDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in declaration order, and each break leaves id naming the view that was not
    // found. For instance, if tv_forced_updates is absent, both buttons and the container have
    // already been found and the exception names tv_forced_updates.
    missingId: {
      id = R.id.btn_update_id_cancel;
      TextView btnUpdateIdCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateIdCancel == null) {
        break missingId;
      }

      id = R.id.btn_update_id_ok;
      TextView btnUpdateIdOk = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateIdOk == null) {
        break missingId;
      }

      id = R.id.ll_choose_update_mode_container;
      LinearLayout llChooseUpdateModeContainer = ViewBindings.findChildViewById(rootView, id);
      if (llChooseUpdateModeContainer == null) {
        break missingId;
      }

      id = R.id.tv_forced_updates;
      TextView tvForcedUpdates = ViewBindings.findChildViewById(rootView, id);
      if (tvForcedUpdates == null) {
        break missingId;
      }

      id = R.id.tv_update_tip;
      // tv_update_tip must resolve to a CenterTextView; an ordinary TextView under this id fails
      // the cast at this assignment.
      CenterTextView tvUpdateTip = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTip == null) {
        break missingId;
      }

      id = R.id.tv_update_title;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      id = R.id.umeng_wifi_indicator;
      ImageView umengWifiIndicator = ViewBindings.findChildViewById(rootView, id);
      if (umengWifiIndicator == null) {
        break missingId;
      }

      // The root cast holds only if the layout's top element is a RelativeLayout.
      return new AppUpdateDialogBinding((RelativeLayout) rootView, btnUpdateIdCancel,
          btnUpdateIdOk, llChooseUpdateModeContainer, tvForcedUpdates, tvUpdateTip, tvUpdateTitle,
          umengWifiIndicator);
    }
    // Turns the numeric id into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
