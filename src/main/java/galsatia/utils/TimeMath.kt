/*
 * Time conversions and formatting built on Joda-Time and Android resources. Times arrive as epoch
 * seconds and pass through convertToMillis before a DateTime is built. generateTimeAgo pairs a
 * clock time with a relative label that uses the largest whole unit that applies. getDayForSbi
 * formats a zone-adjusted date, offset by a day number, with an ordinal day suffix.
 */
package galsatia.utils

import android.annotation.SuppressLint
import android.content.Context
import android.support.annotation.Keep
import android.text.format.DateFormat
import android.text.format.DateUtils
import com.appex.audley.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Interval
import org.joda.time.format.DateTimeFormat

@Keep
object TimeMath {


    const val TIME_STRING_FORMAT_12H = "hh:mm a"

    const val TIME_STRING_FORMAT_24H = "HH:mm"

    private const val TYPE_DAY = 0

    private const val TYPE_HOUR = 1

    private const val TYPE_MINUTE = 2

    fun convertToMillis(seconds: Long): Long {
        return seconds * 1000
    }

    fun convertFromMillis(millis: Long): Long {
        return millis / 1000
    }

    /**
     * Values below 10 get a leading zero: 7 → "07", while 42 stays "42".
     */
    fun formatTimeText(value: Long): String {
        var valueBuilder = value.toString()
        if (value < 10) valueBuilder = "0" + valueBuilder
        return valueBuilder
    }

    /**
     * Both instants are moved to midnight in the default zone, so calendar days are counted rather
     * than 24-hour spans. Rounding covers daylight-saving days: 23h / 24h = 0.96 → 1.
     */
    fun daysBetween(startMillis: Long, endMillis: Long): Int {
        val dt1 = DateTime(startMillis).withTimeAtStartOfDay()
        val dt2 = DateTime(endMillis).withTimeAtStartOfDay()
        return Math.round((dt2.millis - dt1.millis).toFloat() / DateUtils.DAY_IN_MILLIS)
    }

    fun generateTimeAgo(context: Context, currentDate: DateTime, timeSeconds: Long): String {
        val pastDate = DateTime(convertToMillis(timeSeconds))

        var beforeSuffix: String? = null
        var unitCount: Long = 0
        var unitType = 0
        // A past time that lies after currentDate leaves unitCount at 0 and is shown as just now.
        if (!pastDate.isAfter(currentDate)) {
            val period = Interval(pastDate, currentDate)
            // standardDays, standardHours and standardMinutes are truncated whole units, so 90
            // minutes counts as 1 hour.
            if (period.toDuration().standardDays > 0) {
                unitCount = period.toDuration().standardDays
                unitType = TYPE_DAY
            } else if (period.toDuration().standardHours > 0) {
                unitCount = period.toDuration().standardHours
                unitType = TYPE_HOUR
            } else if (period.toDuration().standardMinutes > 0) {
                unitCount = period.toDuration().standardMinutes
                unitType = TYPE_MINUTE
            }
        }

        if (unitCount == 0L) {
            beforeSuffix = context.getString(R.string.just_now)
        } else if (unitType == TYPE_DAY && unitCount == 1L) {
            beforeSuffix = context.resources.getString(R.string.date_yesterday)
        } else {
            // For example, 3 hours gives the count, the plural hour word and the ago word, in that
            // order.
            beforeSuffix = "$unitCount ${getDateSuffix(context, unitCount, unitType)} ${context.getResources().getString(R.string.ago)}"
        }

        val timeString: String
        var timePart = pastDate.toString(DateTimeFormat.forPattern("hh:mm a"))
        // The 24-hour pattern replaces the 12-hour one when the device is set to 24-hour time.
        if (DateFormat.is24HourFormat(context)) timePart = pastDate.toString(DateTimeFormat.forPattern("HH:mm"))
        timeString = timePart

        val datePart = beforeSuffix

        // The result looks like "14:05 - 3 hours ago".
        return "$timeString - $datePart"
    }

    /**
     * @param type must be one of
     * * [TYPE_DAY]
     * * [TYPE_HOUR]
     * * [TYPE_MINUTE]
     */
    @SuppressLint("SwitchIntDef")
    private fun getDateSuffix(context: Context, unitCount: Long, type: Int): String? {

        var suffix: String? = null

        // A count of 1 takes the singular string and any other count takes the plural; a type not
        // listed here returns null.
        when (type) {
            TYPE_DAY -> suffix = if (unitCount == 1L) context.resources.getString(R.string.date_day) else context.resources.getString(R.string.date_days)

            TYPE_HOUR -> suffix = if (unitCount == 1L) context.resources.getString(R.string.date_hour) else context.resources.getString(R.string.date_hours)

            TYPE_MINUTE -> suffix = if (unitCount == 1L) context.resources.getString(R.string.date_minute) else context.resources.getString(R.string.date_minutes)
        }

        return suffix
    }

    /**
     * dayNumber 1 means the day of timeSeconds itself and 2 means the following day, both counted
     * in the given zone.
     */
    fun getDayForSbi(dayNumber: Int, timeSeconds: Long, timeZoneString: String): String {
        val timeMillis = convertToMillis(timeSeconds)
        val timeZone = TimeZone.getTimeZone(timeZoneString)

        val dt = DateTime(timeMillis, DateTimeZone.forTimeZone(timeZone)).plusDays(dayNumber - 1)

        val day = dt.dayOfMonth
        // The %s sits inside quotes, so the ordinal becomes literal text in the SimpleDateFormat
        // pattern; day 3 gives "EEE. d'rd' MMMM yyyy".
        val dateFormat = "EEE. d'%s' MMMM yyyy"
        val _suffix = TemperatureUtils.formatOrdinal(day, false)
        val format = String.format(dateFormat, _suffix)
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        // The formatter uses the same zone as dt, so the printed day matches the day of month the
        // suffix was computed from.
        sdf.timeZone = timeZone
        return sdf.format(dt.toDate())
    }


}
