/*
 * Holds shared test steps that put the app into a known state: clearing process-wide singletons,
 * storing a fetched trip the way a successful login records it, logging in through the form, and
 * clicking drawer rows. store works directly on the repository and storage, while logIn and
 * drawerRow go through the screens and return whatever the click opened. Both store and logIn need
 * the test server, which store starts itself.
 */
package galsatia.pgs.com.galsatia

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.appex.audley.R
import com.j256.ormlite.android.apptools.OpenHelperManager
import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.model.Itinerary
import io.reactivex.schedulers.Schedulers
import org.robolectric.RuntimeEnvironment

/** Test helpers of helper JB: a trip stored as the login screen stores it, a login as a user makes it, and the drawer rows. */
object StoredTrip {
    /**
     * Robolectric runs every test in one JVM with a new Application each time, so the app's process-wide singletons
     * would keep the last test's context and database: they are dropped here, as a new process would start without them.
     */
    fun newProcess() {
        // Reflection sets the ORMLite OpenHelperManager's static helper to null and its count to
        // zero, so the manager holds no helper built for the previous Application.
        OpenHelperManager::class.java.getDeclaredField("helper").apply { isAccessible = true }.set(null, null)
        OpenHelperManager::class.java.getDeclaredField("instanceCount").apply { isAccessible = true }.set(null, 0)
        // Each listed class must have a static field named instance; a missing class or field
        // makes Class.forName or getDeclaredField throw, which fails the setup of every test that
        // calls this.
        listOf("components.database.DatabaseManager", "components.holders.ItineraryHolder",
            "components.network.retrofit.ApiClient\$InstanceHolder", "components.taskmanager.DownloadTaskManager\$InstanceHolder",
            "utils.ui.dialog.DialogManager").forEach {
        Class.forName("galsatia.pgs.com.galsatia.$it").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Fetches [ref] from the stand-in server and records it as the login screen does on success. */
    fun store(ref: String = TestServer.TRIP): Itinerary {
        TestServer.start()
        val app = RuntimeEnvironment.getApplication()
        // blockingFirst waits for the fetch on the io scheduler and returns its first item, so
        // store finishes before returning; a failed fetch throws here.
        val item = ItineraryRepository.getItinerary(app, ref).subscribeOn(Schedulers.io()).blockingFirst()
        // An item with no destination is taken as an inspiration, and then its inspiration's
        // referenceCode is recorded instead of refNumber.
        val inspiration = item.destination.isNullOrEmpty()
        val code = if (inspiration) item.inspiration.referenceCode else item.refNumber
        // The chosen code is recorded in two places: as the last-logged value in the APP
        // preferences and at the most recent end of the reference history.
        LastLoggedStorage(app.getSharedPreferences("APP", Context.MODE_PRIVATE)).setLastLogged(code, inspiration)
        ReferenceHistoryService(app).moveToLastRecent(code, inspiration)
        return item
    }

    /** Starts the app from the launcher, types [userId] and [password] on the login screen, submits and follows what opens. */
    fun logIn(userId: String, password: String): Activity {
        val login = AppHost.launch()
        login.findViewById<EditText>(R.id.login_user_id_edit_text).setText(userId)
        login.findViewById<EditText>(R.id.login_password_edit_text).setText(password)
        login.findViewById<Button>(R.id.login_submit_button).performClick()
        // follow is given the login screen and returns the screen that the submit opened.
        return AppHost.follow(login)
    }

    /** Clicks the drawer row labelled [label] and returns the screen that row starts. */
    fun drawerRow(screen: Activity, label: Int): Activity {
        val list = screen.findViewById<ListView>(R.id.left_drawer)
        // Rows are matched by an adapter item id equal to the label's resource id; first throws if
        // no row carries it.
        val position = (0 until list.adapter.count).first { list.adapter.getItemId(it) == label.toLong() }
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.adapter.getView(position, null, list), position, label.toLong())
        return AppHost.follow(screen)
    }
}
