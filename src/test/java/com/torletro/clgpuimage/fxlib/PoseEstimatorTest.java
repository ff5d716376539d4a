/*
 * Robolectric tests of PoseEstimator, run against the stub pose engine, which takes every
 * non-black pixel as the person. setUp attaches a plugin and only then builds the estimator and
 * loads models from the stub folder. The tests cover the mask size after detectPose, centring a
 * landmark inside a mask band, and a rotateCrop and rotateMaskBack round trip.
 */
package com.torletro.clgpuimage.fxlib;

import static effect.EffectServiceExample.attach;
import static effect.EffectServicePluginTest.person;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import effect.EffectServicePlugin;

@RunWith(RobolectricTestRunner.class)
public class PoseEstimatorTest {
    private PoseEstimator estimator;

    @Before
    public void setUp() throws InterruptedException {
        // the plugin hands the application context on, as the host attaches it
        attach(new EffectServicePlugin());
        // The stub detector reports failure while its two models are unset, so the models are
        // loaded before every test.
        estimator = new PoseEstimator("stubs/models/");
        estimator.loadModels();
    }

    /**
     * The result is 100x100: blue pixels mark the mask or person, and black marks the background.
     */
    private static Bitmap blackWithBlue(float left, float top, float right, float bottom) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(left, top, right, bottom, paint);
        return bitmap;
    }

    @Test
    public void detectPoseWorksAtTheOriginalSizeUnder500ElseScalesTheLongerSideTo500() {
        // Each row holds the source width and height, then the expected mask width and height.
        // With the original size fixed at 150x100, a 300x200 source (longer side under 500) gives
        // 150x100. Sources of 600x1200 and 1200x600 are scaled so the longer side is 500, giving
        // 250x500 and 500x250.
        int[][] cases = {{300, 200, 150, 100}, {600, 1200, 250, 500}, {1200, 600, 500, 250}};
        for (int[] c : cases) {
            estimator.setSourceBitmap(person(c[0], c[1], c[0] / 4f, c[1] / 4f, c[0] / 2f, c[1] / 2f));
            estimator.setOriginalSize(150, 100);
            estimator.detectPose();
            // the mask is brought back to the working size
            assertEquals(c[2], estimator.maskBitmap.getWidth());
            assertEquals(c[3], estimator.maskBitmap.getHeight());
        }
    }

    @Test
    public void refineLandmarkCentresThePointBetweenTheMasksEdges() {
        // The band covers columns 20 to 39 over the full height.
        estimator.maskBitmap = blackWithBlue(20, 0, 40, 100);
        Landmark min = new Landmark();
        min.x = 0.25f;
        min.y = 0.2f;
        Landmark max = new Landmark();
        max.x = 0.25f;
        max.y = 0.8f;
        // Both landmarks sit at x 0.25 (pixel 25), inside the band. Centring between the band's
        // edges at 20 and 40 gives pixel 30, so x becomes 0.30, while y keeps min's 0.2.
        Landmark refined = estimator.refineLandmark(min, 30, min, max);
        assertEquals(0.30f, refined.x, 0.01f);
        assertEquals(0.2f, refined.y, 0.001f);
    }

    @Test
    public void rotateMaskBackUndoesRotateCrop() {
        float angle = (float) (Math.PI / 6);
        Bitmap crop = PoseEstimator.rotateCrop(blackWithBlue(35, 35, 45, 45), 20, 30, 40, 50, angle);
        // The crop is scaled to 256x256 without filtering before being turned back, like the
        // square mask that the segmenter returns.
        Bitmap back = estimator.rotateMaskBack(Bitmap.createScaledBitmap(crop, 256, 256, false), 20, 30, 40, 50, angle);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // Only pixels at least two inside the square's edges or three outside them are
                // checked; the ring in between is skipped because rotation and resampling move
                // edge pixels.
                boolean inside = x >= 37 && x < 43 && y >= 37 && y < 43;
                boolean outside = x < 32 || x >= 48 || y < 32 || y >= 48;
                if (inside || outside) {
                    assertEquals(x + "," + y, inside, Color.blue(back.getPixel(x, y)) > 0);
                }
            }
        }
    }
}
