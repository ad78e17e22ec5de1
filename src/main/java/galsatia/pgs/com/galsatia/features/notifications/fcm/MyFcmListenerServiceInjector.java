/*
 * Stores the given InspirationManager in the service's appComponent field, without checking the
 * value.
 */
package galsatia.pgs.com.galsatia.features.notifications.fcm;

import galsatia.pgs.com.galsatia.itinerary.InspirationManager;

public final class MyFcmListenerServiceInjector {
    public static void injectAppComponent(MyFcmListenerService target, InspirationManager appComponent) {
        target.appComponent = appComponent;
    }
}
