/*
 * Integer codes for two separate groups, shooting modes 0 to 7 and follow modes 0 to 5, so the
 * same number means different things in each group.
 */
package com.jason.common.model.atom2;

public class ModelNameUtils {

  public static final int NIGHT_EXPOSURE = 0; //夜景曝光

  public static final int PANORAMA = 1; //全景

  public static final int ORDINARY_PHOTO = 2; //照片

  public static final int ORDINARY_VIDEO = 3; //视频

  public static final int SLOW_VIDEO = 4; //慢动作

  public static final int TRACK_DELAY = 5; //跟踪延时

  public static final int STATIC_DELAY = 6; //静态延时

  public static final int DYNAMIC_DELAY = 7; //动态延时

  public static final int LEVEL_FOLLOW = 0; //水平跟随

  public static final int ALL_FOLLOW = 1; //全面跟随

  /**
   * Declared out of numeric order: FAST_ALL_FOLLOW is 3 and FAST_LEVEL_FOLLOW is 2.
   */
  public static final int FAST_ALL_FOLLOW = 3; //全面快速跟随

  public static final int FAST_LEVEL_FOLLOW = 2; //横向快速跟随

  public static final int FAST_FOLLOW = 4; //固定角快速跟随

  public static final int FAST_ROTATE_FOLLOW = 5; //固定轴快速跟随

}
