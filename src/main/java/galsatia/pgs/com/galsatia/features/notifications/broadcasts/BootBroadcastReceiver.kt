/*
 * Each time it receives a broadcast, this receiver loads all stored itineraries. For each
 * itinerary it reschedules the itinerary notifications from its departure date and time zone,
 * reschedules auto-opening, and refreshes flight reminders, in that order.
 */
package galsatia.pgs.com.galsatia.features.notifications.broadcasts

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.reactivex.disposables.Disposable
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.model.Itinerary

class BootBroadcastReceiver : BroadcastReceiver() {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent) {
        // No scheduler is set here, so the load runs wherever getAllItineraries emits.
        ItineraryRepository.getAllItineraries(context)
                .subscribe(BootItinerariesSubscriber(context))
    }

    internal class BootItinerariesSubscriber(private val context: Context) : ErrorLoggingSingleObserver<List<Itinerary>>() {

        /**
         * The Disposable is ignored, so the load cannot be cancelled.
         */
        override fun onSubscribe(d: Disposable) {}

        override fun onSuccess(itineraries: List<Itinerary>) {
            for (itinerary in itineraries) {
                // A null id or departure date throws here, and the remaining itineraries in the
                // list are skipped.
                val itId = itinerary.id!!
                val depDate = itinerary.departureDate!!
                val timeZoneId = itinerary.timeZone

                NotificationScheduler.rescheduleItinerary(context, itId, depDate, timeZoneId)
                // Auto-opening is rescheduled only if it lies in the future, as the method name
                // states.
                NotificationScheduler.rescheduleAutoOpeningIfFuture(context, itId)
                NotificationScheduler.refreshFlightReminders(context, itId)
            }
        }
    }
}
