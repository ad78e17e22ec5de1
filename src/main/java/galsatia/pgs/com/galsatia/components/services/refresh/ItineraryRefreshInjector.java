/*
 * Stores an InspirationManager in the given ItineraryRefreshService's inspirationObservables
 * field, replacing any previous value.
 */
package galsatia.pgs.com.galsatia.components.services.refresh;

import galsatia.pgs.com.galsatia.itinerary.InspirationManager;

public final class ItineraryRefreshInjector {

    public static void setRefreshSource(ItineraryRefreshService service, InspirationManager manager) {
        service.inspirationObservables = manager;
    }
}
