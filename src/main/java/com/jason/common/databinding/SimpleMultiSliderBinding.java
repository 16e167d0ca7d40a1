/*
 * Holds a typed reference to every named view in the simple_multi_slider layout, so callers can
 * reach the seek bar, icons, rows and labels without looking them up again. Both inflate overloads
 * build the view tree and pass its root to bind, and a caller with an existing tree can call bind
 * directly. bind resolves each child id in a fixed order and constructs the object only when all
 * of them are found. A missing child stops binding with an exception naming that id, so every
 * instance has all of its fields set.
 */
package com.jason.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jason.common.R;

/**
 * The constructor is private, so instances come only from bind, and all fields are final.
 */
public final class SimpleMultiSliderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAngle;

  @NonNull
  public final ImageView ivExposureTime;

  @NonNull
  public final ImageView ivSpeed;

  @NonNull
  public final ImageView ivTimeLapseInterval;

  @NonNull
  public final LinearLayout llAngle;

  @NonNull
  public final LinearLayout llExposureTime;

  @NonNull
  public final LinearLayout llSpeed;

  @NonNull
  public final LinearLayout llTimeLapseInterval;

  @NonNull
  public final SeekBar sbPram;

  @NonNull
  public final TextView tvAngle;

  @NonNull
  public final TextView tvAngleTitle;

  @NonNull
  public final TextView tvAuto;

  @NonNull
  public final TextView tvExposureTime;

  @NonNull
  public final TextView tvExposureTimeTitle;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvSpeedTitle;

  @NonNull
  public final TextView tvTimeLapseInterval;

  @NonNull
  public final TextView tvTimeLapseIntervalTitle;

  /**
   * Performs no checks of its own and relies on bind for non-null views. Many parameters share a
   * type, so swapping two arguments would still compile but wire the wrong view to a field.
   */
  private SimpleMultiSliderBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAngle,
      @NonNull ImageView ivExposureTime, @NonNull ImageView ivSpeed,
      @NonNull ImageView ivTimeLapseInterval, @NonNull LinearLayout llAngle,
      @NonNull LinearLayout llExposureTime, @NonNull LinearLayout llSpeed,
      @NonNull LinearLayout llTimeLapseInterval, @NonNull SeekBar sbPram, @NonNull TextView tvAngle,
      @NonNull TextView tvAngleTitle, @NonNull TextView tvAuto, @NonNull TextView tvExposureTime,
      @NonNull TextView tvExposureTimeTitle, @NonNull TextView tvSpeed,
      @NonNull TextView tvSpeedTitle, @NonNull TextView tvTimeLapseInterval,
      @NonNull TextView tvTimeLapseIntervalTitle) {
    this.rootView = rootView;
    this.ivAngle = ivAngle;
    this.ivExposureTime = ivExposureTime;
    this.ivSpeed = ivSpeed;
    this.ivTimeLapseInterval = ivTimeLapseInterval;
    this.llAngle = llAngle;
    this.llExposureTime = llExposureTime;
    this.llSpeed = llSpeed;
    this.llTimeLapseInterval = llTimeLapseInterval;
    this.sbPram = sbPram;
    this.tvAngle = tvAngle;
    this.tvAngleTitle = tvAngleTitle;
    this.tvAuto = tvAuto;
    this.tvExposureTime = tvExposureTime;
    this.tvExposureTimeTitle = tvExposureTimeTitle;
    this.tvSpeed = tvSpeed;
    this.tvSpeedTitle = tvSpeedTitle;
    this.tvTimeLapseInterval = tvTimeLapseInterval;
    this.tvTimeLapseIntervalTitle = tvTimeLapseIntervalTitle;
  }

  /**
   * Returns the root stored at construction, which is the same view that was passed to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params derived from a parent and is not
   * attached anywhere.
   */
  @NonNull
  public static SimpleMultiSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SimpleMultiSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root rather than the
    // parent; a non-null parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.simple_multi_slider, parent, false);
    // Passing true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing child is reported only after the root has
    // already been added to the parent.
    return bind(root);
  }

  /**
   * Each lookup first stores its id, and a null result breaks out of the labeled block with id
   * still holding the failed entry. For example, if iv_angle is found but iv_exposure_time is not,
   * id equals R.id.iv_exposure_time at the break, and the exception names that resource.
   */
  @NonNull
  public static SimpleMultiSliderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_angle;
      ImageView ivAngle = ViewBindings.findChildViewById(rootView, id);
      if (ivAngle == null) {
        break missingId;
      }

      id = R.id.iv_exposure_time;
      ImageView ivExposureTime = ViewBindings.findChildViewById(rootView, id);
      if (ivExposureTime == null) {
        break missingId;
      }

      id = R.id.iv_speed;
      ImageView ivSpeed = ViewBindings.findChildViewById(rootView, id);
      if (ivSpeed == null) {
        break missingId;
      }

      id = R.id.iv_time_lapse_interval;
      ImageView ivTimeLapseInterval = ViewBindings.findChildViewById(rootView, id);
      if (ivTimeLapseInterval == null) {
        break missingId;
      }

      id = R.id.ll_angle;
      LinearLayout llAngle = ViewBindings.findChildViewById(rootView, id);
      if (llAngle == null) {
        break missingId;
      }

      id = R.id.ll_exposure_time;
      LinearLayout llExposureTime = ViewBindings.findChildViewById(rootView, id);
      if (llExposureTime == null) {
        break missingId;
      }

      id = R.id.ll_speed;
      LinearLayout llSpeed = ViewBindings.findChildViewById(rootView, id);
      if (llSpeed == null) {
        break missingId;
      }

      id = R.id.ll_time_lapse_interval;
      LinearLayout llTimeLapseInterval = ViewBindings.findChildViewById(rootView, id);
      if (llTimeLapseInterval == null) {
        break missingId;
      }

      id = R.id.sb_pram;
      SeekBar sbPram = ViewBindings.findChildViewById(rootView, id);
      if (sbPram == null) {
        break missingId;
      }

      id = R.id.tv_angle;
      TextView tvAngle = ViewBindings.findChildViewById(rootView, id);
      if (tvAngle == null) {
        break missingId;
      }

      id = R.id.tv_angle_title;
      TextView tvAngleTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAngleTitle == null) {
        break missingId;
      }

      id = R.id.tv_auto;
      TextView tvAuto = ViewBindings.findChildViewById(rootView, id);
      if (tvAuto == null) {
        break missingId;
      }

      id = R.id.tv_exposure_time;
      TextView tvExposureTime = ViewBindings.findChildViewById(rootView, id);
      if (tvExposureTime == null) {
        break missingId;
      }

      id = R.id.tv_exposure_time_title;
      TextView tvExposureTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExposureTimeTitle == null) {
        break missingId;
      }

      id = R.id.tv_speed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tv_speed_title;
      TextView tvSpeedTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedTitle == null) {
        break missingId;
      }

      id = R.id.tv_time_lapse_interval;
      TextView tvTimeLapseInterval = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeLapseInterval == null) {
        break missingId;
      }

      id = R.id.tv_time_lapse_interval_title;
      TextView tvTimeLapseIntervalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeLapseIntervalTitle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeed. The cast of rootView to LinearLayout comes
      // after them, so a wrong root type surfaces as a ClassCastException only once every child is
      // present.
      return new SimpleMultiSliderBinding((LinearLayout) rootView, ivAngle, ivExposureTime, ivSpeed,
          ivTimeLapseInterval, llAngle, llExposureTime, llSpeed, llTimeLapseInterval, sbPram,
          tvAngle, tvAngleTitle, tvAuto, tvExposureTime, tvExposureTimeTitle, tvSpeed,
          tvSpeedTitle, tvTimeLapseInterval, tvTimeLapseIntervalTitle);
    }
    // Runs only after a break. getResourceName turns the numeric id into its full resource name
    // for the message, and callers see a NullPointerException for any missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
