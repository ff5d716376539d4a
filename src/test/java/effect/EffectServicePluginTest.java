/*
 * Robolectric tests that reach the plugin only through its method channel, using images drawn in
 * code and sent as PNG bytes. JUnit builds a new instance per test, so each test attaches a fresh
 * plugin, then detaches it and resets RxJava so the io handler does not carry over. faces draws
 * ovals that the stub face engine finds, and person draws a figure that the stub pose engine takes
 * as one person. The expected numbers follow from the stubs' fixed landmark tables.
 */
package effect;

import static effect.EffectServiceExample.attach;
import static effect.EffectServiceExample.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EffectServicePluginTest {
    /**
     * Passes the stub face engine's skin rule: red 224 is over 95 and beats green by 52 and blue
     * by 84.
     */
    private static final int SKIN = Color.rgb(224, 172, 140);
    /**
     * Fails the skin rule because red 32 is not over 95, so only the head counts as a face. Its
     * blue of 160 is over the pose stub's threshold of 32, so clothing counts as person.
     */
    private static final int CLOTH = Color.rgb(32, 64, 160);
    private final EffectServicePlugin plugin = new EffectServicePlugin();
    private FlutterPluginBinding binding;

    @Before
    public void setUp() throws InterruptedException {
        binding = attach(plugin);
    }

    @After
    public void tearDown() {
        plugin.onDetachedFromEngine(binding);
        RxJavaPlugins.reset();
    }

    /** PNG bytes of a dark w x h image with a skin-coloured oval in each rect. */
    static byte[] faces(int w, int h, RectF... ovals) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Red 20 fails the skin rule and the brightest channel, 30, is at most 32, so the
        // background is neither face nor person.
        canvas.drawColor(Color.rgb(20, 20, 30));
        Paint paint = new Paint();
        paint.setColor(SKIN);
        for (RectF oval : ovals) {
            canvas.drawOval(oval, paint);
        }
        return png(bitmap);
    }

    /**
     * A person on black in the box at (x, y) of size bw x bh: a skin-coloured head, and shoulders,
     * arms (the box's outer 18%) and a torso in another colour.
     */
    public static Bitmap person(int w, int h, float x, float y, float bw, float bh) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(SKIN);
        // The head spans the middle 24% of the box's width and the top 26% of its height, ending
        // just above the clothing at 27%, so it stays a separate skin region.
        canvas.drawOval(x + 0.38f * bw, y, x + 0.62f * bw, y + 0.26f * bh, paint);
        paint.setColor(CLOTH);
        // The shoulder band runs from 27% to 34% down; the torso runs from 24% to 76% across,
        // leaving a black gap of 6% beside each arm.
        float[][] parts = {{0, 0.27f, 1, 0.34f}, {0, 0.27f, 0.18f, 1}, {0.82f, 0.27f, 1, 1}, {0.24f, 0.27f, 0.76f, 1}};
        for (float[] p : parts) {
            canvas.drawRect(x + p[0] * bw, y + p[1] * bh, x + p[2] * bw, y + p[3] * bh, paint);
        }
        return bitmap;
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the colours reach the plugin unchanged and the stubs' colour rules
        // still hold.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> detect(String method, byte[] image) {
        EffectServiceExample.Answer answer = send(binding, method, image);
        // A non-success answer fails the test here, before its value is cast to a map.
        assertEquals("success", answer.kind);
        return (Map<String, Object>) answer.value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Double> rect(Map<String, Object> answer, int face) {
        return ((List<Map<String, Double>>) answer.get("rects")).get(face);
    }

    @SuppressWarnings("unchecked")
    private static List<List<Double>> landmarks(Map<String, Object> answer, int face) {
        // A face's landmarks are a list of [x, y] pairs.
        return ((List<List<List<Double>>>) answer.get("landmarks")).get(face);
    }

    private static void assertRect(Map<String, Double> rect, double left, double top, double width, double height, double delta) {
        assertEquals(left, rect.get("left"), delta);
        assertEquals(top, rect.get("top"), delta);
        assertEquals(width, rect.get("width"), delta);
        assertEquals(height, rect.get("height"), delta);
    }

    @Test
    public void attachLoadsModelsOnTheIoThreadAndDetachRemovesTheHandler() {
        // One completed task on the io pool shows that the model loading ran there once, during
        // attach.
        assertEquals(1, EffectServiceExample.io.getCompletedTaskCount());
        byte[] image = faces(400, 300, new RectF(100, 50, 250, 250));
        assertNotNull(send(binding, "getFaceDetectionResult", image).value);
        // A method the plugin does not know answers notImplemented rather than error.
        assertEquals("notImplemented", send(binding, "getSomethingElse", image).kind);
        plugin.onDetachedFromEngine(binding);
        assertEquals("notImplemented", send(binding, "getFaceDetectionResult", image).kind);
    }

    @Test
    public void faceDetectionGivesEachFaceInSourcePixelsLeftToRight() {
        Map<String, Object> answer = detect("getFaceDetectionResult",
                faces(1600, 1000, new RectF(1000, 250, 1240, 570), new RectF(300, 300, 600, 700)));
        assertRect(rect(answer, 0), 300, 300, 300, 400, 4);
        assertRect(rect(answer, 1), 1000, 250, 240, 320, 4);
        // 51 is the length of the stub's face table: 4 and 5 points per eyebrow and eye on each
        // side, 5 for the nose, 16 for the mouth, 1 for the chin, 4 per cheek side and 3 on the
        // forehead.
        assertEquals(51, landmarks(answer, 1).size());
        // index 8 is the left eye's centre, 31% across and 40% down the face
        assertEquals(1000 + 0.31 * 240, landmarks(answer, 1).get(8).get(0), 4);
        assertEquals(250 + 0.40 * 320, landmarks(answer, 1).get(8).get(1), 4);
        for (String key : new String[]{"rolls", "yaws", "pitches"}) {
            assertEquals(2, ((List<?>) answer.get(key)).size());
        }
        // Plain face detection gives an empty shoulder list.
        assertEquals(Collections.emptyList(), answer.get("shoulderList"));
    }

    @Test
    public void fashionDetectionGivesTheCropSquareAroundTheEyes() {
        Map<String, Object> answer = detect("getAIFashionFaceDetectionResult", faces(1600, 1200, new RectF(600, 400, 900, 800)));
        List<Double> left = landmarks(answer, 0).get(8);
        List<Double> right = landmarks(answer, 0).get(17);
        // Worked example: the eyes, at 31% and 69% across the 300-pixel face, are about 114 apart
        // at the same height, so side is about 627. The midpoint near (750, 560) puts the left
        // edge near 436 and the top near 309, inside 1600x1200.
        int side = (int) (5.5 * Math.hypot(left.get(0) - right.get(0), left.get(1) - right.get(1)));
        assertRect(rect(answer, 0), (left.get(0) + right.get(0)) / 2 - side / 2.0, (left.get(1) + right.get(1)) / 2 - 0.4 * side, side, side, 0.01);
    }

    @Test
    public void fashionCropIsPushedFlushAgainstAnEdgeAndCappedAtTheShorterSide() {
        Map<String, Object> nearEdge = detect("getAIFashionFaceDetectionResult", faces(1600, 1200, new RectF(20, 400, 320, 800)));
        Map<String, Object> centred = detect("getAIFashionFaceDetectionResult", faces(1600, 1200, new RectF(600, 400, 900, 800)));
        // The midpoint near x 170 would start a 627-pixel square left of 0, so the square is
        // shifted to 0 and keeps the centred face's side.
        assertEquals(0, rect(nearEdge, 0).get("left"), 0);
        assertEquals(rect(centred, 0).get("width"), rect(nearEdge, 0).get("width"), 0);
        // Here a side of about 627 exceeds the 500-pixel height, so the square is capped at 500
        // and pinned to the top.
        Map<String, Object> shortImage = detect("getAIFashionFaceDetectionResult", faces(1600, 500, new RectF(600, 50, 900, 450)));
        assertRect(rect(shortImage, 0), rect(shortImage, 0).get("left"), 0, 500, 500, 0);
    }

    @Test
    public void stickerDetectionGivesTheEnginesOwnLandmarkList() {
        byte[] image = faces(1600, 1000, new RectF(300, 300, 600, 700));
        List<List<Double>> sticker = landmarks(detect("getFaceDetectionResultForSticker", image), 0);
        List<List<Double>> aligned = landmarks(detect("getFaceDetectionResult", image), 0);
        // The same points come in another order, because the sticker call answers the engine's own
        // list as is.
        assertNotEquals(aligned, sticker);
        assertEquals(new HashSet<>(aligned), new HashSet<>(sticker));
    }

    @Test
    public void detectionAnswersNullForNoBytesAndForNoFace() {
        // No bytes, and a picture with no skin at all, both answer success with a null value
        // rather than an error.
        for (byte[] image : new byte[][]{null, faces(640, 480)}) {
            EffectServiceExample.Answer answer = send(binding, "getFaceDetectionResult", image);
            assertEquals("success", answer.kind);
            assertNull(answer.value);
        }
    }

    @Test
    public void createShoulderEffectLoadsTheModelsOrAnswersAnError() {
        // The stub models folder loads and answers a one-entry map; a folder the models cannot be
        // loaded from answers an error.
        assertEquals(Collections.singletonMap("success", true), send(binding, "createShoulderEffect", Collections.singletonList("stubs/models/")).value);
        assertEquals("error", send(binding, "createShoulderEffect", Collections.singletonList("src/")).kind);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void headshotDetectionGivesShoulderPointsOnTheUpperArms() {
        byte[] image = png(person(900, 1200, 200, 150, 500, 900));
        // Before createShoulderEffect, the headshot answer still holds one shoulder entry, with
        // every value zero.
        Map<String, Float> zeros = ((List<Map<String, Float>>) detect("getAIHeadshotFaceDetectionResult", image).get("shoulderList")).get(0);
        assertEquals(new HashSet<>(Collections.singletonList(0f)), new HashSet<>(zeros.values()));
        send(binding, "createShoulderEffect", Collections.singletonList("stubs/models/"));
        // Two positions, 100 pixels apart on both axes, show that the points follow the person and
        // are not fixed coordinates.
        for (int shift = 0; shift <= 100; shift += 100) {
            image = png(person(900, 1200, 200 + shift, 150 + shift, 500, 900));
            // 245 and 655 are the centres of the arms spanning 200 to 290 and 610 to 700, plus the
            // shift.
            Map<String, Float> shoulders = ((List<Map<String, Float>>) detect("getAIHeadshotFaceDetectionResult", image).get("shoulderList")).get(0);
            // arms 90 px wide at the box's sides, below the shoulders' band that ends 306 px down
            assertEquals(245 + shift, shoulders.get("rightShoulderX"), 15);
            assertEquals(655 + shift, shoulders.get("leftShoulderX"), 15);
            for (String y : new String[]{"rightShoulderY", "leftShoulderY"}) {
                assertTrue(shoulders.get(y) > 456 + shift && shoulders.get(y) < 560 + shift);
            }
        }
    }
}
