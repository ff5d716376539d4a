// Stands in for the native face engine's face rectangle: int bounds in buffer pixels, right and
// bottom exclusive.
package com.torletro.youcammakeup.jniproxy;

public class UIFaceRect {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public UIFaceRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public UIFaceRect(UIFaceRect other) {
        this(other.left, other.top, other.right, other.bottom);
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
