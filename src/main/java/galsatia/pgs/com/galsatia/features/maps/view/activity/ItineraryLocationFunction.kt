/*
 * Builds text for the given marker as the itinerary's reference number, passed through
 * LocaleUtils.stripRegion, then a comma, the marker's webUrl, " in " and its title.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import galsatia.pgs.com.galsatia.features.maps.view.custom.MapMarker
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.utils.LocaleUtils

internal class ItineraryLocationFunction(private val marker: MapMarker) : (Itinerary?) -> String {

    override fun invoke(itinerary: Itinerary?): String {
        val refNumber = LocaleUtils.stripRegion(itinerary?.refNumber)
        val oneLocation = refNumber + ", " + marker.webUrl + " in " + marker.title
        return oneLocation
    }
}
