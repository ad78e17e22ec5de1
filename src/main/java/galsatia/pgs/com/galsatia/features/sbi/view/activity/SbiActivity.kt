/*
 * Loads the itinerary and has BriefManager turn it into one SbiDayViewModel per day on the io
 * scheduler. Back on the main thread, it shows them either as a single fragment or through
 * LoopViewPager with SbiDayPagerAdapter. The saved-state Bundle from onCreate is carried through
 * the load, so showDays knows whether the fragment manager or pager has already restored a day.
 * Intent extras written by launch choose the first day and hide day labels or the journal button.
 * openAsset, openUrl and selectDay forward to the BaseJournalActivity openers. The load
 * subscription lives in disposables and is disposed in onDestroy.
 */
package galsatia.pgs.com.galsatia.features.sbi.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.appex.audley.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import galsatia.pgs.com.galsatia.components.base.activity.BaseItineraryActivity
import galsatia.pgs.com.galsatia.features.journals.view.activity.BaseJournalActivity
import galsatia.pgs.com.galsatia.features.sbi.loop.LoopViewPager
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel
import galsatia.pgs.com.galsatia.features.sbi.view.adapter.SbiDayPagerAdapter
import galsatia.pgs.com.galsatia.features.sbi.view.binding.SbiDayFragment
import galsatia.pgs.com.galsatia.itinerary.BriefManager
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver

/**
 * Itinerary in brief: the days of the trip, one SbiDayFragment each, in a pager that loops from
 * the last day back to the first. A trip with a single day shows that day without the pager.
 */
class SbiActivity : BaseJournalActivity(), SbiDayFragment.ScrollCallback {

    /**
     * Returned by getContentView; null until onCreate has found it.
     */
    private var rootView: View? = null
    private lateinit var viewPager: LoopViewPager
    private lateinit var singleDayContainer: View
    /**
     * Holds the load subscription. Disposing it in onDestroy keeps showDays from running on a
     * destroyed activity.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbi)
        rootView = findViewById(R.id.sbi_root_layout)
        viewPager = findViewById(R.id.sbi_view_pager)
        singleDayContainer = findViewById(R.id.sbi_single_day_container)
        setTitle(R.string.itinerary_in_brief)
        // Runs after the views are found, since showDays uses viewPager and singleDayContainer.
        loadDays(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun getContentView(): View? {
        return rootView
    }

    private fun loadDays(savedInstanceState: Bundle?) {
        // Both the itinerary load and the brief build run on the io scheduler. If either fails,
        // onSuccess is not called and no day is shown.
        itineraryHolder.getItinerary()
                .flatMap { itinerary: Itinerary -> BriefManager.getBriefItems(applicationContext, itinerary) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<List<SbiDayViewModel>>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(days: List<SbiDayViewModel>) {
                        showDays(days, savedInstanceState)
                    }
                })
    }

    private fun showDays(days: List<SbiDayViewModel>, savedInstanceState: Bundle?) {
        // Both flags are read each time showDays runs and passed to every fragment unchanged.
        val hideDays = intent.getBooleanExtra(EXTRA_HIDE_DAYS, false)
        val hideJournal = intent.getBooleanExtra(EXTRA_HIDE_JOURNAL, false)
        when {
            // With no days there is nothing to show, so the screen closes.
            days.isEmpty() -> finish()
            days.size == 1 -> {
                // The looping pager needs two days; the fragment manager restores a single day
                // after recreation by itself.
                viewPager.visibility = View.GONE
                singleDayContainer.visibility = View.VISIBLE
                if (savedInstanceState == null) {
                    // replace rather than add keeps at most one fragment in the container.
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.sbi_single_day_container,
                                    SbiDayFragment.newInstance(days[0], hideDays, hideJournal))
                            .commit()
                }
            }
            else -> {
                singleDayContainer.visibility = View.GONE
                viewPager.visibility = View.VISIBLE
                // LoopViewPager wraps this adapter and, when there is no restored position, moves
                // to the first real day at position 1.
                viewPager.adapter = SbiDayPagerAdapter(supportFragmentManager, days, hideDays, hideJournal)
                // Opens on the requested day, or on the first one when no day has that number; after
                // recreation the pager keeps the page it restored. Pager position 0 is the looped
                // copy of the last day, so day index i is at i + 1.
                if (savedInstanceState == null) {
                    val requestedDay = intent.getIntExtra(EXTRA_DAY, 0)
                    // indexOfFirst gives -1 when no day matches, which is raised to 0. With days
                    // numbered 1..5, a request for 3 gives dayIndex 2 and opens pager position 3.
                    // The default request of 0 opens position 1.
                    val dayIndex = days.indexOfFirst { it.dayNumber == requestedDay }.coerceAtLeast(0)
                    viewPager.setCurrentItem(dayIndex + 1, false)
                }
            }
        }
    }

    /**
     * Forwards to the base activity's openPdf along with the title to show.
     */
    fun openAsset(asset: Asset, title: String) {
        openPdf(asset, title)
    }

    /**
     * Forwards to the base activity's openWebpage with the page's title.
     */
    fun openUrl(url: String, title: String) {
        openWebpage(url, title)
    }

    /**
     * Opens the journal on the given day number.
     */
    fun selectDay(dayNumber: Int) {
        openJournalDay(dayNumber)
    }

    /**
     * Nothing on this screen reacts to the user touching a day's text.
     */
    override fun onScrollTouched() {
    }

    companion object {
        /**
         * These keys are written by launch. SbiListActivity uses the same strings for its hide
         * flags.
         */
        private const val EXTRA_DAY = "EXTRA_DAY"
        private const val EXTRA_HIDE_DAYS = "EXTRA_HIDE_DAYS"
        private const val EXTRA_HIDE_JOURNAL = "EXTRA_HIDE_JOURNAL"

        /**
         * @param day day number to open first
         * @param hideDays shows the headlines without day numbers and dates
         * @param hideJournal hides the journal button
         */
        fun launch(context: Context, itineraryId: Int, day: Int, hideDays: Boolean, hideJournal: Boolean) {
            val intent = Intent(context, SbiActivity::class.java)
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            intent.putExtra(EXTRA_DAY, day)
            intent.putExtra(EXTRA_HIDE_DAYS, hideDays)
            intent.putExtra(EXTRA_HIDE_JOURNAL, hideJournal)
            context.startActivity(intent)
        }
    }
}
