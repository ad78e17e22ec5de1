/*
 * Gson model for one alert in the flight alerts response, holding the list of flights it covers.
 */
package galsatia.pgs.com.galsatia.features.flights.model.network

import com.google.gson.annotations.SerializedName

/**
 * A flight alert of an itinerary, carrying the flights it watches; flights stays null when the
 * key is missing.
 */
class FlightAlertJson {
    @SerializedName("flights")
    var flights: List<FlightJson>? = null
}
