// Stands in for the native face engine. Faces are the 4-connected regions of skin-coloured pixels
// of the buffer; their landmarks come from one table of a frontal face, their pose from the
// region's shape.
package com.torletro.youcammakeup.core;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData;
import com.torletro.youcammakeup.jniproxy.UIFacePoint;
import com.torletro.youcammakeup.jniproxy.UIFaceRect;
import com.torletro.youcammakeup.jniproxy.UIFaceRectVector;
import com.torletro.youcammakeup.jniproxy.UIPose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FaceEngine {
    private static final FaceEngine INSTANCE = new FaceEngine();

    /**
     * Fractions of the face rect, x then y, for every point of UIFaceAlignmentData in the order of
     * its parts: eyebrows, eyes, nose, mouth, chin, cheeks, contours, forehead. "Left" is the
     * image's left.
     */
    private static final double[] FACE = {
            0.18, 0.30, 0.30, 0.27, 0.42, 0.30, 0.30, 0.32,               // left eyebrow
            0.22, 0.40, 0.31, 0.37, 0.40, 0.40, 0.31, 0.43, 0.31, 0.40,   // left eye
            0.58, 0.30, 0.70, 0.27, 0.82, 0.30, 0.70, 0.32,               // right eyebrow
            0.60, 0.40, 0.69, 0.37, 0.78, 0.40, 0.69, 0.43, 0.69, 0.40,   // right eye
            0.42, 0.60, 0.50, 0.42, 0.58, 0.60, 0.50, 0.64, 0.50, 0.56,   // nose
            0.35, 0.76, 0.45, 0.71, 0.55, 0.71, 0.65, 0.76, 0.50, 0.83, 0.50, 0.72,
            0.40, 0.73, 0.60, 0.73, 0.42, 0.755, 0.58, 0.755, 0.42, 0.765, 0.58, 0.765,
            0.41, 0.81, 0.59, 0.81, 0.37, 0.76, 0.63, 0.76,               // mouth
            0.50, 1.00,                                                   // chin
            0.25, 0.55, 0.25, 0.70, 0.05, 0.45, 0.12, 0.75,               // left cheek, contour
            0.75, 0.55, 0.75, 0.70, 0.95, 0.45, 0.88, 0.75,               // right cheek, contour
            0.25, 0.12, 0.50, 0.05, 0.75, 0.12                            // forehead
    };

    private volatile boolean configured;
    private volatile boolean loaded;
    private final List<Region> faces = new ArrayList<>();

    public static FaceEngine getInstance() {
        return INSTANCE;
    }

    public void configure(boolean enable) {
        configured = enable;
    }

    public void loadModels() {
        loaded = configured;
    }

    public synchronized void reset() {
        faces.clear();
    }

    /** Returns the number of faces found and keeps them, left to right; -1 before loadModels. */
    public synchronized int detect(Bitmap buffer) {
        if (!loaded) {
            return -1;
        }
        faces.clear();
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        int[] pixels = new int[w * h];
        buffer.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] skin = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xFF;
            int g = (pixels[i] >> 8) & 0xFF;
            int b = pixels[i] & 0xFF;
            skin[i] = r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15;
        }
        int[] queue = new int[w * h];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) {
                continue;
            }
            Region region = new Region();
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            skin[start] = false;
            while (head < tail) {
                int p = queue[head++];
                int x = p % w;
                int y = p / w;
                region.add(x, y);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n]) {
                        skin[n] = false;
                        queue[tail++] = n;
                    }
                }
            }
            if (region.count * 1000L >= (long) w * h) {
                faces.add(region);
            }
        }
        faces.sort(Comparator.comparingInt(f -> f.left));
        return faces.size();
    }

    public synchronized void getFaceRects(int count, UIFaceRectVector rects) {
        for (int i = 0; i < Math.min(count, faces.size()); i++) {
            Region f = faces.get(i);
            rects.add(new UIFaceRect(f.left, f.top, f.right, f.bottom));
        }
    }

    public void getFaceAlignment(UIFaceRect rect, UIFaceAlignmentData data) {
        int i = 0;
        for (UIFaceAlignmentData.Part part : data.getParts()) {
            for (UIFacePoint point : part.points) {
                point.set(x(rect, i), y(rect, i));
                i++;
            }
        }
    }

    public void getLandmarks(UIFaceRect rect, List<List<Double>> landmarks) {
        for (int i = 0; i < FACE.length / 2; i++) {
            landmarks.add(Arrays.asList(x(rect, i), y(rect, i)));
        }
    }

    /**
     * Roll is the tilt of the region's main axis from the vertical; yaw and pitch are how far its
     * centroid sits from the rect's centre, as a share of half the width or height, times 45.
     */
    public synchronized void getFacePose(UIFaceRect rect, UIPose pose) {
        for (Region f : faces) {
            if (f.left == rect.getLeft() && f.top == rect.getTop() && f.right == rect.getRight() && f.bottom == rect.getBottom()) {
                double cx = f.sumX / f.count;
                double cy = f.sumY / f.count;
                double mu20 = f.sumXX / f.count - cx * cx;
                double mu02 = f.sumYY / f.count - cy * cy;
                double mu11 = f.sumXY / f.count - cx * cy;
                double width = rect.getRight() - rect.getLeft();
                double height = rect.getBottom() - rect.getTop();
                pose.set(Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu02 - mu20)),
                        (cx + 0.5 - (rect.getLeft() + width / 2)) / (width / 2) * 45,
                        (cy + 0.5 - (rect.getTop() + height / 2)) / (height / 2) * 45);
                return;
            }
        }
    }

    private static double x(UIFaceRect rect, int i) {
        return rect.getLeft() + FACE[2 * i] * (rect.getRight() - rect.getLeft());
    }

    private static double y(UIFaceRect rect, int i) {
        return rect.getTop() + FACE[2 * i + 1] * (rect.getBottom() - rect.getTop());
    }

    /** A skin region: its bounds (right and bottom exclusive), pixel count and moments. */
    private static class Region {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right;
        int bottom;
        long count;
        double sumX;
        double sumY;
        double sumXX;
        double sumYY;
        double sumXY;

        void add(int x, int y) {
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x + 1);
            bottom = Math.max(bottom, y + 1);
            count++;
            sumX += x;
            sumY += y;
            sumXX += (double) x * x;
            sumYY += (double) y * y;
            sumXY += (double) x * y;
        }
    }
}
