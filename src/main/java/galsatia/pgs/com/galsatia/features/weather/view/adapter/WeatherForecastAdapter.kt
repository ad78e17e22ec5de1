/*
 * Builds a collapsible list of up to five days of hourly forecasts, followed by a divider row and
 * a refresh footer. The init block groups forecasts by day label into group rows. Each day's
 * hourly row either sits in the list right after its group (expanded) or is parked in the group's
 * next field (collapsed), and the first day starts expanded. Clicks call expandGroup,
 * collapseGroup and collapseAt to move hourly rows between the list and next, notifying the
 * RecyclerView of each change. The footer's refresh click sets the refreshing flag, which
 * finishRefresh clears before rebinding the footer.
 */
package galsatia.pgs.com.galsatia.features.weather.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.appex.audley.R
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.Locale
import java.util.TimeZone
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.features.weather.forecast.DayForecast
import galsatia.pgs.com.galsatia.features.weather.forecast.WeatherForecast
import galsatia.pgs.com.galsatia.features.weather.view.activity.WeatherItemActivity
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.utils.TemperatureUtils
import galsatia.pgs.com.galsatia.utils.ui.LastUpdateView

/**
 * When a timezone offset override is given, it sets the zone for every hour and day computed here
 * and also keeps past forecasts. lastUpdated is read each time the footer binds, so assigning it
 * before finishRefresh updates the shown time.
 */
class WeatherForecastAdapter
    (
        val activity: WeatherItemActivity,
        weatherForecast: WeatherForecast,
        timeZoneOffsetOverride: Int?,
        var lastUpdated: Long
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Rows in display order, where items[i].type is the view type for position i. The divider and
    // footer stay last, because removals only take hourly rows and insertions land right after a
    // group.
    val items = mutableListOf<DayItem>()
    // True from a tap on the footer's refresh icon until finishRefresh or the offline callback
    // clears it. A footer rebind in between keeps showing progress.
    var refreshing = false
    // The holder most recently bound to the footer. The refresh click and the delayed offline
    // callback read it when they run, not when they were created.
    var refreshViewHolder: RefreshViewHolder? = null
    // Lets position 0 hide its summary only on its first bind; later binds follow the next-based
    // rule.
    private var firstGroupBound = false
    // Offset in milliseconds. The device default uses the current offset, including daylight saving.
    private val timeZoneOffset: Int = timeZoneOffsetOverride ?: TimeZone.getDefault().getOffset(System.currentTimeMillis())

    // Current hour rounded to the nearest hour, computed once when the adapter is created
    private val currentDay: Int = run {

            val tz = DateTimeZone.forOffsetMillis(timeZoneOffset)
            val dt = DateTime(System.currentTimeMillis(), tz)//here value is epoch milliseconds as long
            val hour = dt.hourOfDay
            // For example, 14:31 gives 15, but 14:30 stays 14 because the test is strictly greater
            // than 30. At 23:45 the result is 24, which no forecast hour matches, so group rows
            // fall back to their middle forecast.
            if (dt.minuteOfHour > 30) hour + 1 else hour
        }

    init {
        // Trace with three days A, B, C. A adds group A at 0. B puts A's hourly row at 1
        // (expanded) and group B at 2. C adds group C at 3 and parks B's hours in group B's next.
        // After the loop, C's hours go into group C's next.
        val added = ArrayList<String>()
        var prev: String? = null
        var index = -1
        val systemTime = System.currentTimeMillis()
        var services: MutableList<DayForecast> = ArrayList()

        if (weatherForecast.forecasts != null)
            for (dayForecast in weatherForecast.forecasts!!) {
                // Timestamps are in seconds, hence the scaling to milliseconds. Without an
                // override only future forecasts are kept; with one, every forecast is kept.
                if (timeZoneOffsetOverride != null || dayForecast.timestamp * 1000 > systemTime) {
                    val currentTs = dayForecast.timestamp * 1000
                    val currentDate = DateTime(currentTs, DateTimeZone.forOffsetMillis(timeZoneOffset))
                    val day = currentDate.dayOfMonth
                    val weekDay = currentDate.dayOfWeek()
                    val dayLabel = weekDay.asText + " " + TemperatureUtils.formatOrdinal(day, true)

                    // A forecast whose label was already seen is appended to the current day's
                    // list, so correct grouping depends on forecasts arriving in time order.
                    if (added.contains(dayLabel)) services.add(dayForecast) else {
                        // Stops at the sixth distinct day, so at most five groups are built. The
                        // fifth day's hours are still pending in services and are attached after
                        // the loop.
                        if (added.size >= 5) break

                        added.add(dayLabel)

                        // True only when the second distinct day appears. The first day's hours
                        // are inserted into the list itself, which is why the first group starts
                        // expanded.
                        if (prev != null && index == 0) {
                            items.add(DayItem(TYPE_ELEMENT, prev!!, services))
                        }

                        items.add(DayItem(TYPE_GROUP, dayLabel))
                        // index + 1 is the previous day's group: one past index because the first
                        // day's hourly row occupies position 1.
                        if (prev != null && index > 0) items[index + 1].next = DayItem(TYPE_ELEMENT, prev!!, services)

                        // A fresh list per day keeps each DayItem holding only its own forecasts.
                        services = ArrayList()
                        index++
                        services.add(dayForecast)
                        prev = dayLabel
                    }
                }
            }

        // Attaches the final day's hours to the last item, which is that day's group. With a
        // single day this is group 0, so that day starts collapsed rather than inserted.
        if (!services.isEmpty()) items[items.size - 1].next = DayItem(TYPE_ELEMENT, prev!!, services)

        var containsLateForecast = false
        // Reads the collapsed hours of the last group built, the last item in the list. With no
        // forecasts, or all of them in the past, items is empty and there is nothing to read.
        val lastForecasts = items.lastOrNull()?.next?.forecasts
        if (lastForecasts != null) for (forecast in lastForecasts) {
            val currentTs = forecast.timestamp * 1000
            val date = DateTime(currentTs, DateTimeZone.forOffsetMillis(timeZoneOffset))
            // Hourly rows only show hours 6 to 23. A last day whose hours are all before 6, say
            // 03:00 and 05:00, would show nothing, so its group is dropped below.
            if (date.hourOfDay >= 6) {
                containsLateForecast = true
                break
            }
        }
        if (!containsLateForecast && lastForecasts != null)
            items.removeAt(items.size - 1)

        // Added after the removal so that the divider and footer end up as the last two rows.
        items.add(DayItem(TYPE_DIVIDER, null))
        items.add(DayItem(TYPE_FOOTER, null))

    }

    // Maps each type constant to its layout and holder; an unknown type falls back to the hourly
    // layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (viewType == TYPE_GROUP) {
            val view = inflater.inflate(R.layout.item_weather_list_group_element, parent, false)
            return GroupViewHolder(view)
        } else if (viewType == TYPE_ELEMENT) {
            val view = inflater.inflate(R.layout.item_weather_list_element, parent, false)
            return DayViewHolder(view)
        } else if (viewType == TYPE_DIVIDER) {
            val view = inflater.inflate(R.layout.view_weather_list_footer_divider, parent, false)
            return DividerViewHolder(view)
        } else if (viewType == TYPE_FOOTER) {
            val view = inflater.inflate(R.layout.view_weather_list_footer, parent, false)
            return RefreshViewHolder(view)
        }

        val view = inflater.inflate(R.layout.item_weather_list_element, parent, false)
        return DayViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val item = items[position]
        // Read on every bind, so a unit change appears on the next rebind. Temperatures are held
        // in Celsius and converted for display.
        val celsius = "C" == AppSettings.getInstance(activity).temperatureUnit

        if (item.type == TYPE_GROUP) {
            val holder = holder as GroupViewHolder
            holder.item = item
            holder.dayView.text = item.text

            // The icon and temperature summary are hidden while the group is expanded (next is
            // null) and shown while it is collapsed.
            if (position == 0 && !firstGroupBound) {
                hideGroupTitle(holder)
                firstGroupBound = true
            } else if (item.next == null) {
                hideGroupTitle(holder)
            } else showGroupTitle(holder)

            // Decides by next at click time, not bind time. Null means the hourly row is in the
            // list, so the tap collapses it; otherwise the tap expands.
            holder.itemView.setOnClickListener {
                if (item.next == null) {
                    showGroupTitle(holder)
                    collapseGroup(holder, item)
                } else {
                    hideGroupTitle(holder)
                    expandGroup(holder, item)
                }
            }

            var forecasts: List<DayForecast>? = null

            // A collapsed group's hours are in next. For an expanded group next is null, the !!
            // throws, and the catch reads the hourly row that follows.
            try {
                forecasts = items[position].next!!.forecasts
            } catch (e: Exception) {
                if (items[position + 1].type == TYPE_ELEMENT) {
                    forecasts = items[position + 1].forecasts
                }
            }

            if (forecasts != null) {
                var found = false
                for (dayForecast in forecasts) {
                    val date = DateTime(dayForecast.timestamp * 1000, DateTimeZone.forOffsetMillis(timeZoneOffset))
                    // Picks the first forecast within the two hours after currentDay; with
                    // currentDay 15, hours 15, 16 or 17 qualify.
                    if (date.hourOfDay >= currentDay && date.hourOfDay <= currentDay + 2) {
                        bindGroupTemperature(holder, dayForecast.temp, celsius)
                        if(dayForecast.icon!=null)
                            holder.iconView.setImageResource(iconResource(date.hourOfDay, dayForecast.icon!!))
                        found = true
                        break
                    }
                }
                if (!found) {
                    // Otherwise uses the middle forecast: with 5 entries, index 5 / 2 = 2.
                    val dayForecast = forecasts[forecasts.size / 2]
                    val date = DateTime(dayForecast.timestamp * 1000, DateTimeZone.forOffsetMillis(timeZoneOffset))
                    val temp = dayForecast.temp
                    if(dayForecast.icon!=null)
                        holder.iconView.setImageResource(iconResource(date.hourOfDay, dayForecast.icon!!))
                    bindGroupTemperature(holder, temp, celsius)
                }
            }
        } else if (item.type == TYPE_ELEMENT) {
            val holder = holder as DayViewHolder
            holder.item = item

            // position is captured at bind time. collapseAt only acts if an hourly row actually
            // sits there, and any exception is logged rather than thrown.
            holder.itemView.setOnClickListener {
                try {
                    collapseAt(items[position - 1], position - 1)
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }

            // Holders are reused, so all six slots are hidden first and only slots that get a
            // forecast become visible. INVISIBLE keeps their layout space.
            setForecastVisibility(holder, View.INVISIBLE)

            val hourForecasts = item.forecasts

            if (hourForecasts != null) {
                for (dayForecast in hourForecasts) {
                    val temp: Int = if (celsius) dayForecast.temp else TemperatureUtils.celsiusToFahrenheit(dayForecast.temp)
                    val date = DateTime(dayForecast.timestamp * 1000, DateTimeZone.forOffsetMillis(timeZoneOffset))
                    val hour = date.hourOfDay

                    // Each slot covers three hours; for example, 14 goes to slot 3 and 22 to slot
                    // 6. Hours 0 to 5 match no branch and are not shown, and a later forecast in
                    // the same slot overwrites an earlier one.
                    when (hour) {
                        6, 7, 8 -> {
                            holder.temp1.text = String.format(Locale.getDefault(), "%s%s", temp.toString(), DEGREE_SIGN)
                            setHourLabel(holder.hour1, hour)
                            if(dayForecast.icon!=null)
                            holder.icon1.setImageResource(iconResource(hour, dayForecast.icon!!))
                            holder.forecast1.visibility = View.VISIBLE
                        }
                        9, 10, 11 -> {
                            holder.temp2.text = String.format(Locale.getDefault(), "%s%s", temp.toString(), DEGREE_SIGN)
                            setHourLabel(holder.hour2, hour)
                            if(dayForecast.icon!=null)
                            holder.icon2.setImageResource(iconResource(hour, dayForecast.icon!!))
                            holder.forecast2.visibility = View.VISIBLE
                        }
                        12, 13, 14 -> {
                            holder.temp3.text = String.format(Locale.getDefault(), "%s%s", temp.toString(), DEGREE_SIGN)
                            setHourLabel(holder.hour3, hour)
                            if(dayForecast.icon!=null)
                            holder.icon3.setImageResource(iconResource(hour, dayForecast.icon!!))
                            holder.forecast3.visibility = View.VISIBLE
                        }
                        15, 16, 17 -> {
                            holder.temp4.text = String.format(Locale.getDefault(), "%s%s", temp.toString(), DEGREE_SIGN)
                            setHourLabel(holder.hour4, hour)
                            if(dayForecast.icon!=null)
                            holder.icon4.setImageResource(iconResource(hour, dayForecast.icon!!))
                            holder.forecast4.visibility = View.VISIBLE
                        }
                        18, 19, 20 -> {
                            holder.temp5.text = String.format(Locale.getDefault(), "%s%s", temp.toString(), DEGREE_SIGN)
                            setHourLabel(holder.hour5, hour)
                            if(dayForecast.icon!=null)
                            holder.icon5.setImageResource(iconResource(hour, dayForecast.icon!!))
                            holder.forecast5.visibility = View.VISIBLE
                        }
                        21, 22, 23 -> {
                            holder.temp6.text = String.format(Locale.getDefault(), "%s%s", temp.toString(), DEGREE_SIGN)
                            setHourLabel(holder.hour6, hour)
                            if(dayForecast.icon!=null)
                            holder.icon6.setImageResource(iconResource(hour, dayForecast.icon!!))
                            holder.forecast6.visibility = View.VISIBLE
                        }
                    }
                }
            }
        } else if (item.type == TYPE_FOOTER) {
            val holder = holder as RefreshViewHolder

            refreshViewHolder = holder

            // Clears any listener the reused view still carries before the new one is set.
            if (refreshViewHolder != null) refreshViewHolder!!.lastUpdateView.setRefreshIconClickListener(null)

            if (refreshViewHolder != null) {
                refreshViewHolder!!.lastUpdateView.setRefreshIconClickListener(View.OnClickListener {
                    // The flag is set first so that a rebind during the refresh keeps showing
                    // progress.
                    refreshing = true

                    showRefreshing(refreshViewHolder!!)

                    val ctx = refreshViewHolder!!.lastUpdateView.context

                    // When online, the host activity refreshes. When offline, after 200 ms the
                    // footer goes back to the last update time and a toast reports no connection.
                    if (NetworkChecker.isConnected(ctx))
                        activity.refreshWeather(true)
                    else {
                        refreshViewHolder!!.lastUpdateView.postDelayed({
                            refreshing = false
                            showLastUpdate(refreshViewHolder!!, lastUpdated)
                            Toast.makeText(activity.applicationContext, refreshViewHolder!!.lastUpdateView.context.resources.getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
                        }, 200)
                    }
                })
            }

            // Makes the footer match the refreshing flag on every bind.
            if (!refreshing)
                showLastUpdate(refreshViewHolder!!, lastUpdated)
            else
                showRefreshing(refreshViewHolder!!)
        }
    }

    // Clears the flag and rebinds the last row, which is the footer, so it shows the refresh
    // button and lastUpdated. The empty check guards the index.
    fun finishRefresh() {
        if (items.isEmpty()) return

        refreshing = false
        notifyItemChanged(items.size - 1)
    }

    fun showRefreshing(refreshViewHolder: RefreshViewHolder) {
        refreshViewHolder.lastUpdateView.showRefreshProgress()
    }

    // Swaps the progress indicator back for the refresh button and shows the given time.
    private fun showLastUpdate(holder: RefreshViewHolder, lastUpdate: Long) {
        holder.lastUpdateView.showRefreshButton()
        holder.lastUpdateView.setLastUpdateTime(lastUpdate)
    }

    // INVISIBLE rather than GONE, so the row layout does not shift.
    internal fun hideGroupTitle(groupViewHolder: GroupViewHolder) {
        groupViewHolder.iconView.visibility = View.INVISIBLE
        groupViewHolder.tempView.visibility = View.INVISIBLE
    }

    internal fun showGroupTitle(groupViewHolder: GroupViewHolder) {
        groupViewHolder.iconView.visibility = View.VISIBLE
        groupViewHolder.tempView.visibility = View.VISIBLE
    }

    // Moves every listed hourly row back into the group before it, so at most one day is open. It
    // then finds the clicked group again, since that removal can shift it. Example: [gA, eA, gB,
    // gC, div, foot] with gB clicked becomes [gA, gB, eB, gC, div, foot].
    @Synchronized
    internal fun expandGroup(groupViewHolder: GroupViewHolder, item: DayItem) {
        // Collapse every currently expanded group before expanding this one
        for (i in 0..items.size - 2) {
            if (items[i].type == TYPE_ELEMENT) detachNextItems(items[i - 1], i - 1)
        }

        val position = items.indexOf(groupViewHolder.item) + 1

        if (item.next != null) items.add(position, item.next!!)
        item.next = null

        notifyItemRangeInserted(position, 1)
        notifyItemChanged(position)
    }

    // Takes the group and its position directly and collapses it under LOCK.
    internal fun collapseAt(item: DayItem, position: Int) {
        synchronized(LOCK) { detachNextItems(item, position) }
    }

    // Does nothing unless an hourly row directly follows position, so a collapsed group is left
    // unchanged. Otherwise it parks the row in next and rebinds the group so its summary shows.
    private fun detachNextItems(item: DayItem, position: Int) {
        if (items.size > position + 1 && items[position + 1].type == TYPE_ELEMENT) {
            item.next = items.removeAt(position + 1)
            notifyItemRangeRemoved(position + 1, 1)
            notifyItemChanged(position)
        }
    }

    // Finds the group through the holder's item rather than its bind position, so the index is
    // current even after earlier rows were added or removed.
    internal fun collapseGroup(groupViewHolder: GroupViewHolder, item: DayItem) {
        synchronized(LOCK) {
            val position = items.indexOf(groupViewHolder.item) + 1

            if (items.size > position && items[position].type == TYPE_ELEMENT) {
                item.next = items.removeAt(position)
                notifyItemRangeRemoved(position, 1)
                notifyItemChanged(position - 1)
            }
        }
    }

    // The temperature arrives in Celsius and is converted only when Fahrenheit is selected.
    private fun bindGroupTemperature(groupViewHolder: GroupViewHolder, temperature: Int, isCelsius: Boolean) {
        if (isCelsius)
            groupViewHolder.tempView.text = String.format(Locale.getDefault(), "%d%s", temperature, DEGREE_SIGN)
        else
            groupViewHolder.tempView.text = String.format(Locale.getDefault(), "%d%s", TemperatureUtils.celsiusToFahrenheit(temperature), DEGREE_SIGN)
    }

    // For example, 18 gives "6pm", 12 gives "12pm", and 9 gives "9am".
    private fun setHourLabel(view: TextView, hour: Int) {
        when {
            hour >= 13 -> view.text = (hour - 12).toString() + "pm"
            hour == 12 -> view.text = "12pm"
            else -> view.text = hour.toString() + "am"
        }
    }

    // Hours 7 to 19 use the day variant, with every 'n' replaced by 'd'; other hours replace every
    // 'd' with 'n'. For example, "xn" at hour 12 becomes "xd" and resolves drawable "_xd".
    // getIdentifier returns 0 when no such drawable exists.
    private fun iconResource(hour: Int, icon: String): Int {

        val name = if(hour >= 7 && hour <= 19)
            icon.replace("n", "d")
        else
            icon.replace("d", "n")

        return activity.resources.getIdentifier("drawable/_$name", null, activity.packageName)
    }

    private fun setForecastVisibility(holder: DayViewHolder, visibility: Int) {
        holder.forecast1.visibility = visibility
        holder.forecast2.visibility = visibility
        holder.forecast3.visibility = visibility
        holder.forecast4.visibility = visibility
        holder.forecast5.visibility = visibility
        holder.forecast6.visibility = visibility
    }

    // The type stored on each item doubles as its view type.
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun getItemCount(): Int {
        return items.size
    }


    private class DividerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Holds the footer's last-update view, which shows either the refresh button with a time or a
    // progress indicator.
    class RefreshViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lastUpdateView: LastUpdateView = itemView.findViewById(R.id.weather_last_update_view)
    }

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Lets click handlers find this group's current position with indexOf.
         */
        var item: DayItem? = null
        val dayView: TextView = itemView.findViewById(R.id.dayGroup)
        val tempView: TextView = itemView.findViewById(R.id.tempGroup)
        val iconView: ImageView = itemView.findViewById(R.id.iconGroup)
    }

    // Six hour slots, each with a temperature, an hour label, an icon and a container whose
    // visibility shows or hides the slot.
    private class DayViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: DayItem? = null
        val temp1: TextView = view.findViewById(R.id.temp1)
        val temp2: TextView = view.findViewById(R.id.temp2)
        val temp3: TextView = view.findViewById(R.id.temp3)
        val temp4: TextView = view.findViewById(R.id.temp4)
        val temp5: TextView = view.findViewById(R.id.temp5)
        val temp6: TextView = view.findViewById(R.id.temp6)
        val hour1: TextView = view.findViewById(R.id.hour1)
        val hour2: TextView = view.findViewById(R.id.hour2)
        val hour3: TextView = view.findViewById(R.id.hour3)
        val hour4: TextView = view.findViewById(R.id.hour4)
        val hour5: TextView = view.findViewById(R.id.hour5)
        val hour6: TextView = view.findViewById(R.id.hour6)
        val icon1: ImageView = view.findViewById(R.id.icon1)
        val icon2: ImageView = view.findViewById(R.id.icon2)
        val icon3: ImageView = view.findViewById(R.id.icon3)
        val icon4: ImageView = view.findViewById(R.id.icon4)
        val icon5: ImageView = view.findViewById(R.id.icon5)
        val icon6: ImageView = view.findViewById(R.id.icon6)
        val forecast1: LinearLayout = view.findViewById(R.id.forecast1)
        val forecast2: LinearLayout = view.findViewById(R.id.forecast2)
        val forecast3: LinearLayout = view.findViewById(R.id.forecast3)
        val forecast4: LinearLayout = view.findViewById(R.id.forecast4)
        val forecast5: LinearLayout = view.findViewById(R.id.forecast5)
        val forecast6: LinearLayout = view.findViewById(R.id.forecast6)
    }

    // Group rows carry a label and, while collapsed, their hourly row in next. Hourly rows carry a
    // label and forecasts, and divider and footer rows carry neither. forecasts can only be set
    // through the constructor.
    class DayItem {
        val type: Int
        val text: String?
        var forecasts: List<DayForecast>? = null
            private set
        var next: DayItem? = null

        constructor(type: Int, text: String?) {
            this.type = type
            this.text = text
        }

        constructor(type: Int, text: String, forecasts: List<DayForecast>) : this(type, text) {
            this.forecasts = forecasts
        }
    }

    // The type constants double as RecyclerView view types. LOCK serializes collapseAt and
    // collapseGroup.
    companion object {
        private val TYPE_GROUP = 0
        private var TYPE_ELEMENT = 1
        private var TYPE_DIVIDER = 2
        private var TYPE_FOOTER = 3
        /**
         * Appended after each displayed temperature.
         */
        private var DEGREE_SIGN = '\u00B0'

        private val LOCK = Any()
    }
}
