/*
 * Gives typed, non-null references to the seven child views of the firmware_update_dialog layout,
 * which has a RelativeLayout root. inflate builds the tree and passes it to bind, and bind can
 * also be called on an existing tree. bind searches for each child by ID in field order and throws
 * on the first absent one, so an instance exists only when all seven were found.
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

public final class FirmwareUpdateDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as TextView, so bind accepts any TextView subclass with this ID and callers see only
   * TextView methods.
   */
  @NonNull
  public final TextView btnUpdateIdCancel;

  @NonNull
  public final TextView btnUpdateIdOk;

  @NonNull
  public final LinearLayout llDecideUpdateContainer;

  @NonNull
  public final TextView tvForcedUpdates;

  /**
   * If the view with this ID is not a CenterTextView, the assignment in bind throws
   * ClassCastException rather than reporting a missing view.
   */
  @NonNull
  public final CenterTextView tvUpdateTip;

  @NonNull
  public final TextView tvUpdateTitle;

  @NonNull
  public final ImageView umengWifiIndicator;

  private FirmwareUpdateDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnUpdateIdCancel, @NonNull TextView btnUpdateIdOk,
      @NonNull LinearLayout llDecideUpdateContainer, @NonNull TextView tvForcedUpdates,
      @NonNull CenterTextView tvUpdateTip, @NonNull TextView tvUpdateTitle,
      @NonNull ImageView umengWifiIndicator) {
    this.rootView = rootView;
    this.btnUpdateIdCancel = btnUpdateIdCancel;
    this.btnUpdateIdOk = btnUpdateIdOk;
    this.llDecideUpdateContainer = llDecideUpdateContainer;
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
  public static FirmwareUpdateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirmwareUpdateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams. With attachToParent true, a null parent makes addView
    // throw a NullPointerException.
    View root = inflater.inflate(R.layout.firmware_update_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirmwareUpdateDialogBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup stores its ID in id first, so breaking out leaves id naming the missing view.
    // Later children are not searched once one is absent.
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

      id = R.id.ll_decide_update_container;
      LinearLayout llDecideUpdateContainer = ViewBindings.findChildViewById(rootView, id);
      if (llDecideUpdateContainer == null) {
        break missingId;
      }

      id = R.id.tv_forced_updates;
      TextView tvForcedUpdates = ViewBindings.findChildViewById(rootView, id);
      if (tvForcedUpdates == null) {
        break missingId;
      }

      id = R.id.tv_update_tip;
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

      // The root is passed by cast, not looked up, and must be a RelativeLayout.
      return new FirmwareUpdateDialogBinding((RelativeLayout) rootView, btnUpdateIdCancel,
          btnUpdateIdOk, llDecideUpdateContainer, tvForcedUpdates, tvUpdateTip, tvUpdateTitle,
          umengWifiIndicator);
    }
    // Resolves the numeric ID to its resource name so the NullPointerException names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
