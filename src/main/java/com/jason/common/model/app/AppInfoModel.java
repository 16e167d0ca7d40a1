/*
 * Persisted app record holding a version number; the private constructor forces creation through
 * create(), which runs init() to set version to 0.
 */
package com.jason.common.model.app;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

@Table("AppModel")
public class AppInfoModel extends BaseModel {

	public int version;

	private AppInfoModel() {
	}

	public static AppInfoModel create() {
		return new AppInfoModel().init();
	}

	private AppInfoModel init() {
		version = 0;
		return this;
	}

}
