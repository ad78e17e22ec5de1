/*
 * Stand-in (stubs/): the offline map database of Mapbox's native engine (libmapbox-gl), which can't load on the JVM
 * that hosts the app here (Robolectric). This Robolectric shadow replaces OfflineManager's native calls: the regions
 * created on the device are kept in a list (no tiles are stored), listed back in creation order, and removed by
 * ShadowOfflineRegion when deleted. Registered in src/test/resources/robolectric.properties.
 */
package stubs.mapbox;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;
import com.mapbox.mapboxsdk.storage.FileSource;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.mapbox.mapboxsdk.offline.OfflineManager", isInAndroidSdk = false)
public class ShadowOfflineManager {
    /** The offline regions now on the device. */
    public static final List<OfflineRegion> regions = new ArrayList<>();
    private static long lastId;

    @Implementation
    protected void listOfflineRegions(FileSource fileSource, OfflineManager.ListOfflineRegionsCallback callback) {
        OfflineRegion[] list;
        synchronized (regions) {
            list = regions.toArray(new OfflineRegion[0]);
        }
        callback.onList(list);
    }

    @Implementation
    protected void createOfflineRegion(FileSource fileSource, OfflineRegionDefinition definition, byte[] metadata,
                                       OfflineManager.CreateOfflineRegionCallback callback) {
        OfflineRegion region;
        try {
            Constructor<OfflineRegion> constructor = OfflineRegion.class.getDeclaredConstructor(
                    long.class, FileSource.class, long.class, OfflineRegionDefinition.class, byte[].class);
            constructor.setAccessible(true);
            synchronized (regions) {
                // The first argument is 0, where the engine passes its own region;
                // ShadowOfflineRegion's initialize, which takes that value, ignores it.
                region = constructor.newInstance(0L, fileSource, ++lastId, definition, metadata);
                regions.add(region);
            }
        } catch (ReflectiveOperationException e) {
            callback.onError(e.toString());
            return;
        }
        callback.onCreate(region);
    }

    @Resetter
    public static void reset() {
        synchronized (regions) {
            regions.clear();
        }
    }
}
