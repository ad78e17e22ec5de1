/*
 * Runnable that, when run, calls showOverlay on the given MapActivity with the marker it was built
 * with.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import galsatia.pgs.com.galsatia.features.maps.view.custom.MapMarker

internal class OverlayRunnable(private val marker: MapMarker,
                               private val activity: MapActivity) : Runnable {
    override fun run() = activity.showOverlay(marker)
}
