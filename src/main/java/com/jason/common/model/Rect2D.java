/*
 * Mutable, serializable rectangle with double-precision position and size plus two flags; toString
 * joins every field after a "Rect2D" prefix using "|" separators.
 */
package com.jason.common.model;

import java.io.Serializable;

public class Rect2D implements Serializable {

	public double x;
    public double y;
    public double width;
    public double height;
    public boolean isTracked;
    public boolean isAi;

	public Rect2D() {
    }
    /**
     * Leaves isAi at false; the no-arg constructor leaves every field at zero or false.
     */
    public Rect2D(double x, double y, double width, double height,boolean isTracked) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
        this.isTracked = isTracked;
	}

	@Override
	public String toString() {
		return "Rect2D" + "|x=" + x +
                "|y=" + y +
                "|width=" + width +
                "|height=" + height +
                "|isTracked=" + isTracked +
                "|isAi=" + isAi;
	}
}
