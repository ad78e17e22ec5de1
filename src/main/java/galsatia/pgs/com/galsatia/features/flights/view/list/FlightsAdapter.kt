/*
 * Binds each Flight to a list row showing the flight number, both cities, and departure and
 * arrival times and dates, and passes row taps to a FlightClickListener. Dates are computed in
 * each airport's own UTC offset. A flight whose estimated arrival is still ahead and whose
 * scheduled departure is at most 48 hours away is highlighted with an accent background and light
 * text. Time text comes from FlightTimeFormatter as a prefix, time and suffix, joined with single
 * spaces. Times marked with the estimated prefix get a contrasting color.
 */
package galsatia.pgs.com.galsatia.features.flights.view.list

import android.annotation.SuppressLint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.appex.audley.R
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Hours
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.time.FlightTimeFormatter
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils

/**
 * getItemCount and onBindViewHolder both read this public list, so positions index it directly.
 */
class FlightsAdapter(
        var flights: List<Flight>,
        private val flightClickListener: FlightClickListener
) : RecyclerView.Adapter<FlightsAdapter.FlightViewHolder>() {

    /**
     * Looks up each row view once per inflated layout, so binding does not search the hierarchy
     * again.
     */
    class FlightViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById(R.id.flights_list_element_root_view)
        val planeImageView: ImageView = itemView.findViewById(R.id.flights_plane_image_view)
        val flightNumberTextView: TextView = itemView.findViewById(R.id.flights_flight_number_text_view)
        val arrivalTimeTextView: TextView = itemView.findViewById(R.id.flights_arrival_time_text_view)
        val arrivalDateTextView: TextView = itemView.findViewById(R.id.flights_arrival_date_text_view)
        val arrivalCityTextView: TextView = itemView.findViewById(R.id.flights_arrival_city_name_text_view)
        val departureTimeTextView: TextView = itemView.findViewById(R.id.flights_departure_time_text_view)
        val departureDateTextView: TextView = itemView.findViewById(R.id.flights_departure_date_text_view)
        val departureCityTextView: TextView = itemView.findViewById(R.id.flights_departure_city_name_text_view)
    }

    interface FlightClickListener {
        fun onFlightClick(flight: Flight)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FlightViewHolder, position: Int) {
        val white = ContextCompat.getColor(holder.rootView.context, android.R.color.white)
        val accent = ContextCompat.getColor(holder.rootView.context, R.color.accent_color)
        val black = ContextCompat.getColor(holder.rootView.context, android.R.color.black)

        val flight = flights[position]
        // offsets are given in hours and may be fractional
        val departureAirportOffset = DateTimeZone.forOffsetMillis((flight.departureAirportTimeOffset * 3600000).toInt())
        // Example: an offset of 5.5 gives 5.5 × 3,600,000 = 19,800,000 ms, and -3.5 gives
        // -12,600,000 ms.
        val arrivalAirportOffset = DateTimeZone.forOffsetMillis((flight.arrivalAirportTimeOffset * 3600000).toInt())

        // Each timestamp is placed in its airport's zone, so formatDate shows the local calendar
        // date there.
        val departureTimeStamp = DateTime(flight.departureScheduledTimestamp, departureAirportOffset)
        val arrivalScheduledTimeStamp = DateTime(flight.arrivalScheduledTimestamp, arrivalAirportOffset)
        val arrivalEstimatedTimeStamp = DateTime(flight.arrivalEstimatedTimestamp, arrivalAirportOffset)

        // The count is whole hours from now to scheduled departure, truncated. For example 47.9 h
        // ahead gives 47 and 49 h gives 49. It goes negative once departure has passed.
        val duration = Hours.hoursBetween(DateTime.now(), DateTime(flight.departureScheduledTimestamp)).getHours()
        // A departed flight counts as imminent until its estimated arrival passes, since a
        // negative duration is still at most 48.
        val isImminentFlight = DateTime.now().getMillis() < arrivalEstimatedTimeStamp.getMillis() && duration <= 48

        if (isImminentFlight) {
            holder.rootView.setBackgroundColor(accent)
            holder.arrivalDateTextView.setTextColor(white)
            holder.departureDateTextView.setTextColor(white)
            holder.departureTimeTextView.setTextColor(white)
            holder.arrivalTimeTextView.setTextColor(white)
            holder.departureTimeTextView.setTextColor(white)
            holder.planeImageView.setImageResource(R.drawable.ic_flights_plane_white)
            ViewUtils.setBackgroundCompat(holder.flightNumberTextView, ContextCompat.getDrawable(holder.flightNumberTextView.context, R.drawable.shape_flight_item_code_background_white))
            holder.flightNumberTextView.setTextColor(black)
            holder.departureCityTextView.setTextColor(white)
            holder.arrivalCityTextView.setTextColor(white)

        } else {
            holder.rootView.setBackgroundColor(white)
            holder.arrivalDateTextView.setTextColor(black)
            holder.departureDateTextView.setTextColor(black)
            holder.planeImageView.setImageResource(R.drawable.ic_flights_plane_black)
            ViewUtils.setBackgroundCompat(holder.flightNumberTextView, ContextCompat.getDrawable(holder.flightNumberTextView.context, R.drawable.shape_flight_item_code_background_accent))
            holder.flightNumberTextView.setTextColor(white)
            holder.departureCityTextView.setTextColor(black)
            holder.arrivalCityTextView.setTextColor(black)
            holder.arrivalTimeTextView.setTextColor(black)
            holder.departureTimeTextView.setTextColor(black)
        }

        var context = holder.departureTimeTextView.context

        // Empty parts are dropped with their space. With no prefix and suffix S the text is "time
        // S"; with both it is "prefix time S".
        var departureDisplay = FlightTimeFormatter.getDepartureTimeDisplay(context, flight)
        if (departureDisplay.prefix.isNullOrEmpty() && departureDisplay.suffix.isNullOrEmpty()) {
            holder.departureTimeTextView.text = departureDisplay.time
        } else if (departureDisplay.prefix.isNullOrEmpty()) {
            holder.departureTimeTextView.text = "${departureDisplay.time} ${departureDisplay.suffix}"
        } else if (departureDisplay.suffix.isNullOrEmpty()) {
            holder.departureTimeTextView.text = "${departureDisplay.prefix} ${departureDisplay.time}"
        } else {
            holder.departureTimeTextView.text = "${departureDisplay.prefix} ${departureDisplay.time} ${departureDisplay.suffix}"
        }

        holder.departureDateTextView.text = FlightTimeFormatter.formatDate(departureTimeStamp)
        // Only an estimated time is recolored: accent on a white row, black on an accent row,
        // overriding the color set above.
        if (departureDisplay.prefix == context.getString(R.string.flights_estimated_text)) {
            if (!isImminentFlight) {
                holder.departureTimeTextView.setTextColor(accent)
            } else {
                holder.departureTimeTextView.setTextColor(black)
            }
        }

        val arrivalDisplay = FlightTimeFormatter.getArrivalTimeDisplay(context, flight)
        if (arrivalDisplay.prefix.isNullOrEmpty() && arrivalDisplay.suffix.isNullOrEmpty()) {
            holder.arrivalTimeTextView.text = arrivalDisplay.time
        } else if (arrivalDisplay.prefix.isNullOrEmpty()) {
            holder.arrivalTimeTextView.text = "${arrivalDisplay.time} ${arrivalDisplay.suffix}"
        } else if (arrivalDisplay.suffix.isNullOrEmpty()) {
            holder.arrivalTimeTextView.text = "${arrivalDisplay.prefix} ${arrivalDisplay.time}"
        } else {
            holder.arrivalTimeTextView.text = "${arrivalDisplay.prefix} ${arrivalDisplay.time} ${arrivalDisplay.suffix}"
        }
        // The date follows the scheduled arrival, while the time text comes from the formatter.
        holder.arrivalDateTextView.text = FlightTimeFormatter.formatDate(arrivalScheduledTimeStamp)
        if (arrivalDisplay.prefix == context.getString(R.string.flights_estimated_text)) {
            if (!isImminentFlight) {
                holder.arrivalTimeTextView.setTextColor(accent)
            } else {
                holder.arrivalTimeTextView.setTextColor(black)
            }
        }
        // Airline code and number are joined with no separator.
        holder.flightNumberTextView.text = "${flight.airlineCode}${flight.flightNumber}"
        holder.arrivalCityTextView.text = flight.arrivalCityName
        holder.departureCityTextView.text = flight.departureCityName

        holder.rootView.setOnClickListener {
            // The lambda captures this row's flight, so a recycled row reports whichever flight
            // was bound to it last.
            flightClickListener.onFlightClick(flight)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlightViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_flights_list_element, parent, false)
        return FlightViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return flights.size
    }
}
