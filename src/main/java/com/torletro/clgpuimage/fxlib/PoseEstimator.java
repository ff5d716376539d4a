/*
 * Finds one body pose in a bitmap and produces 33 landmarks plus a person mask. The constructor
 * memory-maps two model files, and loadModels hands them to PoseEstimationUtils, which does the
 * inference. After setSourceBitmap (and optionally setOriginalSize), detectPose shrinks and pads
 * the image to a square for detection, crops the rotated box it returns, and reads landmarks and a
 * segmentation mask from the crop. It then rotates the mask back into the resized frame and nudges
 * the arm landmarks toward the middle of the limb. Results live in public fields that each call
 * overwrites.
 */
package com.torletro.clgpuimage.fxlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import app.AppContextProvider;

public class PoseEstimator {
    private final MappedByteBuffer detectionModel;
    private final MappedByteBuffer landmarkModel;
    /**
     * Set from slot 9 of the detection output on every detectPose call, even when detection fails.
     */
    public boolean isMultiPerson;
    /**
     * All three failure flags come from the same slot 10 of the detection output, so they are
     * always equal.
     */
    public boolean failedDetection;
    public boolean failedLandmarks;
    public boolean failedSegmentation;
    /**
     * Holds 33 entries that stay null until the first detectPose that gets past detection.
     */
    public Landmark[] landmarks;
    public boolean useThreads;
    public Bitmap sourceBitmap;
    public Bitmap maskBitmap;
    private final int detectionWidth = 224;
    private final int detectionHeight = 224;
    private final int landmarkWidth = 256;
    private final int landmarkHeight = 256;
    /**
     * Used as the working size only when both source sides are under 500 pixels, and stays 100x100
     * unless setOriginalSize is called.
     */
    private final Point2D originalSize = new Point2D(100, 100);
    /**
     * Working frame that landmark coordinates and the mask are scaled to; maskBitmap is created at
     * this size.
     */
    private final Point2D resizedSize = new Point2D(100, 100);
    private final boolean useGpu = false;
    /**
     * modelsPath is joined directly to the file names, so it must end with a path separator.
     */
    public PoseEstimator(String modelsPath) {
        String detectionModelPath = modelsPath + "pose_detection.tflite";
        String landmarkModelPath = modelsPath + "pose_landmark_full.tflite";
        useThreads = true;
        failedDetection = false;
        failedLandmarks = false;
        failedSegmentation = false;
        isMultiPerson = false;
        landmarks = new Landmark[33];
        // Each model is opened through the content resolver and mapped read-only; the mapping
        // stays usable after the descriptor and stream close. Any failure, including a missing
        // file, is rethrown as a RuntimeException.
        try (ParcelFileDescriptor parcelFileDescriptor = AppContextProvider.getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(detectionModelPath)), "r");
             FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            this.detectionModel = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        try (ParcelFileDescriptor parcelFileDescriptor = AppContextProvider.getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(landmarkModelPath)), "r");
             FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            this.landmarkModel = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static Bitmap rotateCrop(Bitmap sourceBitmap, float rectX, float rectY, float rectWidth, float rectHeight, float rectRotation) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        // Turns the box rotation in radians into degrees of the opposite turn, so the box comes
        // out upright; a rotation of PI/2 gives 270 degrees.
        float angle = (float) ((2 * Math.PI - rectRotation) / Math.PI * 180.0);
        matrix.postRotate(angle, rectWidth / 2 + rectX, rectHeight / 2 + rectY);
        // Rotating about the box centre and then shifting by the box origin puts the box's
        // top-left at the crop's top-left; anything outside the source stays black.
        matrix.postTranslate(-rectX, -rectY);
        Bitmap maskedBitmap = Bitmap.createBitmap((int) rectWidth, (int) rectHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskedBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(sourceBitmap, matrix, paint);
        return maskedBitmap;
    }

    /**
     * Pads on both sides so the original sits centred: for an 800x600 image with padY 100, the
     * first bitmap is 800x700 with the image at y 100, and the second adds 100 more at the bottom,
     * giving 800x800.
     */
    public static Bitmap padBitmap(Bitmap original, int padX, int padY) {
        Bitmap paddedBitmap = Bitmap.createBitmap(original.getWidth() + padX, original.getHeight() + padY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paddedBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(original, padX, padY, null);
        Bitmap fullyPaddedBitmap = Bitmap.createBitmap(paddedBitmap.getWidth() + padX, paddedBitmap.getHeight() + padY, Bitmap.Config.ARGB_8888);
        Canvas fullyPaddedCanvas = new Canvas(fullyPaddedBitmap);
        fullyPaddedCanvas.drawColor(Color.BLACK);
        fullyPaddedCanvas.drawBitmap(paddedBitmap, 0, 0, null);
        return fullyPaddedBitmap;
    }

    /**
     * Standard rotation by angle in radians; with PI/2, (1, 0) becomes about (0, 1).
     */
    public static Point2D rotatePoint(Point2D point, float angle) {
        Point2D rotatedPoint = new Point2D();
        rotatedPoint.x = (float) (point.x * Math.cos(angle) - point.y * Math.sin(angle));
        rotatedPoint.y = (float) (point.x * Math.sin(angle) + point.y * Math.cos(angle));
        return rotatedPoint;
    }

    /**
     * Expects mask[0] to hold at least 256*256 values in row order; positive values become blue
     * and the rest black, which refineLandmark later tests by the blue channel.
     */
    public static Bitmap maskToBitmap(float[][] mask) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 256; ++y) {
            for (int x = 0; x < 256; ++x) {
                if (mask[0][y * 256 + x] > 0.0F) {
                    bitmap.setPixel(x, y, Color.BLUE);
                } else {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    public void detectPose() {
        // Caps the longer side at 500 and keeps the aspect ratio: a 1000x800 image becomes
        // 500x400, while a 300x200 image takes originalSize instead.
        if (this.sourceBitmap.getWidth() < 500 && this.sourceBitmap.getHeight() < 500) {
            this.resizedSize.x = this.originalSize.x;
            this.resizedSize.y = this.originalSize.y;
        } else if (this.sourceBitmap.getHeight() >= 500 && this.sourceBitmap.getHeight() > this.sourceBitmap.getWidth()) {
            this.resizedSize.x = ((float) this.sourceBitmap.getWidth() / this.sourceBitmap.getHeight()) * 500;
            this.resizedSize.y = 500;
        } else {
            this.resizedSize.y = ((float) this.sourceBitmap.getHeight() / this.sourceBitmap.getWidth()) * 500;
            this.resizedSize.x = 500;
        }
        int topBorder = 0;
        int leftBorder = 0;
        // The border pads the shorter side so the padded image is square; for 800x600, topBorder
        // is 100.
        if (this.resizedSize.x > this.resizedSize.y) {
            topBorder = (this.sourceBitmap.getWidth() - this.sourceBitmap.getHeight()) / 2;
        } else {
            leftBorder = (this.sourceBitmap.getHeight() - this.sourceBitmap.getWidth()) / 2;
        }
        Bitmap originalSourceBitmap = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas originalCanvas = new Canvas(originalSourceBitmap);
        originalCanvas.drawBitmap(this.sourceBitmap, new Rect(0, 0, this.sourceBitmap.getWidth() - 3, this.sourceBitmap.getHeight() - 2),
                new RectF(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight()), null);
        // This downscaled copy is what the detected box is cut from, since the box values at slots
        // 0 to 3 are used in resizedSize pixels.
        Bitmap smallSourceBitmap = Bitmap.createBitmap((int) this.resizedSize.x, (int) this.resizedSize.y, Bitmap.Config.ARGB_8888);
        Canvas smallCanvas = new Canvas(smallSourceBitmap);
        smallCanvas.drawBitmap(this.sourceBitmap, new Rect(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight()),
                new RectF(0, 0, (int) this.resizedSize.x, (int) this.resizedSize.y), null);
        Bitmap paddedBitmap = padBitmap(originalSourceBitmap, leftBorder, topBorder);
        // The square padded image is squeezed to the 224x224 detection input without filtering.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(paddedBitmap, detectionWidth, detectionHeight, false);
        float[][] detectionBboxLandmarks = PoseEstimationUtils.runPoseDetection(resizedBitmap, this.resizedSize.x, this.resizedSize.y,
                this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(),
                useGpu,
                useThreads);
        this.isMultiPerson = detectionBboxLandmarks[0][9] == 1.0F;
        this.failedDetection = detectionBboxLandmarks[0][10] == 1.0F;
        this.failedLandmarks = detectionBboxLandmarks[0][10] == 1.0F;
        this.failedSegmentation = detectionBboxLandmarks[0][10] == 1.0F;
        // On a failed detection, landmarks and maskBitmap keep whatever an earlier call left in
        // them.
        if (detectionBboxLandmarks[0][10] != 0.0F) {
            return;
        }
        PoseEstimationData detectionRet = new PoseEstimationData();
        detectionRet.resizedX = detectionBboxLandmarks[0][0];
        detectionRet.resizedY = detectionBboxLandmarks[0][1];
        detectionRet.resizedBboxWidth = detectionBboxLandmarks[0][2];
        detectionRet.resizedBboxHeight = detectionBboxLandmarks[0][3];
        detectionRet.originX = detectionBboxLandmarks[0][4];
        detectionRet.originY = detectionBboxLandmarks[0][5];
        detectionRet.bboxWidth = detectionBboxLandmarks[0][6];
        detectionRet.bboxHeight = detectionBboxLandmarks[0][7];
        detectionRet.angle = detectionBboxLandmarks[0][8];
        detectionRet.isMultiPerson = detectionBboxLandmarks[0][9];
        detectionRet.isFailed = detectionBboxLandmarks[0][10];
        // The crop uses the resized box (slots 0 to 3) and the angle (slot 8), then is scaled to
        // the 256x256 landmark input.
        Bitmap realRotatedBitmap = rotateCrop(smallSourceBitmap, detectionBboxLandmarks[0][0],
                detectionBboxLandmarks[0][1],
                detectionBboxLandmarks[0][2],
                detectionBboxLandmarks[0][3],
                detectionBboxLandmarks[0][8]);
        Bitmap rotatedPartialBitmap = Bitmap.createScaledBitmap(realRotatedBitmap, landmarkWidth, landmarkHeight, false);
        float[][] landmarkRet = PoseEstimationUtils.getLandmarks(rotatedPartialBitmap, this.resizedSize.x, this.resizedSize.y,
                this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(),
                detectionRet,
                useGpu,
                useThreads);
        // Each landmark takes five consecutive floats (x, y, z, visibility, presence), so landmark
        // i starts at 5*i and the output needs at least 165 values.
        for (int i = 0; i < 33; ++i) {
            this.landmarks[i] = new Landmark();
            this.landmarks[i].x = landmarkRet[0][5 * i];
            this.landmarks[i].y = landmarkRet[0][5 * i + 1];
            this.landmarks[i].z = landmarkRet[0][5 * i + 2];
            this.landmarks[i].visibility = landmarkRet[0][5 * i + 3];
            this.landmarks[i].presence = landmarkRet[0][5 * i + 4];
        }
        // The 256x256 mask matches the rotated crop, so it must be mapped back with the same box
        // before refineLandmark samples it at resized-frame pixels.
        this.maskBitmap = maskToBitmap(PoseEstimationUtils.getSegmentation());
        this.maskBitmap = rotateMaskBack(this.maskBitmap, detectionBboxLandmarks[0][0], detectionBboxLandmarks[0][1], detectionBboxLandmarks[0][2],
                detectionBboxLandmarks[0][3],
                detectionBboxLandmarks[0][8]);
        // Must run after maskBitmap is set, because refineLandmark reads pixels from it.
        adjustLandmarks();
    }

    /**
     * Needs the buffers mapped in the constructor; detectPose relies on PoseEstimationUtils being
     * set up here first.
     */
    public void loadModels() {
        try {
            PoseEstimationUtils.getInstance().initialize();
            PoseEstimationUtils.initModel(this.detectionModel, this.landmarkModel);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

    }

    public Bitmap rotateMaskBack(Bitmap mask, float rectX, float rectY, float rectWidth, float rectHeight, float rectRotation) {
        int w = (int) rectWidth;
        int h = (int) rectHeight;
        Bitmap originalSizedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas originalSizedCanvas = new Canvas(originalSizedBitmap);
        originalSizedCanvas.drawColor(Color.BLACK);
        // Stretches the 256x256 mask to the box size before rotating, undoing the scale applied to
        // the crop.
        originalSizedCanvas.drawBitmap(mask, new Rect(0, 0, 256, 256), new RectF(0, 0, w, h), null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        // Rotates by the box angle itself, the inverse of rotateCrop's turn, and then moves the
        // box back to its origin; the canvas has the resizedSize so the mask lines up with the
        // downscaled source.
        matrix.postRotate((float) (rectRotation / Math.PI * 180.0), rectWidth / 2, rectHeight / 2);
        matrix.postTranslate(rectX, rectY);
        Bitmap realDetectionBitmap = Bitmap.createBitmap((int) this.resizedSize.x, (int) this.resizedSize.y, Bitmap.Config.ARGB_8888);
        Canvas realDetectionBitmapCanvas = new Canvas(realDetectionBitmap);
        realDetectionBitmapCanvas.drawColor(Color.BLACK);
        realDetectionBitmapCanvas.drawBitmap(originalSizedBitmap, matrix, paint);
        return realDetectionBitmap;
    }

    public void adjustLandmarks() {
        // Landmarks are scaled by resizedSize, so their x and y are read as fractions of the
        // resized frame.
        Point2D rightShoulder = new Point2D(this.landmarks[12].x * this.resizedSize.x, this.landmarks[12].y * this.resizedSize.y);
        Point2D rightElbow = new Point2D(this.landmarks[14].x * this.resizedSize.x, this.landmarks[14].y * this.resizedSize.y);
        Point2D rightWrist = new Point2D(this.landmarks[16].x * this.resizedSize.x, this.landmarks[16].y * this.resizedSize.y);
        Point2D leftShoulder = new Point2D(this.landmarks[11].x * this.resizedSize.x, this.landmarks[11].y * this.resizedSize.y);
        Point2D leftElbow = new Point2D(this.landmarks[13].x * this.resizedSize.x, this.landmarks[13].y * this.resizedSize.y);
        Point2D leftWrist = new Point2D(this.landmarks[15].x * this.resizedSize.x, this.landmarks[15].y * this.resizedSize.y);
        float maxlen = Math.max(Math.max(pointDistance(rightShoulder, rightElbow), pointDistance(rightElbow, rightWrist)), Math.max(pointDistance(leftShoulder, leftElbow), pointDistance(leftElbow, leftWrist)));
        // Search length in pixels is half the longest upper or lower arm; a 120-pixel forearm
        // gives 60 steps. A total of 0 leaves the landmarks unchanged.
        int total = (int) (0.5 * maxlen);
        // refineLandmark changes the passed Landmark in place, so later calls in this sequence see
        // the already moved shoulder and elbow.
        this.landmarks[12] = refineLandmark(this.landmarks[12], total, this.landmarks[12], this.landmarks[14]);
        this.landmarks[14] = refineLandmark(this.landmarks[14], total, this.landmarks[12], this.landmarks[14]);
        this.landmarks[16] = refineLandmark(this.landmarks[16], total, this.landmarks[14], this.landmarks[16]);
        this.landmarks[11] = refineLandmark(this.landmarks[11], total, this.landmarks[11], this.landmarks[13]);
        this.landmarks[13] = refineLandmark(this.landmarks[13], total, this.landmarks[11], this.landmarks[13]);
        this.landmarks[15] = refineLandmark(this.landmarks[15], total, this.landmarks[13], this.landmarks[15]);
    }

    public Landmark refineLandmark(Landmark landmark, int total, Landmark min, Landmark max) {
        // Orders the segment ends by y so the perpendicular direction does not depend on argument
        // order.
        if (min.y > max.y) {
            Landmark tmp = min;
            min = max;
            max = tmp;
        }
        Point2D center = new Point2D((min.x + max.x) / 2, (min.y + max.y) / 2);
        Point2D rotated = new Point2D(max.x - min.x, max.y - min.y);
        // The segment rotated a quarter turn and divided by its normalised length gives a unit
        // step across the limb; a zero-length segment divides by zero here.
        rotated = rotatePoint(rotated, (float) (Math.PI / 2));
        float rlen = landmarkDistance(min, max);
        rotated.x /= rlen;
        rotated.y /= rlen;
        // Segments whose midpoint falls outside the unit square are left as they are.
        if (center.x < 0 || center.x > 1 || center.y < 0 || center.y > 1) {
            return landmark;
        }
        Point2D minlimit = new Point2D(landmark.x, landmark.y);
        Point2D maxlimit = new Point2D(landmark.x, landmark.y);
        // Walks from the segment midpoint across the limb, one pixel per step, until it leaves the
        // mask bitmap or reaches a pixel with no blue; leaving the bitmap keeps the landmark's own
        // position as the limit.
        for (int i = 0; i < total; ++i) {
            int x = (int) (center.x * this.resizedSize.x + i * rotated.x);
            int y = (int) (center.y * this.resizedSize.y + i * rotated.y);
            if (x < 0 || x >= this.maskBitmap.getWidth() || y < 0 || y >= this.maskBitmap.getHeight()) {
                break;
            }
            if (Color.blue(this.maskBitmap.getPixel(x, y)) == 0) {
                // The step count is converted back to normalised units by dividing by the mask
                // size, and the offset is applied to the landmark, not to the midpoint.
                minlimit.x = (landmark.x + i * rotated.x / this.maskBitmap.getWidth());
                minlimit.y = (landmark.y + i * rotated.y / this.maskBitmap.getHeight());
                break;
            }
            // If the whole walk stays inside the mask, the limit is placed at the full search
            // length.
            if (i == total - 1) {
                minlimit.x = (landmark.x + total * rotated.x / this.maskBitmap.getWidth());
                minlimit.y = (landmark.y + total * rotated.y / this.maskBitmap.getHeight());
            }
        }
        // Same walk in the opposite direction.
        for (int i = 0; i < total; ++i) {
            int x = (int) (center.x * this.resizedSize.x - i * rotated.x);
            int y = (int) (center.y * this.resizedSize.y - i * rotated.y);
            if (x < 0 || x >= this.maskBitmap.getWidth() || y < 0 || y >= this.maskBitmap.getHeight()) {
                break;
            }
            if (Color.blue(this.maskBitmap.getPixel(x, y)) == 0) {
                maxlimit.x = (landmark.x - i * rotated.x / this.maskBitmap.getWidth());
                maxlimit.y = (landmark.y - i * rotated.y / this.maskBitmap.getHeight());
                break;
            }
            if (i == total - 1) {
                maxlimit.x = (landmark.x - total * rotated.x / this.maskBitmap.getWidth());
                maxlimit.y = (landmark.y - total * rotated.y / this.maskBitmap.getHeight());
            }
        }
        // The midpoint of the two limits moves the landmark by half the difference of the edge
        // distances: edges 10 steps one way and 4 the other shift it by 3 steps toward the farther
        // edge.
        landmark.x = (maxlimit.x + minlimit.x) / 2;
        landmark.y = (maxlimit.y + minlimit.y) / 2;
        return landmark;
    }

    /**
     * Only matters for source images under 500 pixels on both sides.
     */
    public void setOriginalSize(float width, float height) {
        this.originalSize.x = width;
        this.originalSize.y = height;
    }

    public static float pointDistance(Point2D a, Point2D b) {
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    public static float landmarkDistance(Landmark a, Landmark b) {
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    public float getLeftAnchorX() {
        // Point 30% of the way from landmark 11 toward landmark 13; with x values 0.4 and 0.6 this
        // gives 0.46. Needs a successful detectPose first, or the array entries are null.
        return (float) (this.landmarks[11].x + (this.landmarks[13].x - this.landmarks[11].x) * 0.3);
    }

    public float getLeftAnchorY() {
        return (float) (this.landmarks[11].y + (this.landmarks[13].y - this.landmarks[11].y) * 0.3);
    }

    public float getRightAnchorX() {
        // Same 30% point between landmarks 12 and 14.
        return (float) (this.landmarks[12].x + (this.landmarks[14].x - this.landmarks[12].x) * 0.3);
    }

    public float getRightAnchorY() {
        return (float) (this.landmarks[12].y + (this.landmarks[14].y - this.landmarks[12].y) * 0.3);
    }

    /**
     * Must be set before detectPose, which reads its size and pixels.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }
}
