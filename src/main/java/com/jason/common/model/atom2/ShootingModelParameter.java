/*
 * Persisted shooting options for the capture modes, stored in the ShootingModelParameter table.
 * Every field is public and starts with a value, so a fresh instance is usable without setup.
 */
package com.jason.common.model.atom2;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

@Table(value = "ShootingModelParameter")
public class ShootingModelParameter extends BaseModel {

  private static final long serialVersionUID = 1234567891004L;

  /**
   * Null until a resolution is chosen, so readers must handle null.
   */
  public String videoResulution = null;
  public int videoFPS = 30;
  public int videoFormat = 0;
  public int delaySpeed = 0;
  public int followModelWalkMovement = 0;
  public int panoramaResolution = 0;
  public int nightSceneResolution = 0;
  public int pictureCountDown = 0;
  public int pictureFormat = 0;
  public int pictureQuality = 0;
  public int pictureSize = 0;
  public int exposureTime = 0;
  /**
   * Delay shooting starts at angle 8 and ends at 26 by default; nothing here checks that the start
   * stays below the end.
   */
  public int shootingDelayStartAngle = 8;

  public int shootingDelayEndAngle = 26;
  public int shootingDelayInterval = 0;
  public int shootingDelayDurationg = 0;
  public int shootingTrackDelayDurationg = 0;

  public int delayKeepScreenOn = 0;

  public int panoramaAngle = 0;
  public int slowSpeed = 0;

  /**
   * ISO, shutter, EV and white balance each pair a position index with an auto flag; all four
   * start in auto with position 0.
   */
  public int isoPosition = 0;
  public boolean isoAuto = true;

  public int shutterPosition = 0;
  public boolean shutterAuto = true;

  public int evPosition = 0;
  public boolean evAuto = true;

  public int wbPosition = 0;
  public boolean wbAuto = true;

  public int delayTrackModel = 2;

  /**
   * The start angle is printed under the label shootingDelayAngle. Several fields are left out,
   * including the end angle, the auto flags and delayTrackModel.
   */
  @Override
  public String toString() {
    return "ShootingModelParameter{" +
        "videoResulution=" + videoResulution +
        ", videoFPS=" + videoFPS +
        ", videoFormat=" + videoFormat +
        ", pictureCountDown=" + pictureCountDown +
        ", pictureFormat=" + pictureFormat +
        ", pictureQuality=" + pictureQuality +
        ", pictureSize=" + pictureSize +
        ", shootingDelayAngle=" + shootingDelayStartAngle +
        ", delayShootingInterval=" + shootingDelayInterval +
        ", shootingDelayDurationg=" + shootingDelayDurationg +
        ", shootingTrackDelayDurationg=" + shootingTrackDelayDurationg +
        ", delayKeepScreenOn=" + delayKeepScreenOn +
        ", panoramaAngle=" + panoramaAngle +
        ", slowSpeed=" + slowSpeed +
        ", isoPosition=" + isoPosition +
        ", shutterPosition=" + shutterPosition +
        ", evPosition=" + evPosition +
        ", wbPosition=" + wbPosition +
        "\n}";
  }
}
