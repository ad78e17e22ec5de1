/*
 * Sorts locations by ascending position, and equal positions compare as 0.
 */
package galsatia.pgs.com.galsatia.itinerary

import galsatia.pgs.com.galsatia.model.location.Location
import java.util.Comparator

internal object LocationPositionComparator : Comparator<Location> {

    override fun compare(o1: Location, o2: Location): Int {
        return compareByPosition(o1, o2)
    }

    fun compareByPosition(location1: Location, location2: Location): Int {

        // A null position on either side throws.
        return if (location1.position!! < location2.position!!) -1 else if (location1.position!! == location2.position!!) 0 else 1

    }
}
