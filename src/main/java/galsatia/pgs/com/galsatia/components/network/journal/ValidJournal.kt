/*
 * Gson target for one accepted note inside a PostJournalResponse. Gson's built-in UUID adapter
 * parses the uuid from its text form. Every parameter has a default, so a missing key leaves null
 * or 0.
 */
package galsatia.pgs.com.galsatia.components.network.journal

import com.google.gson.annotations.SerializedName

import java.util.UUID

data class ValidJournal(
        @SerializedName("uuid") private val uuid: UUID? = null,
        @SerializedName("fileUrl") private val fileUrl: String? = null,
        @SerializedName("webpageUrl") private val webpageUrl: String? = null,
        @SerializedName("imageLastUpdated") private val imageLastUpdated: Long? = null,
        @SerializedName("lastUpdated") private val lastUpdated: Long? = null,
        @SerializedName("id") private val id: Int = 0
) {

    override fun toString(): String {
        return "ValidJournalJson(uuid=$uuid, fileUrl=$fileUrl, webpageUrl=$webpageUrl, imageLastUpdated=$imageLastUpdated, lastUpdated=$lastUpdated, id=$id)"
    }

}
