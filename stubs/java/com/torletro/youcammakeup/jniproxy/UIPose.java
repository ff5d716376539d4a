// Stands in for the native face engine's head pose, in degrees.
package com.torletro.youcammakeup.jniproxy;

public class UIPose {
    private double roll;
    private double yaw;
    private double pitch;

    public void set(double roll, double yaw, double pitch) {
        this.roll = roll;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double getRoll() {
        return roll;
    }

    public double getYaw() {
        return yaw;
    }

    public double getPitch() {
        return pitch;
    }
}
