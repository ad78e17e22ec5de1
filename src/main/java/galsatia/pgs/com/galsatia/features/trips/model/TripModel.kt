/*
 * Flattens an Itinerary or an Inspiration into one display row for the trips list, through the two
 * companion factory methods. Itinerary rows get a formatted departure date and a day count.
 * Inspiration rows set only id, title and reference, leave date and duration null, and have
 * inspiration set to true.
 */
package galsatia.pgs.com.galsatia.features.trips.model

import android.content.Context
import com.appex.audley.R
import org.joda.time.DateTime
import org.joda.time.Days
import galsatia.pgs.com.galsatia.model.Entity
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration

class TripModel : Entity {

    var id: Int = 0
    lateinit var referenceNumber: String
    var date: String? = null
    lateinit var title: String
    var duration: String? = null
    var inspiration: Boolean = false

    companion object TripModelFactory {
        fun fromItinerary(itinerary: Itinerary, context: Context): TripModel {
            val trip = TripModel()
            trip.id = itinerary.id!!
            trip.referenceNumber = itinerary.refNumber
            trip.title = itinerary.destination + " " + itinerary.holidayType
            // The stored dates are multiplied by 1000, so they are read as Unix seconds. The !!
            // operators throw NullPointerException when the id or either date is missing.
            val departure = DateTime(itinerary.departureDate!! * 1000)
            val arrival = DateTime(itinerary.returnDate!! * 1000)
            // Both ends are cut to midnight, so only calendar days count. Leaving on the 3rd at
            // 23:00 and returning on the 5th at 01:00 gives 2, which becomes "2 days". A same-day
            // or earlier return gives 0 or less and falls into "1 day".
            val daysDiff = Days.daysBetween(departure.withTimeAtStartOfDay(), arrival.withTimeAtStartOfDay()).days
            if (daysDiff <= 1) {
                trip.duration = "1 day"
            } else if (daysDiff > 1) {
                trip.duration = daysDiff.toString() + " days"
            }
            trip.inspiration = false
            // Tablets get Joda's medium date style and phones get the short style, both in the
            // default locale.
            if (context.resources.getBoolean(R.bool.isTablet)) {
                trip.date = departure.toString(org.joda.time.format.DateTimeFormat.mediumDate())
            } else {
                trip.date = departure.toString(org.joda.time.format.DateTimeFormat.shortDate())
            }
            return trip
        }

        fun fromInspiration(inspiration: Inspiration): TripModel {
            val trip = TripModel()
            trip.id = inspiration.id
            trip.title = inspiration.label
            trip.referenceNumber = inspiration.referenceCode
            trip.inspiration = true
            return trip
        }
    }

    override fun toString(): String {
        return "TripModel{" +
                "id=" + id +
                ", referenceNumber='" + referenceNumber + '\'' +
                ", date='" + date + '\'' +
                ", title='" + title + '\'' +
                '}'
    }
}
