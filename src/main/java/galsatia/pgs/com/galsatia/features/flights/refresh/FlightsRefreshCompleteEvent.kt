/*
 * Carries the outcome of a flight refresh for one itinerary, with a readable toString.
 */
package galsatia.pgs.com.galsatia.features.flights.refresh

data class FlightsRefreshCompleteEvent(val itineraryId: Int, val isSuccessful: Boolean) {
    override fun toString(): String {
        return "FlightsRefreshCompleteEvent(itineraryId=$itineraryId, isSuccessful=$isSuccessful)"
    }
}
