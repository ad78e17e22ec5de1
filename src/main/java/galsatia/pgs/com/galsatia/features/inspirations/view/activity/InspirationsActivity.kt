/*
 * Shows one inspiration as a pager of overlays, with a horizontal names bar that stays in step
 * with the pager. The inspiration is loaded from the local database by the reference code in the
 * launch intent. onCreate reads the intent extras, stores the inspiration in both this activity
 * and the injected InspirationHolder, and picks the child or home layout. It then loads overlays
 * on a background thread and may start a refresh. Arrow taps, name-bar taps and refresh results
 * arrive as EventBus events, which reach the activity only between onResume and onPause. The home
 * variant also gets a navigation drawer with a notification badge, and the companion object builds
 * every launch intent.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.support.v7.widget.LinearSnapHelper
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.appex.audley.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.drawer.DrawerAdapter
import galsatia.pgs.com.galsatia.components.holders.InspirationHolder
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.components.services.refresh.ItineraryRefreshService
import galsatia.pgs.com.galsatia.components.services.refresh.events.InspirationUpdateEvent
import galsatia.pgs.com.galsatia.features.faq.FaqTermsAboutActivity
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.inspirations.InspirationInteractor
import galsatia.pgs.com.galsatia.features.inspirations.detail.ArrowClickEvent
import galsatia.pgs.com.galsatia.features.inspirations.detail.NameBarEvent
import galsatia.pgs.com.galsatia.features.inspirations.model.Overlay
import galsatia.pgs.com.galsatia.features.inspirations.namesbar.CenteringRecyclerView
import galsatia.pgs.com.galsatia.features.inspirations.namesbar.NameBarAdapter
import galsatia.pgs.com.galsatia.features.inspirations.namesbar.NameBarItem
import galsatia.pgs.com.galsatia.features.inspirations.view.custom.NonSwipeableViewPager
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.OverlayFragment
import galsatia.pgs.com.galsatia.features.inspirations.view.pager.OverlayPagerAdapter
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.notifications.view.NotificationsActivity
import galsatia.pgs.com.galsatia.features.settings.view.SettingsActivity
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivity
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.itinerary.NotificationLoader
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.utils.LocaleUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.dialog.DialogManager
import galsatia.pgs.com.galsatia.utils.ui.toolbar.ShareImageHelper
import galsatia.pgs.com.galsatia.utils.ui.toolbar.ToolbarHelper

/**
 * Implements OnItemClickListener so the drawer list can send its clicks to onItemClick. The
 * nullable view fields stay null until bindViews runs after setContentView.
 */
class InspirationsActivity : BaseActivity(), AdapterView.OnItemClickListener {

    /**
     * Filled by bindViews. findViewById gives null for an id missing from the chosen layout, which
     * is why drawerLayout and drawerList are null-checked before use.
     */
    private var drawerButton: ImageView? = null
    private var inspirationNameView: TextView? = null
    private var shareButton: ImageView? = null
    private var toolbar: Toolbar? = null
    private var viewPager: NonSwipeableViewPager? = null
    private var drawerHeader: TextView? = null
    private var namesBar: CenteringRecyclerView? = null
    private var drawerList: ListView? = null
    private var buildDateView: TextView? = null
    private var navigationView: NavigationView? = null
    private var drawerLayout: DrawerLayout? = null
    private var contactButton: Button? = null
    private var inspirationContent: RelativeLayout? = null

    /**
     * Holds the subscriptions from loadOverlays and observeNotificationBadge, so it must be
     * assigned before setupDrawer and loadOverlays run; onCreate does this.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Holds the value returned by calculateLogoTopMargin and is passed to OverlayPagerAdapter in
     * setOverlays. calculateLogoMargin must therefore run before overlays are delivered.
     */
    private var initialPage: Int = 0
    /**
     * Set by loadInspiration. onCreate requires a stored match for the reference code, because
     * loadOverlays is called with inspiration!!.id.
     */
    private var inspiration: Inspiration? = null
    private var namesBarAdapter: NameBarAdapter? = null

    /**
     * Selects the layout and the toolbar mode. It defaults to true when the extra is absent, so
     * only the openAsMain launchers produce the drawer variant.
     */
    private var isChild: Boolean = false
    /**
     * Ensures the notification text from the intent is shown at most once, even across recreation,
     * because it is saved in onSaveInstanceState.
     */
    private var notificationShown: Boolean = false

    /**
     * Shared holder of the current inspiration. loadInspiration writes to it; the contact,
     * refresh, drawer and update paths read from it rather than from the local field.
     */
    @Inject
    lateinit var mInspirationHolder: InspirationHolder

    @Inject
    lateinit var mInspirationInteractor: InspirationInteractor

    /**
     * Assigned only in setOverlays. jumpListener, nameBarClickListener and sendEmail read it, so
     * they need overlays to have arrived first.
     */
    protected lateinit var mOverlayAdapter: OverlayPagerAdapter
    /**
     * Makes the names bar settle on one item. It is attached to the bar and also set as the bar's
     * fling listener.
     */
    protected lateinit var snapHelper: LinearSnapHelper
    private var dbUpgrade: Boolean = false
    /**
     * Created only in the home variant. Badge updates call it with ?. and do nothing when it is
     * null.
     */
    private var drawerAdapter: DrawerAdapter? = null

    /**
     * Injection comes first because loadInspiration writes to mInspirationHolder. The inspiration
     * is loaded before setContentView so that setupToolbar and the analytics labels can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as BaseApp).appScopedComponent.inject(this)
        val intent = intent
        // Without the extra this defaults to true, which gives the child layout without a drawer.
        isChild = intent.getBooleanExtra("IS_CHILD", true)
        var mDoRefresh = intent.getBooleanExtra("DO_REFRESH", true)
        val inspirationId = intent.getStringExtra("ref_number")

        if (savedInstanceState != null) {
            // after a restore, refresh only if it was not done before
            mDoRefresh = !savedInstanceState.getBoolean("DID_REFRESH", true)
            notificationShown = savedInstanceState.getBoolean("EXTRA_IS_SINGLE_NOTIFICATION_FROM_INTENT_SHOWED", false)
        }
        // Fills both the local field and the holder before any view exists.
        loadInspiration(this, inspirationId)
        if (isChild) {
            setContentView(R.layout.activity_inspirations_child)
        } else {
            setContentView(R.layout.activity_inspirations_home)
        }
        bindViews()
        // A new CompositeDisposable is created on each onCreate. onPause clears it, which
        // disposes current subscriptions but still accepts ones added later.
        compositeDisposable = CompositeDisposable()

        setSupportActionBar(toolbar)
        setupToolbar()

        // Shares an image made from inspirationContent, then logs a share event labelled with the
        // region-stripped reference code. If inspiration is null, the label is null.
        shareButton!!.setOnClickListener {
            ShareImageHelper.shareView(this@InspirationsActivity, inspirationContent!!)
            sendAnalyticsEvent(R.string.ga_event_category_share,
                    R.string.ga_event_action_share_inspiration,
                    { itinerary -> inspiration?.let { LocaleUtils.stripRegion(it.referenceCode) } })
        }

        dbUpgrade = getIntent().getBooleanExtra("DB_UPGRADE", false)

        // The drawer toggle, scrim and drawer setup apply only to the home variant.
        if (!isChild) {
            drawerButton!!.setOnClickListener {
                // Pressing the button toggles the drawer: it opens when closed and closes when
                // open.
                if (!drawerLayout!!.isDrawerOpen(Gravity.START)) {
                    drawerLayout!!.openDrawer(Gravity.START)
                } else {
                    drawerLayout!!.closeDrawer(Gravity.START)
                }
            }

            if (drawerLayout != null) {
                // A transparent scrim leaves the content behind the open drawer undimmed.
                drawerLayout!!.setScrimColor(Color.TRANSPARENT)
            }
            setupDrawer()
        }

        // The names bar scrolls horizontally. With the snap helper below, a scroll or fling ends
        // with one item snapped into place.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(namesBar)
        namesBar!!.setOnFlingListener(snapHelper)
        namesBar!!.setLayoutManager(linearLayoutManager)

        // Must come before loadOverlays, because setOverlays passes initialPage into the pager
        // adapter.
        calculateLogoMargin(this)
        // Starts the asynchronous overlay load. The names bar and the pager are filled only when
        // onNext runs on the main thread.
        loadOverlays(this, inspiration!!.id)

        // Starts a background refresh; its result comes back as an InspirationUpdateEvent.
        if (mDoRefresh) {
            refreshCurrentInspiration(this)
        }

        // Analytics are sent only on a fresh creation, not after recreation. The page-viewed label
        // takes the title of the first element of overlayRows and always reports page 1.
        if (savedInstanceState == null) {
            sendAnalyticsEvent(R.string.ga_event_category_inspirations,
                    R.string.ga_event_action_inspirations_opened,
                    { itinerary -> LocaleUtils.stripRegion(this@InspirationsActivity.inspiration!!.referenceCode) })

            sendAnalyticsEvent(R.string.ga_event_category_inspirations,
                    R.string.ga_event_action_inspirations_page_viewed,
                    { itinerary -> LocaleUtils.stripRegion(this@InspirationsActivity.inspiration!!.referenceCode) + ", " + "Section: " + this@InspirationsActivity.inspiration!!.overlayRows.toMutableList()[0].title + ", " + "Page: 1" })
        }
    }


    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        trackScreen(R.string.ga_inspirations_activity_name)

        val notificationText: CharSequence? = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_TEXT")
        // The intent's notification text is shown once; on every other resume, unread
        // notifications are checked instead.
        if (!notificationText.isNullOrEmpty() && !notificationShown) {
            notificationShown = true
            showNotificationFromIntent()
        } else {
            checkUnreadNotifications()
        }
    }

    /**
     * Returns null until setupDrawer runs, and stays null in the child variant.
     */
    fun getDrawerAdapter(): DrawerAdapter? {
        return drawerAdapter
    }

    fun getDrawerLayout(): DrawerLayout? {
        return drawerLayout
    }

    fun getInspirationContent(): RelativeLayout? {
        return inspirationContent
    }

    /**
     * Returns this activity's copy, which loadInspiration keeps equal to
     * mInspirationHolder.inspiration.
     */
    fun getInspiration(): Inspiration? {
        return inspiration
    }

    private fun setInitialPage(initialPage: Int) {
        this.initialPage = initialPage
    }

    /**
     * Unregistering balances the register call in onResume. EventBus throws if an already
     * registered subscriber registers again, so the two calls must stay paired.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        compositeDisposable.clear()
    }

    /**
     * DID_REFRESH is saved as true whether or not a refresh actually ran.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("DID_REFRESH", true)
        outState.putBoolean("EXTRA_IS_SINGLE_NOTIFICATION_FROM_INTENT_SHOWED", notificationShown)
    }

    /**
     * Must run after setContentView. contactButton is dereferenced with !!, so both layouts must
     * contain R.id.contactButton.
     */
    private fun bindViews() {
        drawerButton = findViewById(R.id.drawerButton)
        inspirationNameView = findViewById(R.id.inspirationsName)
        shareButton = findViewById(R.id.shareButton)
        toolbar = findViewById(R.id.toolbar)
        viewPager = findViewById(R.id.viewPager)
        drawerHeader = findViewById(R.id.left_drawer_header)
        namesBar = findViewById(R.id.overlayNamesBar)
        drawerList = findViewById(R.id.left_drawer)
        buildDateView = findViewById(R.id.buildDateHolder)
        navigationView = findViewById(R.id.navigation_view)
        drawerLayout = findViewById(R.id.navDrawer)
        contactButton = findViewById(R.id.contactButton)
        inspirationContent = findViewById(R.id.inspirationContent)

        contactButton!!.setOnClickListener {
            sendAnalyticsEvent(R.string.ga_event_category_contact,
                    R.string.ga_event_action_contact_us_clicked,
                    { itinerary -> inspiration?.let { LocaleUtils.stripRegion(it.referenceCode) } })

            // With no SIM, the email client opens directly. Otherwise a dialog lets the user
            // choose between calling and emailing.
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // Reads the holder's inspiration, not the local field; loadInspiration keeps the two
            // equal.
            val inspiration = mInspirationHolder.inspiration
            if (tm.simState == android.telephony.TelephonyManager.SIM_STATE_ABSENT) {
                sendEmail(inspiration)
            } else {
                val builder = AlertDialog.Builder(this@InspirationsActivity)
                builder.setTitle(getString(R.string.contact_us_inspiration))
                builder.setPositiveButton("Call", DialogInterface.OnClickListener { di, i -> dialPhone(inspiration) })
                builder.setNegativeButton("Send E-mail", DialogInterface.OnClickListener { di, i -> sendEmail(inspiration) })
                builder.create().show()
            }
        }

    }

    /**
     * The subject is the menu label, a dash and the title of the current pager page. For example,
     * "Rome" and "Day 1" give "Rome-Day 1". A missing email app raises ActivityNotFoundException,
     * which is caught, so the tap then does nothing.
     */
    private fun sendEmail(inspiration: Inspiration?) {
        Logger.logDebug(javaClass, "send email clicked")
        sendAnalyticsEvent(R.string.ga_event_category_contact,
                R.string.ga_event_action_contact_us_mail,
                { itinerary -> getInspiration()?.let { LocaleUtils.stripRegion(it.referenceCode) } })
        val emailAddress = inspiration!!.contactEmail
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null))
        val subjectBuilder = StringBuilder(inspiration.menuLabel)
        subjectBuilder.append("-")
        // Needs mOverlayAdapter, so it works only after overlays have loaded.
        subjectBuilder.append(mOverlayAdapter.getOverlayTitle(viewPager!!.currentItem))
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectBuilder.toString())
        try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
     */
    private fun dialPhone(inspiration: Inspiration?) {
        Logger.logDebug(javaClass, "call clicked")
        sendAnalyticsEvent(R.string.ga_event_category_contact,
                R.string.ga_event_action_contact_us_phone,
                { itinerary -> getInspiration()?.let { LocaleUtils.stripRegion(it.referenceCode) } })

        val phoneNumber = inspiration!!.contactPhoneNumber
        val intent = Intent(Intent.ACTION_DIAL)
        // Adds the scheme only when it is absent. For example, "0123" becomes "tel:0123", and
        // "tel:0123" stays as it is.
        intent.data = Uri.parse(if (!phoneNumber.contains("tel:")) "tel:$phoneNumber" else phoneNumber)
        try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
    }

    /**
     * The toolbar is left untouched when no inspiration was found.
     */
    private fun setupToolbar() {
        if (inspiration != null) {
            ToolbarHelper.setupTitleToolbar(supportActionBar, toolbar,
                    inspiration!!.menuLabel, isChild)
        }
    }

    /**
     * Counts notifications on the io scheduler and updates the badge on the main thread. A count
     * above 0 shows the badge; 0 hides it.
     */
    private fun observeNotificationBadge(context: Context) {
        NotificationLoader.countNotifications(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Int>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(integer: Int) {
                        if (integer > 0) {
                            drawerAdapter?.showNotifications()
                        } else {
                            drawerAdapter?.hideNotifications()
                        }
                    }
                })
    }

    /**
     * Order matters: the adapter is created and styled first, then the badge is counted against
     * it, and finally the drawer is forced closed.
     */
    private fun setupDrawer() {
        drawerAdapter = DrawerAdapter(this, false)
        if (drawerList != null) {
            drawerList!!.adapter = drawerAdapter
            drawerList!!.onItemClickListener = this
        }
        val titleView = findViewById<TextView>(R.id.left_drawer_header)
        val versionView = findViewById<TextView>(R.id.buildDateHolder)

        DrawerAdapter.styleDrawer(drawerList, titleView, versionView)

        observeNotificationBadge(this)
        closeDrawer()
    }

    /**
     * Handles only successful results for request codes 415 and 9882. 9882 is the code onItemClick
     * uses for SavedTripsActivity.
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?) {

        if ((requestCode == 415
                        || requestCode == 9882)
                && resultCode == Activity.RESULT_OK) {

            // A successful result without data is logged and ignored.
            if (data == null) {
                Logger.logException(Exception("no result data"))
                return
            }

            // If the chosen trip is an inspiration, it opens as a new main-mode instance, and this
            // activity is not finished.
            if (StandardLoginActivity.isInspiration(data)) {
                val refCode = StandardLoginActivity.getInspirationRefCode(data)
                openAsMain(this@InspirationsActivity, refCode, false)
                Logger.logException(Exception("OPENED FROM INSPIRATIONS RESULT"))
            } else {
                val itineraryId = StandardLoginActivity.getItineraryId(data)
                // getItineraryId returns -1 when there is no usable id. That case clears the
                // stored itinerary id and returns to login.
                if (itineraryId != -1) {
                    val isAnimated = StandardLoginActivity.isFirstLoad(data)
                    Logger.logDebug(javaClass, "have result and starting $itineraryId animated=$isAnimated")
                    // finish is called before the next activity starts, so this screen is not left
                    // on the back stack.
                    finish()
                    MainActivity.start(this@InspirationsActivity, itineraryId, isAnimated, false)
                } else {
                    val itineraryHolder = ItineraryHolder.getInstance(this)
                    itineraryHolder.clearItineraryId()
                    Logger.logException(Exception("wrong itineraryId, starting login activity"))
                    val intent = Intent(this, StandardLoginActivity::class.java)
                    finish()
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Shows the given message as a short toast.
     */
    fun sendRemoveInfo(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each call builds a new adapter, so a reload replaces every page instead of updating them in
     * place.
     */
    fun setOverlays(overlays: List<Overlay>) {
        mOverlayAdapter = OverlayPagerAdapter(supportFragmentManager, overlays, initialPage)
        viewPager!!.setAdapter(mOverlayAdapter)
    }

    private fun setInspiration(inspiration: Inspiration?) {
        this.inspiration = inspiration
    }

    /**
     * Moves the pager one overlay in the arrow's direction and ignores moves past either end. With
     * 5 overlays (last index 4) and the pager on 4, NEXT gives 5 and returns. Only when the new
     * fragment's current page differs from the event's position, or PREVIOUS is sent from position
     * 0, does PREVIOUS call goToPreviousPage, whose result becomes the reported page, while NEXT
     * calls goToFirstPage. Otherwise the reported page is 0. This handler uses EventBus's default
     * posting-thread mode.
     */
    @Subscribe
    fun jumpListener(endOfListEvent: ArrowClickEvent) {
        val direction = endOfListEvent.direction
        Logger.logDebug(javaClass, "Jump listener get event: " + direction)

        val lastObjectNumber = mOverlayAdapter.count - 1
        var newPosition = viewPager!!.currentItem

        if (direction === ArrowClickEvent.Direction.PREVIOUS) {
            newPosition--
        } else {
            newPosition++
        }

        if (newPosition < 0 || newPosition > lastObjectNumber) {
            return
        }

        viewPager!!.setCurrentItem(newPosition, true)
        // Gets the OverlayFragment for the new position so its arrows and inner page can be set to
        // match the move.
        val nextPageView = mOverlayAdapter.instantiateItem(viewPager!!, newPosition) as OverlayFragment
        val newPageNumber = nextPageView.currentPage
        nextPageView.updateArrowVisibility(newPageNumber)
        var newSectionPage = 0
        if (endOfListEvent.position != newPageNumber
                || direction === ArrowClickEvent.Direction.PREVIOUS && endOfListEvent.position == 0) {
            if (direction === ArrowClickEvent.Direction.PREVIOUS) {
                newSectionPage = nextPageView.goToPreviousPage()
            } else {
                nextPageView.goToFirstPage()
            }
        }
        // The direction flag tells the bar which way it is scrolling. The active item is then
        // marked to match the pager.
        namesBar!!.scrollToCenter(newPosition, direction === ArrowClickEvent.Direction.PREVIOUS)
        namesBarAdapter!!.setActiveItem(newPosition)

        // Reports newSectionPage, which is 0 unless goToPreviousPage supplied a page number.
        sendAnalyticsEvent(R.string.ga_event_category_inspirations,
                R.string.ga_event_action_inspirations_page_viewed,
                { itinerary ->
                    LocaleUtils.stripRegion(mInspirationHolder.referenceCode) + ", " +
                            "Section: " + mOverlayAdapter.getOverlayTitle(newPosition) + ", " +
                            "Page: " + newSectionPage
                })
    }

    /**
     * Jumps straight to the tapped overlay, resets that overlay to its first inner page, and
     * scrolls the bar from the old position to the new one. The position is not range-checked
     * here.
     */
    @Subscribe
    fun nameBarClickListener(nameBarEvent: NameBarEvent) {
        val nextObjectNumber = nameBarEvent.position
        val oldObjectNumber = viewPager!!.currentItem
        Logger.logDebug(javaClass, "Get name bar click event with position $nextObjectNumber")

        viewPager!!.setCurrentItem(nextObjectNumber, true)

        val newView = mOverlayAdapter.instantiateItem(viewPager!!, nextObjectNumber) as OverlayFragment

        newView.resetToFirstPage()
        namesBar!!.smoothScrollToCenter(nextObjectNumber, oldObjectNumber)
    }

    /**
     * Drawer item ids are compared against string resource ids, so each entry's id must be the
     * resource id of its label.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        when (id) {
            R.string.menu_load_holiday.toLong() -> {
                StandardLoginActivity.launchForResult(this@InspirationsActivity, true)
            }
            R.string.my_itineraries.toLong() -> {
                // The 9882 result is handled in onActivityResult.
                startActivityForResult(
                        SavedTripsActivity.createIntent(this@InspirationsActivity,
                                inspiration!!.referenceCode),
                        9882)
            }
            else -> onDrawerItemClicked(id, this)
        }
    }

    fun closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout!!.closeDrawers()
        }
    }

    /**
     * Rebuilds the toolbar and the overlays from the holder's inspiration after a successful
     * update.
     */
    fun reloadInspiration() {
        setupToolbar()
        loadOverlays(this, mInspirationHolder.inspiration!!.id)
    }

    /**
     * Shows the refresh dialog with the "checking update" text. It is hidden by
     * dismissUpdateDialog, through either the update event or the 5-second timer.
     */
    fun showCheckingUpdate() {
        val dialog = DialogManager.getInstance()
        dialog.showRefreshDialog(getString(R.string.inspirations_activity_checking_update), this, true)
    }

    fun dismissUpdateDialog() {
        DialogManager.getInstance().hideRefreshDialog()
    }

    /**
     * Ids are compared as Ints against string resources. The notifications and settings entries
     * leave the drawer open; every other entry closes it.
     */
    private fun onDrawerItemClicked(id: Long, context: Context) {
        Logger.logDebug(javaClass, "Drawer item clicked")
        when (id.toInt()) {
            R.string.menu_about -> {
                closeDrawer()
                FaqTermsAboutActivity.openAbout(context)
            }
            R.string.menu_faq -> {
                closeDrawer()
                FaqTermsAboutActivity.openFaq(context)
            }
            R.string.menu_refresh -> {
                // When offline, a toast appears instead and no refresh starts.
                if (!NetworkChecker.isConnected(context)) {
                    sendRemoveInfo(context.getString(R.string.no_connection))
                } else {
                    refreshCurrentInspiration(context)
                    sendAnalyticsEvent(R.string.ga_event_category_refresh,
                            R.string.ga_event_action_refresh_inspiration_manual,
                            { itinerary ->
                                mInspirationHolder.inspiration?.let { LocaleUtils.stripRegion(it.referenceCode) }
                            })
                }
                closeDrawer()
            }
            R.string.menu_terms -> {
                closeDrawer()
                FaqTermsAboutActivity.openTerms(context)
            }
            R.string.notifications -> {
                NotificationsActivity.startForInspiration(context, mInspirationHolder.inspiration!!.id)
            }
            R.string.settings -> {
                SettingsActivity.launch(context)
            }
            else -> closeDrawer()
        }
    }

    /**
     * Does nothing when offline. The dialog is dismissed after 5000 ms or when the update event
     * arrives, whichever comes first. The delay keeps it from staying up if no event arrives.
     */
    private fun refreshCurrentInspiration(context: Context) {
        if (!NetworkChecker.isConnected(context)) return
        showCheckingUpdate()
        Handler().postDelayed({ dismissUpdateDialog() }, 5000)
        Logger.logInfoWithTag(javaClass, "refreshing current inspiration")
        val inspirationRefCode = mInspirationHolder.inspiration!!.referenceCode
        ItineraryRefreshService.startRefreshAllFirstInspiration(this,
                inspirationRefCode, false)
    }

    /**
     * Writes the same result to the holder and to the local field, so both always agree.
     */
    private fun loadInspiration(context: Context, inspirationId: String) {
        Logger.logInfoWithTag(javaClass, "loading inspiration for refcode: $inspirationId")
        val inspiration = DatabaseManager.getInstance(context).inspirationDao.findByReferenceCode(inspirationId)
        mInspirationHolder.inspiration = inspiration
        setInspiration(inspiration)
    }

    /**
     * Stores the interactor's computed value as initialPage for the next setOverlays call.
     */
    private fun calculateLogoMargin(context: Context) {
        Logger.logDebug(javaClass, "calculating logo top margin")
        setInitialPage(mInspirationInteractor.calculateLogoTopMargin(context))
    }

    /**
     * Delivered on the main thread. Only an event for the current reference code reloads data and
     * closes the dialog, and overlays are rebuilt only when the refresh both succeeded and changed
     * something. The badge is recounted for every event, including events for other inspirations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInspirationUpdateEvent(event: InspirationUpdateEvent) {
        Logger.logDebug(javaClass, "Get broadcast for inspiration update in eventbus")
        if (event.refCode == mInspirationHolder.referenceCode) {
            loadInspiration(this, event.refCode)
            if (event.success && event.updated) {
                reloadInspiration()
            }
            dismissUpdateDialog()
        }
        observeNotificationBadge(this)
    }

    /**
     * Each emission rebuilds the names bar and then the pager from the same list, so the two
     * always have the same count and order.
     */
    private fun loadOverlays(context: Context, inspirationId: Int) {
        Logger.logDebug(javaClass, "Loading overlay adapter")
        mInspirationInteractor.getOverlays(context, inspirationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingObserver<List<Overlay>>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(overlays: List<Overlay>) {
                        val items = ArrayList<NameBarItem>()
                        for (overlay in overlays) {
                            // Every item starts with view type 1; setNameBarItems then changes the
                            // first one to 0.
                            items.add(NameBarItem(overlay.title, overlay.subtitle, 1))
                        }
                        setNameBarItems(items)
                        setOverlays(overlays)
                    }
                })
    }

    /**
     * The first item gets view type 0, so the list must be non-empty because [0] throws on an
     * empty list. The first call creates the adapter with the screen width in pixels; later calls
     * swap in the items and reattach the same adapter.
     */
    fun setNameBarItems(nameBarItems: MutableList<NameBarItem>) {
        nameBarItems[0].viewType = 0
        if (namesBarAdapter == null) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val screenWidth = displayMetrics.widthPixels
            namesBarAdapter = NameBarAdapter(nameBarItems, screenWidth, this)
            namesBar!!.setAdapter(namesBarAdapter)
        } else {
            namesBarAdapter!!.setItems(nameBarItems)
            namesBarAdapter!!.notifyDataSetChanged()
            namesBar!!.setAdapter(namesBarAdapter)
        }
    }

    /**
     * The four launchers differ only in IS_CHILD and in whether they add the notification extras.
     * The variants that take a nullable context do nothing when it is null.
     */
    companion object Launcher {

        fun openAsMain(context: Context?, refCode: String, doRefresh: Boolean) {
            if (context != null) {
                Logger.logInfoWithTag(javaClass, "opening inspiration as main, ref: $refCode, doRefresh: $doRefresh")
                val inspirationIntent = Intent(context, InspirationsActivity::class.java)
                inspirationIntent.putExtra("ref_number", refCode)
                inspirationIntent.putExtra("DO_REFRESH", doRefresh)
                inspirationIntent.putExtra("IS_CHILD", false)
                context.startActivity(inspirationIntent)
            }
        }

        /**
         * Unlike the other launchers, this one takes a non-null context and always starts the
         * activity.
         */
        fun openAsMainWithNotification(context: Context, refCode: String, doRefresh: Boolean,
                                       notificationText: String, id: Long?, uri: String?) {
            Logger.logInfoWithTag(javaClass, "opening inspiration as main, ref: $refCode, doRefresh: $doRefresh")
            val inspirationIntent = Intent(context, InspirationsActivity::class.java)
            inspirationIntent.putExtra("ref_number", refCode)
            inspirationIntent.putExtra("DO_REFRESH", doRefresh)
            inspirationIntent.putExtra("IS_CHILD", false)
            inspirationIntent.putExtra("INTENT_EXTRA_NOTIFICATION_TEXT", notificationText)
            // The optional notification id and uri are added only when they are non-null.
            if (id != null) {
                inspirationIntent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", id.toLong())
            }
            if (uri != null) {
                inspirationIntent.putExtra("INTENT_EXTRA_NOTIFICATION_URI", uri)
            }
            context.startActivity(inspirationIntent)
        }

        fun openAsChild(context: Context?, refCode: String, doRefresh: Boolean) {
            if (context != null) {
                Logger.logDebug(javaClass, "Opening inspiration as child, ref: $refCode, doRefresh: $doRefresh")
                val inspirationIntent = Intent(context, InspirationsActivity::class.java)
                inspirationIntent.putExtra("ref_number", refCode)
                inspirationIntent.putExtra("DO_REFRESH", doRefresh)
                inspirationIntent.putExtra("IS_CHILD", true)
                context.startActivity(inspirationIntent)
            }
        }

        fun openAsChildWithNotification(context: Context?,
                                        refCode: String,
                                        doRefresh: Boolean,
                                        notificationText: String,
                                        id: Long?,
                                        uri: String?) {
            if (context != null) {
                Logger.logDebug(javaClass, "Opening inspiration as child, ref: $refCode, doRefresh: $doRefresh")
                val inspirationIntent = Intent(context, InspirationsActivity::class.java)
                inspirationIntent.putExtra("ref_number", refCode)
                inspirationIntent.putExtra("DO_REFRESH", doRefresh)
                inspirationIntent.putExtra("IS_CHILD", true)
                inspirationIntent.putExtra("INTENT_EXTRA_NOTIFICATION_TEXT", notificationText)
                if (id != null) {
                    inspirationIntent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", id.toLong())
                }
                if (uri != null) {
                    inspirationIntent.putExtra("INTENT_EXTRA_NOTIFICATION_URI", uri)
                }
                context.startActivity(inspirationIntent)
            }
        }
    }
}
