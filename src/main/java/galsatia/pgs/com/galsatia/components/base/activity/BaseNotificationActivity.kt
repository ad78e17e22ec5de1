/*
 * Gives every screen three things: injection at creation, screen-view tracking tagged with the
 * current itinerary, and alert dialogs for notifications. Notification text reaches the dialog by
 * three paths. EventBus events are delivered while the screen is resumed,
 * showNotificationFromIntent reads intent extras, and showPendingNotifications reads unshown rows
 * from the notification table. All three end in showNotificationDialog, which adds an Open button
 * only when a link is present. Screens call the tracking and notification methods themselves; the
 * lifecycle methods here only inject and register for events.
 */
package galsatia.pgs.com.galsatia.components.base.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.appex.audley.R
import io.reactivex.disposables.Disposable
import java.sql.SQLException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.base.app.GalsatiaApplication
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.di.AppComponent
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.features.notifications.badge.BadgeManager
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.FlightsReminderDialogEvent
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.FlightsUpdateNotificationDialogEvent
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.ForceUpdateNotificationDialogEvent
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.OverlayNotificationDialogEvent
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.SingleNotificationDialogEvent
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Root of the activity tree: gives every screen the application and its component, screen-view
 * tracking, and the dialog for a notification the screen was opened from (extras put by
 * StartActivity.createIntent and passed on by the screens' launchers).
 */
@SuppressLint("Registered")
open class BaseNotificationActivity : AppCompatActivity() {

    // Set through ServiceInjector by the component's inject methods.
    lateinit var referenceHistoryService: ReferenceHistoryService
    lateinit var lastLoggedHolder: LastLoggedStorage

    /**
     * Stays null until setBaseApp is called; reading baseApp before then throws through the !!
     * operator.
     */
    private var app: BaseApp? = null

    /**
     * The application, attached by BaseActivity.onCreate through setBaseApp.
     */
    val baseApp: BaseApp
        get() = app!!

    /**
     * Read from the application on every access; the cast in getGalsatiaApplication fails if the
     * process runs under another Application class.
     */
    val appComponent: AppComponent
        get() = getGalsatiaApplication().appScopedComponent

    /**
     * The injected lateinit fields can't be read before this has run, so subclasses must call
     * super.onCreate before using them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolves to inject(BaseNotificationActivity), which sets the two fields above.
        appComponent.inject(this)
    }

    // The in-app form of push and alarm messages, posted while the app is active: the screen in front shows them.
    private val dialogEvents = object {
        // MAIN delivery puts every handler on the UI thread, which building and showing an
        // AlertDialog requires, whatever thread posted the event.
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onForceUpdate(event: ForceUpdateNotificationDialogEvent) {
            // Only this handler checks its text; a force-update event with null or empty text
            // shows no dialog.
            if (!event.notificationText.isNullOrEmpty()) showNotificationDialog(event.notificationText, null)
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onFlightsUpdate(event: FlightsUpdateNotificationDialogEvent) = showNotificationDialog(event.notificationText, null)

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onFlightsReminder(event: FlightsReminderDialogEvent) = showNotificationDialog(event.notificationText, null)

        // The only event that carries a link; the URI becomes the dialog's Open target.
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onSingleNotification(event: SingleNotificationDialogEvent) =
                showNotificationDialog(event.notificationVM.content, event.notificationVM.uri?.toString())

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onOverlayNotification(event: OverlayNotificationDialogEvent) = showNotificationDialog(event.notificationText, null)
    }

    override fun onResume() {
        super.onResume()
        // Registration lasts only from onResume to onPause, so only the screen in front receives
        // the events. EventBus rejects registering the same subscriber twice, so this must stay
        // paired with the unregister in onPause.
        EventBus.getDefault().register(dialogEvents)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(dialogEvents)
    }

    fun setBaseApp(baseApp: BaseApp) {
        app = baseApp
    }

    /**
     * Throws ClassCastException when the application is not a GalsatiaApplication.
     */
    fun getGalsatiaApplication(): GalsatiaApplication = application as GalsatiaApplication

    /**
     * Sends a screen view with the current itinerary's dimensions; without an itinerary they are
     * reported as unknown.
     */
    fun trackScreen(@StringRes screenNameId: Int) {
        // With no itinerary the view is sent at once with null dimensions. Otherwise it is sent
        // when the itinerary has loaded, and also with null if loading fails, so each call sends
        // exactly one view.
        val holder = ItineraryHolder.getInstance(this)
        if (!holder.hasItinerary()) {
            getGalsatiaApplication().sendScreenView(screenNameId, null)
            return
        }
        holder.getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {
            override fun onSubscribe(d: Disposable) {}

            override fun onSuccess(itinerary: Itinerary) {
                getGalsatiaApplication().sendScreenView(screenNameId, itinerary)
            }

            override fun onError(e: Throwable) {
                // The parent observer logs the error before the fallback view is sent.
                super.onError(e)
                getGalsatiaApplication().sendScreenView(screenNameId, null)
            }
        })
    }

    // The other names the screens use for trackScreen.
    fun selectItinerary(@StringRes screenNameId: Int) = trackScreen(screenNameId)

    fun setScreenName(@StringRes screenNameId: Int) = trackScreen(screenNameId)

    fun setScreenTitle(@StringRes screenNameId: Int) = trackScreen(screenNameId)

    fun sendScreenView(@StringRes screenNameId: Int) = trackScreen(screenNameId)

    fun sendScreenName(@StringRes screenNameId: Int) = trackScreen(screenNameId)

    /**
     * Shows the text of the notification this screen was opened from and marks the stored
     * notification read. Does nothing when the intent carries no notification text.
     */
    fun showNotificationFromIntent() {
        val notificationText = intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_TEXT)
        // Null and empty text both end the call here, before the id is read.
        if (notificationText.isNullOrEmpty()) {
            return
        }
        // An absent id reads as -1; only stored notifications (positive ids) are marked read.
        val notificationId = intent.getLongExtra(INTENT_EXTRA_NOTIFICATION_ID, -1)
        if (notificationId > 0) {
            NotificationScheduler.requestNotificationData(this, notificationId)
        }
        // A missing URI extra reads as null, leaving only the Dismiss button.
        showNotificationDialog(notificationText, intent.getStringExtra(INTENT_EXTRA_NOTIFICATION_URI))
    }

    /**
     * Shows the newest stored notification not shown yet, and marks it shown so it comes once.
     */
    fun showPendingNotifications() {
        try {
            val notificationDao = DatabaseManager.getInstance(this).notificationDao
            // Ends silently when every stored notification has been shown.
            val notification = notificationDao.findFirstByShowed(false) ?: return
            // Marked before the dialog is built. If markShowed throws SQLException, nothing is
            // shown and the row stays unshown for the next call.
            notificationDao.markShowed(notification.id.toInt(), true)
            showNotificationDialog(notification.content, notification.url)
        } catch (e: SQLException) {
            Logger.logException(e)
        }
    }

    /**
     * Shows a pending notification and sets the launcher badge to the number of unread ones.
     */
    fun checkUnreadNotifications() {
        // The pending dialog comes first; the badge is then recounted from the database.
        showPendingNotifications()
        BadgeManager.refreshFromDatabase(this)
    }

    /**
     * A notification with a link gets a second button that opens it.
     */
    private fun showNotificationDialog(text: String, url: String?) {
        val builder = AlertDialog.Builder(this)
                .setTitle(R.string.notification_dialog_title)
                .setMessage(text)
                .setNeutralButton(R.string.dismiss, null)
        if (!url.isNullOrEmpty()) {
            // The link opens with launch's default empty title, so the web screen keeps its own
            // title.
            builder.setPositiveButton(R.string.open) { _, _ -> WebViewActivity.launch(this, url) }
        }
        builder.show()
    }

    companion object {
        /**
         * These keys must match the ones the launching intent was filled with, or
         * showNotificationFromIntent finds no text and returns.
         */
        private const val INTENT_EXTRA_NOTIFICATION_TEXT = "INTENT_EXTRA_NOTIFICATION_TEXT"
        private const val INTENT_EXTRA_NOTIFICATION_ID = "INTENT_EXTRA_NOTIFICATION_ID"
        private const val INTENT_EXTRA_NOTIFICATION_URI = "INTENT_EXTRA_NOTIFICATION_URI"
    }
}
