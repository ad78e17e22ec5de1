/*
 * Shows a login screen that resolves a reference code, either typed into the form or passed in at
 * launch, to an itinerary or an inspiration, then opens the matching screen or returns the
 * itinerary id to the caller. The companion object builds the launch intents and the result
 * intent, and reads the result back. onCreate reads the extras, and setupLayout then picks a
 * back-arrow layout (result mode) or a drawer layout; it may also start lookupItinerary at once
 * when a code was passed in. lookupItinerary tries ItineraryRepository.findItinerary, then the
 * inspiration manager, and only then the asynchronous request in sendRemoveInfo, whose
 * subscription is held in disposables and cleared in onDestroy. Errors reach reportError, which
 * maps them to a dialog and, for a launch-time code, falls back to the held itinerary or to the
 * login form.
 */
package galsatia.pgs.com.galsatia.features.login

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import com.appex.audley.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.drawer.DrawerAdapter
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.holders.InspirationHolder
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.components.network.retrofit.GalsatiaApiException
import galsatia.pgs.com.galsatia.features.faq.FaqTermsAboutActivity
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.notifications.badge.BadgeManager
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.features.settings.view.SettingsActivity
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.utils.LocaleUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler
import galsatia.pgs.com.galsatia.utils.ui.toolbar.ToolbarHelper

/**
 * Has two modes, chosen by EXTRA_LOGIN_TO_NEXT_ITINERARY: result mode, which returns an itinerary
 * id to the caller, and drawer mode, which opens the next screen itself.
 */
class StandardLoginActivity : BaseActivity() {

    /**
     * The keys are private, so callers must use these helpers both to build the launch and result
     * intents and to read the result intents back.
     */
    companion object Navigator {
        private const val EXTRA_LOGIN_TO_NEXT_ITINERARY = "EXTRA_LOGIN_TO_NEXT_ITINERARY"
        private const val EXTRA_NEW_ITINERARY_LOGIN = "EXTRA_NEW_ITINERARY_LOGIN"
        private const val INTENT_EXTRA_NOTIFICATION_TEXT = "INTENT_EXTRA_NOTIFICATION_TEXT"
        private const val INTENT_EXTRA_NOTIFICATION_ID = "INTENT_EXTRA_NOTIFICATION_ID"
        private const val INTENT_EXTRA_NOTIFICATION_URI = "INTENT_EXTRA_NOTIFICATION_URI"
        private const val EXTRA_ITINERARY_ID = "EXTRA_ITINERARY_ID"
        private const val EXTRA_FIRST_LOAD = "EXTRA_FIRST_LOAD"
        private const val IS_INSPIRATION = "IS_INSPIRATION"
        private const val EXTRA_INSPIRATION_REF_CODE = "INSP_REF_CODE"
        /**
         * REQUEST_LOGIN is the request code that launchForResult passes to startActivityForResult,
         * and LOCATION_PERMISSIONS_REQUEST tags the permission request made in
         * requestLocationPermission.
         */
        private const val REQUEST_LOGIN = 415
        private const val LOCATION_PERMISSIONS_REQUEST = 555

        fun launch(activity: Activity, refCode: String? = null) {
            val intent = Intent(activity, StandardLoginActivity::class.java)
            // Clearing the task leaves this as the only activity in the new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // A null refCode makes the safe call yield null, which does not equal false, so the
            // extra is added only for a non-empty code: null and "" are skipped, while "AB-12" is
            // added.
            if (refCode?.isNullOrEmpty() == false) {
                intent.putExtra(EXTRA_NEW_ITINERARY_LOGIN, refCode)
            }
            activity.startActivity(intent)
        }

        fun launchWithNotification(activity: Activity, notificationText: String, notificationId: Long?, notificationUri: String?) {
            val intent = Intent(activity, StandardLoginActivity::class.java).apply {
                putExtra(INTENT_EXTRA_NOTIFICATION_TEXT, notificationText)
                // The id and uri are written only when given, so a reader finds them absent rather
                // than holding null.
                if (notificationId != null) putExtra(INTENT_EXTRA_NOTIFICATION_ID, notificationId)
                if (notificationUri != null) putExtra(INTENT_EXTRA_NOTIFICATION_URI, notificationUri)
            }
            activity.startActivity(intent)
        }

        fun launchForResult(activity: Activity, loginToNextItinerary: Boolean) {
            val intent = Intent(activity, StandardLoginActivity::class.java)
            intent.putExtra(EXTRA_LOGIN_TO_NEXT_ITINERARY, loginToNextItinerary)
            // The caller gets the outcome under REQUEST_LOGIN, and the data intent comes from
            // createItineraryResult.
            activity.startActivityForResult(intent, REQUEST_LOGIN)
        }

        fun createItineraryResult(itineraryId: Int, firstLoad: Boolean): Intent {
            return Intent().apply {
                putExtra(EXTRA_ITINERARY_ID, itineraryId)
                putExtra(EXTRA_FIRST_LOAD, firstLoad)
                // IS_INSPIRATION is written explicitly as false so that isInspiration can tell
                // this result from createInspirationResult's.
                putExtra(IS_INSPIRATION, false)
            }
        }

        fun createInspirationResult(inspirationRefCode: String): Intent {
            return Intent().apply {
                putExtra(EXTRA_INSPIRATION_REF_CODE, inspirationRefCode)
                putExtra(IS_INSPIRATION, true)
            }
        }

        /**
         * A missing itinerary id reads as -1, and missing flags read as false.
         */
        fun getItineraryId(intent: Intent) : Int = intent.getIntExtra(EXTRA_ITINERARY_ID, -1)
        fun isInspiration(intent: Intent) : Boolean = intent.getBooleanExtra(IS_INSPIRATION, false)
        fun getInspirationRefCode(intent: Intent) : String = intent.getStringExtra(EXTRA_INSPIRATION_REF_CODE)
        fun isFirstLoad(intent: Intent) : Boolean = intent.getBooleanExtra(EXTRA_FIRST_LOAD, false)
    }

    lateinit var drawerLayout: DrawerLayout
    private var loginToNextItinerary: Boolean = false
    /**
     * Holds the subscription from sendRemoveInfo so that onDestroy can cancel it.
     */
    val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * When set, this code bypasses the form and is looked up instead of the typed one, until
     * reportError's OK handler clears it.
     */
    private var newItineraryRefCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_standard_login)

        // Injection runs before setupLayout, because setupLayout can call lookupItinerary straight
        // away.
        appComponent.inject(this)

        // Both values must be read before setupLayout, which chooses the layout and the first
        // action from them.
        loginToNextItinerary = intent.getBooleanExtra(EXTRA_LOGIN_TO_NEXT_ITINERARY, false)
        newItineraryRefCode = intent.getStringExtra(EXTRA_NEW_ITINERARY_LOGIN)

        setupLayout()
        setupKeyboardListener()

        // Runs only on first creation, so the permission prompt and the notification are not
        // repeated when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            requestLocationPermission()
            showNotificationFromIntent()
        }
    }

    override fun onResume() {
        super.onResume()
        trackScreen(R.string.ga_login_activity_name)
    }

    override fun onDestroy() {
        // clear disposes the pending request, so its callbacks no longer run against a destroyed
        // activity.
        disposables.clear()
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // In result mode the toolbar shows a back arrow, so home acts as back; in drawer mode,
        // home is left to the base class.
        if (item.itemId == android.R.id.home && loginToNextItinerary) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupLayout() {
        // Result mode builds a back-arrow toolbar and the form but no drawer, so drawerLayout
        // stays uninitialized here.
        if (loginToNextItinerary) {
            setContentView(R.layout.activity_standard_login)

            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)

            supportActionBar?.let { actionBar ->
                ToolbarHelper.setupBackToolbar(actionBar)
            }

            setupLoginViews()
            LoginViewStyler.styleLoginView(rootLayout)

            return
        }

        setContentView(R.layout.activity_standard_login_with_drawer)
        BadgeManager.clear(this)

        val leftDrawer = findViewById<ListView>(R.id.left_drawer)
        val leftDrawerHeader = findViewById<TextView>(R.id.left_drawer_header)
        val buildDateHolder = findViewById<TextView>(R.id.buildDateHolder)
        DrawerAdapter.styleDrawer(leftDrawer, leftDrawerHeader, buildDateHolder)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let { actionBar ->
            ToolbarHelper.setupDrawerToolbar(actionBar, toolbar)
        }

        // The drawer is built in both branches, but only the else branch sets up the form views,
        // so they stay uninitialized while a launch-time code is being looked up.
        if (newItineraryRefCode != null) {

            // a reference code was passed in: look it up right away instead of showing the login form
            setupDrawer()
            lookupItinerary()

        } else {
            setupDrawer()
            setupLoginViews()
            LoginViewStyler.styleLoginView(rootLayout)
        }
    }

    private fun setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout)

        val drawerButton = findViewById<View>(R.id.drawerButton)
        // The button is found nullably, so a layout without it simply gets no toggle; it opens the
        // drawer when it is closed and closes it otherwise.
        drawerButton?.setOnClickListener {
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START)
            } else {
                drawerLayout.closeDrawer(Gravity.START)
            }
        }

        val mDrawerList = findViewById<ListView>(R.id.left_drawer)
        val adapter = DrawerAdapter(this, true)
        mDrawerList.adapter = adapter
        // The fourth argument is the row id, which is matched against R.string ids. The settings
        // entry opens without closing the drawer, and an unmatched id does nothing.
        mDrawerList.setOnItemClickListener { _, _, _, menuItem ->
            when (menuItem.toInt()) {
                R.string.menu_about -> {
                    drawerLayout.closeDrawers()
                    FaqTermsAboutActivity.openAbout(this)
                }
                R.string.menu_faq -> {
                    drawerLayout.closeDrawers()
                    FaqTermsAboutActivity.openFaq(this)
                }
                R.string.menu_terms -> {
                    drawerLayout.closeDrawers()
                    FaqTermsAboutActivity.openTerms(this)
                }
                R.string.settings -> SettingsActivity.launch(this)
            }
        }
    }

    /**
     * Only setupLoginViews sets these, so any code that reads them must run after it; they stay
     * uninitialized when a launch-time code skips the form.
     */
    private lateinit var rootLayout: View
    private lateinit var scrollView: ScrollView
    private lateinit var footerViewContainer: View
    private lateinit var submitButton: TextView
    private lateinit var userIdEditText: EditText
    private lateinit var passwordEditText: EditText

    private fun setupLoginViews() {
        rootLayout = findViewById(R.id.login_root_layout)
        scrollView = findViewById(R.id.login_scroll_view)
        footerViewContainer = findViewById(R.id.login_footer_container)
        submitButton = findViewById(R.id.login_submit_button)
        userIdEditText = findViewById(R.id.login_user_id_edit_text)
        passwordEditText = findViewById(R.id.login_password_edit_text)

        setupTextWatchers()

        // A click toggles the soft keyboard and starts a lookup using the code built from the
        // fields.
        submitButton.setOnClickListener {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                    InputMethodManager.SHOW_IMPLICIT, 0)
            lookupItinerary()
        }

        // Stays disabled until updateSubmitButton, run by the text watchers, accepts the code.
        submitButton.isEnabled = false

        // This is only the starting state; the keyboard listener later shows and hides the footer,
        // guarded by the same check.
        if (LoginViewStyler.hasFooterText(this)) {
            footerViewContainer.visibility = View.VISIBLE
        } else {
            footerViewContainer.visibility = View.GONE
        }
    }

    private fun setupTextWatchers() {
        // One watcher serves both fields, so an edit to either one re-checks the whole code.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton()
            }
        }

        userIdEditText.addTextChangedListener(textWatcher)
        passwordEditText.addTextChangedListener(textWatcher)

        // Done or Enter moves focus to the password field, and returning false lets the default
        // editor handling continue.
        userIdEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null && KeyEvent.KEYCODE_ENTER == event.keyCode) {
                passwordEditText.requestFocus()
            }
            false
        }

        // Submits only when the button is enabled, so the keyboard cannot start a lookup with a
        // code the button would reject.
        passwordEditText.setOnEditorActionListener { _, actionId, event ->
            if ((actionId == EditorInfo.IME_ACTION_DONE || event != null && KeyEvent.KEYCODE_ENTER == event.keyCode) &&
                    submitButton.isEnabled) {
                submitButton.performClick()
            }
            false
        }
    }

    /**
     * In action mode only the password field matters. In a release build, "12" becomes "ACT-12"
     * (length 6, contains '-') and passes; in other builds, the typed text itself must contain '-'
     * and be longer than 4. Otherwise both fields must be filled: "AB" plus "12" gives "AB-12"
     * (length 5) and passes, while "A" plus "1" gives "A-1" (length 3) and fails.
     */
    private fun updateSubmitButton() {
        val refCode: String = getReferenceCode()
        if (LoginViewStyler.isAction()) {
            submitButton.isEnabled = passwordEditText.text.isNotEmpty() && refCode.contains('-') && refCode.length > 4
        } else {
            submitButton.isEnabled = userIdEditText.text.isNotEmpty() && passwordEditText.text.isNotEmpty() && refCode.length > 4
        }
    }

    /**
     * Reads the form fields, so it must not run when setupLoginViews was skipped; lookupItinerary
     * avoids that by preferring newItineraryRefCode.
     */
    private fun getReferenceCode() : String {
        return if (LoginViewStyler.isAction()) {
            if (LoginViewStyler.isReleaseBuild()) {
                "ACT-${passwordEditText.text}"
            } else {
                passwordEditText.text.toString()
            }
        } else {
            "${userIdEditText.text}-${passwordEditText.text}"
        }
    }

    private fun setupKeyboardListener() {
        val mainLayout = findViewById<FrameLayout>(R.id.login_root_layout)

        // Runs on every layout pass, so the footer follows the keyboard as it opens and closes.
        mainLayout.viewTreeObserver?.addOnGlobalLayoutListener {
            // A code passed at launch skips setupLoginViews, so there is no footer to move.
            if (!::footerViewContainer.isInitialized) return@addOnGlobalLayoutListener
            // The visible frame ends above the keyboard. For example, a root height of 2000 and a
            // frame bottom of 1200 give 800, which is above 0.15 × 2000 = 300, so the footer
            // hides; with the keyboard closed the gap is small and the footer shows again.
            val rectangle = Rect()
            mainLayout.getWindowVisibleDisplayFrame(rectangle)
            val rootViewHeight = mainLayout.rootView!!.height
            val keypadHeight: Double = (rootViewHeight - rectangle.bottom).toDouble()
            // the soft keyboard takes up more than 15% of the screen
            if (keypadHeight > rootViewHeight * 0.15) {
                hideFooter()
            } else {
                showFooter()
            }
        }
    }

    fun hideFooter() {
        // Both toggles check hasFooterText, so a footer that setupLoginViews hid for lack of text
        // is never made visible by the keyboard listener.
        if (LoginViewStyler.hasFooterText(this)) {
            footerViewContainer.visibility = View.GONE
        }
    }

    fun showFooter() {
        if (LoginViewStyler.hasFooterText(this)) {
            footerViewContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Kept in fields so that dismissDialogs can close whichever one is showing before the next
     * dialog appears.
     */
    private var noConnectionDialog: AlertDialog? = null
    private var progressDialog: ProgressDialog? = null

    private fun lookupItinerary() {
        // When offline, the lookup stops with a dialog and never shows the progress spinner.
        if (!baseApp.isConnected()) {
            noConnectionDialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.internet_required_dialog_title))
                    .setMessage(R.string.internet_required_dialog_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            return
        }

        // A code passed at launch is looked up as given; the form is not set up in that case.
        val refCode = newItineraryRefCode ?: getReferenceCode()
        showProgress(getString(R.string.checking_reference_number))

        // The first hit wins, checked in this order: findItinerary, then findInspiration, then the
        // request in sendRemoveInfo. A hit here finishes with firstLoad false.
        val itineraryLoaded = ItineraryRepository.findItinerary(applicationContext, refCode)
        if (itineraryLoaded != null) {
            finishWithItinerary(itineraryLoaded.id!!, false)
            // finish does not stop this method, so these lines still run and record the code as
            // last logged and most recent, flagged as an itinerary.
            itineraryLoaded.refNumber.apply {
                lastLoggedHolder.setLastLogged(this, false)
                rememberRecent(this, false)
            }
        } else {
            val inspirationLoaded = inspirationObservables.findInspiration(applicationContext, refCode)
            if (inspirationLoaded != null) {
                lookupInspiration(inspirationLoaded)
            } else {
                sendRemoveInfo(refCode)
            }
        }
    }

    private fun lookupInspiration(inspiration: Inspiration) {
        val referenceCode = inspiration.referenceCode
        // The inspiration is marked through the manager, recorded in history and last-logged state
        // flagged as an inspiration, and then opened as the main screen.
        inspirationObservables.markAsSeparate(this, inspiration)
        rememberRecent(referenceCode, true)
        lastLoggedHolder.setLastLogged(referenceCode, true)
        InspirationsActivity.openAsMain(this, referenceCode, false)
    }

    private fun sendRemoveInfo(refCode : String) {
        // The request uses the upper-cased code, so "ab-12" is sent as "AB-12"; the inspiration
        // branch below still records refCode as it was passed in.
        val refPrefix = refCode.uppercase()

        ItineraryRepository.getItinerary(applicationContext, refPrefix)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ErrorLoggingObserver<Itinerary>() {

                override fun onNext(value: Itinerary) {
                    handleItinerary(value)
                }

                override fun onError(e: Throwable) {
                    // The base observer's handling runs first, then reportError replaces the
                    // progress dialog with an error dialog.
                    super.onError(e)
                    reportError(e)
                }

                fun handleItinerary(itinerary: Itinerary) {

                    // A non-empty destination marks an itinerary; a null or empty destination
                    // routes to the inspiration branch.
                    if (itinerary.destination != null && itinerary.destination.isNotEmpty()) {
                        // an itinerary with a destination

                        val itineraryRefCode = itinerary.refNumber
                        lastLoggedHolder.setLastLogged(itineraryRefCode, false)
                        rememberRecent(itineraryRefCode, false)

                        sendAnalyticsEvent(
                            R.string.ga_event_category_login,
                            R.string.ga_event_action_itinerary_login,
                            { itinerary.refPrefix }
                        )

                        // firstLoad is true here, whereas the findItinerary hit in lookupItinerary
                        // passes false.
                        finishWithItinerary(itinerary.id!!, true)
                    } else {
                        // no destination: handled as an inspiration

                        val inspiration = itinerary.inspiration
                        val inspRefCode = inspiration.referenceCode
                        // Last-logged state gets the inspiration's own code, while the recent list
                        // gets the code that was looked up.
                        lastLoggedHolder.setLastLogged(inspRefCode, true)
                        rememberRecent(refCode, true)

                        sendAnalyticsEvent(
                            R.string.ga_event_category_login,
                            R.string.ga_event_action_inspiration_login,
                            { LocaleUtils.stripRegion(inspRefCode) }
                        )

                        InspirationsActivity.openAsMain(this@StandardLoginActivity, inspRefCode, false)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    // Adding the disposable here is what lets onDestroy cancel the request.
                    disposables.add(d)
                }
            })
    }

    private fun rememberRecent(s : String, isInspiration : Boolean) {
        // Moves the code to the most recent position of the reference history, together with its
        // inspiration flag.
        referenceHistoryService.moveToLastRecent(s, isInspiration)
    }

    private fun finishWithItinerary(itineraryId : Int, firstLoad : Boolean) {
        // Result mode hands the id back to the caller with RESULT_OK, and other launches start
        // MainActivity; both paths then close this screen.
        if (loginToNextItinerary) {
            Logger.logInfoWithTag(this.javaClass, "load next itinerary $itineraryId and animate = $firstLoad")
            setResult(Activity.RESULT_OK, Navigator.createItineraryResult(itineraryId, firstLoad))
        } else {
            Logger.logInfoWithTag(this.javaClass, "starting main activity for $itineraryId")
            MainActivity.start(this, itineraryId, firstLoad, false)
        }
        finish()
    }

    private fun showProgress(text: String) {
        // It cannot be cancelled by back or by an outside touch, so it stays until dismissDialogs
        // closes it or the activity ends.
        val dialog = ProgressDialog(this, R.style.AppAlertDialogStyle)
        dialog.apply {
            isIndeterminate = true
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setMessage(text)
        }
        // This must run before the field is reassigned, while progressDialog still points to the
        // previous spinner, so that both it and any no-connection dialog get dismissed.
        dismissDialogs()
        progressDialog = dialog

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            progressDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }

        progressDialog!!.show()
    }

    private fun dismissDialogs() {
        // Only dialogs that are currently showing are dismissed, so calling this with nothing open
        // does nothing.
        noConnectionDialog?.let { if (it.isShowing) it.dismiss() }
        progressDialog?.let { if (it.isShowing) it.dismiss() }
    }

    lateinit var itineraryHolder : InspirationHolder

    lateinit var inspirationObservables : InspirationManager

    /**
     * The default uses the unknown-error text as both title and message. API statuses are checked
     * in order, so 404, 406 and 410 get their own text before 300..599 catches the rest. For
     * example, 500 shows the backend problem text with no title, and a status outside that range
     * keeps the default.
     */
    private fun reportError(e: Throwable) {
        Logger.logException(e)

        var description = resources.getString(R.string.unknown_error)
        var title: String? = description
        if (e is GalsatiaApiException) {
            when (e.status) {
                404 -> {
                    description = resources.getString(R.string.not_recognized_error_message)
                    title = resources.getString(R.string.not_recognized_error_title)
                }
                406 -> {
                    description = resources.getString(R.string.itinerary_not_ready_error_message)
                    title = null
                }
                410 -> {
                    description = resources.getString(R.string.itinerary_removed_information_dialog_message)
                    title = null
                }
                in 300..599 -> {
                    description = resources.getString(R.string.backend_connection_problem)
                    title = null
                }
            }
        } else if (NetworkChecker.isConnectionError(e)) {
            description = resources.getString(R.string.backend_connection_problem)
            title = null
        } else if (e.message == "write failed: ENOSPC (No space left on device)") {
            description = resources.getString(R.string.out_of_memory_dialog_msg)
            title = resources.getString(R.string.out_of_memory_dialog)
        }

        // Closes the progress spinner before the error dialog appears.
        dismissDialogs()
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(description)
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (newItineraryRefCode != null) {
                        if (ItineraryHolder.getInstance(this).hasItinerary()) {
                            finishWithItinerary(ItineraryHolder.getInstance(this).itineraryId, false)
                        } else {
                            newItineraryRefCode = null
                            setupLoginViews()
                            LoginViewStyler.styleLoginView(rootLayout)
                        }
                    }
                }
                .show()
    }

    private fun requestLocationPermission() {
        if (newItineraryRefCode != null) {
            // no popup when a reference code was passed in
            return
        }
        // No need to request permissions if already granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            return
        }

        // A stored do-not-show-again choice, saved by the neutral button below, stops the prompt.
        // Yes requests both location permissions under LOCATION_PERMISSIONS_REQUEST, and No just
        // closes the dialog.
        if (!AppSettings.getInstance(this).shouldShowLocationPrompt()) {
            return
        }

        // Show a dialog asking the user to allow the location permission request
        AlertDialog.Builder(this)
                .setMessage(R.string.location_permission_question_dialog)
                .setNegativeButton(resources.getString(R.string.no), null)
                .setNeutralButton(resources.getString(R.string.location_permission_question_dialog_do_not_show_again)
                ) { _, _ -> AppSettings.getInstance(this).disableLocationPrompt() }
                .setPositiveButton(resources.getString(R.string.yes)
                ) { _, _ ->
                    ActivityCompat.requestPermissions(this@StandardLoginActivity,
                            arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION),
                            LOCATION_PERMISSIONS_REQUEST)
                }
                .show()
    }
}
