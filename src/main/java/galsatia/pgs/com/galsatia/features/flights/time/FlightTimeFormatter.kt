/*
 * Formats flight departure and arrival instants in each airport's local time, which comes from a
 * fixed hour offset on the Flight rather than a named time zone. The live display methods choose
 * between the estimated and the scheduled instant and add a status label as a prefix. The
 * scheduled methods always show the scheduled instant with no prefix. Each returns a FlightTime
 * whose text follows the device's 24-hour setting, with an upper-cased AM/PM marker as suffix only
 * in 12-hour mode.
 */
package galsatia.pgs.com.galsatia.features.flights.time

import android.content.Context
import android.text.format.DateFormat
import com.appex.audley.R
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight

object FlightTimeFormatter {

    /**
     * prefix is a status label, or null when the scheduled time is shown; suffix is null in
     * 24-hour mode.
     */
    data class FlightTime(val prefix: String?, val time: String, val suffix: String?)

    /**
     * Uses Joda's locale-dependent medium date style in whatever zone the given DateTime already
     * carries.
     */
    fun formatDate(dateTime: DateTime): String {
        return dateTime.toString(DateTimeFormat.mediumDate())
    }
    fun getDepartureTimeDisplay(context: Context, flight: Flight): FlightTime {
        val zone = getDepartureZone(flight)
        // Timestamps are epoch milliseconds, and both instants are placed in the departure
        // airport's zone before formatting.
        val scheduledDate = DateTime(flight.departureScheduledTimestamp, zone)
        var correctDate = DateTime(flight.departureEstimatedTimestamp, zone)

        // Branches are tested in order: Active or Landed status wins first, then Cancelled, then
        // the timestamps. An estimate already in the past is labelled actual, and one that differs
        // from the schedule is labelled estimated. Only the last branch swaps in the scheduled
        // instant with no prefix, which includes an estimate of 0; every other branch shows the
        // estimated instant.
        val prefix = when {
            flight.status == "Active" || flight.status == "Landed" -> context.getString(R.string.flights_actual_text)
            flight.status == "Cancelled" -> context.getString(R.string.flights_canceled_text)
            flight.departureEstimatedTimestamp != 0L && flight.departureEstimatedTimestamp < System.currentTimeMillis() -> context.getString(R.string.flights_actual_text)
            flight.departureEstimatedTimestamp != 0L && flight.departureEstimatedTimestamp != flight.departureScheduledTimestamp -> context.getString(R.string.flights_estimated_text)
            else -> {
                correctDate = scheduledDate
                null
            }
        }
        val time: String
        val suffix: String?
        if (DateFormat.is24HourFormat(context)) {
            time = correctDate.toString(DateTimeFormat.forPattern("HH:mm"))
            suffix = null
        } else {
            time = correctDate.toString(DateTimeFormat.forPattern("h:mm"))
            suffix = correctDate.toString(DateTimeFormat.forPattern("a")).uppercase()
        }
        return FlightTime(prefix, time, suffix)
    }

    fun getArrivalTimeDisplay(context: Context, flight: Flight): FlightTime {
        val zone = getArrivalZone(flight)
        val scheduledDate = DateTime(flight.arrivalScheduledTimestamp, zone)
        var correctDate = DateTime(flight.arrivalEstimatedTimestamp, zone)

        // The order is the same as for departure, except that only Landed counts as actual here,
        // so an Active flight falls through to the timestamp checks.
        val prefix = when {
            flight.status == "Landed" -> context.getString(R.string.flights_actual_text)
            flight.status == "Cancelled" -> context.getString(R.string.flights_canceled_text)
            flight.arrivalEstimatedTimestamp != 0L && flight.arrivalEstimatedTimestamp < System.currentTimeMillis() -> context.getString(R.string.flights_actual_text)
            flight.arrivalEstimatedTimestamp != 0L && flight.arrivalEstimatedTimestamp != flight.arrivalScheduledTimestamp -> context.getString(R.string.flights_estimated_text)
            else -> {
                correctDate = scheduledDate
                null
            }
        }
        val time: String
        val suffix: String?
        if (DateFormat.is24HourFormat(context)) {
            time = correctDate.toString(DateTimeFormat.forPattern("HH:mm"))
            suffix = null
        } else {
            time = correctDate.toString(DateTimeFormat.forPattern("h:mm"))
            suffix = correctDate.toString(DateTimeFormat.forPattern("a")).uppercase()
        }
        return FlightTime(prefix, time, suffix)
    }

    /**
     * Ignores status and estimates and always formats the scheduled departure with a null prefix.
     */
    fun getScheduledDepartureTime(context: Context, flight: Flight): FlightTime {
        val zone = getDepartureZone(flight)
        val departureScheduledDateTime = DateTime(flight.departureScheduledTimestamp, zone)
        val time: String
        val suffix: String?
        if (DateFormat.is24HourFormat(context)) {
            time = departureScheduledDateTime.toString(DateTimeFormat.forPattern("HH:mm"))
            suffix = null
        } else {
            time = departureScheduledDateTime.toString(DateTimeFormat.forPattern("h:mm"))
            suffix = departureScheduledDateTime.toString(DateTimeFormat.forPattern("a")).uppercase()
        }
        return FlightTime(null, time, suffix)
    }

    /**
     * Arrival counterpart of getScheduledDepartureTime, in the arrival airport's zone.
     */
    fun getScheduledArrivalTime(context: Context, flight: Flight): FlightTime {
        val zone = getArrivalZone(flight)
        val arrivalScheduledDateTime = DateTime(flight.arrivalScheduledTimestamp, zone)
        val time: String
        val suffix: String?
        if (DateFormat.is24HourFormat(context)) {
            time = arrivalScheduledDateTime.toString(DateTimeFormat.forPattern("HH:mm"))
            suffix = null
        } else {
            time = arrivalScheduledDateTime.toString(DateTimeFormat.forPattern("h:mm"))
            suffix = arrivalScheduledDateTime.toString(DateTimeFormat.forPattern("a")).uppercase()
        }
        return FlightTime(null, time, suffix)
    }

    /**
     * Turns the hour offset into a fixed-offset zone with no daylight-saving rules. An offset of 2
     * gives 60*60*1000*2 = 7,200,000 ms, i.e. +02:00, and -5 gives -18,000,000 ms, i.e. -05:00.
     */
    private fun getDepartureZone(flight: Flight): DateTimeZone {
        return DateTimeZone.forOffsetMillis((60 * 60 * 1_000 * flight.departureAirportTimeOffset).toInt())
    }

    /**
     * Applies the same conversion to the arrival airport's offset.
     */
    private fun getArrivalZone(flight: Flight): DateTimeZone {
        return DateTimeZone.forOffsetMillis((60 * 60 * 1_000 * flight.arrivalAirportTimeOffset).toInt())
    }
}
