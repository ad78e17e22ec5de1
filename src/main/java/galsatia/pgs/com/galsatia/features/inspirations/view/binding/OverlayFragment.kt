/*
 * Shows one overlay's inner pages in a swipeable pager, with left and right arrows that fade out
 * after a delay. newInstance packs the overlay and first/last flags into arguments, and
 * onViewCreated reads them to build the adapter, passing an id that survives saved state. An arrow
 * click moves within the pager; at either end it posts an ArrowClickEvent on EventBus instead.
 * Each page selection resets the arrows and sends an analytics event. The fragment registers on
 * EventBus in onCreate and unregisters in onDestroy.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.binding

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.appex.audley.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.holders.InspirationHolder
import galsatia.pgs.com.galsatia.features.inspirations.detail.ArrowClickEvent
import galsatia.pgs.com.galsatia.features.inspirations.detail.InspirationsHolder
import galsatia.pgs.com.galsatia.features.inspirations.model.Overlay
import galsatia.pgs.com.galsatia.features.inspirations.view.custom.SwipeViewPager
import galsatia.pgs.com.galsatia.features.inspirations.view.pager.InnerOverlayPagerAdapter
import galsatia.utils.LocaleUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class OverlayFragment : Fragment(), ViewPager.OnPageChangeListener {

    /**
     * trackPageViewed reads referenceCode from this, so it must be assigned before any page is
     * selected.
     */
    lateinit var inspirationHolder: InspirationHolder
    private var viewPager: SwipeViewPager? = null
    /**
     * True when this overlay is first in the outer sequence; the left arrow is hidden only on its
     * page 0.
     */
    private var firstPage: Boolean = false
    /**
     * True when this overlay is last; the right arrow is hidden only on its final inner page.
     */
    private var lastPage: Boolean = false
    private var overlay: Overlay? = null
    private var adapter: InnerOverlayPagerAdapter? = null

    private lateinit var leftArrow: View
    private lateinit var rightArrow: View

    private lateinit var leftArrowClickMargin: View
    private lateinit var rightArrowClickMargin: View

    private var arrowHideRunnable: Runnable? = null
    private var handler: Handler? = null

    /**
     * Set true when a hide animation starts and false on each page selection; while true, touch
     * events do not restart the hide.
     */
    private var animating = false

    /**
     * Zero means no id yet; onViewCreated either restores it from saved state or draws a random
     * one.
     */
    private var fragmentUid = 0L

    /**
     * Throws if read before bindViews has run.
     */
    val currentPage: Int
        get() = viewPager!!.currentItem

    fun goToFirstPage() {
        viewPager!!.setCurrentItem(0, false)
    }

    /**
     * Null-safe, unlike goToFirstPage, so it can be called before the view exists.
     */
    fun resetToFirstPage() {
        viewPager?.setCurrentItem(0, false)
    }

    // Jumps to the last inner page and returns its index.
    fun goToPreviousPage(): Int {
        val lastPageIndex = adapter!!.count - 1
        viewPager!!.setCurrentItem(lastPageIndex, false)
        return lastPageIndex
    }

    /**
     * Runs on the main thread; a touch fades the arrows at once, with no delay, unless a fade has
     * already started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInnerScrollViewTouch(event: InspirationsHolder) {
        if (!animating) {
            scheduleArrowHide()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity!!.application as BaseApp).appScopedComponent.inject(this)
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_overlay, container, false)
        bindViews(root)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments must come from newInstance; the overlay and its inners list must be non-null
        // or the !! calls throw.
        overlay = arguments!!.getParcelable(OVERLAY_ID)
        firstPage = arguments!!.getBoolean(OverlayFragment.FIRST)
        lastPage = arguments!!.getBoolean(OverlayFragment.LAST)
        if (savedInstanceState != null) {
            fragmentUid = savedInstanceState.getLong(F_UID)
        }
        // A new fragment keeps 0 and gets a random value here; after recreation, the saved value
        // is reused, so the adapter gets the same id.
        if (fragmentUid == 0L) {
            fragmentUid = UUID.randomUUID().mostSignificantBits
        }

        adapter = InnerOverlayPagerAdapter(childFragmentManager, overlay!!.inners!!, fragmentUid, overlay!!.mode)
        viewPager!!.adapter = adapter!!
        viewPager!!.setCurrentItem(0)
        Logger.logDebug(javaClass, "adapter size: " + adapter!!.count)
        viewPager!!.addOnPageChangeListener(this)
        // Arrow state for the first page is set directly, because the listener was attached only
        // after setCurrentItem(0).
        updateArrowVisibility(0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(F_UID, fragmentUid)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Returns to page 0 and detaches the listener before the fragment goes away.
        viewPager?.let {
            it.setCurrentItem(0, false)
            viewPager?.removeOnPageChangeListener(this)
        }

        EventBus.getDefault().unregister(this)
    }

    fun bindViews(v: View) {
        viewPager = v.findViewById(R.id.galleryViewPager)
        leftArrow = v.findViewById(R.id.leftArrow)
        leftArrowClickMargin = v.findViewById(R.id.left_arrow_click_margin)
        rightArrow = v.findViewById(R.id.rightArrow)
        rightArrowClickMargin = v.findViewById(R.id.right_arrow_click_margin)
        leftArrow.setOnClickListener { moveToPreviousPage() }
        leftArrowClickMargin.setOnClickListener { moveToPreviousPage() }
        rightArrow.setOnClickListener { moveToNextPage() }
        rightArrowClickMargin.setOnClickListener { moveToNextPage() }
    }

    /**
     * On page 0 it posts a PREVIOUS event carrying the current page; otherwise it steps back one
     * page with animation.
     */
    private fun moveToPreviousPage() {
        val currentPage = viewPager!!.currentItem
        if (currentPage == 0) {
            EventBus.getDefault().post(ArrowClickEvent(ArrowClickEvent.Direction.PREVIOUS, currentPage))
        } else {
            viewPager!!.setCurrentItem(currentPage - 1)
        }
    }

    private fun moveToNextPage() {
        val currentPage = viewPager!!.currentItem
        // With 3 inner pages, a click on page 2 posts a NEXT event, while a click on page 1 moves
        // to page 2.
        if (currentPage == adapter!!.count - 1) {
            EventBus.getDefault().post(ArrowClickEvent(ArrowClickEvent.Direction.NEXT, currentPage))
        } else {
            viewPager!!.setCurrentItem(currentPage + 1)
        }
    }

    /**
     * Stops running fades and any pending hide, restores both arrows to full opacity, then applies
     * the end rules and queues a delayed hide. Example: firstPage true, 4 pages, position 0 gives
     * left GONE and right visible; lastPage true at position 3 hides the right arrow.
     */
    fun updateArrowVisibility(position: Int) {
        Logger.logDebug(javaClass, "checking arrow visibility state")
        leftArrow.clearAnimation()
        leftArrow.animate().cancel()
        rightArrow.clearAnimation()
        rightArrow.animate().cancel()
        handler?.removeCallbacks(arrowHideRunnable)
        val lastPageIndex = adapter!!.count - 1
        leftArrow.visibility = View.VISIBLE
        leftArrow.alpha = 1f
        rightArrow.visibility = View.VISIBLE
        rightArrow.alpha = 1f
        if (firstPage && position == 0) {
            leftArrow.visibility = View.GONE
        }

        if (lastPage && position == lastPageIndex) {
            rightArrow.visibility = View.GONE
        }
        scheduleArrowHide(true)
    }

    /**
     * Builds a new Handler on each call. The runnable fades both arrows to alpha 0 over
     * arrow_hiding_animation_length; the listener then sets each to GONE. With withDelay false it
     * is posted without delay.
     */
    private fun scheduleArrowHide(withDelay: Boolean = false) {
        handler = Handler()
        val duration = resources.getInteger(R.integer.arrow_hiding_animation_length).toLong()

        arrowHideRunnable = Runnable {
            leftArrow
                    .animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(createHideListener(leftArrow))

            rightArrow
                    .animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(createHideListener(rightArrow))
        }
        handler?.removeCallbacks(arrowHideRunnable)
        if (withDelay) {
            // The wait before fading comes from the arrow_hiding_delay_length resource.
            val delay = resources.getInteger(R.integer.arrow_hiding_delay_length).toLong()
            handler?.postDelayed(arrowHideRunnable, delay)
        } else {
            handler?.post(arrowHideRunnable)
        }
    }

    /**
     * Marks animating when a fade starts and hides the view when it ends; cancel and repeat do
     * nothing.
     */
    private fun createHideListener(view: View): Animator.AnimatorListener {
        return object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                animating = true
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.GONE
            }

        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Clears animating before updateArrowVisibility, so touches on the new page can hide the
     * arrows again.
     */
    override fun onPageSelected(position: Int) {
        animating = false
        updateArrowVisibility(position)
        Logger.logDebug(javaClass, "Current position: " + position + " in overlay: " + overlay!!.name)
        val section = overlay!!.name
        // The reported page is pageIndex plus one, e.g. pageIndex 0 is sent as Page 1.
        trackPageViewed(section, overlay!!.inners!![position].pageIndex + 1)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Requires the host activity to be a BaseActivity. The label reads like "<reference code
     * without region>, Section: <name>, Page: <n>".
     */
    private fun trackPageViewed(section: String, page: Int) {
        (activity as BaseActivity).sendAnalyticsEvent(R.string.ga_event_category_inspirations,
                R.string.ga_event_action_inspirations_page_viewed,
                { itinerary ->
                    LocaleUtils.stripRegion(inspirationHolder.referenceCode) +
                            ", Section: " + section +
                            ", Page: " + page
                })

    }

    companion object {
        private val OVERLAY_ID = "OVERLAY_ID"
        private val TOP_MARGIN = "TOP_MARGIN"
        private val FIRST = "FIRST"
        private val LAST = "LAST"
        private val F_UID = "F_UID"

        /**
         * The only place the arguments read in onViewCreated are set; building the fragment
         * another way makes arguments!! throw.
         */
        fun newInstance(overlay: Overlay, topMargin: Int, first: Boolean, last: Boolean): OverlayFragment {
            val args = Bundle()
            args.putParcelable(OVERLAY_ID, overlay)
            args.putInt(TOP_MARGIN, topMargin)
            args.putBoolean(FIRST, first)
            args.putBoolean(LAST, last)
            val fragment = OverlayFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
