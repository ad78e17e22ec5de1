/*
 * Static setters that hand a SavedTripsActivity a LastLoggedStorage and a ReferenceHistoryService
 * by assigning its fields directly, with no null checks.
 */
package galsatia.pgs.com.galsatia.features.trips.view.activity;

import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage;
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService;

/**
 * The parameter names end in 2; this setter writes mLastLoggedHolder.
 */
public final class SavedTripsActivityInjector {
    public static void injectLastLoggedHolder(SavedTripsActivity target, LastLoggedStorage lastLoggedHolder2) {
        target.mLastLoggedHolder = lastLoggedHolder2;
    }

    /**
     * Unlike the first setter, this one writes to a field whose name matches the parameter,
     * referenceHistoryService2.
     */
    public static void injectReferenceHistoryService2(SavedTripsActivity target, ReferenceHistoryService referenceHistoryService2) {
        target.referenceHistoryService2 = referenceHistoryService2;
    }
}
