/*
 * RxJava Predicate that is true for a point of interest whose webpageUrl is null; the asset itself
 * is not checked.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import io.reactivex.functions.Predicate
import galsatia.pgs.com.galsatia.features.maps.poi.PoiWithAsset

internal object MissingAssetPredicate : Predicate<PoiWithAsset> {
    override fun test(poiWithAsset: PoiWithAsset): Boolean {
        return poiWithAsset.poi.webpageUrl == null
    }
}
