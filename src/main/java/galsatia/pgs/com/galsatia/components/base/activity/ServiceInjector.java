/*
 * Assigns dependencies to a BaseNotificationActivity's fields from outside that class. One static
 * setter stores the reference history service and the other stores a LastLoggedStorage holder,
 * each overwriting the field directly.
 */
package galsatia.pgs.com.galsatia.components.base.activity;

import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage;
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService;

public final class ServiceInjector {

    public static void setReferenceHistory(BaseNotificationActivity activity, ReferenceHistoryService service) {
        activity.referenceHistoryService = service;
    }

    public static void setRefreshSource(BaseNotificationActivity activity, LastLoggedStorage holder) {
        activity.lastLoggedHolder = holder;
    }
}
