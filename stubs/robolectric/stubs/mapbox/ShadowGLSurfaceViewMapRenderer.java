/*
 * Stand-in (stubs/): the GL surface of Mapbox's map renderer. Under Robolectric the GLSurfaceView's GL thread never
 * gets a surface, so the renderer's surface-created callback, which makes MapView create its map, never comes. This
 * Robolectric shadow reports the surface as created when the renderer starts (MapView.onStart), in place of resuming
 * the GL view (a no-op under Robolectric); nothing is drawn.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.mapbox;

import com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.GLSurfaceViewMapRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.GLSurfaceViewMapRenderer", isInAndroidSdk = false)
public class ShadowGLSurfaceViewMapRenderer {
    @RealObject
    private GLSurfaceViewMapRenderer renderer;

    @Implementation
    protected void onStart() {
        // Runs on the caller's thread with null GL10 and EGLConfig, unlike Android's GL thread.
        renderer.onSurfaceCreated(null, null);
    }
}
