/*
 * Sets an SbiDayFragment's mapActivityStarter field to the given OfflineMapsDialogs, with no check
 * on the value.
 */
package galsatia.pgs.com.galsatia.features.sbi.view.binding;

import galsatia.pgs.com.galsatia.features.maps.OfflineMapsDialogs;

public final class SbiHolderBinder {

    public static void bindMapActivityStarter(SbiDayFragment target, OfflineMapsDialogs mapActivityStarter){
        target.mapActivityStarter = mapActivityStarter;
    };
}
