package galsatia.pgs.com.galsatia.itinerary

import io.reactivex.Observable
import io.reactivex.functions.Function

import android.content.Context

import galsatia.pgs.com.galsatia.model.journal.Journal

/**
 * Returns the journal entries of the specified itinerary for the emitted action.
 */
internal class JournalsByQuery(private val context: Context, private val id: Int) : Function<String, Observable<List<Journal>>> {

    /**
     * This method is called whenever the source observable emits some data.
     * In this case a [String]. We use that emission as the action to query.
     */
    override fun apply(s: String): Observable<List<Journal>> {
        // Query db by itinerary and action.
        return JournalSynchronizer.queryByIdAndActionList(context, id, s).toObservable()
    }
}
