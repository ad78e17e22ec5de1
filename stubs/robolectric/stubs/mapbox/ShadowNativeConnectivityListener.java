/*
 * Stand-in (stubs/): Mapbox's native engine (libmapbox-gl) can't load on the JVM that hosts the app here
 * (Robolectric). This Robolectric shadow replaces the native methods of Mapbox's connectivity listener, which
 * Mapbox.getInstance calls when the app starts, so the SDK's own Java code runs on without the engine.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.mapbox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mapbox.mapboxsdk.net.NativeConnectivityListener", isInAndroidSdk = false)
public class ShadowNativeConnectivityListener {
    /**
     * Robolectric runs this empty body in place of the class's own static initializer.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void initialize() {
    }

    @Implementation
    protected void finalize() {
    }

    @Implementation
    protected void nativeOnConnectivityStateChanged(boolean connected) {
    }
}
