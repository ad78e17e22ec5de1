/*
 * Loads the journals of an itinerary by running JournalSynchronizer.synchronise with the flag set
 * to true. Its Single is exposed as an Observable that emits the single resulting list.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Observable
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.journal.Journal

/**
 * Converts [Itinerary] to [Observable] which emits list of [Journal]
 */
internal class ItineraryJournalsFunction(private val context: Context) : Function<Itinerary, Observable<List<Journal>>> {

    override fun apply(it: Itinerary): Observable<List<Journal>> {
        return loadJournals(it)
    }

    private fun loadJournals(itinerary: Itinerary): Observable<List<Journal>> {
        return JournalSynchronizer.synchronise(context, itinerary, true).toObservable()
    }

}
