/*
 * Holds one table from NotificationsFragment.Filter ordinals to case numbers, filled in the static
 * initializer. CURRENT_ITINERARY maps to 1 and ALL_ITINERARIES maps to 2, which is the reverse of
 * the numbering in NotificationFilterSwitchMap. Any Filter constant not set keeps 0.
 */
package galsatia.pgs.com.galsatia.features.notifications.view;

public final class NotificationFilterReverseSwitchMap {

    // Maps NotificationsFragment.Filter ordinals to switch case indexes, current itinerary first.
    public static final int[] $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter = new int[NotificationsFragment.Filter.values().length];

    static {
        $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter[NotificationsFragment.Filter.CURRENT_ITINERARY.ordinal()] = 1;
        $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter[NotificationsFragment.Filter.ALL_ITINERARIES.ordinal()] = 2;
    }

}
