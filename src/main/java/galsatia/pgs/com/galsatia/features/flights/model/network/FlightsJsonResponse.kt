/*
 * Gson root of the flight alerts response; flightAlerts stays null when the key is absent.
 */
package galsatia.pgs.com.galsatia.features.flights.model.network

import com.google.gson.annotations.SerializedName

/**
 * Body of the flight alerts request for one reference number.
 */
class FlightsJsonResponse {
    @SerializedName("flightAlerts")
    var flightAlerts: List<FlightAlertJson>? = null
}
