/*
 * Persisted gimbal control settings in the YuntaiParam table: rocker and zoom-focus speed
 * positions, plus values for the rocker axes and two keys.
 */
package com.jason.common.model.atom2;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

@Table(value = "YuntaiParam")
public class YuntaiParam extends BaseModel {

  public int rockerSpeedPosition = 0;
  public int zoomFoucingSpeedPosition = 0;
  /**
   * These six fields keep the Java default of 0 until set, the same as the explicitly initialized
   * speed positions.
   */
  public int rocker_horizontal;
  public int rocker_vertical;
  public int key1_s;
  public int key1_l;
  public int key2_s;
  public int key2_l;

  @Override
  public String toString() {
    return "YuntaiParam{" +
        "rockerSpeedPosition=" + rockerSpeedPosition +
        ", zoomFoucingSpeedPosition=" + zoomFoucingSpeedPosition +
        ", rocker_horizontal=" + rocker_horizontal +
        ", rocker_vertical=" + rocker_vertical +
        ", key1_s=" + key1_s +
        ", key1_l=" + key1_l +
        ", key2_s=" + key2_s +
        ", key2_l=" + key2_l +
        "}";
  }
}
