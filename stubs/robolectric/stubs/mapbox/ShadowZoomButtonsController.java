/*
 * Stand-in (stubs/): Android's floating zoom buttons window, which Mapbox's MapView sets up for its map. Robolectric's
 * own shadow builds no buttons, so setting their zoom speed (MapView does it when it creates the map) is a no-op
 * here. Registered in src/test/resources/robolectric.properties.
 */
package stubs.mapbox;

import android.widget.ZoomButtonsController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController extends org.robolectric.shadows.ShadowZoomButtonsController {
    @Implementation
    protected void setZoomSpeed(long speed) {
    }
}
