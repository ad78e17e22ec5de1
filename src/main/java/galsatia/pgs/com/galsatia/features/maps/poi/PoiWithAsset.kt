/*
 * Pairs a point of interest with an optional asset. equals and hashCode both use the two fields,
 * with a null asset hashing as 0, so two pairs match only when poi and asset are both equal.
 */
package galsatia.pgs.com.galsatia.features.maps.poi

import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.location.PointOfInterests

data class PoiWithAsset(val poi: PointOfInterests, val asset: Asset?) {
    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else {

            if (other !is PoiWithAsset) false
            else (poi == other.poi) && (asset == other.asset)
        }
    }

    override fun hashCode(): Int {
        var result = poi.hashCode()
        result = 31 * result + (asset?.hashCode() ?: 0)
        return result
    }
}
