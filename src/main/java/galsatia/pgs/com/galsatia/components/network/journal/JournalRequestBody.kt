/*
 * Request payload that pairs one PostJournalUser with the notes to post as PostJournalNote
 * objects.
 */
package galsatia.pgs.com.galsatia.components.network.journal

import com.google.gson.annotations.SerializedName

data class JournalRequestBody(
        @SerializedName("user") private val user: PostJournalUser,
        @SerializedName("notes") private val notes: List<PostJournalNote>
)
