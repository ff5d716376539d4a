// Stands in for the native engine that runs the two pose models. The person is the non-black
// pixels of the input; landmarks come from one table of an upright person facing the camera,
// placed in the person's box, and the segmentation is the person's pixels of the landmark crop.
package com.torletro.clgpuimage.fxlib;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.MappedByteBuffer;

public class PoseEstimationUtils {
    private static final PoseEstimationUtils INSTANCE = new PoseEstimationUtils();

    /**
     * Fractions of the person's box, x then y, of the 33 body points (nose, eyes, ears, mouth,
     * shoulders 11/12, elbows 13/14, wrists 15/16, hands, hips, knees, ankles, heels, feet). The box
     * runs from the top of the head to the hips and from arm to arm; the person's left is on the
     * image's right.
     */
    private static final float[] BODY = {
            0.50f, 0.15f,
            0.53f, 0.10f, 0.55f, 0.10f, 0.57f, 0.10f, 0.47f, 0.10f, 0.45f, 0.10f, 0.43f, 0.10f,
            0.61f, 0.12f, 0.39f, 0.12f, 0.53f, 0.20f, 0.47f, 0.20f,
            0.88f, 0.30f, 0.12f, 0.30f, 0.91f, 0.62f, 0.09f, 0.62f, 0.91f, 0.90f, 0.09f, 0.90f,
            0.93f, 0.96f, 0.07f, 0.96f, 0.91f, 0.97f, 0.09f, 0.97f, 0.89f, 0.95f, 0.11f, 0.95f,
            0.62f, 0.98f, 0.38f, 0.98f, 0.62f, 1.50f, 0.38f, 1.50f, 0.62f, 2.00f, 0.38f, 2.00f,
            0.63f, 2.05f, 0.37f, 2.05f, 0.62f, 2.10f, 0.38f, 2.10f
    };

    private static MappedByteBuffer detectionModel;
    private static MappedByteBuffer landmarkModel;
    private static Bitmap crop;

    public static PoseEstimationUtils getInstance() {
        return INSTANCE;
    }

    public void initialize() {
        detectionModel = null;
        landmarkModel = null;
        crop = null;
    }

    public static void initModel(MappedByteBuffer detection, MappedByteBuffer landmark) {
        detectionModel = detection;
        landmarkModel = landmark;
    }

    /**
     * The input is the source padded to a centred square of side max(srcW, srcH) and scaled.
     * Row 0: the person's box in resized space (x, y, width, height), the same in source pixels,
     * the angle 0, the multi-person flag 0 and the failure flag.
     */
    public static float[][] runPoseDetection(Bitmap square, float resizedW, float resizedH, int srcW, int srcH, boolean useGpu, boolean useThreads) {
        float[] row = new float[11];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < square.getHeight(); y++) {
            for (int x = 0; x < square.getWidth(); x++) {
                if (isPerson(square.getPixel(x, y))) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (detectionModel == null || landmarkModel == null || maxX < 0) {
            row[10] = 1;
            return new float[][]{row};
        }
        int side = Math.max(srcW, srcH);
        float scale = (float) side / square.getWidth();
        row[4] = minX * scale - (side - srcW) / 2f;
        row[5] = minY * scale - (side - srcH) / 2f;
        row[6] = (maxX - minX + 1) * scale;
        row[7] = (maxY - minY + 1) * scale;
        row[0] = row[4] * resizedW / srcW;
        row[1] = row[5] * resizedH / srcH;
        row[2] = row[6] * resizedW / srcW;
        row[3] = row[7] * resizedH / srcH;
        return new float[][]{row};
    }

    /**
     * Row 0: x, y, z, visibility and presence of the 33 points, x and y normalised to the whole
     * image; a point is visible where it falls on a person pixel of the crop. Keeps the crop.
     */
    public static float[][] getLandmarks(Bitmap crop256, float resizedW, float resizedH, int srcW, int srcH, PoseEstimationData box, boolean useGpu, boolean useThreads) {
        crop = crop256;
        float[] row = new float[33 * 5];
        for (int i = 0; i < 33; i++) {
            float fx = BODY[2 * i];
            float fy = BODY[2 * i + 1];
            int px = (int) (fx * crop.getWidth());
            int py = (int) (fy * crop.getHeight());
            boolean on = px < crop.getWidth() && py < crop.getHeight() && isPerson(crop.getPixel(px, py));
            row[5 * i] = (box.resizedX + fx * box.resizedBboxWidth) / resizedW;
            row[5 * i + 1] = (box.resizedY + fy * box.resizedBboxHeight) / resizedH;
            row[5 * i + 3] = on ? 1 : 0;
            row[5 * i + 4] = on ? 1 : 0;
        }
        return new float[][]{row};
    }

    /** Row 0: 256 x 256 values, row-major, of the kept crop: 1 for a person pixel, -1 elsewhere. */
    public static float[][] getSegmentation() {
        float[] mask = new float[256 * 256];
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                mask[y * 256 + x] = isPerson(crop.getPixel(x, y)) ? 1 : -1;
            }
        }
        return new float[][]{mask};
    }

    private static boolean isPerson(int color) {
        return Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color))) > 32;
    }
}
