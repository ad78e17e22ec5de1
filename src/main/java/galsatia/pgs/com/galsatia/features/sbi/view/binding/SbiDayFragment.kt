/*
 * Shows one itinerary day: date, headline, linkified short info, a daily image and a button panel
 * whose buttons open details, accommodation, a day picker, a map dialog or the weather screen.
 * newInstance puts the day model and flags into arguments, onCreateView reads them and binds
 * views, and each onStart calls loadContent, whose Rx subscriptions onStop disposes. The host must
 * be both SbiActivity and ScrollCallback. From onCreate to onDestroy the fragment also hears
 * download progress broadcasts, which refresh the button panel, and DownloadError events, which
 * show a dialog.
 */
package galsatia.pgs.com.galsatia.features.sbi.view.binding

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.appex.audley.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.bottompanel.ButtonPanel
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.services.downloaders.model.DownloadError
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.features.maps.OfflineMapsDialogs
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel as SBIDayVM
import galsatia.pgs.com.galsatia.features.sbi.view.activity.SbiActivity
import galsatia.pgs.com.galsatia.features.weather.view.activity.WeatherItemActivity
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.utils.linkify.CustomClickURLSpan
import galsatia.pgs.com.galsatia.utils.linkify.LinkPatterns
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils
import galsatia.pgs.com.galsatia.utils.ui.dialog.DialogManager

class SbiDayFragment : Fragment(), Cloneable {
    companion object {
        /**
         * Packs the day model as a Serializable together with the three flags under fixed keys;
         * onCreateView reads the day, hideDays and hideJournal back under the same keys.
         */
        private fun createArguments(sbiDayVM: SBIDayVM, hideDays: Boolean, hideArrows: Boolean, hideJournal: Boolean): Bundle {
            val args = Bundle()
            args.putSerializable("ARG_SBI_DAY", sbiDayVM)
            args.putBoolean("ARG_HIDE_DAYS", hideDays)
            args.putBoolean("ARG_HIDE_ARROWS", hideArrows)
            args.putBoolean("ARG_HIDE_JOURNAL", hideJournal)
            return args
        }

        fun newInstance(sbiDayVM: SBIDayVM, hideDays: Boolean, hideArrows: Boolean, hideJournal: Boolean): SbiDayFragment {
            val args = createArguments(sbiDayVM, hideDays, hideArrows, hideJournal)
            val fragment = SbiDayFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Same as the four-flag factory, but ARG_HIDE_ARROWS is always stored as false.
         */
        fun newInstance(sbiDayVM: SBIDayVM, hideDays: Boolean, hideJournal: Boolean): SbiDayFragment {
            val args = createArguments(sbiDayVM, hideDays, false, hideJournal)
            val fragment = SbiDayFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts to it; called on each touch of the
     * scroll view.
     */
    interface ScrollCallback {
        fun onScrollTouched()
    }

    /**
     * Runs on the main thread. It closes any refresh dialog before showing the error dialog, and
     * needs the fragment to be attached because activity is dereferenced with !!.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadError(errorEvent: DownloadError) {
        DialogManager.getInstance().hideRefreshDialog()
        DialogManager.getInstance().showOneButtonDialog(
                getString(R.string.download_error_title),
                getString(R.string.download_error_please_refresh),
                null,
                null,
                activity!!)
    }

    /**
     * Both are the same host context, set in onAttach; a host that is not an SbiActivity
     * implementing ScrollCallback fails there with a ClassCastException.
     */
    lateinit var sbiActivity: SbiActivity
    lateinit var scrollViewCallback: ScrollCallback
    /**
     * Stays null until onCreateView reads it from arguments, and stays null for good if the
     * fragment was made without arguments.
     */
    var sbiDay: SBIDayVM? = null
        private set
    private var hideDays = false
    private var hideJournal = false

    lateinit var buttonPanel: ButtonPanel
    lateinit var dailyImage: ImageView

    private lateinit var initialSpace: View
    private lateinit var mainView: View
    private lateinit var headerContainerView: View
    private lateinit var descriptionContainerView: View
    private lateinit var bottomFadeGradientView: View
    private lateinit var shortInfoText: TextView
    private lateinit var headlineText: TextView
    private lateinit var dateTextView: TextView
    private lateinit var scrollView: ScrollView

    private var itinerary: Itinerary? = null

    @Inject
    lateinit var mapActivityStarter: OfflineMapsDialogs

    /**
     * Holds the Rx subscriptions started by loadContent and by the weather button; clear() in
     * onStop disposes them but leaves the container usable for the next onStart.
     */
    private val disposables = CompositeDisposable()
    /**
     * Registered in onCreate and unregistered in onDestroy. getItineraryId dereferences sbiDay, so
     * it relies on onCreateView having already read the day from arguments.
     */
    private val refreshReceiver = object : DownloadTaskManager.ProgressReceiver() {
        override fun onItineraryProgress() {
            context?.let { buttonPanel.updateButtonsFromTasks(it, 1) }
        }

        override fun getItineraryId(): Int {
            return sbiDay!!.itineraryId
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        sbiActivity = context as SbiActivity
        scrollViewCallback = context as ScrollCallback
    }

    /**
     * Injection runs first so mapActivityStarter is set before any button can use it; the
     * broadcast receiver and EventBus registration are undone in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity!!.application as BaseApp).appScopedComponent.inject(this)

        LocalBroadcastManager.getInstance(activity!!).registerReceiver(refreshReceiver, DownloadTaskManager.progressFilter)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_detail, container, false)
        // Without arguments nothing is bound and sbiDay stays null, so the later loadContent logs
        // an exception and returns before touching any unbound view.
        if (arguments == null) return view

        sbiDay = arguments!!.getSerializable("ARG_SBI_DAY") as SBIDayVM
        hideDays = arguments!!.getBoolean("ARG_HIDE_DAYS")
        hideJournal = arguments!!.getBoolean("ARG_HIDE_JOURNAL")

        bindViews(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Content is reloaded on every start because onStop drops the subscriptions that deliver
        // the image and itinerary.
        loadContent()
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (context != null)
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(refreshReceiver)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Makes Object.clone public through Cloneable, giving a shallow copy that shares the bound
     * views and the disposables container.
     */
    public override fun clone(): Any = super.clone()

    private fun bindViews(view: View) {
        buttonPanel = view.findViewById(R.id.buttonPanel)
        shortInfoText = view.findViewById(R.id.shortInfoText)
        dateTextView = view.findViewById(R.id.dateText)
        headlineText = view.findViewById(R.id.headlineText)
        dailyImage = view.findViewById(R.id.dailyImage)
        initialSpace = view.findViewById(R.id.initialSpace)
        mainView = view.findViewById(R.id.rootLayout)
        scrollView = view.findViewById(R.id.scroll_view)
        descriptionContainerView = view.findViewById(R.id.sbi_description_container_view)
        bottomFadeGradientView = view.findViewById(R.id.sbi_bottom_fade_gradient_view)
        headerContainerView = view.findViewById(R.id.sbi_header_container_view)
        // Must run after the panel is looked up; everything else here only caches view references
        // used by loadContent and layoutScrollContent.
        buttonPanel.runOnFirstLayout()
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    private fun loadContent() {
        if (sbiDay == null) {
            Logger.logException(Exception("wtf, no sbiday"))
            return
        }

        if (context != null) {
            buttonPanel.updateButtonsFromTasks(context!!, 1)
        }

        // INVISIBLE keeps the date's space in the layout, unlike GONE. With hidden days only the
        // subtitle shows; otherwise title "Rome" and subtitle "Arrival" give "Rome - Arrival", and
        // an empty subtitle gives just "Rome".
        if (hideDays) {
            dateTextView.visibility = View.INVISIBLE

            headlineText.text = sbiDay!!.subtitle
        } else {
            dateTextView.text = sbiDay!!.date + "\n"
            dateTextView.visibility = View.VISIBLE
            if (sbiDay!!.subtitle.isNullOrEmpty()) {
                headlineText.text = sbiDay!!.title
            } else {
                headlineText.text = sbiDay!!.title + " - " + sbiDay!!.subtitle
            }
        }
        // No short info hides the description block and its fade, makes header and panel
        // transparent and puts the gradient drawable on the root view, so the day shows no
        // description area.
        if (sbiDay!!.shortInfo.isNullOrEmpty()) {
            descriptionContainerView.visibility = View.GONE
            bottomFadeGradientView.visibility = View.GONE
            context?.let { ctx->
                headerContainerView.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.transparent))
                buttonPanel.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.transparent))
                ViewUtils.setBackgroundCompat(mainView, ContextCompat.getDrawable(ctx, R.drawable.gradient_main_activity))
            }
        } else {
            val spannableString = SpannableString(sbiDay!!.shortInfo)
            LinkPatterns.linkify(spannableString, object : CustomClickURLSpan.OnUrlClickListener {
                override fun onUrlClick(view: View, url: String) {
                    // Branches are tried in order, so a URL matching several patterns takes the
                    // first one. Mail and phone links become mailto: and tel: VIEW intents that go
                    // through the overridden startActivity, and a missing handler app is silently
                    // ignored.
                    when {
                        url.matches(Regex(LinkPatterns.webPattern)) -> WebViewActivity.launch(sbiActivity, url, "")
                        url.matches(Regex(LinkPatterns.emailPattern)) -> {
                            val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + url))
                            try { startActivity(emailIntent) } catch (e: ActivityNotFoundException) { }
                        }
                        url.matches(Regex(LinkPatterns.phonePattern)) -> {
                            val phoneIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url))
                            try { startActivity(phoneIntent) } catch (e: ActivityNotFoundException) { }
                        }
                    }
                }
            })
            shortInfoText.text = spannableString
            // LinkMovementMethod is needed for the click spans set by linkify to get touch events.
            shortInfoText.movementMethod = LinkMovementMethod.getInstance()
        }

        // With no daily image asset the itinerary's shared background is used: its observable
        // emits Glide request builders that are cast and loaded into dailyImage, and the
        // subscription is added to disposables so onStop cancels it.
        if (sbiDay!!.dailyImageAsset == null) {
            val itineraryHolder = ItineraryHolder.getInstance(context!!.applicationContext)
            itineraryHolder.getBackgroundImage().loadBackground(false).subscribe(
                    object : ErrorLoggingObserver<Any?>() {
                        override fun onNext(element: Any) {
                            @Suppress("UNCHECKED_CAST")
                            showImage(element as RequestBuilder<Drawable>)
                        }

                        private fun showImage(fileDrawableRequestBuilder: RequestBuilder<Drawable>) {
                            fileDrawableRequestBuilder.into(dailyImage)
                        }

                        override fun onSubscribe(disposable: Disposable) {
                            disposables.add(disposable)
                        }
                    })
        } else {
            // DiskCacheStrategy.ALL caches both the source and the transformed image;
            // Glide.with(this) ties the load to this fragment's lifecycle.
            val options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
            val fileDrawableRequestBuilder: RequestBuilder<Drawable> = Glide.with(this)
                    .load(sbiDay!!.dailyImageAsset!!.localPath)
                    .apply(options)

            fileDrawableRequestBuilder.into(dailyImage)
        }

        // The button panel is set up, and its listener attached, only once the itinerary arrives,
        // and again on every start.
        ItineraryHolder.getInstance(context!!).getItinerary().subscribe(object : ErrorLoggingSingleObserver<Any?>() {
            override fun onSuccess(`object`: Any) {
                showItinerary(`object` as Itinerary)
            }

            private fun showItinerary(itin: Itinerary) {
                buttonPanel.setupForSbiDay(context!!, sbiDay!!, hideJournal, itin)
                setupButtonPanelListener()
            }

            override fun onSubscribe(disposable: Disposable) {
                disposables.add(disposable)
            }

        })

        layoutScrollContent()
        // Returning false reports the touch as unconsumed, so the scroll view still scrolls after
        // the host is told.
        scrollView.setOnTouchListener { _, _ ->
            scrollViewCallback.onScrollTouched()
            false
        }
    }

    // VIEW intents carrying this app's own browser application id are not started
    override fun startActivity(intent: Intent) {
        val label = TextUtils.equals(intent.action, Intent.ACTION_VIEW) && TextUtils.equals(context!!.packageName,
                intent.getStringExtra("com.android.browser.application_id"))

        if (!label)
            super.startActivity(intent)
    }

    private fun layoutScrollContent() {
        scrollView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the sizing runs once per
                // loadContent, and it bails out if the fragment was detached by then.
                ViewUtils.removeLayoutListener(scrollView, this)

                if (!isAdded || activity == null) return

                val widthSpec = View.MeasureSpec.makeMeasureSpec(scrollView.measuredWidth, View.MeasureSpec.AT_MOST)
                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY)
                // Example: a 1800px scroll view at density 3.0 loses the two measured text heights
                // and 300px for the 100dp, so the spacer gets 1800 minus both heights minus 300.
                var freeSpace = scrollView.measuredHeight

                headlineText.measure(widthSpec, heightSpec)
                freeSpace -= headlineText.measuredHeight

                dateTextView.measure(widthSpec, heightSpec)
                freeSpace -= dateTextView.measuredHeight

                // The initial space takes the visible height minus headline, date and a 100dp margin
                freeSpace -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()

                val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, freeSpace)
                // The spacer's height pushes the rest of the content down; a full-width
                // LinearLayout parameter is set, so the spacer must sit in a LinearLayout.
                initialSpace.layoutParams = params
            }
        })
    }

    private fun setupButtonPanelListener() {
        buttonPanel.setButtonPanelListener(object : ButtonPanel.ButtonPanelListener {
            // Tags 0 and 1 prefer a non-empty URL, then the PDF asset, else show a toast; the
            // analytics event is sent in every one of these cases, the toast included. Tag 2
            // selects the day, tag 3 opens the map dialog centred on the day's location if it has
            // one, tag 4 checks the weather first.
            override fun onButtonClick(tag: Int) {
                when (tag) {
                    0 -> {
                        val detailsUrl = sbiDay!!.detailsUrl
                        val title = getString(R.string.details)
                        if (detailsUrl.isNullOrEmpty()) {
                            if (sbiDay!!.detailsAsset != null)
                                sbiActivity.openAsset(sbiDay!!.detailsAsset!!, title)
                            else
                                Toast.makeText(context,
                                        getString(R.string.pdf_error),
                                        Toast.LENGTH_SHORT).show()
                        } else
                            sbiActivity.openUrl(detailsUrl!!, title)

                        sbiActivity.sendAnalyticsEvent(
                                R.string.ga_event_category_sbi,
                                R.string.ga_event_action_sbi_details_opened,
                                { "${itinerary?.refPrefix}, Day ${sbiDay!!.dayNumber}" })
                    }
                    1 -> {
                        val accommodationUrl = sbiDay!!.accommodationUrl
                        val title = getString(R.string.accommodation)
                        if (accommodationUrl.isNullOrEmpty()) {
                            if (sbiDay!!.accommodationAsset != null)
                                sbiActivity.openAsset(sbiDay!!.accommodationAsset!!, title)
                            else
                                Toast.makeText(context,
                                        getString(R.string.pdf_error),
                                        Toast.LENGTH_SHORT).show()
                        } else
                            sbiActivity.openUrl(accommodationUrl!!, title)

                        sbiActivity.sendAnalyticsEvent(
                                R.string.ga_event_category_sbi,
                                R.string.ga_event_action_sbi_accommodation_opened,
                                { "${itinerary?.refPrefix}, Day ${sbiDay!!.dayNumber}" })
                    }
                    2 -> sbiActivity.selectDay(sbiDay!!.dayNumber!!)
                    3 -> {
                        if (sbiDay!!.location == null)
                            mapActivityStarter.showMapDialog(activity!!, sbiDay!!.itineraryId)
                        else
                            mapActivityStarter.showMapDialog(activity!!, sbiDay!!.itineraryId, sbiDay!!.location!!.id)
                    }
                    4 -> {
                        // Fetches the itinerary again on each weather tap so the freshness check
                        // uses its current weatherUpdateDate; the subscription is tracked like the
                        // others.
                        ItineraryHolder.getInstance(context!!).getItinerary().subscribe(object : ErrorLoggingSingleObserver<Any?>() {
                            override fun onSuccess(`object`: Any) {
                                val itin = `object` as Itinerary
                                checkWeather(itin)
                            }

                            fun checkWeather(itin: Itinerary) {
                                // Weather data counts as outdated five days after weatherUpdateDate
                                val fiveDaySpan = 1000L * 60L * 60L * 24L * 5L
                                val lastUpdateTimestamp = itin.weatherUpdateDate
                                val thresholdPassed =
                                    lastUpdateTimestamp + fiveDaySpan <= System.currentTimeMillis()

                                if (thresholdPassed) {
                                    DialogManager.getInstance().showOneButtonDialog(
                                            getString(R.string.no_weather_dialog),
                                            getString(R.string.no_weather_dialog_msg),
                                            getString(R.string.ok),
                                            null,
                                            activity!!)
                                } else {
                                    showWeather()
                                }
                            }

                            override fun onSubscribe(disposable: Disposable) {
                                disposables.add(disposable)
                            }
                        })
                    }
                }
            }
        })
    }

    /**
     * Does nothing when the day has no weather. Otherwise it needs a location with an id, and it
     * passes the daily image path as background only when that path is non-empty.
     */
    fun showWeather() {
        if (sbiDay!!.weather != null) {
            if (sbiDay!!.dailyImageAsset != null && !TextUtils.isEmpty(sbiDay!!.dailyImageAsset!!.localPath)) {
                WeatherItemActivity.startWithBackground(sbiActivity, sbiDay!!.location!!.id!!,
                        sbiDay!!.location!!.name, sbiDay!!.itineraryId,
                        sbiDay!!.dailyImageAsset!!.localPath)
            } else {
                WeatherItemActivity.start(sbiActivity, sbiDay!!.location!!.id!!,
                        sbiDay!!.location!!.name, sbiDay!!.itineraryId)
            }
        }
    }
}
