/*
 * Gson model of one itinerary location, turned into a model Location by ItineraryJson.toLocations
 * and DayBrief.toLocation. Coordinates and position stay zero when the JSON omits them. The
 * attachment stays private behind two URL getters.
 */
package galsatia.pgs.com.galsatia.components.network.json

import com.google.gson.annotations.SerializedName

class LocationJson {
    @SerializedName("id")
    var id: Int? = null
        private set

    @SerializedName("latitude")
    var latitude: Double = 0.toDouble()
        private set

    @SerializedName("longitude")
    var longitude: Double = 0.toDouble()
        private set

    @SerializedName("name")
    var name: String? = null
        private set

    @SerializedName("pdfUrlLastUpdate")
    var pdfUrlLastUpdate: String? = null
        private set

    @SerializedName("attachment")
    private var attachment: DetailsAttachmentJson? = null

    @SerializedName("position")
    var position: Long = 0L
        private set

    val attachmentWebpageUrl: String?
        get() = attachment?.webpageUrl

    val attachmentFileUrl: String?
        get() = attachment?.fileUrl
}
