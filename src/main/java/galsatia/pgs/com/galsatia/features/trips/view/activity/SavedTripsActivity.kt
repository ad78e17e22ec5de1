/*
 * Shows the user's saved trips and lets them add, switch or drop one, then always hands the choice
 * back to the caller as an activity result and closes. TripsLoader delivers the trip list to
 * TripsAdapter through the loader callbacks. The add action opens the login screen for a result.
 * Switching goes through the adapter to switchTrip and activateTrip. Every exit path builds its
 * result intent with StandardLoginActivity helpers, so the caller reads both the itinerary and the
 * inspiration variants from one contract. Injection must run before the adapter is built, because
 * the adapter takes the injected history service.
 */
package galsatia.pgs.com.galsatia.features.trips.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.appex.audley.R

import java.sql.SQLException

import javax.inject.Inject

import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.trips.TripsLoader
import galsatia.pgs.com.galsatia.features.trips.model.TripModel
import galsatia.pgs.com.galsatia.features.trips.view.adapter.TripsAdapter
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.dialog.DialogManager

class SavedTripsActivity : BaseActivity(), LoaderManager.LoaderCallbacks<List<TripModel>> {

    @Inject
    lateinit var mLastLoggedHolder: LastLoggedStorage
    @Inject
    lateinit var referenceHistoryService2: ReferenceHistoryService

    protected var currentRef: String? = null
    private var adapter: TripsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_itineraries)
        // Must come before the adapter is constructed below: referenceHistoryService2 is lateinit,
        // and reading it uninjected throws UninitializedPropertyAccessException.
        appComponent.inject(this)
        currentRef = intent.getStringExtra(KEY_CURRENT_REF_CODE)
        // A missing or empty ref is only logged; the adapter still receives the null or empty
        // value.
        if (currentRef == null || currentRef!!.isEmpty()) {
            Logger.logWarning("Current ref empty!")
        }

        val tripsRecyclerView = findViewById<RecyclerView>(R.id.itineraries_rv)

        adapter = TripsAdapter(this, currentRef, referenceHistoryService2)
        tripsRecyclerView.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this)
        tripsRecyclerView.layoutManager = layoutManager
        tripsRecyclerView.adapter = adapter

        // 11 is the id of the trips loader
        supportLoaderManager.initLoader(11, null, this).forceLoad()
    }

    override fun onResume() {
        super.onResume()

        sendScreenName(R.string.ga_trips_and_events_activity_name)
    }

    /**
     * Ignores id and args, so any loader id gets a fresh TripsLoader bound to this activity.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<TripModel>> {
        return TripsLoader(this)
    }

    /**
     * The adapter is assigned in onCreate before initLoader runs, so it is set when results
     * arrive; each delivery replaces the shown items.
     */
    override fun onLoadFinished(loader: Loader<List<TripModel>>, data: List<TripModel>) {
        adapter!!.setItems(data)
    }

    override fun onLoaderReset(loader: Loader<List<TripModel>>) {}

    @SuppressLint("RestrictedApi")
    override fun onPrepareOptionsPanel(view: View?, menu: Menu): Boolean {
        // Adds the add menu on every panel preparation, before the default preparation decides
        // whether to show it.
        menuInflater.inflate(R.menu.add, menu)
        return super.onPrepareOptionsPanel(view, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Login runs as a for-result screen; its outcome comes back through onActivityResult.
        if (id == R.id.action_add) {
            StandardLoginActivity.launchForResult(this, true)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Only a successful result with request code 415 is acted on. Missing data or an itinerary id
     * of -1 is logged as an exception and the activity stays open. Otherwise the first-load flag
     * becomes the animated flag of the returned result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 415 is the request code of the login screen
        if (requestCode == 415 && resultCode == Activity.RESULT_OK) {

            if (data != null) {
                val itineraryId = StandardLoginActivity.getItineraryId(data)
                if (itineraryId != -1) {
                    val shouldRefresh = StandardLoginActivity.isFirstLoad(data)

                    finishAndRefresh(itineraryId, shouldRefresh)

                } else {
                    Logger.logException(Exception("result itineraryId is wrong"))
                }
            } else {
                Logger.logException(Exception("result without data"))
            }
        }
    }

    /**
     * Returns the ref code as an inspiration result instead of an itinerary id, then closes.
     */
    fun sendRemoveInfo(inspirationRefCode: String) {
        setResult(Activity.RESULT_OK, StandardLoginActivity.createInspirationResult(inspirationRefCode))
        finish()
    }

    /**
     * Passes the itinerary id and animated flag back to the caller and closes this screen.
     */
    fun finishAndRefresh(itineraryId: Int, animated: Boolean) {
        Logger.logInfoWithTag(javaClass, "finishAndRefreshMain " + itineraryId + " animated=" + animated)
        setResult(Activity.RESULT_OK, StandardLoginActivity.createItineraryResult(itineraryId, animated))
        finish()
    }

    /**
     * Moves the trip being left to the most-recent position in the reference history, with its
     * notification setting.
     */
    protected fun recordPreviousTrip(prevRefCode: String, notificationsOn: Boolean) {
        referenceHistoryService2.moveToLastRecent(prevRefCode, notificationsOn)
    }

    /**
     * The previous trip is recorded only when its ref is non-null and non-empty. The refresh
     * dialog is shown here, and activateTrip hides it on every path.
     */
    fun switchTrip(refCodeToLoad: String, previousReferenceCode: String?, notificationsOn: Boolean) {
        if (previousReferenceCode != null && !previousReferenceCode.isEmpty()) {
            recordPreviousTrip(previousReferenceCode, notificationsOn)
        }

        Logger.logInfoWithTag(javaClass, "Switching trip to refcode $refCodeToLoad")
        val dialogManager = DialogManager.getInstance()
        dialogManager.showRefreshDialog(getString(R.string.switching), this)
        activateTrip(refCodeToLoad, notificationsOn)
    }

    /**
     * Stores the new ref as last logged before anything else, so it is kept even if loading fails.
     * With notifications off, the itinerary is read from the database, set in the holder and
     * returned non-animated. With them on, no lookup happens and the ref goes back as an
     * inspiration result.
     */
    private fun activateTrip(refcodeToLoad: String, notificationsOn: Boolean) {
        mLastLoggedHolder.setLastLogged(refcodeToLoad, notificationsOn)
        if (!notificationsOn) {
            try {
                val databaseManager = DatabaseManager.getInstance(this)
                val loadItinerary = databaseManager.itineraryDao.findByRefNumber(refcodeToLoad)

                val pastManager = ItineraryHolder.getInstance(this)
                // A ref with no stored itinerary, or an itinerary without an id, throws
                // NullPointerException here or below. It is caught next to SQLException: the
                // failure is logged, a toast is shown, the dialog is hidden and the screen stays
                // open.
                pastManager.setItinerary(loadItinerary!!)
                DialogManager.getInstance().hideRefreshDialog()

                finishAndRefresh(loadItinerary.getId()!!, false)
            } catch (e: SQLException) {
                Logger.logException(e)
                Toast.makeText(this, "Switching failed", Toast.LENGTH_SHORT).show()
                DialogManager.getInstance().hideRefreshDialog()
            } catch (e: NullPointerException) {
                Logger.logException(e)
                Toast.makeText(this, "Switching failed", Toast.LENGTH_SHORT).show()
                DialogManager.getInstance().hideRefreshDialog()
            }

        } else {
            DialogManager.getInstance().hideRefreshDialog()
            sendRemoveInfo(refcodeToLoad)
        }
    }

    fun refreshNotificationsState() {
        // Activity.RESULT_OK (-1) goes in as the itinerary id, the "no itinerary" value: the caller
        // clears the holder and opens login, as no trip is left to show.
        setResult(Activity.RESULT_OK, StandardLoginActivity.createItineraryResult(Activity.RESULT_OK, false))
        finish()
    }

    companion object {

        /**
         * Extra key written by createIntent and read in onCreate as the current ref.
         */
        private val KEY_CURRENT_REF_CODE = "CURRENT_REF"

        fun createIntent(context: Context, currentRefCode: String): Intent {
            val intent = Intent(context, SavedTripsActivity::class.java)
            intent.putExtra(KEY_CURRENT_REF_CODE, currentRefCode)
            return intent
        }
    }
}
