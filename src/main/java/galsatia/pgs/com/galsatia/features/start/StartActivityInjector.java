/*
 * Static setters that give a StartActivity its LastLoggedStorage and its InspirationManager by
 * writing mLastLoggedHolder and mInspirationObservables directly; neither setter checks for null.
 */
package galsatia.pgs.com.galsatia.features.start;

import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage;
import galsatia.pgs.com.galsatia.itinerary.InspirationManager;

public final class StartActivityInjector {
    public static void injectLastLoggedHolder(StartActivity target, LastLoggedStorage lastLoggedHolder) {
        target.mLastLoggedHolder = lastLoggedHolder;
    }

    public static void injectInspirationObservables(StartActivity target, InspirationManager inspirationObservables) {
        target.mInspirationObservables = inspirationObservables;
    }
}
