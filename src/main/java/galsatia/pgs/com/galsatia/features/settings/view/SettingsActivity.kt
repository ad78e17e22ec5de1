/*
 * Runs the settings screen, where the user can turn notifications on or off, edit the client's
 * friendly name for the current itinerary and delete downloaded offline map regions. onCreate
 * binds the views and listeners, starts listing the Mapbox regions and loads the itinerary on an
 * io thread; when it arrives, the itinerary sets whether the name and notification cards are
 * shown. Rx subscriptions go into compositeDisposable, which is disposed in onDestroy. Map cache
 * clearing deletes regions one at a time through callbacks, then sets the mapOffline progress of
 * every itinerary task to -1.
 */
package galsatia.pgs.com.galsatia.features.settings.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.SwitchCompat
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.appex.audley.R
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.itinerary.ClientRepository
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.model.Client
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.dialog.DialogManager

class SettingsActivity : BaseActivity() {

  private lateinit var notificationsSwitch: SwitchCompat
  private lateinit var friendlyNameEditText: EditText
  private lateinit var mapCacheButton: TextView
  private lateinit var mapCacheProgressBar: ProgressBar
  /**
   * Created in onCreate before any subscription, because every observer's onSubscribe adds its
   * Disposable here.
   */
  private lateinit var compositeDisposable: CompositeDisposable

  /**
   * Stays null until the repository Single succeeds; saveFriendlyName does nothing while it is
   * null.
   */
  private var itinerary: Itinerary? = null
  /**
   * Filled by the region listing and shrunk by each successful delete, so during a clear it holds
   * only the regions still left to remove.
   */
  private val downloadedOfflineRegions: ArrayList<OfflineRegion> = ArrayList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)

    // Must come before createDialogBuilder, whose onSubscribe adds to this container.
    compositeDisposable = CompositeDisposable()
    refreshNotificationsState()
    createDialogBuilder()

    // The bundle is null only on a fresh start, so recreation, such as on rotation, does not send
    // a second opened event.
    if(savedInstanceState == null) {
      sendAnalyticsEvent(R.string.ga_event_category_settings, R.string.ga_event_action_settings_opened)
    }
  }

  override fun onResume() {
    super.onResume()
    selectItinerary(R.string.ga_settings_activity_name)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Disposing stops pending repository results from reaching observers that would touch views of
    // a destroyed activity.
    compositeDisposable.dispose()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        finish()
        true
      }
      else -> {
        super.onOptionsItemSelected(item)
      }
    }
  }

  /**
   * Also assigns every lateinit view field, so it must run before any code that reads them.
   */
  private fun refreshNotificationsState() {
    notificationsSwitch = findViewById(R.id.notifications_sc)
    friendlyNameEditText = findViewById(R.id.friendlyname_input)
    mapCacheButton = findViewById(R.id.map_cache_delete_btn)
    mapCacheProgressBar = findViewById(R.id.map_cache_progress_bar)

    friendlyNameEditText.requestFocus()

    // With itinerary id -1 the name card is hidden at once; updateNameCardVisibility can show it
    // again if an itinerary with a client name loads.
    if (ItineraryHolder.getInstance(this).itineraryId == -1) {
      findViewById<CardView>(R.id.name_card_view).visibility = View.GONE
    }

    loadOfflineRegions()
    mapCacheButton.setOnClickListener({
      // Clearing is refused while any mapOffline download runs, so regions are not deleted in the
      // middle of a download.
      if(isMapOfflineTaskRunning()) {
        DialogManager.getInstance().showOneButtonDialog(getString(R.string.map_cache_clear_title),
          getString(R.string.map_cache_clear_downloading_message), getString(R.string.dismiss),
          null, this)
      } else {
        showClearMapCacheDialog()
      }
    })

    val appSettings = AppSettings.getInstance(this)
    // The initial state is set before the listener is attached, so loading the saved value does
    // not write it back or send an analytics event.
    notificationsSwitch.isChecked = appSettings.notificationsEnabled
    notificationsSwitch.setOnCheckedChangeListener { _, isChecked ->
      appSettings.notificationsEnabled = isChecked
      sendAnalyticsEvent(R.string.ga_event_category_settings,
        if(isChecked) R.string.ga_event_action_settings_notifications_on else R.string.ga_event_action_settings_notifications_off)
    }
  }

  private fun createDialogBuilder() {
    // Fetches the itinerary for the held id off the main thread and delivers it on the main
    // thread; onError is not overridden here, so failures go to ErrorLoggingSingleObserver and
    // both cards keep their current state.
    ItineraryRepository.getItinerary(this, ItineraryHolder.getInstance(this).itineraryId)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {
        override fun onSuccess(itinerary: Itinerary) {
          this@SettingsActivity.itinerary = itinerary
          updateNameCardVisibility()
          updateNotificationCardVisibility()
        }

        override fun onSubscribe(d: Disposable) {
          compositeDisposable.add(d)
        }
      })
  }

  private fun updateNotificationCardVisibility() {
    val notificationCardView = findViewById<CardView>(R.id.notification_card_view)
    // Runs only from onSuccess, after itinerary has been assigned.
    if(!itinerary!!.isOperatorUserFeatureNotifications) {
      notificationCardView.visibility = View.GONE
    }
  }

  private fun updateNameCardVisibility() {

    val nameCardView = findViewById<CardView>(R.id.name_card_view)

    // Without a client name there is nothing to rename, so the card is hidden and the lookup is
    // skipped.
    if (itinerary!!.clientName == null) {
      nameCardView.visibility = View.GONE
      return
    } else {
      nameCardView.visibility = View.VISIBLE
    }

    var client: Client? = null
    // Takes the first client whose fullname equals clientName exactly; for clientName "A B" and a
    // matching client whose friendlyName is null, the field shows "A B".
    for (clientFromList in itinerary!!.clients) {
      if (clientFromList.fullname == itinerary!!.clientName) {
        client = clientFromList
        break
      }
    }

    if (client != null && client.friendlyName != null) {
      friendlyNameEditText.setText(client.friendlyName)
    } else {
      friendlyNameEditText.setText(itinerary!!.clientName)
    }

    // Starts unfocusable so the field does not take the focus and keyboard on load;
    // FocusTouchListener makes it focusable on the first touch.
    friendlyNameEditText.isFocusable = false
    friendlyNameEditText.setOnTouchListener(FocusTouchListener)

    // Saves the name on search, done or enter; only then is the action left unconsumed
    friendlyNameEditText.setOnEditorActionListener { _, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
          || event != null && (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
          saveFriendlyName(friendlyNameEditText.text.toString())
          false
        } else {
          true
        }
    }
  }

  /**
   * The current clientName is sent as the key together with the new name, refNumber and id; id!!
   * throws if the loaded itinerary has no id.
   */
  private fun saveFriendlyName(friendlyName: String) {
    if(itinerary == null) {
      return
    }
    ClientRepository.renameClient(this, itinerary!!.clientName, friendlyName, itinerary!!.refNumber, itinerary!!.id!!)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(object : ErrorLoggingObserver<Void>() {
        // The analytics event is sent only when the rename emits; a failure instead shows a toast
        // after the base class has handled the error.
        override fun onNext(aVoid: Void) {
          sendAnalyticsEvent(R.string.ga_event_category_settings,
            R.string.ga_event_action_settings_name_change, { friendlyName })
        }

        override fun onError(e: Throwable) {
          super.onError(e)
          Toast.makeText(this@SettingsActivity, getString(R.string.friendly_name_update_failed),
            Toast.LENGTH_SHORT).show()
        }

        override fun onSubscribe(d: Disposable) {
          compositeDisposable.add(d)
        }
      })
  }

  private object FocusTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent?): Boolean {
      v.isFocusable = true
      v.isFocusableInTouchMode = true
      // Returning false leaves the touch unconsumed, so the normal focus and cursor handling still
      // happens.
      return false
    }
  }

  /**
   * Regions are appended, not replaced, so this relies on being called once per activity; the
   * button is enabled only when at least one region exists, and it is disabled and the error
   * logged if the listing fails.
   */
  private fun loadOfflineRegions() {
    val offlineManager = OfflineManager.getInstance(this)
    offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
      override fun onList(regions: Array<out OfflineRegion>?) {
        if(regions != null && regions.isNotEmpty()) {
          mapCacheButton.isEnabled = true
          downloadedOfflineRegions.addAll(regions.asList())
        } else {
          mapCacheButton.isEnabled = false
        }
      }

      override fun onError(error: String?) {
        mapCacheButton.isEnabled = false
        Logger.logException(Exception("Mapbox error: $error"))
      }

    })
  }

  private fun isMapOfflineTaskRunning(): Boolean {
    // True if any itinerary task's mapOffline task is running; an empty task list gives false.
    return DownloadTaskManager.getInstance(this).itineraryTasks
      .any { it.getTask("mapOffline").isRunning() }
  }

  private fun showClearMapCacheDialog() {
    // Only confirmation is handled, and it starts clearMapCache.
    DialogManager.getInstance().showTwoButtonDialog(
      getString(R.string.map_cache_clear_title),
      getString(R.string.map_cache_clear_message),
      null, getString(R.string.no),
      object : DialogManager.DialogCallback {
        override fun onConfirm() {
          clearMapCache()
        }
      },
      getString(R.string.yes), true,
      this)
  }

  private fun clearMapCache() {
    // With nothing downloaded, the button is disabled and the completion toast is still shown,
    // with no Mapbox call.
    if(downloadedOfflineRegions.isEmpty()) {
      mapCacheButton.isEnabled = false
      Toast.makeText(this, getString(R.string.map_cache_clear_complete_message), Toast.LENGTH_SHORT).show()
      return
    }
    // The button is swapped for the progress bar for the whole chain of deletes, which
    // deleteOfflineRegion ends.
    mapCacheButton.visibility = View.GONE
    mapCacheProgressBar.visibility = View.VISIBLE
    deleteOfflineRegion(downloadedOfflineRegions[0])
  }

  // Deletes the downloaded regions one after another until none is left
  private fun deleteOfflineRegion(region: OfflineRegion) {
    // With three regions, the first is deleted and removed, leaving two, then the new first, and
    // so on; after the third delete the list is empty and the UI is restored.
    region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
      override fun onDelete() {
        downloadedOfflineRegions.remove(region)
        if(downloadedOfflineRegions.isNotEmpty()) {
          deleteOfflineRegion(downloadedOfflineRegions[0])
        } else {
          mapCacheButton.visibility = View.VISIBLE
          mapCacheButton.isEnabled = false
          mapCacheProgressBar.visibility = View.GONE
          Toast.makeText(this@SettingsActivity, getString(R.string.map_cache_clear_complete_message), Toast.LENGTH_SHORT).show()
          updateMapCacheState()
          sendAnalyticsEvent(R.string.ga_event_category_settings,
            R.string.ga_event_action_settings_maps_cache_clear, {itinerary?.refPrefix})
        }
      }

      // The chain stops here; regions not yet deleted stay in the list and the button is enabled
      // again, so a retry starts from the first remaining region.
      override fun onError(error: String?) {
        mapCacheButton.visibility = View.VISIBLE
        mapCacheButton.isEnabled = true
        mapCacheProgressBar.visibility = View.GONE
        Toast.makeText(this@SettingsActivity, getString(R.string.map_cache_clear_error_message), Toast.LENGTH_SHORT).show()
        updateMapCacheState()
      }

    })

  }

  private fun updateMapCacheState() {
    val downloadTaskManager = DownloadTaskManager.getInstance(this)
    // Sets mapOffline progress to -1 for every itinerary task, whether or not it had map data.
    for(downloadTask in downloadTaskManager.itineraryTasks) {
      DownloadTaskManager.getInstance(this).setTaskProgress(downloadTask.itineraryId,
        "mapOffline", -1)
    }
  }

  companion object {
    fun launch(context: Context) {
      // Starts the settings screen with no extras, since all its state comes from the singletons
      // and repositories.
      context.startActivity(Intent(context, SettingsActivity::class.java))
    }
  }

}
