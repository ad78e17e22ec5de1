/*
 * Carries the outcome of an inspiration update for a reference code.
 */
package galsatia.pgs.com.galsatia.components.services.refresh.events

data class InspirationUpdateEvent(
		val refCode: String?,
		val success: Boolean,
		val updated: Boolean)
