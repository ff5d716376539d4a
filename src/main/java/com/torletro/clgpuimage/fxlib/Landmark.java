/*
 * A plain mutable holder of public floats, all zero until a producer assigns them.
 */
package com.torletro.clgpuimage.fxlib;

/**
 * One pose landmark: x and y normalised to the image, z depth, and visibility and presence
 * scores.
 */
public class Landmark {
    public float x;
    public float y;
    public float z;
    public float visibility;
    public float presence;
}
