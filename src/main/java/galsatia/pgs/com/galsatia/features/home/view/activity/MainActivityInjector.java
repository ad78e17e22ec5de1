package galsatia.pgs.com.galsatia.features.home.view.activity;

import galsatia.pgs.com.galsatia.itinerary.InspirationManager;
import galsatia.pgs.com.galsatia.features.maps.OfflineMapsDialogs;

/**
 * Sets injectable fields on a MainActivity directly, so those fields must stay visible from this
 * package.
 */
public final class MainActivityInjector {
    public static void injectClientRepository(MainActivity target, InspirationManager clientRepository) {
        target.inspirationManager = clientRepository;
    }

    /**
     * Writes into MainActivity.mapActivityStarter, which is typed as OfflineMapsDialogs rather than a
     * helper type.
     */
    public static void injectMapsHelper(MainActivity target, OfflineMapsDialogs mapsHelper) {
        target.mapActivityStarter = mapsHelper;
    }
}
