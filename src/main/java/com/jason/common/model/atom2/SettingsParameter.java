package com.jason.common.model.atom2;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

/**
 * Persisted by LiteOrm under this table name. Every flag defaults to false, so a new install
 * starts with all features off.
 */
@Table(value = "SettingsParameter")
public class SettingsParameter extends BaseModel {

  private static final long serialVersionUID = 1234567891002L;

  public boolean gunsight;        //显示虚拟瞄准器   小精灵
  public boolean openGestureShootingAndFollowing;     //手势操作拍摄 和 手势操作跟随

  public boolean purificationHomePage;      //首页净化       大彻大悟
  public boolean openGestureOperation;  //开启手势操作        炉火纯青
  public boolean openDynamicZoom;      //开启动态变焦   登峰造极

  public boolean openObjTrack;         //开启物体跟踪      金石为开

  public boolean openWideAngleAgilityTrack;     //开启广角敏捷跟踪     出神入化

  public boolean openAnamorphicLens;       //开启广角畸变矫正    心镜明视

  public boolean openAiRecognition;          //开启AI识别      智慧生花

  /**
   * The _right flags are separate from the unsuffixed ones. Setting one never changes the other.
   */
  public boolean openDynamicZoom_right;  //开启左右云台动态变焦   登峰造极

  public boolean openObjTrack_right;   //开启右方向云台跟踪   金石为开

  public boolean openAiRecognition_right;    //右方向云台开启   智慧生花

  public boolean openProfessionalRegulation;       //专业调节   处事不惊

  public boolean openGestureOperation_right;  //开启手势操作多云台        运筹帷幄

  public boolean openGrid;      //开启水平线和三分线

  public boolean openSelfileMirror;    //自拍镜像

  public boolean openBeauty;      //美颜

}
