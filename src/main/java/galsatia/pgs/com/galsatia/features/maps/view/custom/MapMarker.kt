/*
 * Pairs a map Marker with display and link data copied from either a point of interest or a
 * location. The constructor used decides the type and which id is filled: poiId and poiIconLabel
 * for POI_TYPE, locationId for LOCATION_TYPE. Every property is set once during construction and
 * is read-only from outside. Optional URL and description fields stay null when the source value
 * is null or empty.
 */
package galsatia.pgs.com.galsatia.features.maps.view.custom

import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.pgs.com.galsatia.model.location.PointOfInterests

class MapMarker {
    /**
     * Readers can branch on this to know which id is set: POI_TYPE means poiId is set and
     * locationId is null, LOCATION_TYPE the reverse.
     */
    var type: MarkerType
        private set
    var markerId: Long
        private set
    var marker: Marker
        private set
    var title: String
        private set
    var poiId: Int? = null
        private set
    var poiIconLabel: String? = null
        private set
    var locationId: Int? = null
        private set
    var assetId: Int? = null
        private set
    var fileUrl: String? = null
        private set
    var webUrl: String? = null
        private set
    var longDescription: String? = null
        private set

    /**
     * Copied from marker.position at construction and read only by toString, where it is printed
     * as location.
     */
    private var position: LatLng

    enum class MarkerType {
        POI_TYPE, LOCATION_TYPE
    }

    /**
     * assetId comes from the separately passed asset, so a null asset leaves it null.
     * longDescription is filled only by this constructor.
     */
    constructor(marker: Marker, poi: PointOfInterests, asset: Asset?) {
        this.markerId = marker.id
        this.marker = marker
        this.position = marker.position
        this.type = MarkerType.POI_TYPE
        this.title = poi.infoLabel
        this.poiId = poi.id
        this.poiIconLabel = poi.iconLabel
        asset?.let { this.assetId = it.id }
        // Storing only non-empty values means an empty string reaches readers as null, so a single
        // null check covers both cases.
        if (!poi.fileUrl.isNullOrEmpty()) {
            this.fileUrl = poi.fileUrl
        }
        if (!poi.webpageUrl.isNullOrEmpty()) {
            this.webUrl = poi.webpageUrl
        }
        if (!poi.longDescription.isNullOrEmpty()) {
            this.longDescription = poi.longDescription
        }
    }

    /**
     * The asset comes from the location itself, pdfUrl fills fileUrl, and longDescription is never
     * set here, so it stays null.
     */
    constructor(marker: Marker, location: Location) {
        this.markerId = marker.id
        this.marker = marker
        this.locationId = location.id
        this.position = marker.position
        this.type = MarkerType.LOCATION_TYPE
        this.title = location.name
        location.asset?.let { this.assetId = it.id }
        if (!location.pdfUrl.isNullOrEmpty()) {
            this.fileUrl = location.pdfUrl
        }
        if (!location.webpageUrl.isNullOrEmpty()) {
            this.webUrl = location.webpageUrl
        }
    }


    override fun toString(): String {
        return "MapMarker(type=$type, poiId=$poiId, poiIconLabel=$poiIconLabel, locationId=$locationId, markerId=$markerId, marker=$marker, title='$title', location=$position, assetId=$assetId, fileUrl=$fileUrl, webUrl=$webUrl, longDescription=$longDescription)"
    }


}
