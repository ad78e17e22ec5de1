/*
 * Attachment JSON shared by briefs, documents, locations and points of interest. Either URL may be
 * null.
 */
package galsatia.pgs.com.galsatia.components.network.json

import com.google.gson.annotations.SerializedName

data class DetailsAttachmentJson(
        @SerializedName("fileUrl")
        val fileUrl: String? = null,
        @SerializedName("webpageUrl")
        val webpageUrl: String? = null
)
