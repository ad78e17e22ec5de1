/*
 * Pairs a list of locations with a list of points of interest into one
 * MapActivity.LocationsWithPois value. It can be passed to RxJava operators that take a
 * BiFunction, and combine gives the same result for direct calls.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import io.reactivex.functions.BiFunction
import galsatia.pgs.com.galsatia.features.maps.poi.PoiWithAsset
import galsatia.pgs.com.galsatia.model.location.Location

internal object LocationPoiCombiner : BiFunction<List<Location>, List<PoiWithAsset>, MapActivity.LocationsWithPois> {

    override fun apply(locations: List<Location>, pois: List<PoiWithAsset>) = combine(locations, pois)

    fun combine(locations: List<Location>, pois: List<PoiWithAsset>) = MapActivity.LocationsWithPois(locations, pois)
}
