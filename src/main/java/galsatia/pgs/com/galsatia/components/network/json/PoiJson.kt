/*
 * Gson model of one point of interest, copied into a PointOfInterests by
 * ItineraryJson.toPointsOfInterest. Coordinates stay 0.0 and nullable fields stay null when the
 * JSON omits them. The attachment is private and is read through two URL getters.
 */
package galsatia.pgs.com.galsatia.components.network.json

import com.google.gson.annotations.SerializedName

class PoiJson {
    @SerializedName("id")
    var id: Int? = null
        private set

    @SerializedName("latitude")
    var latitude: Double = 0.toDouble()
        private set

    @SerializedName("longitude")
    var longitude: Double = 0.toDouble()
        private set

    @SerializedName("infoLabel")
    var infoLabel: String? = null
        private set

    @SerializedName("country")
    var country: String? = null
        private set

    @SerializedName("iconId")
    var iconId: Int? = null
        private set

    /**
     * iconLabel and longDescription are readable anywhere in the module, but only Gson or this
     * class can set them.
     */
    @SerializedName("iconLabel")
    internal var iconLabel: String? = null
        private set

    @SerializedName("lastUpdated")
    var lastUpdated: String? = null
        private set

    @SerializedName("longDescription")
    internal var longDescription: String? = null
        private set

    @SerializedName("attachment")
    private var attachment: DetailsAttachmentJson? = null

    val attachmentFileUrl: String?
        get() = attachment?.fileUrl

    val attachmentWebpageUrl: String?
        get() = attachment?.webpageUrl
}
