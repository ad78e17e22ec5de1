/*
 * Gson model of a full itinerary response, holding trip details, labels, overlay settings, flight
 * alerts, notifications and several lists. The private lists can be reached only through
 * conversion methods that build app model objects: locations, travel and destination documents,
 * points of interest and clients. Each converter asserts its list with !!. It must therefore be
 * called only when the response included that key, or it throws NullPointerException.
 * toNotification turns the overlay fields into a Notification and needs overlayAutoOpeningAt to
 * hold an ISO date-time that Joda can parse.
 */
package galsatia.pgs.com.galsatia.components.network.json

import android.content.Context

import com.appex.audley.R
import com.google.gson.annotations.SerializedName

import galsatia.pgs.com.galsatia.components.network.inspiration.InspirationOverlay
import galsatia.pgs.com.galsatia.components.network.notifications.NotificationsResponse
import galsatia.pgs.com.galsatia.features.flights.model.network.FlightAlertJson
import galsatia.pgs.com.galsatia.model.Client
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.model.assets.Document
import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.pgs.com.galsatia.model.location.PointOfInterests

class ItineraryJson {
    @SerializedName("flightAlerts")
    var flightAlerts: List<FlightAlertJson>? = null
        private set

    @SerializedName("notifications")
    var notifications: NotificationsResponse? = null
        private set

    @SerializedName("operatorUserFeatureNotifications")
    var operatorUserFeatureNotifications: Boolean = false
        private set

    @SerializedName("overlay")
    var overlay: InspirationOverlay? = null
        private set

    @SerializedName("overlayEnabled")
    var overlayEnabled: Boolean = false
        private set

    /**
     * This field and the next two are read only by toNotification.
     */
    @SerializedName("overlayAutoOpeningAt")
    private var overlayAutoOpeningAt: String? = null

    @SerializedName("overlayMessage")
    private var overlayMessage: String? = null

    /**
     * Gson leaves this at 0 when the key is missing, and toNotification then sets backendId to 0.
     */
    @SerializedName("overlayNotificationId")
    private var overlayNotificationId: Int = 0

    @SerializedName("inspirationsLabel")
    var inspirationsLabel: String? = null
        private set

    fun toNotification(itinerary: Itinerary, context: Context): Notification {
        // The Joda ISO parser accepts both date-only and date-time forms, and text without an
        // offset is read in the default time zone. Missing or malformed text throws here, before
        // any Notification is built.
        val openDate = org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseDateTime(overlayAutoOpeningAt).toDate()
        return Notification().apply {
            backendId = overlayNotificationId.toLong()
            // takeIf keeps the message only when it has text, so both null and an empty string
            // fall back to the localized default message.
            content = overlayMessage.takeIf { !it.isNullOrEmpty() }
                    ?: context.getString(R.string.inspirations_dialog_message)
            this.itinerary = itinerary
            type = 3
            // createdAt holds the parsed auto-opening instant in epoch milliseconds, not the time
            // of the call.
            createdAt = openDate.time
        }
    }

    @SerializedName("id")
    var id: Int? = null
        private set

    @SerializedName("operatorLogo")
    var operatorLogo: String? = null
        private set

    @SerializedName("operatorLogoLastUpdate")
    var operatorLogoLastUpdate: Long? = null
        private set

    @SerializedName("destination")
    var destination: String? = null
        private set

    @SerializedName("travelerName")
    var travelerName: String? = null
        private set

    @SerializedName("departureDate")
    var departureDate: Long? = null
        private set

    @SerializedName("returnDate")
    var returnDate: Long? = null
        private set

    @SerializedName("timeZone")
    var timeZone: String? = null
        private set

    @SerializedName("photo")
    var photo: String? = null
        private set

    @SerializedName("photoLastUpdate")
    var photoLastUpdate: Long? = null
        private set

    @SerializedName("holidayType")
    var holidayType: String? = null
        private set

    @SerializedName("hideDays")
    var hideDays: Boolean = false
        private set

    @SerializedName("overviewLabel")
    var overviewLabel: String? = null
        private set

    @SerializedName("myJournalLabel")
    var myJournalLabel: String? = null
        private set

    @SerializedName("operatorUserFeatureSbi")
    var operatorUserFeatureSbi: Boolean = false
        private set

    @SerializedName("hideJournal")
    var hideJournal: Boolean = false
        private set

    @SerializedName("leadName")
    var leadName: String? = null
        private set

    @SerializedName("leadSurname")
    var leadSurname: String? = null
        private set

    /**
     * Private lists such as this one are exposed only through their matching to... converter.
     */
    @SerializedName("locations")
    private var locations: List<LocationJson>? = null

    @SerializedName("travelDocumentsLabel")
    var travelDocumentsLabel: String? = null
        private set

    @SerializedName("travelDocuments")
    private var travelDocuments: List<DocumentJson>? = null

    @SerializedName("destinationDocumentsLabel")
    var destinationDocumentsLabel: String? = null
        private set

    @SerializedName("destinationDocuments")
    private var destinationDocuments: List<DocumentJson>? = null

    @SerializedName("pois")
    private var pois: List<PoiJson>? = null

    @SerializedName("brief")
    var brief: List<DayBrief>? = null
        private set

    @SerializedName("clients")
    private var clients: List<ClientJson>? = null

    /**
     * Copies each entry field by field and keeps list order. An empty array gives an empty list,
     * and a missing key throws NullPointerException.
     */
    fun toLocations(): List<Location> {
        return locations!!.map {
            Location().apply {
                id = it.id
                name = it.name
                latitude = it.latitude
                longitude = it.longitude
                webpageUrl = it.attachmentWebpageUrl
                pdfUrl = it.attachmentFileUrl
                pdfUrlLastUpdate = it.pdfUrlLastUpdate
                position = it.position
            }
        }
    }

    fun toTravelDocuments(): List<Document> {
        // The size only presizes the ArrayList. The list is asserted non-null twice, so a missing
        // key throws before any conversion happens.
        return toDocuments(travelDocuments!!.size, travelDocuments!!)
    }

    /**
     * Builds one Document for every entry, duplicates included, in input order. Position is passed
     * through setPosition, while the other fields are assigned as properties.
     */
    private fun toDocuments(size: Int, documents: List<DocumentJson>): List<Document> {
        val jsonDocuments = ArrayList<Document>(size)
        for (doc in documents) {
            val document = Document().apply {
                id = doc.id
                lastUpdate = doc.lastUpdate
                setPosition(doc.position)
                name = doc.name
                webpageUrl = doc.attachmentWebpageUrl
                url = doc.attachmentFileUrl
            }

            jsonDocuments.add(document)
        }
        return jsonDocuments
    }

    fun toDestinationDocuments(): List<Document> {
        // Same conversion as toTravelDocuments, applied to the destination list.
        return toDocuments(destinationDocuments!!.size, destinationDocuments!!)
    }

    /**
     * Copies each PoiJson in list order, and lastUpdated maps onto lastUpdate. Throws when the
     * pois key was absent.
     */
    fun toPointsOfInterest(): List<PointOfInterests> {
        return pois!!.map {
            PointOfInterests().apply {
                id = it.id
                latitude = it.latitude
                longitude = it.longitude
                infoLabel = it.infoLabel
                country = it.country
                fileUrl = it.attachmentFileUrl
                webpageUrl = it.attachmentWebpageUrl
                iconId = it.iconId
                lastUpdate = it.lastUpdated
                iconLabel = it.iconLabel
                longDescription = it.longDescription
            }
        }
    }

    /**
     * Builds each Client from id, fullname and friendlyName. The id may be null when the JSON
     * omitted it.
     */
    fun toClients(): List<Client> {
        return clients!!.map { client ->
            client.run {
                Client(id, fullname, friendlyName)
            }
        }
    }
}
