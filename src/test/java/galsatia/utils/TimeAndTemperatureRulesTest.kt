/*
 * Plain JUnit checks of the time and temperature helpers: calendar-day counts, two-digit time
 * text, a trip day's date in the trip's zone, ordinal suffixes, Celsius to Fahrenheit and degree
 * text.
 */
package galsatia.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.TimeZone

class TimeAndTemperatureRulesTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private fun millis(day: Int, hour: Int) = java.util.Calendar.getInstance(utc).run {
        // Calendar months start at 0, so 5 is June; clear drops the current time, leaving only the
        // fields set, so millis(1, 20) is 20:00 UTC on 1 June 2027.
        clear(); set(2027, 5, day, hour, 0); timeInMillis
    }

    @Test
    fun daysBetweenCountsCalendarDays() {
        // Changes the JVM's default zone to UTC and leaves it so for whatever runs later in the
        // same JVM.
        TimeZone.setDefault(utc)
        // From 20:00 on the 1st to 08:00 on the 4th is 2.5 days of time but three dates apart, so
        // 3; 01:00 to 23:00 on one date gives 0.
        assertEquals(3, TimeMath.daysBetween(millis(1, 20), millis(4, 8)))
        assertEquals(0, TimeMath.daysBetween(millis(1, 1), millis(1, 23)))
    }

    @Test
    fun timeTextIsPaddedToTwoDigits() {
        assertEquals("07", TimeMath.formatTimeText(7))
        assertEquals("12", TimeMath.formatTimeText(12))
    }

    @Test
    fun sbiDayIsTheDepartureDayPlusItsNumberInTheTripZone() {
        // 23:00 UTC on 31 May is already 1 June in Rome: day 2 is 2 June.
        val departure = TimeMath.convertFromMillis(millis(1, 0)) - 3600
        // Subtracting 3600 moves back one hour, so convertFromMillis works in seconds.
        assertEquals("Wed. 2nd June 2027", TimeMath.getDayForSbi(2, departure, "Europe/Rome"))
    }

    @Test
    fun ordinalsAndTemperatures() {
        assertEquals(listOf("1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd"),
                listOf(1, 2, 3, 4, 11, 12, 13, 21, 22).map { TemperatureUtils.formatOrdinal(it, true) })
        // With false only the suffix is returned.
        assertEquals("rd", TemperatureUtils.formatOrdinal(23, false))
        assertEquals(212, TemperatureUtils.celsiusToFahrenheit(100))
        assertEquals(-40, TemperatureUtils.celsiusToFahrenheit(-40))
        // 21.9 shows as 21, so the value is cut to the whole number below, not rounded.
        assertEquals("21 \u00b0", TemperatureUtils.formatDegrees(21.9f))
    }
}
