/*
 * Records three values as strings: a phone build model, a wide camera id and an extra camera
 * scale. It also prints all three on one line.
 */
package com.jason.atom2.model;

import com.jason.common.model.BaseModel;

public class WideCameraInfo extends BaseModel {

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null shows as 'null'. For example, model
        // "X", id "2" and no scale print as WideCameraInfo{phoneBuildModel='X', wideCameraID='2',
        // extraCameraScale='null'}.
        return "WideCameraInfo{" +
                "phoneBuildModel='" + phoneBuildModel + '\'' +
                ", wideCameraID='" + wideCameraID + '\'' +
                ", extraCameraScale='" + extraCameraScale + '\'' +
                '}';
    }

    private String phoneBuildModel;
    private String wideCameraID;
    private String extraCameraScale;


    public String getExtraCameraScale() {
        return extraCameraScale;
    }

    public String getPhoneBuildModel() {
        return phoneBuildModel;
    }

    public String getWideCameraID() {
        return wideCameraID;
    }

    public void setExtraCameraScale(String extraCameraScale) {
        this.extraCameraScale = extraCameraScale;
    }

    public void setPhoneBuildModel(String phoneBuildModel) {
        this.phoneBuildModel = phoneBuildModel;
    }

    public void setWideCameraID(String wideCameraID) {
        this.wideCameraID = wideCameraID;
    }
}
