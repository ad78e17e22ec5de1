/*
 * Shows one filtered list of notifications, newest first, in a RecyclerView. Its filter and ids
 * come from the arguments set by newInstance. onCreateView resolves a missing inspiration id,
 * builds the adapter and starts the first load. Each load runs a NotificationLoader query on the
 * io scheduler and delivers the result on the main thread, where it is sorted by timestamp and
 * replaces the adapter contents. EventBus events either patch one item's read flag in place or
 * reload the whole list.
 */
package galsatia.pgs.com.galsatia.features.notifications.view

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
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Subscription
import java.util.Collections
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.features.notifications.events.NewNotificationReceivedEvent
import galsatia.pgs.com.galsatia.features.notifications.events.readstate.NotificationReadStateChangeEvent
import galsatia.pgs.com.galsatia.features.notifications.events.readstate.ReadStateEventsHolder
import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM
import galsatia.pgs.com.galsatia.features.notifications.view.adapter.NotificationsAdapter
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.itinerary.NotificationLoader

class NotificationsFragment : Fragment() {
	private var subscription: Subscription? = null
	var type: Filter = Filter.ALL_ITINERARIES
	var adapter: NotificationsAdapter? = null
	/**
	 * Collects the disposable of every load. It is created in onCreate and disposed in onDestroy,
	 * so results arriving after destruction are not delivered.
	 */
	private lateinit var compositeDisposable: CompositeDisposable
	private var itineraryId = -1
	private var inspirationId = -1
	/**
	 * Injected in onCreate through the application's component and used only to look up an
	 * inspiration id.
	 */
	lateinit var mInspirationObservables: InspirationManager

	enum class Filter {
		CURRENT_ITINERARY,
		ALL_ITINERARIES
	}

	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		type = arguments!!.getSerializable("TYPE") as Filter
		activity?.let {
			(it.application as BaseApp).appScopedComponent.inject(this)
		}
		// Stays registered for the fragment's whole life, from onCreate to onDestroy, not only
		// while it is visible.
		EventBus.getDefault().register(this)
		compositeDisposable = CompositeDisposable()
	}

	override fun onDestroy() {
		super.onDestroy()
		EventBus.getDefault().unregister(this)
		compositeDisposable.dispose()
	}

	override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
		// getInt returns 0 for a missing key. A fragment from the two-argument newInstance
		// therefore gets 0 for both ids and skips the lookup below.
		itineraryId = arguments!!.getInt("ITIN")
		inspirationId = arguments!!.getInt("INSP")
		// Example: startCurrentItinerary passes itinerary 12 with inspiration -1, so the
		// inspiration id is looked up from 12. startForInspiration passes itinerary -1, so the
		// given inspiration id is used as is.
		if (itineraryId > -1 && inspirationId == -1) {
			inspirationId = mInspirationObservables.lookupInspirationId(itineraryId, context!!)
		}
		val inflate = layoutInflater.inflate(R.layout.fragment_notifications, viewGroup, false)
		val recyclerView = inflate.findViewById<RecyclerView>(R.id.notifications_rv)
		recyclerView.run {
			setHasFixedSize(true)

			layoutManager = LinearLayoutManager(this@NotificationsFragment.context, LinearLayoutManager.VERTICAL, false)
			// Inside run, adapter refers to the RecyclerView's adapter, and also copies the same
			// instance into the fragment's field, which showNotifications and the event handlers
			// use. The load must come after this line, or showNotifications would find no adapter.
			adapter = NotificationsAdapter(this@NotificationsFragment.context!!).also { this@NotificationsFragment.adapter = it }
			loadNotifications()
		}
		return inflate
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onNotificationReadStateChange(notificationReadStateChangeEvent: NotificationReadStateChangeEvent) {
		// Patches the matching item in place instead of reloading. Nothing changes when the id is
		// not in the list or the flag already matches.
		val notificationVM = adapter!!.findById(notificationReadStateChangeEvent.notificationId.toInt())
		if (notificationVM != null && notificationVM.isRead != notificationReadStateChangeEvent.read) {
			notificationVM.isRead = notificationReadStateChangeEvent.read
			adapter!!.notifyDataSetChanged()
		}
	}

	/**
	 * A new notification, like a bulk read-state change below, triggers a full reload.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onNewNotificationReceived(event: NewNotificationReceivedEvent) {
		loadNotifications()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onNotificationsStateChange(event: ReadStateEventsHolder) {
		loadNotifications()
	}

	private fun loadNotifications() {
		when (type) {
			NotificationsFragment.Filter.CURRENT_ITINERARY -> {
				cancelRequest()
				// Subscribed on the io scheduler and observed on the main thread, so
				// showNotifications touches the adapter on the UI thread.
				NotificationLoader.loadItineraryNotifications(context!!, itineraryId, inspirationId, false)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(object : ErrorLoggingObserver<List<NotificationVM>>() {
						override fun onNext(notificationVMs: List<NotificationVM>) {
							showNotifications(notificationVMs)
						}

						override fun onSubscribe(disposable: Disposable) {
							compositeDisposable.add(disposable)
						}
					})
			}
			NotificationsFragment.Filter.ALL_ITINERARIES -> {
				cancelRequest()
				NotificationLoader.loadNotificationVms(context!!, false)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(object : ErrorLoggingObserver<List<NotificationVM>>() {
						override fun onNext(notificationVMs: List<NotificationVM>) {
							showNotifications(notificationVMs)
						}

						override fun onSubscribe(disposable: Disposable) {
							compositeDisposable.add(disposable)
						}
					})
			}
		}
	}

	private fun showNotifications(value: List<NotificationVM>) {
		val adapter = adapter
		if (adapter != null) {
			// Sorts the delivered list itself, in place, before handing it to the adapter.
			Collections.sort(value, dateComparator)
			adapter.replaceItems(value)
		}
	}

	private fun cancelRequest() {
		if (subscription != null) {
			if (!subscription!!.isUnsubscribed) {
				subscription!!.unsubscribe()
			}
		}
	}

	override fun onStop() {
		super.onStop()
		cancelRequest()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	protected val dateComparator: Comparator<NotificationVM>
		get() = NotificationDateComparator

	// Orders notifications newest first.
	private object NotificationDateComparator : Comparator<NotificationVM> {
		override fun compare(o: NotificationVM, o2: NotificationVM): Int {
			return compareDates(o, o2)
		}

		/**
		 * Example: timestamps 200 and 100 give -1, so 200 comes first. Equal timestamps give 0,
		 * and because Collections.sort is stable they keep the loader's order.
		 */
		private fun compareDates(o1: NotificationVM, o2: NotificationVM): Int {
			return if (o2.timestamp < o1.timestamp) -1 else if (o2.timestamp == o1.timestamp) 0 else 1
		}
	}

	companion object {
		private val TITLE_ARG = "NOTIFICATION_FRAGMENT_TITLE"

		/**
		 * Type, ids and title all go into the arguments, so a fragment restored after the
		 * activity is recreated keeps its type.
		 */
		fun newInstance(context: Context, type: NotificationsFragment.Filter, itineraryid: Int, inspirationId: Int): NotificationsFragment {
			val fragment = NotificationsFragment()
			// The capacity of 1 is only an initial size; the Bundle grows to hold all four
			// entries.
			val bundle = Bundle(1)
			bundle.putInt("INSP", inspirationId)
			bundle.putInt("ITIN", itineraryid)
			bundle.putSerializable("TYPE", type)
			when (type) {
				NotificationsFragment.Filter.ALL_ITINERARIES -> bundle.putString(TITLE_ARG, context.getString(R.string.notifications_all))
				NotificationsFragment.Filter.CURRENT_ITINERARY -> bundle.putString(TITLE_ARG, context.getString(R.string.notifications_current_itinerary))
			}
			fragment.arguments = bundle
			return fragment
		}

		/**
		 * Used for the all-itineraries list; the Bundle holds only the type and the title.
		 */
		fun newInstance(context: Context, type: NotificationsFragment.Filter): NotificationsFragment {
			val fragment = NotificationsFragment()
			val bundle = Bundle(1)
			bundle.putSerializable("TYPE", type)
			when (type) {
				NotificationsFragment.Filter.ALL_ITINERARIES -> bundle.putString(TITLE_ARG, context.getString(R.string.notifications_all))
				NotificationsFragment.Filter.CURRENT_ITINERARY -> bundle.putString(TITLE_ARG, context.getString(R.string.notifications_current_itinerary))
			}
			fragment.arguments = bundle
			return fragment
		}
	}
}
