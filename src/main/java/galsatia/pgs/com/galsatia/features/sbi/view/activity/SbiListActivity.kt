/*
 * Has BriefManager build one SbiDayViewModel per day on the io scheduler, together with the
 * itinerary's overview label, and hands both to SbiListAdapter on the main thread. onCreate
 * creates the adapter with the hide flags before any data arrives, and the adapter is filled once
 * the load succeeds. The public open methods forward to the base activity's openers or start
 * SbiActivity with the same hide flags. The load subscription is disposed in onDestroy.
 */
package galsatia.pgs.com.galsatia.features.sbi.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import com.appex.audley.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import galsatia.pgs.com.galsatia.components.base.activity.BaseItineraryActivity
import galsatia.pgs.com.galsatia.features.journals.view.activity.BaseJournalActivity
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel
import galsatia.pgs.com.galsatia.features.sbi.view.adapter.SbiListAdapter
import galsatia.pgs.com.galsatia.itinerary.BriefManager
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver

/**
 * Itinerary in brief as a list of days, for branded apps. A row opens the day's documents, its
 * journal, or the day in the paged overview.
 */
class SbiListActivity : BaseJournalActivity() {

    /**
     * Also returned by getContentView; set in onCreate.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Created in onCreate before loadDays, so onSuccess always finds it initialised.
     */
    private lateinit var adapter: SbiListAdapter
    private val disposables = CompositeDisposable()

    /**
     * Read from the intent on each access rather than stored; a missing extra counts as false.
     */
    private val hideDays: Boolean
        get() = intent.getBooleanExtra(EXTRA_HIDE_DAYS, false)

    private val hideJournal: Boolean
        get() = intent.getBooleanExtra(EXTRA_HIDE_JOURNAL, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbi_list)
        setTitle(R.string.itinerary_in_brief)
        // Built before the load so the list is attached at once; setItems fills it when the load
        // succeeds.
        adapter = SbiListAdapter(this, hideDays, hideJournal)
        recyclerView = findViewById(R.id.sbi_list_recycler_view)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = adapter
        // Called last, after the adapter exists, since onSuccess writes to it.
        loadDays()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun getContentView(): View? {
        return recyclerView
    }

    private fun loadDays() {
        // The label is paired with the days inside flatMap, where the itinerary is still in scope,
        // so one Single carries both to the main thread.
        itineraryHolder.getItinerary()
                .flatMap { itinerary: Itinerary ->
                    BriefManager.getBriefItems(applicationContext, itinerary)
                            .map { days -> Pair(itinerary.overviewLabel, days) }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Pair<String?, List<SbiDayViewModel>>>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(labelAndDays: Pair<String?, List<SbiDayViewModel>>) {
                        // The itinerary's own label, when it has one, replaces the overview
                        // button text.
                        val overviewLabel = labelAndDays.first
                        // TextUtils.isEmpty treats null and "" alike, so the !! below only runs on
                        // a non-empty string. Otherwise the adapter keeps its own button text.
                        if (!TextUtils.isEmpty(overviewLabel)) {
                            adapter.setOverviewLabel(overviewLabel!!)
                        }
                        // Set even when the list is empty; unlike SbiActivity, this screen stays
                        // open when there are no days.
                        adapter.setItems(labelAndDays.second)
                    }
                })
    }

    /**
     * Forwards to the base activity's openPdf with the document's title.
     */
    fun openAsset(asset: Asset, title: String) {
        openPdf(asset, title)
    }

    /**
     * Forwards to the base activity's openWebpage with the link and its title.
     */
    fun openLink(link: String, title: String) {
        openWebpage(link, title)
    }

    /**
     * Opens the paged itinerary in brief on the given day number.
     */
    fun openOverview(dayNumber: Int) {
        // Passes this list's own hide flags on, so the paged screen hides the same labels and
        // journal button.
        SbiActivity.launch(this, createDialogBuilder(), dayNumber, hideDays, hideJournal)
    }

    /**
     * Opens the journal on the given day number through the base activity.
     */
    fun openJournal(dayNumber: Int) {
        openJournalDay(dayNumber)
    }

    companion object {
        /**
         * Same key strings as SbiActivity, so both screens read the flags under the same names.
         */
        private const val EXTRA_HIDE_DAYS = "EXTRA_HIDE_DAYS"
        private const val EXTRA_HIDE_JOURNAL = "EXTRA_HIDE_JOURNAL"

        /**
         * @param hideDays leaves out the day numbers and dates
         * @param hideJournal hides the journal buttons
         */
        fun launch(context: Context, itineraryId: Int, hideDays: Boolean, hideJournal: Boolean) {
            val intent = Intent(context, SbiListActivity::class.java)
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            intent.putExtra(EXTRA_HIDE_DAYS, hideDays)
            intent.putExtra(EXTRA_HIDE_JOURNAL, hideJournal)
            context.startActivity(intent)
        }
    }
}
