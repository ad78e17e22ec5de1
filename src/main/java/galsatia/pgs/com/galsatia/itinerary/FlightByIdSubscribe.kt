/*
 * Wraps a database lookup of one flight by its id as a Single. The lookup runs only when the
 * Single is subscribed. It succeeds with the stored flight, or fails with an error naming the id
 * when the query returns null.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight

internal class FlightByIdSubscribe(val context: Context, val flightId: Int): SingleOnSubscribe<Flight> {
    override fun subscribe(emitter: SingleEmitter<Flight>) {
        val flight = DatabaseManager.getInstance(context).flightDao.queryForId(flightId)
        flight?.let {
            emitter.onSuccess(flight)
        } ?: emitter.onError(Exception("Couldn't find flight for this id: $flightId"))
    }

}
