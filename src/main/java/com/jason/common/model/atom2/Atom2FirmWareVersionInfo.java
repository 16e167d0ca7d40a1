/*
 * A persisted record, stored in the Atom2FirmWareVersionInfo table through the ORM annotation,
 * that describes the newest firmware found for a device and the outcome of that lookup.
 */
package com.jason.common.model.atom2;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

@Table("Atom2FirmWareVersionInfo")
public class Atom2FirmWareVersionInfo extends BaseModel {

  private static final long serialVersionUID = 7981560250804078637L;

  public String latestVersion;
  public String releaseDate;
  public String romSize;
  public String releaseDescription;
  public String romUrl;
  /**
   * 0 is FIRMWAREVERSION_AVAILABLE and also the int default, so an unset state reads as available.
   */
  public int state;  // one of FirmWareVersionState

  /**
   * The output is labeled FirmWareVersionInfo and ends with the BaseModel string.
   */
  @Override
  public String toString() {
    return "FirmWareVersionInfo{" +
        "latestVersion='" + latestVersion + '\'' +
        ", releaseDate='" + releaseDate + '\'' +
        ", romSize='" + romSize + '\'' +
        ", releaseDescription='" + releaseDescription + '\'' +
        ", romUrl='" + romUrl + '\'' +
        ", state='" + state + '\'' +
        '}' + " " + super.toString();
  }


  public static class FirmWareVersionState {
    public static final int FIRMWAREVERSION_AVAILABLE = 0;
    public static final int YUNTAI_REQUEST_TIME_OUT = 1;
    public static final int NETWORK_UNAVAILABLE = 2;
    public static final int SERVER_EXCEPTION = 3;
  }
}
