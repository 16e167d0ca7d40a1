/*
 * Describes one image or video file in the ImageTime table, with display data such as a formatted
 * time, a size string and a rotation value, plus a selection flag. Identity rests on filePath
 * alone: equals and hashCode both use it. Entries with the same path therefore collapse in a
 * HashSet or list lookup, whatever their time or selection state.
 */
package com.jason.common.model.atom2;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

@Table("ImageTime")
public class Atom2ImageTime extends BaseModel {

  private static final long serialVersionUID = 7981560250800304L;
  /**
   * The raw time and formatterTime are set separately; the class does not keep them in sync.
   */
  private long time;
  private String videotime;
  private String filePath;
  private String fileName;
  private boolean isLightFiled;
  private boolean isDng;
  private int picturedegress;
  private boolean isVideo;
  /**
   * UI selection state kept with the record; it does not affect equality.
   */
  private boolean isSelect;
  private String fileSize;

  private String formatterTime;

  /**
   * Precondition: this object's filePath must be set, since it is dereferenced directly. The other
   * object's path may be null, which compares unequal.
   */
  @Override
  public boolean equals(Object obj) {
    if (null == obj)
      return false;
    if (this == obj)
      return true;
    if (obj instanceof Atom2ImageTime) {
      Atom2ImageTime imageTime = (Atom2ImageTime) obj;
      return this.filePath.equals(imageTime.filePath);
    }
    return false;
  }

  /**
   * A null path hashes to 0, which keeps hashCode consistent with equals for any pair of objects
   * that have paths.
   */
  @Override
  public int hashCode() {
    return filePath == null ? 0 : filePath.hashCode();
  }

  @Override
  public String toString() {
    return "ImageTime{" +
        "time=" + time +
        "videotime=" + videotime +
        "filePath=" + filePath +
        "fileName=" + fileName +
        "isLightFiled=" + isLightFiled +
        "isDng=" + isDng +
        "picturedegress=" + picturedegress +
        "isVideo=" + isVideo +
        "isSelect=" + isSelect +
        "videotime=" + videotime +
        "fileSize=" + fileSize +
        "formatterTime=" + formatterTime +
        '}';
  }

  public String getFileName() {
    return fileName;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getFileSize() {
    return fileSize;
  }

  public String getFormatterTime() {
    return formatterTime;
  }

  public int getPicturedegress() {
    return picturedegress;
  }

  public long getTime() {
    return time;
  }

  public String getVideotime() {
    return videotime;
  }

  public boolean isDng() {
    return isDng;
  }

  public boolean isLightFiled() {
    return isLightFiled;
  }

  public boolean isSelect() {
    return isSelect;
  }

  public boolean isVideo() {
    return isVideo;
  }

  public void setDng(boolean dng) {
    isDng = dng;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public void setFileSize(String fileSize) {
    this.fileSize = fileSize;
  }

  public void setFormatterTime(String formatterTime) {
    this.formatterTime = formatterTime;
  }

  public void setLightFiled(boolean lightFiled) {
    isLightFiled = lightFiled;
  }

  public void setPicturedegress(int picturedegress) {
    this.picturedegress = picturedegress;
  }

  public void setSelect(boolean select) {
    isSelect = select;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public void setVideo(boolean video) {
    isVideo = video;
  }

  public void setVideotime(String videotime) {
    this.videotime = videotime;
  }
}
