/*
 * Gson model of one day's brief: the day number, text, photo and update time, plus a nested
 * attachment and location. The nested objects stay private. Callers read the attachment through
 * two URL getters and the location only as a model Location built by toLocation.
 */
package galsatia.pgs.com.galsatia.components.network.json

import com.google.gson.annotations.SerializedName

import galsatia.pgs.com.galsatia.model.location.Location

class DayBrief {
    @SerializedName("day")
    var day: Int = 0
        private set

    @SerializedName("headline")
    var headline: String? = null
        private set

    @SerializedName("shortInformation")
    var shortInformation: String? = null
        private set

    @SerializedName("detailsAttachment")
    private var detailsAttachment:DetailsAttachmentJson? = null

    @SerializedName("dailyPhoto")
    var dailyPhoto: String? = null
        private set

    @SerializedName("lastUpdate")
    var lastUpdate: Long = 0
        private set

    @SerializedName("location")
    private var location: LocationJson? = null

    /**
     * Null when either the attachment or its fileUrl is missing.
     */
    val detailsFileUrl: String?
        get() = detailsAttachment?.fileUrl

    val detailsWebpageUrl: String?
        get() = detailsAttachment?.webpageUrl

    /**
     * Returns null when the brief has no location. Otherwise it copies each LocationJson field
     * into a new Location, using the same mapping as ItineraryJson.toLocations.
     */
    fun toLocation(): Location? {
        return location?.let { l ->
            Location().apply {
                name = l.name
                latitude = l.latitude
                longitude = l.longitude
                webpageUrl = l.attachmentWebpageUrl
                pdfUrl = l.attachmentFileUrl
                pdfUrlLastUpdate = l.pdfUrlLastUpdate
                position = l.position
                id = l.id
            }
        }
    }
}
