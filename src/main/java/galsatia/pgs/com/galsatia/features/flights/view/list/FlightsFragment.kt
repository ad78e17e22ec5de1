/*
 * Shows the flights of one itinerary in a list, plus the time those flights were last updated.
 * newInstance puts the itinerary id in the arguments bundle, and onCreateView reads it back.
 * onCreateView then wires the RecyclerView and LastUpdateView and starts both loads. Each load
 * queries in the background and delivers on the main thread, and every subscription joins one
 * CompositeDisposable that onDestroy disposes. Row clicks and the first loaded list are passed to
 * the hosting activity, which is cast to FlightsFragmentListener.
 */
package galsatia.pgs.com.galsatia.features.flights.view.list

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.appex.audley.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import galsatia.pgs.com.galsatia.itinerary.FlightRepository
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.LastUpdateView

class FlightsFragment : Fragment(), FlightsAdapter.FlightClickListener {

    /**
     * Null until onCreateView reads the argument; loadFlights and loadItinerary force-unwrap it,
     * so they must run only after that.
     */
    private var itineraryId: Int? = null
    private lateinit var recyclerView: RecyclerView
    private var adapter: FlightsAdapter? = null
    private var listener: FlightsFragmentListener? = null
    private val disposables: CompositeDisposable = CompositeDisposable()
    private lateinit var lastUpdateView: LastUpdateView

    companion object Factory {
        fun newInstance(itineraryId: Int) =
                FlightsFragment().apply {
                    arguments = Bundle().apply {
                        putInt("ITINERARY_ID_BUNDLE_KEY", itineraryId)
                    }
                }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_flights, group, false)

        // Bundle.getInt returns 0 for a missing key, so this is null only when the fragment has no
        // arguments bundle at all.
        itineraryId = arguments?.getInt("ITINERARY_ID_BUNDLE_KEY")
        if (itineraryId == null) {
            Logger.logException(Exception("Required parameters are null"))
            // Returns before the list and last-update views are looked up and before any load
            // starts.
            return fragmentView
        }

        recyclerView = fragmentView.findViewById(R.id.flights_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        lastUpdateView = fragmentView.findViewById(R.id.flights_last_update_view)

        // On success loadFlights calls loadItinerary again, so the itinerary is queried here and
        // once more after the flights arrive.
        loadFlights()
        loadItinerary()

        return fragmentView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is Activity) {
            // Casts the host activity; a host that does not implement FlightsFragmentListener
            // throws ClassCastException here.
            listener = activity as FlightsFragmentListener
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels any pending load so no result reaches this fragment after destruction.
        disposables.dispose()
    }

    interface FlightsFragmentListener {
        fun onFlightSelected(flight: Flight)
        fun onFlightsLoaded(flights: List<Flight>)
    }

    override
    fun onFlightClick(flight: Flight) {
        listener?.onFlightSelected(flight)
    }

    /**
     * Can be called again to refresh. The first success builds the adapter and reports the list to
     * the listener; later successes only swap the list into the existing adapter.
     */
    fun loadFlights() {
        // Runs the database query on the io scheduler
        FlightRepository.loadFlights(context!!, itineraryId!!).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<List<Flight>>() {
                    override fun onSuccess(flights: List<Flight>) {
                        if (adapter == null) {
                            adapter = FlightsAdapter(flights, this@FlightsFragment)
                            recyclerView.adapter = adapter
                            listener?.onFlightsLoaded(flights)
                        } else {
                            adapter?.flights = flights
                            // Reattaches the adapter when the RecyclerView holds a different one,
                            // for example a RecyclerView from a later onCreateView while the
                            // adapter field survived.
                            if (recyclerView.adapter !== adapter) recyclerView.adapter = adapter
                            adapter?.notifyDataSetChanged()
                        }
                        // Refreshes the last-update time after every successful flight load.
                        loadItinerary()
                    }

                    // Registers the subscription so onDestroy can cancel it.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    private fun loadItinerary() {
        // Runs the database query on a new thread
        ItineraryRepository.getItinerary(context!!, itineraryId!!)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // Shows the itinerary's flightsUpdateDate in the last-update view.
                    override fun onSuccess(itinerary: Itinerary) {
                        itinerary.let { lastUpdateView.setLastUpdateTime(it.flightsUpdateDate) }
                    }
                })
    }

}
