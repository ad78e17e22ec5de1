/*
 * Stand-in (stubs/): the map of Mapbox's native engine (libmapbox-gl), which can't load on the JVM that hosts the
 * app here (Robolectric). This Robolectric shadow replaces the NativeMapView native calls the app's map reaches:
 * a style set is reported loaded (no style or tiles are fetched, nothing is drawn), markers get ids, and the camera
 * keeps the position it was last moved to, fits bounds and projects between the view's pixels and coordinates in
 * Web Mercator on the engine's 512-pixel world, north up and untilted as the app's map always is.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.mapbox;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowNativeMapView {
    @RealObject
    private Object map;
    private String styleUrl;
    private long lastId;
    /** The view's size in the engine's pixels (the device's divided by its pixel ratio). */
    private int width;
    private int height;
    private double latitude;
    private double longitude;
    private double zoom;
    private double bearing;
    private double tilt;

    @Implementation
    protected void nativeSetStyleUrl(String url) {
        styleUrl = url;
        // the engine reports the loaded style on the main thread
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(map, "onDidFinishLoadingStyle"));
    }

    @Implementation
    protected String nativeGetStyleUrl() {
        return styleUrl;
    }

    @Implementation
    protected long[] nativeAddMarkers(Marker[] markers) {
        long[] ids = new long[markers.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ++lastId;
        }
        return ids;
    }

    @Implementation
    protected void nativeResizeView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void nativeJumpTo(double bearing, double latitude, double longitude, double tilt, double zoom) {
        // -1 keeps the current value, as in the engine
        this.bearing = bearing == -1 ? this.bearing : bearing;
        this.latitude = latitude;
        this.longitude = longitude;
        this.tilt = tilt == -1 ? this.tilt : tilt;
        this.zoom = zoom == -1 ? this.zoom : zoom;
    }

    @Implementation
    protected CameraPosition nativeGetCameraPosition() {
        return new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(zoom).tilt(tilt).bearing(bearing).build();
    }

    /** The camera that shows the bounds as large as the view less the padding holds them. */
    @Implementation
    protected CameraPosition nativeGetCameraForLatLngBounds(LatLngBounds bounds, double top, double left, double bottom,
                                                            double right, double bearing, double tilt) {
        // Bearing and tilt are ignored, and the camera comes back with the builder's default
        // bearing and tilt, unlike the engine, which fits the bounds for the camera those
        // arguments give.
        double west = x(bounds.getLonWest()), east = x(bounds.getLonEast());
        double north = y(bounds.getLatNorth()), south = y(bounds.getLatSouth());
        double scale = Math.min((width - left - right) / (east - west), (height - top - bottom) / (south - north));
        return new CameraPosition.Builder().target(latLng((west + east + (right - left) / scale) / 2, (north + south + (bottom - top) / scale) / 2))
                .zoom(Math.log(scale / 512) / Math.log(2)).build();
    }

    @Implementation
    protected PointF nativePixelForLatLng(double latitude, double longitude) {
        double scale = 512 * Math.pow(2, zoom);
        return new PointF((float) (width / 2.0 + (x(longitude) - x(this.longitude)) * scale),
                (float) (height / 2.0 + (y(latitude) - y(this.latitude)) * scale));
    }

    @Implementation
    protected LatLng nativeLatLngForPixel(float x, float y) {
        double scale = 512 * Math.pow(2, zoom);
        return latLng(x(longitude) + (x - width / 2.0) / scale, y(latitude) + (y - height / 2.0) / scale);
    }

    /** Web Mercator: the world is the unit square, x east from 180°W, y south from the north edge. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
