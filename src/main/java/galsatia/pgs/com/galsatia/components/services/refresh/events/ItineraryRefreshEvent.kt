/*
 * Carries the outcome of an itinerary refresh, with an optional error code.
 */
package galsatia.pgs.com.galsatia.components.services.refresh.events

data class ItineraryRefreshEvent(
		val refCode: String,
		val itineraryId: Int?,
		val success: Boolean,
		val errorCode: Int? = null
)
