package galsatia.pgs.com.galsatia.itinerary

import io.reactivex.Observable
import io.reactivex.functions.Function

import android.content.Context

import galsatia.pgs.com.galsatia.model.journal.Journal

/**
 * Returns the journal entries of the specified itinerary, newest first, marking the ones written by
 * [friendlyNameOrFullName] as owned.
 */
internal class JournalsByName(private val context: Context, private val id: Int) : Function<String, Observable<List<Journal>>> {
    
    /**
     * This method is called whenever the source observable emits some data.
     * In this case a [String]. We use that emission to mark the journals of the user.
     */
    override fun apply(friendlyNameOrFullName: String): Observable<List<Journal>> =
        // Query db and, when done...
        JournalSynchronizer.queryJournals(context, id)
            .toObservable()
            // Create a new Observable from rows.
            .flatMap { journals ->
                Observable.fromIterable(journals)
            }
            // Set isOwner value for the current user.
            .doOnNext { journal ->
                if (!journal.username.isNullOrEmpty() && journal.username == friendlyNameOrFullName) {
                    // Ownership is only ever set to true here, never cleared. A null or empty
                    // username never matches, even when the emitted name is empty. The flag is
                    // changed on the queried objects themselves before they are sorted.
                    journal.isOwner = true
                }
            }
            // Order the rows from newest to oldest.
            .toSortedList { journal, journal2 -> journal2.addedAt!!.compareTo(journal.addedAt!!) }
            .toObservable()
}
