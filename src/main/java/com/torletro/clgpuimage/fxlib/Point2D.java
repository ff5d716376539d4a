/*
 * A mutable 2D float point; the no-argument constructor leaves both coordinates zero.
 */
package com.torletro.clgpuimage.fxlib;

public class Point2D {
    public float x;
    public float y;

    public Point2D() {
    }

    public Point2D(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
