/*
 * Maps an itinerary, possibly null, to its reference number passed through
 * LocaleUtils.stripRegion.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.utils.LocaleUtils

internal object ItineraryDateFunction : (Itinerary?) -> String {
    override fun invoke(itinerary: Itinerary?) = LocaleUtils.stripRegion(itinerary?.refNumber)
}
