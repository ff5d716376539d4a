// Stands in for Flutter's embedding: the host creates the plugin, attaches it with a binding and
// detaches it. Only what the plugin and the example host call is here.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    interface FlutterAssets {
    }

    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;
        private final FlutterAssets flutterAssets;

        /**
         * Flutter's binding is built by the engine with more arguments, such as the engine and its
         * texture and platform view registries; this one takes only these three.
         */
        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger, FlutterAssets flutterAssets) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
            this.flutterAssets = flutterAssets;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public FlutterAssets getFlutterAssets() {
            return flutterAssets;
        }
    }
}
