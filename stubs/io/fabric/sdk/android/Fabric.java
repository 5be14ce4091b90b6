// Stand-in for Fabric's io.fabric.sdk.android.Fabric: keeps the kits it was started with and logs the
// start.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric(Kit... kits) {
        for (Kit kit : kits)
            this.kits.put(kit.getClass(), kit);
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    /** Starts Fabric with the kits once; later calls return the running instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            Log.i(TAG, "initialized with " + singleton.kits.keySet());
        }
        return singleton;
    }

    /** The kit of that class Fabric was started with, or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return singleton != null ? type.cast(singleton.kits.get(type)) : null;
    }
}
