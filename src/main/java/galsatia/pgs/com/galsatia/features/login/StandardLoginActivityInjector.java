/*
 * Static setters that fill two StandardLoginActivity fields: itineraryHolder gets an
 * InspirationHolder and inspirationObservables gets an InspirationManager. Each assigns directly
 * without checks, so the caller decides when each field is set and with what.
 */
package galsatia.pgs.com.galsatia.features.login;

import galsatia.pgs.com.galsatia.components.holders.InspirationHolder;
import galsatia.pgs.com.galsatia.itinerary.InspirationManager;

public final class StandardLoginActivityInjector {
    public static void injectItineraryHolder(StandardLoginActivity target, InspirationHolder itineraryHolder) {
        target.itineraryHolder = itineraryHolder;
    }

    /**
     * The inspirationObservables field takes an InspirationManager.
     */
    public static void injectInspirationStore(StandardLoginActivity target, InspirationManager inspirationStore) {
        target.inspirationObservables = inspirationStore;
    }
}
