/*
 * Binds the alter_wifi_dialog layout: a RelativeLayout root holding two text views to cancel or
 * continue and a CenterTextView for the tip. bind checks the views in field order and stops at the
 * first absent one, so the error reports only that view.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jason.common.R;
import com.jason.common.widget.CenterTextView;

public final class AlterWifiDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cancelContinue;

  @NonNull
  public final TextView continueOk;

  @NonNull
  public final CenterTextView tvUpdateTip;

  private AlterWifiDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView cancelContinue, @NonNull TextView continueOk,
      @NonNull CenterTextView tvUpdateTip) {
    this.rootView = rootView;
    this.cancelContinue = cancelContinue;
    this.continueOk = continueOk;
    this.tvUpdateTip = tvUpdateTip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlterWifiDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlterWifiDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The single-argument inflate passes a null parent, so the view is built without parent layout
    // parameters and left unattached.
    View root = inflater.inflate(R.layout.alter_wifi_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlterWifiDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.cancel_continue;
      TextView cancelContinue = ViewBindings.findChildViewById(rootView, id);
      if (cancelContinue == null) {
        break missingId;
      }

      id = R.id.continue_ok;
      TextView continueOk = ViewBindings.findChildViewById(rootView, id);
      if (continueOk == null) {
        break missingId;
      }

      id = R.id.tv_update_tip;
      // findChildViewById's return type is inferred from the variable, so a view of another class
      // under this id fails with ClassCastException rather than returning null.
      CenterTextView tvUpdateTip = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTip == null) {
        break missingId;
      }

      // All three views are present here; the root is cast on the assumption that it is the
      // layout's RelativeLayout.
      return new AlterWifiDialogBinding((RelativeLayout) rootView, cancelContinue, continueOk,
          tvUpdateTip);
    }
    // Reached only through a break, when one of the three lookups returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
