/*
 * Stand-in (stubs/): the native part of Mapbox's OfflineRegion (libmapbox-gl can't load on the JVM that hosts the
 * app here, Robolectric). Deleting a region removes it from the regions ShadowOfflineManager keeps and reports
 * success. It keeps each region's download state and observer, and download(count) stands in for the engine's
 * downloading: every active region gets count more of its REQUIRED resources and its observer hears the new status
 * (complete, and the region inactive, once all are there), as the engine reports it; Mapbox's own Java code hands it to the main thread.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.mapbox;

import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.storage.FileSource;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.mapbox.mapboxsdk.offline.OfflineRegion", isInAndroidSdk = false)
public class ShadowOfflineRegion {
    /** Resources each region needs. */
    public static final long REQUIRED = 100;

    @RealObject
    private OfflineRegion region;
    private OfflineRegion.OfflineRegionObserver observer;
    private int state = OfflineRegion.STATE_INACTIVE;
    private long completed;

    @Implementation
    protected void deleteOfflineRegion(OfflineRegion.OfflineRegionDeleteCallback callback) {
        synchronized (ShadowOfflineManager.regions) {
            ShadowOfflineManager.regions.remove(region);
        }
        callback.onDelete();
    }

    @Implementation
    protected void initialize(long offlineRegionPtr, FileSource fileSource) {
    }

    @Implementation
    protected void setOfflineRegionObserver(OfflineRegion.OfflineRegionObserver observer) {
        this.observer = observer;
    }

    @Implementation
    protected void setOfflineRegionDownloadState(int state) {
        // Only records the state, where the engine starts or stops fetching; here resources arrive
        // only when download is called.
        this.state = state;
    }

    @Implementation
    protected void getOfflineRegionStatus(OfflineRegion.OfflineRegionStatusCallback callback) {
        callback.onStatus(status());
    }

    /** Whether the region is downloading. */
    public static boolean isActive(OfflineRegion region) {
        return ((ShadowOfflineRegion) Shadow.extract(region)).state == OfflineRegion.STATE_ACTIVE;
    }

    /** The engine fetches count more resources of every active region and reports each one's status. */
    public static void download(long count) {
        List<OfflineRegion> copy;
        synchronized (ShadowOfflineManager.regions) {
            copy = new ArrayList<>(ShadowOfflineManager.regions);
        }
        for (OfflineRegion region : copy) {
            ShadowOfflineRegion shadow = Shadow.extract(region);
            if (shadow.state == OfflineRegion.STATE_ACTIVE && shadow.observer != null) {
                shadow.completed = Math.min(REQUIRED, shadow.completed + count);
                if (shadow.completed == REQUIRED) {
                    // the engine stops a region once all of it is there
                    shadow.state = OfflineRegion.STATE_INACTIVE;
                }
                shadow.observer.onStatusChanged(shadow.status());
            }
        }
    }

    private OfflineRegionStatus status() {
        // Sizes are made up at 1024 bytes per completed resource, and tile figures repeat the
        // resource ones; after download(30) twice, that is 60 of REQUIRED resources and 61440
        // bytes.
        return ReflectionHelpers.callConstructor(OfflineRegionStatus.class,
                ClassParameter.from(int.class, state), ClassParameter.from(long.class, completed),
                ClassParameter.from(long.class, completed * 1024), ClassParameter.from(long.class, completed),
                ClassParameter.from(long.class, completed * 1024), ClassParameter.from(long.class, REQUIRED),
                ClassParameter.from(boolean.class, true));
    }
}
