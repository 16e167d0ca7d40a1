/*
 * Holds typed references to the root RelativeLayout and the three text views of the
 * alter_tips_dialog layout: a message and two choices. inflate builds the view tree and hands it
 * to bind, which looks up each child by id. bind either returns a binding or throws, naming the
 * first view it could not find.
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

public final class AlterTipsDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView alterTipsDialogCancelText;

  @NonNull
  public final TextView alterTipsDialogContinueText;

  @NonNull
  public final TextView alterTipsDialogMessageText;

  private AlterTipsDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView alterTipsDialogCancelText, @NonNull TextView alterTipsDialogContinueText,
      @NonNull TextView alterTipsDialogMessageText) {
    this.rootView = rootView;
    this.alterTipsDialogCancelText = alterTipsDialogCancelText;
    this.alterTipsDialogContinueText = alterTipsDialogContinueText;
    this.alterTipsDialogMessageText = alterTipsDialogMessageText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlterTipsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlterTipsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and then calling addView lets the parent still supply
    // layout parameters; asking to attach with a null parent fails at addView.
    View root = inflater.inflate(R.layout.alter_tips_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlterTipsDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after any break it still holds the id that was not found,
    // for the message below.
    missingId: {
      id = R.id.alter_tips_dialog_cancel_text;
      TextView alterTipsDialogCancelText = ViewBindings.findChildViewById(rootView, id);
      if (alterTipsDialogCancelText == null) {
        break missingId;
      }

      id = R.id.alter_tips_dialog_continue_text;
      TextView alterTipsDialogContinueText = ViewBindings.findChildViewById(rootView, id);
      if (alterTipsDialogContinueText == null) {
        break missingId;
      }

      id = R.id.alter_tips_dialog_message_text;
      TextView alterTipsDialogMessageText = ViewBindings.findChildViewById(rootView, id);
      if (alterTipsDialogMessageText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; any other root throws
      // ClassCastException here.
      return new AlterTipsDialogBinding((RelativeLayout) rootView, alterTipsDialogCancelText,
          alterTipsDialogContinueText, alterTipsDialogMessageText);
    }
    // getResourceName gives the full package:type/name form, so the exception names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
