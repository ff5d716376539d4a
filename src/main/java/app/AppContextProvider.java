/*
 * A static holder: setContext stores one Context shared by every caller, and getContext returns
 * null until setContext has been called.
 */
package app;

import android.content.Context;

/**
 * Holds the application context that the plugin is given on attach, for code that has no other way
 * to reach it.
 */
public class AppContextProvider {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContextProvider.context = context;
    }
}
