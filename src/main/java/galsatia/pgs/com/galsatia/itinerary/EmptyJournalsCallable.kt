/*
 * Returns a new, empty ArrayList on every call, so each collection that fills it starts with a
 * list of its own.
 */
package galsatia.pgs.com.galsatia.itinerary

import java.util.concurrent.Callable
import galsatia.pgs.com.galsatia.model.journal.Journal

/**
 * Returns empty [MutableList][Journal]
 */
object EmptyJournalsCallable : Callable<MutableList<Journal>> {

    override fun call(): MutableList<Journal> {
        return newEmptyList()
    }

    private fun newEmptyList(): MutableList<Journal> {
        return ArrayList()
    }

}
