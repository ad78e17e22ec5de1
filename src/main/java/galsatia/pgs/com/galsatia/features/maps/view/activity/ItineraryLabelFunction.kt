/*
 * Builds a label for the given marker from the itinerary's reference number, passed through
 * LocaleUtils.stripRegion, then a comma and the marker's title.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import galsatia.pgs.com.galsatia.features.maps.view.custom.MapMarker
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.utils.LocaleUtils

internal class ItineraryLabelFunction(private val marker: MapMarker) : (Itinerary?) -> String {

    override fun invoke(itinerary: Itinerary?): String {
        val refNumber = LocaleUtils.stripRegion(itinerary?.refNumber)
        val oneLocation = refNumber + ", " + marker.title
        return oneLocation
    }
}
