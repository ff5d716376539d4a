// Stands in for the native face engine's landmark point, in buffer pixels.
package com.torletro.youcammakeup.jniproxy;

public class UIFacePoint {
    private double x;
    private double y;

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
