/*
 * Serves as the launch screen that decides which screen comes next. onCreate injects dependencies,
 * listens for local database upgrade broadcasts and clears the badge once on first launch. It then
 * clears the notification DAO object cache on an io thread. When that finishes or fails, routing
 * starts: a reference number in the intent's data URI opens a confirm dialog, a stored or
 * recovered reference opens an itinerary or inspiration, and anything else goes to login. Each
 * route waits one second, finishes this activity with a fade, and forwards notification extras set
 * by createIntent.
 */
package galsatia.pgs.com.galsatia.features.start

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.appex.audley.R
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.sql.SQLException
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.notifications.badge.BadgeManager
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingCompletableObserver
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.dialog.DialogManager

class StartActivity: AppCompatActivity() {

    /**
     * Kept as fields so registerReceivers and onStop pass the same instances;
     * LocalBroadcastManager unregisters by receiver instance.
     */
    private val upgradeStartReceiver: BroadcastReceiver =
            UpgradeStartReceiver()

    private val upgradeEndReceiver: BroadcastReceiver =
            UpgradeEndReceiver()

    /**
     * Shown by UpgradeStartReceiver and dismissed by UpgradeEndReceiver or onStop; null until an
     * upgrade broadcast arrives or onResume runs in debug mode.
     */
    protected var upgradeDialog: AlertDialog? = null
    /**
     * Written by routeToNextScreen and resolveLastLoggedRefcode, and read by the dialog's "no"
     * button through isLoggedIn.
     */
    private var loggedIn = false
    /**
     * Set by both prepareDatabase callbacks before any navigation is scheduled; onRestart reads it
     * to decide whether the cache clear has to run again.
     */
    private var routingStarted = false

    /**
     * Holds the prepareDatabase subscription so that onStop can cancel it before a callback fires.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Both lateinit fields are filled by the inject call in onCreate; reading either one earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mLastLoggedHolder: LastLoggedStorage
    lateinit var mInspirationObservables: InspirationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as BaseApp).appScopedComponent.inject(this)

        // Registered before the database work starts, so upgrade broadcasts sent while the cache
        // is being cleared are caught.
        registerReceivers()

        // The preference defaults to true when the key is absent, so the badge is cleared only
        // until markFirstStartDone has written false.
        if(isFirstStart()) {
            BadgeManager.clear(this)
            markFirstStartDone()
        }

        prepareDatabase()
    }

    private fun prepareDatabase(){
        // Only SQLException is caught and turned into onError; success completes the Completable
        // so that routing begins on the main thread.
        Completable.create{ emitter ->
            try{
                DatabaseManager.getInstance(applicationContext)
                        .notificationDao.clearObjectCache()

                emitter.onComplete()

            }catch(e: SQLException){
                Logger.logException(e)
                emitter.onError(e)
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingCompletableObserver() {

                    // Registering the Disposable lets disposables.clear in onStop drop the result
                    // of a cache clear that is still running.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onComplete() {

                        routingStarted = true
                        routeToNextScreen()
                    }

                    override fun onError(e: Throwable) {

                        routingStarted = true
                        super.onError(e)
                        Logger.logWarning(e.message)

                        // After a failed cache clear the stored reference and the intent link are
                        // not consulted; the user goes straight to login.
                        requestLogin()
                    }
                })
    }

    protected fun routeToNextScreen() {
        // The !! throws if storage returns null; an empty string is the "nothing stored" case
        // handled below.
        var lastLoggedRefNumber = mLastLoggedHolder.lastLoggedRefCode!!

        // Derived before the fallback; resolveLastLoggedRefcode may still switch it to true when
        // the itinerary holder has data.
        loggedIn = lastLoggedRefNumber.isNotEmpty()

        if(lastLoggedRefNumber.isEmpty()) {
            lastLoggedRefNumber = resolveLastLoggedRefcode(lastLoggedRefNumber)
        }

        // A link takes priority over a stored session: a URI with number=ABC shows the dialog even
        // if the user is already logged in.
        val numberFromIntent = getNumberFromIntent()
        if (!TextUtils.isEmpty(numberFromIntent)) {
            showLoginDialog(numberFromIntent!!, getNameFromIntent())
        } else if (loggedIn) {
            handleReference(lastLoggedRefNumber)
        } else {
            requestLogin()
        }
    }

    /**
     * Recovers a reference when storage is empty. If ItineraryHolder has an itinerary, its name
     * becomes the reference, is saved with flag false, and loggedIn turns true. Otherwise the
     * argument, which is empty here, is returned unchanged.
     */
    private fun resolveLastLoggedRefcode(lastloggedFromArgument: String) : String{
        Logger.logInfoWithTag(javaClass, "No lastlogged refcode, checking itinerary holder")

        var lastTempRefCode = lastloggedFromArgument

        val inItineraryHolder = ItineraryHolder.getInstance(this).hasItinerary()

        Logger.logInfoWithTag(javaClass, "Is itinerary loggedin in holder: $inItineraryHolder")

        if(inItineraryHolder){
            loggedIn = true
            lastTempRefCode = ItineraryHolder.getInstance(this).itineraryName
            mLastLoggedHolder.setLastLogged(lastTempRefCode, false)
        }

        return lastTempRefCode
    }

    private fun showLoginDialog(refNumber: String, name: String?) {
        Logger.logInfoWithTag(javaClass, "showing dialog to login from web " + refNumber)

        // Pads the name for the format string: name "X" gives " X", while a missing or empty name
        // gives "" with no space.
        val nameWithSpace = if (!TextUtils.isEmpty(name)) " " + name else ""

        DialogManager.getInstance()
                .showTwoButtonDialog(
                        getString(R.string.new_itinerary_title),
                        getString(R.string.new_itinerary_question_format, nameWithSpace),
                        object : DialogManager.DialogCallback {
                            // The first button passes the linked reference on to the login screen.
                            override fun onConfirm() {
                                requestLoginFor(refNumber)
                            }
                        },
                        getString(R.string.yes),
                        object : DialogManager.DialogCallback {
                            // The second button keeps the current session and re-reads the
                            // reference from storage, so a value saved by resolveLastLoggedRefcode
                            // is picked up.
                            override fun onConfirm() {
                                if (isLoggedIn()) {
                                    handleReference(mLastLoggedHolder.lastLoggedRefCode)
                                } else {
                                    requestLogin()
                                }
                            }
                        },
                        getString(R.string.no),
                        true,
                        this
                )
    }

    /**
     * Tries the reference as an itinerary first, then as an inspiration. The first match wins and
     * neither falls back to login. The flag passed to setLastLogged is false for an itinerary and
     * true for an inspiration.
     */
    fun handleReference(refnumber: String) {
        val itinerary = ItineraryRepository
                .findItinerary(applicationContext, refnumber)

        if(itinerary != null) {
            startMainFor(itinerary.id!!, false)
            // Saved right after startMainFor returns; the launch itself is posted with a delay, so
            // storage is updated before the next screen starts.
            mLastLoggedHolder.setLastLogged(itinerary.refNumber, false)
            return
        }

        val inspiration = mInspirationObservables
                .findInspiration(applicationContext, refnumber)

        if(inspiration != null){

            val refnum = inspiration.referenceCode
            mLastLoggedHolder.setLastLogged(refnum, true)

            // Extras written by createIntent; a missing notification ID becomes -1 and a missing
            // URI is null.
            val notificationText: String? = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_TEXT")

            if(notificationText.isNullOrEmpty()) {
                InspirationsActivity.Launcher.openAsMain(this, refnum, true)

            }else{

                InspirationsActivity.Launcher.openAsMainWithNotification(
                        context = this,
                        refCode = refnum,
                        doRefresh = true,
                        notificationText = notificationText,
                        id = intent.getLongExtra("INTENT_EXTRA_NOTIFICATION_ID", -1),
                        uri = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_URI"))
            }

            return
        }

        requestLogin()
    }

    private fun startMainFor(id:Int, reminder:Boolean){
        // Handler() binds to the calling thread's looper, the main thread here. The 1000 ms delay
        // keeps this screen visible for one second before the switch.
        Handler().postDelayed({
            Logger.logInfoWithTag(javaClass, "starting main for $id")

            val notificationText: String? = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_TEXT")

            if(notificationText.isNullOrEmpty()) {
                // The reminder value is passed on as the startAnimator argument; handleReference
                // always supplies false.
                MainActivity.start(this, id, reminder, true)
            }else{

                MainActivity.startWithNotification(
                        context = this,
                        itineraryId = id,
                        startAnimator = reminder,
                        refresh = true,
                        notificationText = notificationText,
                        notificationId =  intent.getLongExtra("INTENT_EXTRA_NOTIFICATION_ID", -1),
                        notificationUri = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_URI"))
            }

            finish()
            // Called right after finish with no enter animation and fade_out as the exit
            // animation, so this screen fades away.
            overridePendingTransition(0, R.anim.fade_out)
        }, 1000)
    }

    /**
     * Has the same one-second delay and notification forwarding as startMainFor, but targets the
     * standard login screen.
     */
    private fun requestLogin(){
        Handler().postDelayed({
            val notificationText: String? = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_TEXT")

            if(notificationText.isNullOrEmpty()) {
                StandardLoginActivity.Navigator.launch(this)
            }else{

                StandardLoginActivity.Navigator.launchWithNotification(
                        activity = this,
                        notificationText = notificationText,
                        notificationId = intent.getLongExtra("INTENT_EXTRA_NOTIFICATION_ID", -1),
                        notificationUri = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_URI"))
            }

            finish()
            overridePendingTransition(0, R.anim.fade_out)
        }, 1000)
    }

    private fun requestLoginFor(refNumber: String){
        Handler().postDelayed({
            // Passes only the linked reference; the notification extras are not forwarded on this
            // route.
            StandardLoginActivity.Navigator.launch(this, refNumber)

            finish()
            overridePendingTransition(0, R.anim.fade_out)
        }, 1000)
    }

    /**
     * Returns the name query parameter of the intent's data URI. A missing URI, a missing
     * parameter or an empty value all yield null.
     */
    protected fun getNameFromIntent(): String? {
        val uri = intent.data

        return uri?.getQueryParameter(nameParam)?.let {
            if(!TextUtils.isEmpty(it)){
                it
            }else{
                null
            }
        }
    }

    /**
     * Works like getNameFromIntent for the number parameter; a non-null result sends
     * routeToNextScreen to the dialog.
     */
    protected fun getNumberFromIntent(): String? {
        val uri = intent.data

        return uri?.getQueryParameter(refNumberParam)?.let {
            if(!TextUtils.isEmpty(it)){
                it
            }else{
                null
            }
        }
    }

    /**
     * Action strings must match those used by whatever sends the upgrade start and end broadcasts.
     */
    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(upgradeStartReceiver,
                IntentFilter("dbUpgradeStartIntent"))
        LocalBroadcastManager.getInstance(this).registerReceiver(upgradeEndReceiver,
                IntentFilter("dbUpgradeEndIntent"))
    }

    /**
     * Receivers are registered in onCreate but dropped here. onRestart registers them again
     * after a stop and restart without recreation.
     */
    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeStartReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeEndReceiver)
        // Clearing the composite cancels a pending database clear. onRestart starts it again if
        // routing has not begun.
        disposables.clear()

        if (upgradeDialog != null) {
            upgradeDialog!!.dismiss()
        }
    }

    override fun onRestart() {
        super.onRestart()
        registerReceivers()
        if (!routingStarted) {
            prepareDatabase()
        }
    }

    override fun onResume() {
        super.onResume()
        val application = application as BaseApp

        // In debug mode a dialog is only built, not shown, and it replaces any earlier reference
        // held in upgradeDialog.
        if (application.debugMode) {
            upgradeDialog = AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.app_upgrading)
                    .create()
        }
    }

    fun isLoggedIn(): Boolean {
        return loggedIn
    }

    private fun isFirstStart(): Boolean{
        val preferences: SharedPreferences  = PreferenceManager
                .getDefaultSharedPreferences(this)

        // Returns true until markFirstStartDone stores false under the key.
        return preferences.getBoolean(firstStartKey, true)
    }

    private fun markFirstStartDone(){
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        // apply writes to disk asynchronously; the in-memory preferences already return false for
        // later reads.
        editor.putBoolean(firstStartKey, false).apply()
    }

    private inner class UpgradeStartReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A second broadcast replaces the reference, and the earlier dialog can then no longer
            // be dismissed by the end receiver.
            upgradeDialog = AlertDialog.Builder(this@StartActivity)
                    .setCancelable(false)
                    .setMessage(R.string.app_upgrading)
                    .show()
        }
    }

    private inner class UpgradeEndReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Guards against an end broadcast that arrives with no dialog created.
            if (upgradeDialog != null) {
                upgradeDialog!!.dismiss()
            }

            // A missing itineraryId extra reads as -1 and opens no screen; any other value starts
            // MainActivity for that itinerary.
            val itineraryId = intent.getIntExtra("itineraryId", -1)

            if (itineraryId != -1) {
                MainActivity.startAfterUpgrade(this@StartActivity, itineraryId, true)
            }
        }
    }

    companion object {

        /**
         * Query parameter names read from the intent's data URI by getNumberFromIntent and
         * getNameFromIntent.
         */
        private var refNumberParam = "number"
        private var nameParam = "name"

        /**
         * Preference key used by isFirstStart and markFirstStartDone.
         */
        private var firstStartKey =  "FIRST_START_KEY_EXTRA"

        /**
         * Builds the intent used to open this activity from a notification. The text is always
         * stored, while the ID and URI are added only when non-null, the URI as a string.
         * CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top of the task, and
         * NEW_TASK allows a start from a non-activity context.
         */
        fun createIntent(context: Context, notificationText: String, notificationId:Long?, uri: Uri?): Intent {

            val launcherIntent = Intent(context, StartActivity::class.java)

            launcherIntent.putExtra("INTENT_EXTRA_NOTIFICATION_TEXT", notificationText)

            notificationId?.let {
                launcherIntent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", it)
            }

            uri?.let {
                launcherIntent.putExtra("INTENT_EXTRA_NOTIFICATION_URI", it.toString())
            }

            launcherIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    or Intent.FLAG_ACTIVITY_NEW_TASK)

            return launcherIntent
        }

    }
}
