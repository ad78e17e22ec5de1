/*
 * Orders overlay images by ascending id, so updateInspirationRows compares server images in id
 * order.
 */
package galsatia.pgs.com.galsatia.itinerary

import java.util.Comparator
import galsatia.pgs.com.galsatia.model.inspirations.OverlayImageDb

internal object OverlayImageComparator : Comparator<OverlayImageDb> {
    override fun compare(image1: OverlayImageDb, image2: OverlayImageDb): Int {
        return image1.id.compareTo(image2.id)
    }
}
