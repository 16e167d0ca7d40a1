/*
 * Persisted per-user state in the Atom2UserInfo table: camera parameter sets for the back, front
 * and an extra camera, the active mode choices, zoom and focus values, and nested settings
 * objects. Once setContext has run, camera2Parameters points to one of the per-camera sets rather
 * than owning its own. Instances come only from create(). setContext must run before
 * resetCameraDirection, or the active set becomes null.
 */
package com.jason.common.model.atom2;

import android.content.Context;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

@Table(value = "Atom2UserInfo")
public class Atom2UserInfo extends BaseModel {

    private static final long serialVersionUID = 1234567891001L;

    public Atom2Camera2Parameters camera2Parameters;   //当前使用的相机Parameters
    public Atom2Camera2Parameters camera2Parameters_back;  //后置相机的Parameters
    public Atom2Camera2Parameters camera2Parameters_front;   //前置相机的Parameters
    public Atom2Camera2Parameters camera2Parameters_extra;   //扩展相机的Parameters


    public Atom2CameraParameter cameraParameter;

    /**
     * Defaults to 3, the same value as ModelNameUtils.ORDINARY_VIDEO. currentFollowingModel's 0
     * equals LEVEL_FOLLOW.
     */
    public int currentShootingModel = 3;

    public int curSelectedModelPos = 2;
    public int currentFollowingModel = 0;
    public int preModelID = 3;

    public float zoomValue = 1.0f;         //变焦值
    public float foucingValue = 0.5f;     //聚焦值

    public Atom2BeautyParam beautyParam = new Atom2BeautyParam();
    public YuntaiParam yuntaiParam = new YuntaiParam();

    public SettingsParameter settingsParameter = new SettingsParameter();
    public ShootingModelParameter shootingModelParameter = new ShootingModelParameter();

    public String LatestBluetoothDevice;

    private Atom2UserInfo() {
    }

    public static Atom2UserInfo create() {
        return new Atom2UserInfo();
    }

    /**
     * Builds the front set with id 1 and the back set with id 0, and makes back active. Calling it
     * again replaces these objects and discards their prior state.
     */
    public void setContext(Context context) {
        camera2Parameters_front = new Atom2Camera2Parameters(context, 1);
        camera2Parameters_back = new Atom2Camera2Parameters(context, 0);
        camera2Parameters = camera2Parameters_back;
        cameraParameter = new Atom2CameraParameter();
    }

    /**
     * The extra set is built only on the first call; later calls reuse it and ignore a different
     * externCameraID.
     */
    public void resetExtraCamera(Context context, int externCameraID) {
        if (camera2Parameters_extra == null) {
            camera2Parameters_extra = new Atom2Camera2Parameters(context, externCameraID);
            camera2Parameters_extra.switchExtraCameraId(true);
        }
        camera2Parameters = camera2Parameters_extra;
    }

    /**
     * Reselects from the active set's id: id 1 maps to front, and anything else, an extra camera
     * included, maps to back.
     */
    public void initCameraParameters() {
        if (camera2Parameters == null) {
            return;
        }
        resetCameraDirection(camera2Parameters.getCameraId() == 1);

    }

    @Override
    public String toString() {
        return "Atom2UserInfo{" +
                "settingsParameter=" + settingsParameter +
                ", shootingModelParameter=" + shootingModelParameter +
                ", currentShootingModel=" + currentShootingModel +
                ", currentFollowingModel=" + currentFollowingModel +
                ", zoomValue=" + zoomValue +
                ", foucingValue=" + foucingValue +
                "\n}";
    }

    /**
     * 重写相机方向
     */
    public void resetCameraDirection(boolean front) {
        if (front) {
            camera2Parameters = camera2Parameters_front;
        } else {
            camera2Parameters = camera2Parameters_back;

        }
    }

}
