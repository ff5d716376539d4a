/*
 * Does the Flutter engine's part in JVM tests. attach installs a one-thread pool as RxJava's io
 * scheduler, attaches the plugin and drains the pool, so model loading has finished before
 * anything is sent. send posts a MethodCall on the plugin's channel and returns an Answer that
 * records the reply; the other test classes reuse both.
 */
package effect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The example host: does the Flutter engine's part for one call. It attaches the plugin, sends
 * -Dmethod on the plugin's channel with the bytes of -Dimage (for createShoulderEffect, a list
 * holding -Dmodels; with another method, a given -Dmodels is sent to createShoulderEffect first),
 * prints each answer and detaches. The tests join the plugin through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectServiceExample {
    /**
     * Sends reach the plugin only if this matches the name under which it registers its handler.
     */
    static final String CHANNEL = "plugins.yca/venusService";
    /** The io scheduler's thread, on which the plugin loads the face engine's models. */
    static ThreadPoolExecutor io;

    @Test
    public void run() throws Exception {
        EffectServicePlugin plugin = new EffectServicePlugin();
        FlutterPluginBinding binding = attach(plugin);
        String method = System.getProperty("method");
        String models = System.getProperty("models");
        if (models != null) {
            System.out.println("createShoulderEffect: " + send(binding, "createShoulderEffect", Collections.singletonList(models)));
        }
        // When -Dmodels is set, createShoulderEffect has already been sent above, so it is not
        // sent twice; a missing -Dimage sends null arguments.
        if (!"createShoulderEffect".equals(method)) {
            String image = System.getProperty("image");
            System.out.println(method + ": " + send(binding, method, image == null ? null : Files.readAllBytes(Paths.get(image))));
        }
        // After detaching, sends on this binding answer notImplemented.
        plugin.onDetachedFromEngine(binding);
    }

    /** Attaches the plugin with a binding of the application context and lets the model loading finish. */
    public static FlutterPluginBinding attach(EffectServicePlugin plugin) throws InterruptedException {
        // A fresh single-thread pool for each attach; tests read its completed task count
        // afterwards.
        io = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        // Every Schedulers.io() call resolves to this pool until RxJavaPlugins.reset is called.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), new BinaryMessenger(), null);
        plugin.onAttachedToEngine(binding);
        // shutdown refuses new tasks but lets queued ones run; the wait returns once model loading
        // is done or 30 seconds pass.
        io.shutdown();
        io.awaitTermination(30, TimeUnit.SECONDS);
        // Robolectric's main looper runs posted tasks only when idled, so results posted back to
        // the main thread are delivered here.
        shadowOf(Looper.getMainLooper()).idle();
        return binding;
    }

    /** Sends a call on the plugin's channel and returns its answer. */
    static Answer send(FlutterPluginBinding binding, String method, Object arguments) {
        Answer answer = new Answer();
        binding.getBinaryMessenger().send(CHANNEL, new MethodCall(method, arguments), answer);
        return answer;
    }

    /**
     * kind stays null if the plugin never replied, so an unanswered call prints "null null".
     */
    static class Answer implements MethodChannel.Result {
        String kind;
        Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            // The error details are dropped; the code and message are joined into one string.
            value = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return kind + ("notImplemented".equals(kind) ? "" : " " + value);
        }
    }
}
