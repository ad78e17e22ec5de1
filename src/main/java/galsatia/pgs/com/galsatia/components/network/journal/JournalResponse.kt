/*
 * Gson target for a journal download; getNotes returns null when the response has no "notes" key.
 */
package galsatia.pgs.com.galsatia.components.network.journal

import com.google.gson.annotations.SerializedName

import galsatia.pgs.com.galsatia.model.journal.Journal

data class JournalResponse(@SerializedName("notes") private val notes: ArrayList<Journal>? = null) {

    fun getNotes() = notes
}
