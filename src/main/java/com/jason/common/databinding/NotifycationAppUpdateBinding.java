/*
 * Gives typed, non-null references to the notifycation_app_update layout's two text views, bartext
 * and msg, and to progressBar1, under a LinearLayout root. Both inflate overloads pass the tree to
 * bind, which returns only when all three children are found.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jason.common.R;

public final class NotifycationAppUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bartext;

  @NonNull
  public final TextView msg;

  @NonNull
  public final ProgressBar progressBar1;

  private NotifycationAppUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView bartext,
      @NonNull TextView msg, @NonNull ProgressBar progressBar1) {
    this.rootView = rootView;
    this.bartext = bartext;
    this.msg = msg;
    this.progressBar1 = progressBar1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotifycationAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotifycationAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only LayoutParams. If attachToParent is true and parent is null, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.notifycation_app_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotifycationAppUpdateBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run bartext, msg, progressBar1. The first missing one breaks out with id holding its
    // ID, so only that view is named in the exception.
    missingId: {
      id = R.id.bartext;
      TextView bartext = ViewBindings.findChildViewById(rootView, id);
      if (bartext == null) {
        break missingId;
      }

      id = R.id.msg;
      TextView msg = ViewBindings.findChildViewById(rootView, id);
      if (msg == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new NotifycationAppUpdateBinding((LinearLayout) rootView, bartext, msg, progressBar1);
    }
    // getResourceName gives the missing ID's package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
