/*
 * Writes the given InspirationManager into a NotificationsFragment's mInspirationObservables
 * field, without any check on the value.
 */
package galsatia.pgs.com.galsatia.features.notifications.view;

import galsatia.pgs.com.galsatia.itinerary.InspirationManager;

public final class NotificationHolderBinder {
    public static void bindInspirationObservables(NotificationsFragment target, InspirationManager inspirationObservables) {
        target.mInspirationObservables = inspirationObservables;
    }
}
