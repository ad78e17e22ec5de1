/*
 * Checks the duration text that TripModel.fromItinerary derives. The test builds an Itinerary by
 * hand, sets refNumber through reflection on the declared field, and gives the Joda dates as
 * seconds (millis / 1000).
 */
package galsatia.pgs.com.galsatia.features.trips.model

import galsatia.pgs.com.galsatia.model.Itinerary
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TripModelTest {
    private fun duration(departure: DateTime, back: DateTime): String? = TripModel.fromItinerary(Itinerary().apply {
        id = 1; destination = "Rome"; holidayType = "City break"
        Itinerary::class.java.getDeclaredField("refNumber").apply { isAccessible = true }.set(this, "AUD1234-5678")
        departureDate = departure.millis / 1000; returnDate = back.millis / 1000
    }, RuntimeEnvironment.getApplication()).duration

    @Test
    fun aTripsLengthCountsCalendarDaysAndIsAtLeastOneDay() {
        val start = DateTime(2027, 6, 1, 23, 0)
        // From 23:00 on 1 June, a return at 01:00 on 4 June is only 26 hours later but three
        // calendar dates on, so 3 days. 08:00 the next day gives 1 day, and a return before
        // departure still gives the minimum of 1 day.
        assertEquals("3 days", duration(start, DateTime(2027, 6, 4, 1, 0)))
        assertEquals("1 day", duration(start, DateTime(2027, 6, 2, 8, 0)))
        assertEquals("1 day", duration(start, DateTime(2027, 5, 30, 8, 0)))
    }
}
