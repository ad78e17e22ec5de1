/*
 * Gson target for the reply to a journal post: the invalid_notes strings and the accepted notes as
 * ValidJournal objects.
 */
package galsatia.pgs.com.galsatia.components.network.journal

import com.google.gson.annotations.SerializedName

import java.util.Arrays

data class PostJournalResponse(
        @SerializedName("invalid_notes") private val invalidNotes: Array<String>? = null,
        @SerializedName("valid_notes") private val validNotes: Array<ValidJournal>? = null
) {

    fun getInvalidNotes() = invalidNotes

    /**
     * Arrays.toString prints the array contents, or "null" for a missing array, where the
     * generated toString would show only array references.
     */
    override fun toString(): String {
        return "PostJournalResponse(invalidNotes=${Arrays.toString(invalidNotes)}, validNotes=${Arrays.toString(validNotes)})"
    }

}
