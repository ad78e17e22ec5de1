/*
 * Holds two tables from NotificationsFragment.Filter ordinals to case numbers, and the static
 * initializer fills both with the same values: ALL_ITINERARIES maps to 1 and CURRENT_ITINERARY
 * maps to 2. The first table is allocated where it is declared and the second inside the
 * initializer. Any Filter constant not listed keeps 0 in both.
 */
package galsatia.pgs.com.galsatia.features.notifications.view;

public final class NotificationFilterSwitchMap {

    // Both tables map NotificationsFragment.Filter ordinals to switch case indexes.
    public static final int[] $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter = new int[NotificationsFragment.Filter.values().length];
    public static final int[] $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter$;

    static {
        $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter[NotificationsFragment.Filter.ALL_ITINERARIES.ordinal()] = 1;
        $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter[NotificationsFragment.Filter.CURRENT_ITINERARY.ordinal()] = 2;
        // The second table is a blank final, so the static initializer must assign it exactly
        // once; it gets its own array of the same size rather than sharing the first one.
        $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter$ = new int[NotificationsFragment.Filter.values().length];
        $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter$[NotificationsFragment.Filter.ALL_ITINERARIES.ordinal()] = 1;
        $SwitchMap$galsatia$pgs$com$galsatia$features$notifications$view$NotificationsFragment$Filter$[NotificationsFragment.Filter.CURRENT_ITINERARY.ordinal()] = 2;
    }

}
