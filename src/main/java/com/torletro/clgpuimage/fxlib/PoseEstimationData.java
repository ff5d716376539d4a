/*
 * Public mutable floats with no logic of their own. Both flags are floats, and the fields follow
 * the order of the eleven values in a detection row: resized box first, isFailed last.
 */
package com.torletro.clgpuimage.fxlib;

/**
 * The pose detector's answer: the person's box in resized space and in source pixels, its angle in
 * radians, and the multi-person and failure flags.
 */
public class PoseEstimationData {
    public float resizedX;
    public float resizedY;
    public float resizedBboxWidth;
    public float resizedBboxHeight;
    public float originX;
    public float originY;
    public float bboxWidth;
    public float bboxHeight;
    public float angle;
    public float isMultiPerson;
    public float isFailed;
}
