/*
 * Shows an itinerary's journal, either as a pager with one page per day or as a single fragment.
 * onCreate reads the requested day number, then loads the itinerary on the io scheduler, sets the
 * title and loads the brief day items. When the days arrive, sync starts and the screen picks
 * pager or single-day mode. Both loads put their disposables in disposables4, which onDestroy
 * disposes. The pager position is saved across recreation and returned as JOURNAL_DAY_PAGE on
 * finish, and arrow clicks and the camera permission result are routed to the current day's
 * fragment.
 */
package galsatia.pgs.com.galsatia.features.journals.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.appex.audley.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import galsatia.pgs.com.galsatia.components.base.activity.BaseItineraryActivity
import galsatia.pgs.com.galsatia.itinerary.BriefManager
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.journals.service.SyncJournalService
import galsatia.pgs.com.galsatia.features.journals.view.adapter.DayPagerAdapter
import galsatia.pgs.com.galsatia.features.journals.view.fragment.JournalFragment
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler

class JournalActivity : BaseJournalActivity(), JournalFragment.OnArrowClickListener {

    private var viewPager: ViewPager? = null
    private var singleDayContainer: View? = null
    /**
     * Holds a day number from "extra_day", defaulting to 0. showPager compares it with dayNumber;
     * it is not a page index.
     */
    private var dayIndex: Int = 0
    private var decorContentParent: View? = null
    private var pagerAdapter: DayPagerAdapter? = null

    private val disposables4 = CompositeDisposable()
    private var singleDayFragment: JournalFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journal)
        dayIndex = intent.getIntExtra("extra_day", 0)
        initViews()
        loadItinerary(savedInstanceState)
        // getContentView returns this view, so it is null until this line has run.
        decorContentParent = findViewById(R.id.decor_content_parent)
    }

    override fun onResume() {
        super.onResume()
        sendScreenView(R.string.ga_journal_activity_name)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables4.dispose()
    }

    private fun initViews() {
        viewPager = findViewById<View>(R.id.viewPager) as ViewPager?
        singleDayContainer = findViewById(R.id.journal_single_day_container)
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        if (viewPager != null)
            // Only the pager page is saved. In single-day mode the fragment manager restores the
            // tagged fragment on its own.
            savedInstanceState.putInt("DAY_POSITION_KEY", viewPager!!.currentItem)
        super.onSaveInstanceState(savedInstanceState)
    }

    private fun loadItinerary(savedInstanceState: Bundle?) {
        itineraryHolder.getItinerary()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

                    override fun onSuccess(itinerary: Itinerary) {
                        val journalLabel = itinerary.myJournalLabel
                        // If the journal label was defined, it overrides the default title.
                        if (!TextUtils.isEmpty(itinerary.myJournalLabel)) {
                            title = journalLabel
                        } else {
                            if (LoginViewStyler.isAudley()) {
                                setTitle(R.string.my_journal)
                            } else {
                                setTitle(R.string.posts)
                            }
                        }
                        // The days load only after the itinerary has loaded, and the saved state
                        // is passed along so the restored page can be applied.
                        loadDays(itinerary, savedInstanceState)
                    }

                    override fun onSubscribe(d: Disposable) {

                        disposables4.add(d)
                    }
                })
    }

    fun loadDays(itinerary: Itinerary, savedInstanceState: Bundle?) {

        // departureDate must be non-null here, or the !! throws before any brief items are
        // requested.
        BriefManager.loadBriefItems(applicationContext, itinerary, itinerary.departureDate!!, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<List<SbiDayViewModel>>() {

                    override fun onSuccess(days: List<SbiDayViewModel>) {
                        // Sync is attempted on every successful day load, before the layout is
                        // chosen.
                        startSync()
                        //if days is empty => single day case
                        if (days.isEmpty() || itinerary.isHideDays)
                            // A non-empty client list sets the flag passed to both layouts: check
                            // marks in the pager, and the internal-itinerary argument in the
                            // single fragment.
                            showSingleDay(savedInstanceState, !itinerary.clients.isEmpty())
                        else
                            showPager(days, !itinerary.clients.isEmpty(), savedInstanceState)
                    }

                    override fun onSubscribe(d: Disposable) {

                        disposables4.add(d)
                    }
                })
    }

    fun startSync() {
        // Sync runs only when isConnected() is true and isOnline() is false. The
        // createDialogBuilder() value is passed as the id to sync.
        if (baseApp.isConnected() && !baseApp.isOnline()) {
            SyncJournalService.startSyncById(applicationContext, createDialogBuilder())
        } else {
            Logger.logDebug(javaClass, "Sync not started(no internet connection or connection is mobile")
        }
    }

    fun showPager(days: List<SbiDayViewModel>, showCheckMarks: Boolean, savedInstanceState: Bundle?) {
        Logger.logDebug(javaClass, "preparing pager")
        // Locate the page of the requested day
        var startDate = 0

        // The first page whose dayNumber equals dayIndex is chosen. For example, with dayNumbers
        // [1, 2, 3] and dayIndex 2, startDate is 1. When nothing matches, or a dayNumber is null,
        // startDate stays 0, which is the first page.
        for (i in days.indices) {
            val day = days[i]

            if (day.dayNumber != null) {
                val dayNum = day.dayNumber

                if (dayNum == dayIndex) {
                    startDate = i
                    break
                }
            }
        }

        pagerAdapter = DayPagerAdapter(supportFragmentManager, days, showCheckMarks)
        viewPager!!.setAdapter(pagerAdapter)
        viewPager!!.setCurrentItem(startDate, false)
        viewPager!!.visibility = View.VISIBLE
        singleDayContainer!!.visibility = View.GONE

        // A saved position overrides the requested day. -1 means the key was absent, and the code
        // then falls back to startDate.
        if (savedInstanceState != null) {
            val position = savedInstanceState.getInt("DAY_POSITION_KEY", -1)
            if (position != -1) {
                viewPager!!.setCurrentItem(position, false)
            } else {
                viewPager!!.setCurrentItem(startDate, false)
            }
        } else {
            viewPager!!.setCurrentItem(startDate, false)
        }
    }

    fun showSingleDay(savedInstanceState: Bundle?, isInternalItinerary: Boolean) {
        Logger.logDebug(javaClass, "preparing single day")
        // A fragment is built only on a fresh start. After recreation the fragment manager has
        // already restored the tagged one, and replacing it again would throw that state away.
        if (savedInstanceState == null) {
            singleDayFragment = JournalFragment()
            val arguments = JournalFragment.newInstance(createDialogBuilder(), isInternalItinerary)
            singleDayFragment!!.arguments = arguments

            if (singleDayFragment != null) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                // The tag is how onRequestPermissionsResult finds this fragment again.
                fragmentTransaction.replace(singleDayContainer!!.id, singleDayFragment!!, "SingleDayFragmentTag").commit()
            }
        }

        viewPager!!.visibility = View.GONE
        singleDayContainer!!.visibility = View.VISIBLE
    }

    override fun finish() {
        val data = intent
        // The launching intent is reused as the result, with the pager's current page added. This
        // needs the viewPager from the layout.
        setResult(Activity.RESULT_OK, data.putExtra("JOURNAL_DAY_PAGE", viewPager!!.getCurrentItem()))
        super.finish()
    }

    override fun getContentView(): View? {
        return decorContentParent
    }

    override fun onPreviousDay() {
        val previousDayIndex = viewPager!!.currentItem - 1
        // Nothing happens on the first page, since index -1 is never requested.
        if (previousDayIndex >= 0)
            viewPager!!.setCurrentItem(previousDayIndex, true)
    }

    override fun onNextDay() {
        val nextDayIndex = viewPager!!.currentItem + 1
        // There is no upper check here. ViewPager clamps an index past the last page to the last
        // page.
        viewPager!!.setCurrentItem(nextDayIndex, true)
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 9122) {
            // For request code 9122, the first two results must both be granted. Any other outcome
            // shows the camera rationale toast instead.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // pagerAdapter is set only in showPager, so a null adapter means single-day mode,
                // where the tagged fragment takes the photo.
                if (pagerAdapter != null && viewPager != null) {
                    val cachedFragment = pagerAdapter!!.getCachedFragment(viewPager!!.currentItem)
                    cachedFragment?.takePhoto(this)
                } else if (supportFragmentManager.findFragmentByTag("SingleDayFragmentTag") != null) {
                    val fragment = supportFragmentManager.findFragmentByTag("SingleDayFragmentTag") as JournalFragment?
                    fragment?.takePhoto(this)
                }
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_rational), Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {

        /**
         * The intent carries the itinerary id through BaseItineraryActivity.putItineraryId, plus
         * the day number that onCreate reads into dayIndex.
         */
        fun start(context: Context, itineraryId: Int, day: Int) {
            context.startActivity(createIntent(context, itineraryId, day))
        }

        private fun createIntent(context: Context, itineraryId: Int, day: Int): Intent {
            val intent = Intent(context, JournalActivity::class.java)
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            intent.putExtra("extra_day", day)
            return intent
        }
    }
}
