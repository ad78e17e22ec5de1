/*
 * Binds each RankedWeatherForecast to a list row showing the city name, plus the temperature and
 * icon of one forecast near the current time of day. The constructor fixes a time-zone offset and
 * an hour threshold once. getView then takes the first forecast whose hour, in that offset, falls
 * in a three-hour window starting at the threshold. getIconResourceId maps that forecast's icon
 * name to a drawable, choosing the day or night form from the same hour. Rows are reused through
 * ViewHolder kept in each view's tag.
 */
package galsatia.pgs.com.galsatia.features.weather.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.appex.audley.R
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.features.weather.forecast.RankedWeatherForecast
import galsatia.utils.TemperatureUtils

class WeatherPointsListAdapter(private val _context: Context, resource: Int,
                               objects: ArrayList<RankedWeatherForecast>, timeZoneOffset: Int?): ArrayAdapter<RankedWeatherForecast>(_context, resource, objects) {

    private val inflater: LayoutInflater
    private var timeZoneOffset: Int
    /**
     * Computed once at construction, so the window does not move while the adapter lives.
     */
    private val dayThreshold: Int

    init {
        inflater = LayoutInflater.from(_context)
        // A null offset falls back to the device's current offset, including daylight saving.
        this.timeZoneOffset = timeZoneOffset ?: TimeZone.getDefault().getOffset(System.currentTimeMillis())
        val now = DateTime(System.currentTimeMillis(), DateTimeZone.forOffsetMillis(this.timeZoneOffset))
        val hour = now.hourOfDay
        // Minutes past 30 round up to the next hour: 14:45 gives 15, 14:20 gives 14, and 23:40
        // wraps to 0.
        dayThreshold = if(now.minuteOfHour > 30) { (hour + 1) % 24 } else { hour }
    }

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        var vi = view
        val holder: ViewHolder

        if (vi == null) {
            vi = inflater.inflate(R.layout.item_weather_locations_list_element, parent, false)
            holder = ViewHolder()
            holder.pointName = vi!!.findViewById(R.id.pointName) as TextView?
            holder.tempPoints = vi.findViewById(R.id.tempPoints) as TextView?
            holder.iconPoints = vi.findViewById(R.id.iconPoints) as ImageView?
            vi.tag = holder
        } else {
            // A reused row already carries the ViewHolder set when it was inflated.
            holder = vi.tag as ViewHolder
        }

        val rankedWeatherForecast = getItem(i)

        if (rankedWeatherForecast != null && rankedWeatherForecast.forecasts != null) {
            holder.pointName!!.setText(rankedWeatherForecast.cityName)

            // Cleared first because the row may be reused, so values from an earlier item do not
            // stay when no forecast matches.
            holder.tempPoints!!.text = ""
            holder.iconPoints!!.setImageDrawable(null)
            for(day in rankedWeatherForecast.forecasts!!) {
                // Timestamps are in seconds, multiplied to milliseconds and read in the adapter's
                // fixed offset.
                val dt = DateTime(day.timestamp.toLong() * 1000, DateTimeZone.forOffsetMillis(timeZoneOffset))
                val hour = dt.hourOfDay
                // Takes the first forecast whose hour falls in the window of threshold to
                // threshold + 2, for example 15 to 17. If none matches, the temperature and icon
                // stay empty.
                if(hour >= dayThreshold && hour <= dayThreshold + 2) {
                    // "C" shows the value as stored, and any other setting shows it passed through
                    // celsiusToFahrenheit.
                    if (AppSettings.getInstance(_context).temperatureUnit == "C") {
                        holder.tempPoints!!.text = TemperatureUtils.formatDegrees(day.temp.toFloat())
                    } else {
                        holder.tempPoints!!.text = TemperatureUtils.formatDegrees(TemperatureUtils.celsiusToFahrenheit(day.temp).toFloat())
                    }
                    if(day.icon!= null) {
                        // A null icon leaves the image empty.
                        holder.iconPoints!!.setImageResource(getIconResourceId(hour, day.icon!!))
                    }
                    break
                }
            }
        }

        return vi
    }

    private fun getIconResourceId(hourOfDay: Int, icon: String): Int {
        val iconItem: String //Change night/today icons
        // Hours 7 to 19 inclusive count as day. replace swaps every n or d in the name, not only a
        // trailing one.
        if(hourOfDay in 7..19) {
            iconItem = icon.replace("n", "d")
        } else {
            iconItem = icon.replace("d", "n")
        }
        // Looks up a drawable whose name is the icon prefixed with an underscore, and
        // getIdentifier returns 0 when none exists.
        return _context.resources.getIdentifier("drawable/_" + iconItem, null, _context.packageName)
    }

    class ViewHolder {
        internal var pointName: TextView? = null
        internal var tempPoints: TextView? = null
        internal var iconPoints: ImageView? = null
    }
}
