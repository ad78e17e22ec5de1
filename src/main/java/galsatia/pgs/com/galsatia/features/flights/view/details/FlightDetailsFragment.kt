/*
 * Shows the details of one flight: airports, scheduled and estimated times, flight duration, day
 * shift, terminals, gates, the last itinerary update time and a stored map image. newInstance
 * packs the itinerary id and the flight into the arguments Bundle, and onCreateView reads them
 * back and fills every view through bindFlightViews. loadFlight can be called later to fetch a
 * fresh copy of the flight from FlightRepository and run the same binding again on the main
 * thread. Every Rx subscription goes into one CompositeDisposable, which onDestroyView clears so
 * that no callback touches a destroyed view.
 */
package galsatia.pgs.com.galsatia.features.flights.view.details

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.appex.audley.R
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Hours
import org.joda.time.Minutes

import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.itinerary.FlightRepository
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.time.FlightTimeFormatter
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.LastUpdateView

class FlightDetailsFragment : Fragment() {

    /**
     * Set in onCreateView. bindFlightViews looks up all of its views through it, so binding must
     * not run before onCreateView.
     */
    private lateinit var fragmentView: View

    private lateinit var mapImageView: ImageView
    /**
     * Read from the arguments and replaced by each successful loadFlight. The binding code
     * dereferences it with !! throughout, so it must be non-null before any bind.
     */
    private var flight: Flight? = null
    private var itineraryId: Int? = null

    /**
     * Holds the repository subscriptions made by loadFlight and by each bindFlightViews call, so
     * onDestroyView can cancel them together.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_flight_details, container, false)

        mapImageView = fragmentView.findViewById<ImageView>(R.id.flight_details_map_image_view)

        flight = arguments?.getParcelable("FLIGHT_PARCELABLE_BUNDLE_KEY")

        // Bundle.getInt returns 0 when the key is absent, so this value is null only when the
        // whole arguments Bundle is missing.
        itineraryId = arguments?.getInt("ITINERARY_ID_BUNDLE_KEY")

        // With a missing parameter the exception is only logged and the layout is returned
        // unbound.
        if (flight == null || itineraryId == null) {
            Logger.logException(Exception("Required parameters are null"))
        } else {
            bindFlightViews()

            // savedInstanceState is null only on a fresh creation, so recreating the view after a
            // rotation does not send the analytics event again.
            if (savedInstanceState == null) {
                (activity as BaseActivity).sendAnalyticsEvent(R.string.ga_event_category_flights, R.string.ga_event_action_flight_details_opened, {
                    "${it?.refPrefix}, ${flight!!.flightCode}"
                }, flight!!.id.toLong())
            }
        }

        return fragmentView
    }

    /**
     * Needs an attached context and a non-null flight; both !! throw otherwise. The load runs on
     * the io scheduler and rebinds on the main thread. Errors are handled by
     * ErrorLoggingSingleObserver, and the views stay as they were.
     */
    fun loadFlight() {
        val context = context!!
        FlightRepository.loadFlight(context, flight!!.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Flight>() {
                    override fun onSuccess(loadedFlight: Flight) {
                        flight = loadedFlight
                        bindFlightViews()
                    }

                    // Registering the subscription lets onDestroyView cancel a load that is still
                    // running.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    /**
     * The SuppressLint covers the hand-built duration and flight number strings and the
     * AppCompatImageView use.
     */
    @SuppressLint("SetTextI18n", "RestrictedApi")
    private fun bindFlightViews() {

        // airport time offsets are given in hours
        val departureOffset = DateTimeZone.forOffsetMillis((flight!!.departureAirportTimeOffset * 3600000).toInt())
        // Multiplying by 3600000 turns hours into milliseconds. For example, an offset of -5 gives
        // -18000000 ms, a zone of UTC-05:00.
        val arrivalOffset = DateTimeZone.forOffsetMillis((flight!!.arrivalAirportTimeOffset * 3600000).toInt())

        val departureDateTime = DateTime(flight!!.departureScheduledTimestamp, departureOffset)
        val arrivalDateTime = DateTime(flight!!.arrivalScheduledTimestamp, arrivalOffset)
        // All three instants are shown in the local time of their airport. The offset changes only
        // the displayed fields, not the instant.
        val arrivalEstimatedDateTime = DateTime(flight!!.arrivalEstimatedTimestamp, arrivalOffset)

        // minutesBetween compares instants, so the airport offsets do not change the duration.
        val flightTime = Minutes.minutesBetween(departureDateTime, arrivalDateTime)

        val flightTimeDaysCount = flightTime.toStandardDays().days
        // Worked example: 1570 minutes gives 1 standard day, and 26 standard hours minus 24 leaves
        // 2 hours.
        val flightTimeHoursCount = flightTime.toStandardHours().hours - flightTimeDaysCount * 24
        //not absolute values, actual diff between departureDateTime and arrivalDateTime
        val flightTimeMinutesCount = flightTime.minutes - flightTime.toStandardHours().hours * 60

        //header with airport codes
        val departureAirportCodeTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_airport_code_text_view)
        val arrivalAirportCodeTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_airport_code_text_view)
        departureAirportCodeTextView.text = flight!!.departureAirportCode
        arrivalAirportCodeTextView.text = flight!!.arrivalAirportCode

        //header with departure and arrival date
        val departureDateTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_date_text_view)
        val arrivalDateTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_date_text_view)
        departureDateTextView.text = departureDateTime.toString(org.joda.time.format.DateTimeFormat.shortDate())
        arrivalDateTextView.text = arrivalDateTime.toString(org.joda.time.format.DateTimeFormat.shortDate())

        //header with flight time
        val flightTimeTextView = fragmentView.findViewById<TextView>(R.id.flight_details_flight_time_text_view)
        // Leading zero units are dropped. For example, 45 minutes shows only "45m". A negative
        // duration falls through to the minutes branch.
        when {
            flightTimeDaysCount > 0 -> flightTimeTextView.text = "${flightTimeDaysCount}d ${flightTimeHoursCount}h ${flightTimeMinutesCount}m"
            flightTimeHoursCount > 0 -> flightTimeTextView.text = "${flightTimeHoursCount}h ${flightTimeMinutesCount}m"
            else -> flightTimeTextView.text = "${flightTimeMinutesCount}m"
        }

        //departure and arrival airport names
        val departureAirportNameTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_airport_name_text_view)
        val arrivalAirportNameTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_airport_name_text_view)
        departureAirportNameTextView.text = flight!!.departureAirportName
        arrivalAirportNameTextView.text = flight!!.arrivalAirportName

        //scheduled departure and arrival time
        val departureScheduledTimeTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_scheduled_time_text_view)
        val arrivalScheduledTimeTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_scheduled_time_text_view)

        // The time and suffix parts come separately from FlightTimeFormatter, so the AM/PM suffix
        // can go in its own text view.
        val arrivalScheduledTime = FlightTimeFormatter.getScheduledArrivalTime(context!!, flight!!)
        val departureScheduledTime = FlightTimeFormatter.getScheduledDepartureTime(context!!, flight!!)

        arrivalScheduledTimeTextView.text = arrivalScheduledTime.time
        departureScheduledTimeTextView.text = departureScheduledTime.time

        val departureScheduledAmPmTextView = fragmentView.findViewById<TextView>(R.id.flights_details_departure_scheduled_am_pm_text)
        val arrivalScheduledAmPmTextView = fragmentView.findViewById<TextView>(R.id.flights_details_arrival_scheduled_am_pm_text)

        departureScheduledAmPmTextView.text = departureScheduledTime.suffix
        arrivalScheduledAmPmTextView.text = arrivalScheduledTime.suffix


        //estimated departure and arrival time
        val estimatedDepartureTime = FlightTimeFormatter.getDepartureTimeDisplay(context!!, flight!!)
        val departureContainerView = fragmentView.findViewById<View>(R.id.flight_details_departure_estimated_time_view)

        // A null prefix hides the estimate block. A prefix equal to the canceled string hides it
        // and shows the shared canceled label. Any other prefix shows the estimated time with its
        // prefix and suffix.
        if (estimatedDepartureTime.prefix == null) {
            departureContainerView.visibility = View.GONE
        } else if (estimatedDepartureTime.prefix == context!!.getString(R.string.flights_canceled_text)) {
            departureContainerView.visibility = View.GONE
            // The same canceled label is shown from both the departure and the arrival branch.
            // Nothing in this method hides it again on a later bind.
            val canceledStatus = fragmentView.findViewById<TextView>(R.id.flights_details_flight_canceled_text_view)
            canceledStatus.visibility = View.VISIBLE
        } else {
            departureContainerView.visibility = View.VISIBLE
            val departureEstimatedTimeTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_estimated_time_text_view)

            departureEstimatedTimeTextView.text = estimatedDepartureTime.time

            val estimatedPrefixTextView = fragmentView.findViewById<TextView>(R.id.flights_details_departure_prefix_text)
            estimatedPrefixTextView.text = estimatedDepartureTime.prefix

            val estimatedDepartureAmPmTextView = fragmentView.findViewById<TextView>(R.id.flights_details_departure_estimated_am_pm_text)
            estimatedDepartureAmPmTextView.text = estimatedDepartureTime.suffix
        }

        //Arrival with text
        val estimatedArrivalTime = FlightTimeFormatter.getArrivalTimeDisplay(context!!, flight!!)
        val arrivalContainerView = fragmentView.findViewById<View>(R.id.flight_details_arrival_estimated_time_view)

        // Follows the same three-way rule as the departure estimate.
        if (estimatedArrivalTime.prefix == null) {
            arrivalContainerView.visibility = View.GONE
        } else if (estimatedArrivalTime.prefix == context!!.getString(R.string.flights_canceled_text)) {
            arrivalContainerView.visibility = View.GONE
            val canceledStatus = fragmentView.findViewById<TextView>(R.id.flights_details_flight_canceled_text_view)
            canceledStatus.visibility = View.VISIBLE
        } else {
            arrivalContainerView.visibility = View.VISIBLE
            val arrivalEstimatedTimeTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_estimated_time_text_view)

            arrivalEstimatedTimeTextView.text = estimatedArrivalTime.time

            val estimatedPrefixTextView = fragmentView.findViewById<TextView>(R.id.flights_details_arrival_prefix_text)
            estimatedPrefixTextView.text = estimatedArrivalTime.prefix

            val estimatedArrivalAmPmTextView = fragmentView.findViewById<TextView>(R.id.flights_details_arrival_estimated_am_pm_text)
            estimatedArrivalAmPmTextView.text = estimatedArrivalTime.suffix
        }



        //if arrival is on a later day than departure, display day count
        val arrivalDaysCountTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_days_count)
        val departureDaysCountTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_days_count)
        // Days are counted on the local calendar dates at each airport, not from the duration. A
        // 2-hour flight that crosses local midnight therefore counts as 1 day.
        val departureDayOfYear = departureDateTime.dayOfYear().get()
        val departureYear = departureDateTime.year

        val arrivalYear = arrivalDateTime.year
        val arrivalDayOfYear = arrivalDateTime.dayOfYear().get()
        val flightDaysCount = when {
            // Local dates at each airport: within one year the plain day-of-year difference, into
            // the next year the departure year's length is added. An earlier arrival year yields 0.
            departureYear == arrivalYear -> arrivalDayOfYear - departureDayOfYear
            // Example: departure on day 365 of a 365-day year and arrival on day 1 of the next
            // year gives 1 + 365 − 365 = 1.
            arrivalYear > departureYear -> (arrivalDayOfYear + departureDateTime.dayOfYear().maximumValue) - departureDayOfYear
            else -> 0
        }
        if (flightDaysCount > 0) {
            // The plural resource receives the count both as the quantity and as the format
            // argument.
            arrivalDaysCountTextView.text = resources.getQuantityString(R.plurals.flight_details_flight_time_days_count, flightDaysCount, flightDaysCount)
            arrivalDaysCountTextView.visibility = TextView.VISIBLE
            // INVISIBLE keeps the departure label's space in the layout while hiding it. GONE,
            // below, removes both labels from the layout.
            departureDaysCountTextView.visibility = TextView.INVISIBLE
        } else {
            arrivalDaysCountTextView.visibility = TextView.GONE
            departureDaysCountTextView.visibility = TextView.GONE
        }

        //arrival and departure flight numbers
        val flightNumberTextView = fragmentView.findViewById<TextView>(R.id.flight_details_flight_number_text_view)
        // The airline code and number are joined with no separator.
        flightNumberTextView.text = "${flight!!.airlineCode}${flight!!.flightNumber}"

        //airlineName
        val airlineNameTextView = fragmentView.findViewById<TextView>(R.id.flight_details_airline_name_text_view)
        airlineNameTextView.text = flight!!.airlineName

        //footer airport codes
        val departureAirportCodeBottomTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_airport_code_bottom_text_view)
        departureAirportCodeBottomTextView.text = flight!!.departureAirportCode
        val arrivalAirportCodeBottomTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_airport_code_bottom_text_view)
        arrivalAirportCodeBottomTextView.text = flight!!.arrivalAirportCode

        //departure and arrival terminals
        if (!flight!!.departureTerminal.isNullOrEmpty() && flight!!.departureTerminal != "TBA") {
            val departureTerminalTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_terminal_text_view)
            departureTerminalTextView.text = flight!!.departureTerminal
        }

        if (!flight!!.arrivalTerminal.isNullOrEmpty() && flight!!.arrivalTerminal != "TBA") {
            val arrivalTerminalTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_terminal_text_view)
            arrivalTerminalTextView.text = flight!!.arrivalTerminal
        }

        //departure and arrival gates
        if (!flight!!.departureGate.isNullOrEmpty() && flight!!.departureGate != "TBA") {
            val departureGateTextView = fragmentView.findViewById<TextView>(R.id.flight_details_departure_gate_text_view)
            departureGateTextView.text = flight!!.departureGate
        }

        if (!flight!!.arrivalGate.isNullOrEmpty() && flight!!.arrivalGate != "TBA") {
            val arrivalGateTextView = fragmentView.findViewById<TextView>(R.id.flight_details_arrival_gate_text_view)
            arrivalGateTextView.text = flight!!.arrivalGate
        }



        //last update
        val lastUpdateTimeTextView = fragmentView.findViewById<LastUpdateView>(R.id.flight_details_last_update_view)

        // Each bind starts a new itinerary lookup just to show flightsUpdateDate. Repeated
        // loadFlight calls add one subscription each to the composite.
        ItineraryRepository
                .getItinerary(context!!, itineraryId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {
                    override fun onSuccess(itinerary: Itinerary) =
                            lastUpdateTimeTextView.setLastUpdateTime(itinerary.flightsUpdateDate)

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })


        //set top view status
        val hoursCountUntilTripStart = Hours.hoursBetween(DateTime.now(), departureDateTime).hours

        val topView = fragmentView.findViewById<View>(R.id.flight_details_top_view)
        val whiteColor = ContextCompat.getColor(context!!, android.R.color.white)
        val blackColor = ContextCompat.getColor(context!!, android.R.color.black)
        val planeImageView = fragmentView.findViewById<AppCompatImageView>(R.id.flight_details_plane_image_view)
        // Highlighted while the estimated arrival is still ahead and departure is at most 48 hours
        // away. For example, a departure in 30 hours is highlighted, while one in 49 hours is not.
        if (DateTime.now().millis < arrivalEstimatedDateTime.millis && hoursCountUntilTripStart <= 48) {
            topView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.accent_color))

            arrivalAirportCodeTextView.setTextColor(whiteColor)

            departureAirportCodeTextView.setTextColor(whiteColor)
            arrivalDateTextView.setTextColor(whiteColor)
            departureDateTextView.setTextColor(whiteColor)
            arrivalAirportNameTextView.setTextColor(whiteColor)
            departureAirportNameTextView.setTextColor(whiteColor)


            planeImageView.setImageResource(R.drawable.ic_flights_plane_with_lines_white)

        } else {
            // Both branches set every header color and the plane icon, so rebinding after the
            // state changes fully repaints the header.
            topView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.flight_details_top_view_inactive_background_color))

            arrivalAirportCodeTextView.setTextColor(blackColor)

            departureAirportCodeTextView.setTextColor(blackColor)
            arrivalDateTextView.setTextColor(blackColor)
            departureDateTextView.setTextColor(blackColor)
            arrivalAirportNameTextView.setTextColor(blackColor)
            departureAirportNameTextView.setTextColor(blackColor)


            planeImageView.setImageResource(R.drawable.ic_flights_plane_with_lines_black)
        }

        // map view
        if (!flight!!.mapFilePath.isNullOrEmpty()) {
            mapImageView.visibility = View.VISIBLE
            // Skipping the memory cache and keying the request on mapLastUpdate makes a map file
            // rewritten at the same path load again, instead of a cached copy.
            val requestOptions = RequestOptions()
                    .dontAnimate()
                    .dontTransform()
                    .priority(Priority.IMMEDIATE)
                    .skipMemoryCache(true)
                    .signature(ObjectKey(flight!!.mapLastUpdate))
            val requestManager = Glide.with(context!!)
            val imageRequestBuilder = requestManager.load(File(flight!!.mapFilePath))
                    .apply(requestOptions)
            imageRequestBuilder.into(mapImageView)
        } else {
            // With no map path the image is removed from the layout entirely.
            mapImageView.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        // clear disposes the current subscriptions but keeps the composite usable, which the
        // fragment needs if its view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * The Bundle keys here must match the ones read in onCreateView. The flight goes in as a
         * Parcelable, so what the fragment reads back is the copy restored from the Bundle.
         */
        fun newInstance(itineraryId: Int, flight: Flight): FlightDetailsFragment {
            val flightDetailsFragment = FlightDetailsFragment()
            val args = Bundle()
            args.putInt("ITINERARY_ID_BUNDLE_KEY", itineraryId)
            args.putParcelable("FLIGHT_PARCELABLE_BUNDLE_KEY", flight)
            flightDetailsFragment.setArguments(args)
            return flightDetailsFragment
        }
    }
}
