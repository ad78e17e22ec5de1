package galsatia.pgs.com.galsatia.components.network.json

import com.google.gson.annotations.SerializedName

/**
 * Document entry used for both travel and destination documents of an itinerary.
 */
class DocumentJson {
    @SerializedName("id")
    var id: Int? = null
        private set

    @SerializedName("name")
    var name: String? = null
        private set

    @SerializedName("attachment")
    private var attachment: DetailsAttachmentJson? = null;

    @SerializedName("lastUpdate")
    var lastUpdate: String? = null
        private set

    @SerializedName("position")
    var position: Int? = null
        private set

    /**
     * Both URL getters return null when there is no attachment object.
     */
    val attachmentWebpageUrl: String?
        get() = attachment?.webpageUrl

    val attachmentFileUrl: String?
        get() = attachment?.fileUrl
}
