/*
 * Emits, as a Single, the flights the database holds for one itinerary. The query runs only when
 * the Single is subscribed, on the subscribing thread.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight

internal class FlightsSubscribe(val context: Context, val itineraryId: Int) : SingleOnSubscribe<List<Flight>> {
    override fun subscribe(emitter: SingleEmitter<List<Flight>>) {
        emitter.onSuccess(DatabaseManager.getInstance(context).flightDao.findByItinerary(itineraryId))
    }
}
