/*
 * Gson model of one flight in an alert, with nested types for its route map and for each end of
 * the trip. Gson fills the fields by their SerializedName keys, so a renamed property keeps its
 * JSON key only while the annotation stays.
 */
package galsatia.pgs.com.galsatia.features.flights.model.network

import com.google.gson.annotations.SerializedName

/**
 * One flight as sent by the server; Flight copies it into the database. Any key may be missing
 * and then stays null. Timestamps are in seconds.
 */
class FlightJson {
    @SerializedName("flightId")
    var flightId: Int? = null

    /**
     * Same unit as the other timestamps here, seconds.
     */
    @SerializedName("lastUpdate")
    var lastUpdate: Long? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("referenceNumber")
    var referenceNumber: String? = null

    @SerializedName("airlineCode")
    var airlineCode: String? = null

    @SerializedName("flightNumber")
    var flightNumber: String? = null

    @SerializedName("airlineName")
    var airlineName: String? = null

    /**
     * Null when the response has no map object for this flight.
     */
    @SerializedName("map")
    var map: MapJson? = null

    @SerializedName("departure")
    var departure: AirportJson? = null

    @SerializedName("arrival")
    var arrival: AirportJson? = null

    /**
     * Route map image of the flight.
     */
    class MapJson {
        @SerializedName("url")
        var url: String? = null

        @SerializedName("lastUpdate")
        var lastUpdate: Long? = null
    }

    /**
     * Departure or arrival end of the flight; airportTimeOffset is the airport's offset from UTC.
     */
    class AirportJson {
        @SerializedName("airportCode")
        var airportCode: String? = null

        @SerializedName("airportName")
        var airportName: String? = null

        @SerializedName("cityName")
        var cityName: String? = null

        @SerializedName("scheduledTimestamp")
        var scheduledTimestamp: Long? = null

        @SerializedName("estimatedTimestamp")
        var estimatedTimestamp: Long? = null

        /**
         * A Double, so offsets that are not whole numbers survive parsing.
         */
        @SerializedName("airportTimeOffset")
        var airportTimeOffset: Double? = null

        @SerializedName("terminal")
        var terminal: String? = null

        @SerializedName("gate")
        var gate: String? = null
    }

    override fun toString(): String {
        // Gives a short log line, e.g. airlineCode "BA" and flightNumber "123" print as
        // "flight=BA-123". Missing values print as "null".
        return "FlightJson{flightId=$flightId, status=$status, flight=$airlineCode-$flightNumber, lastUpdate=$lastUpdate}"
    }
}
