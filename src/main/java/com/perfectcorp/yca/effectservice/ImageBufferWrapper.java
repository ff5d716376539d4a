/*
 * Wraps a Bitmap and reports its size. release recycles that bitmap, so the bitmap from getBuffer
 * must not be drawn or read after release.
 */
package com.perfectcorp.yca.effectservice;

import android.graphics.Bitmap;

/**
 * Holds the resized image that the face engine detects on.
 */
public class ImageBufferWrapper {
    private final Bitmap bitmap;

    public ImageBufferWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBuffer() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void release() {
        bitmap.recycle();
    }
}
