/*
 * Abstract base for LiteOrm-persisted models. It gives each subclass an auto-increment integer
 * primary key stored in the "_id" column, plus a tag naming the runtime class.
 */
package com.jason.common.model;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;

@Table("BaseMode")
public abstract class BaseModel implements Serializable {

	private static final long serialVersionUID = 7981560250804078637L;
	@Column("_id")
	@PrimaryKey(AssignType.AUTO_INCREMENT)
	public int id;
	/**
	 * Evaluated per instance through getClass(), so a subclass gets its own simple name here, not
	 * "BaseModel".
	 */
	public String TAG = getClass().getSimpleName();

	@Override
	public String toString() {
		return "BaseModel{" +
				"id=" + id +
				'}';
	}
}
