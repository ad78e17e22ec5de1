/*
 * Maps an itinerary to its journals by calling JournalSynchronizer.synchronise with the flag true.
 * The resulting Single is converted into an Observable that emits one list.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Observable
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.journal.Journal

class JournalsForItineraryFunction(private val context: Context) : Function<Itinerary, Observable<List<Journal>>> {

    override fun apply(it: Itinerary): Observable<List<Journal>> {
        return loadJournals(it)
    }

    private fun loadJournals(itinerary: Itinerary): Observable<List<Journal>> {
        return JournalSynchronizer.synchronise(context, itinerary, true).toObservable()
    }

}
