/*
 * Shows the journal notes of one itinerary, or of a single day of it, in a pull-to-refresh list
 * under a header image, and lets the user add, edit, share and delete notes. onCreateView reads
 * the arguments built by the companion, then initViews and setupContent load the header and the
 * first list through loadJournals. Every RxJava subscription goes into compositeDisposable, which
 * onDestroyView disposes. Saving, deleting, pull-to-refresh and returning from the edit screen
 * reload the list or start a sync. A SyncJournalService.SyncFinishedEvent received between onStart
 * and onStop reloads the list without syncing again.
 */
package galsatia.pgs.com.galsatia.features.journals.view.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import com.appex.audley.R
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.itinerary.JournalSynchronizer
import galsatia.pgs.com.galsatia.features.journals.base.JournalPhotoFragment
import galsatia.pgs.com.galsatia.features.journals.service.SyncJournalService
import galsatia.pgs.com.galsatia.features.journals.validation.JournalTextValidator
import galsatia.pgs.com.galsatia.features.journals.view.activity.AddOrEditJournalActivity
import galsatia.pgs.com.galsatia.features.journals.view.activity.JournalActivity
import galsatia.pgs.com.galsatia.features.journals.view.adapter.JournalAdapter
import galsatia.pgs.com.galsatia.features.journals.view.custom.AddNoteView
import galsatia.pgs.com.galsatia.features.journals.view.custom.DayIndicatorView
import galsatia.pgs.com.galsatia.features.journals.view.model.JournalVM
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel
import galsatia.pgs.com.galsatia.utils.image.BlurBitmapTransformation
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.share.ShareHelper

/**
 * The host must implement OnArrowClickListener and be a JournalActivity, or onAttach and
 * onCreateView throw. setLoading and onImagePicked override JournalPhotoFragment members and
 * forward their values to the adapter.
 */
class JournalFragment : JournalPhotoFragment() {

    private var listener: OnArrowClickListener? = null
    private val eventBus: EventBus = EventBus.getDefault()
    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Defaults to true and is passed to every JournalSynchronizer call that builds view items.
     */
    private var hasParticipants: Boolean = true
    private var headerImage: ImageView? = null
    private var arrowMode: DayIndicatorView.ArrowMode? = null
    /**
     * Null means itinerary-wide mode: loadJournals asks for all of the itinerary's items, and
     * dayNumber stays 0.
     */
    private var sbiDay: SbiDayViewModel? = null
    private var journalAdapter: JournalAdapter? = null
    private var itineraryId: Int = 0
    /**
     * Set only when the header comes from the day asset's local path, then handed to
     * AddOrEditJournalActivity; otherwise it stays null.
     */
    private var imageUrl: String? = null
    /**
     * Used in log tags, in new journals sent by saveJournal and in the edit intent; it is 0 when
     * no day was given.
     */
    private var dayNumber: Int = 0
    /**
     * Created again in every onCreateView. Because retainInstance keeps this object alive across
     * view rebuilds, reusing a disposed CompositeDisposable would dispose each new subscription at
     * once.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Taken from JournalActivity.baseApp and read only by syncJournals for its connectivity
     * checks.
     */
    private var app: BaseApp? = null

    private fun setupContent(savedInstanceState: Bundle?) {

        // Stops here when the fragment is detached, because context!! below would throw.
        if (!isAdded) {
            Logger.logException(Exception("day#$dayNumber|Fragment not added"))
            return
        }

        var loadFallback = true

        sbiDay?.let { sbiDay ->
            sbiDay.asset?.let {
                // Only a non-empty local path is used. That image is centre-cropped, blurred and
                // loaded at immediate priority, and the fallback background is skipped.
                if (!TextUtils.isEmpty(it.getLocalPath())) {
                    imageUrl = it.getLocalPath()
                    val diskCacheStrategy = RequestOptions().centerCrop().dontTransform().priority(Priority.IMMEDIATE).transform(BlurBitmapTransformation())
                    Glide.with(this).load(imageUrl).apply(diskCacheStrategy)
                            .into(headerImage!!)
                    loadFallback = false
                }
            }
        }

        if (loadFallback) {

            // Fallback for a missing day, a missing asset or an empty local path. It is fetched on
            // the io scheduler, and each emitted RequestBuilder is pointed at headerImage on the
            // main thread.
            ItineraryHolder.Factory
                    .getInstance(context!!)
                    .getBackgroundImage()
                    .loadBackground(true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ErrorLoggingObserver<RequestBuilder<Drawable>>() {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable.add(d)
                        }

                        override fun onNext(fileDrawableRequestBuilder: RequestBuilder<Drawable>) {
                            loadDrawable(fileDrawableRequestBuilder)
                        }

                        private fun loadDrawable(fileDrawableRequestBuilder: RequestBuilder<Drawable>) {
                            fileDrawableRequestBuilder.into(headerImage!!)
                        }

                    })
        }

        // A fresh adapter is built for each new view, so any earlier draft text is lost unless
        // restored just below.
        journalAdapter = JournalAdapter(this, arrowMode, sbiDay)

        // Restores the draft note text written by onSaveInstanceState. A missing or empty value
        // leaves the adapter's own default.
        savedInstanceState?.let {
            val addText = savedInstanceState.getString("JOURNAL_ADD_TEXT")
            if (!addText.isNullOrEmpty()) {
                journalAdapter!!.noteText = addText
            }
        }
        recyclerView!!.adapter = journalAdapter

        // The first load does no sync. Its success or failure turns off the spinner that initViews
        // switched on.
        loadJournals(false, false)
    }

    /**
     * After a successful load, shouldSync chains syncJournals(forceSync); otherwise the spinner
     * stops. Callers pass (false,false) for the first load and the sync-finished event,
     * (true,true) for pull-to-refresh, and (true,false) after the edit screen returns OK.
     */
    private fun loadJournals(shouldSync: Boolean, forceSync: Boolean) {
        if (!isAdded) {
            Logger.logException(Exception("day#$dayNumber|Fragment not added"))
            return
        }

        (sbiDay?.let {
            // In day mode, sbiDay.dayNumber must be non-null, or this throws.
            JournalSynchronizer.getViewItems(context!!.applicationContext, itineraryId, it.dayNumber!!, hasParticipants)
        } ?: JournalSynchronizer.getViewItemsFor(context!!.applicationContext, itineraryId, hasParticipants))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<List<JournalVM>>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(journalViewItems: List<JournalVM>) {
                        journalAdapter?.let {
                            Logger.logDebug(javaClass, "day#$dayNumber| journals loaded")
                            it.setJournals(journalViewItems)
                        }

                        if (shouldSync) {
                            syncJournals(forceSync)
                        } else {
                            swipeRefreshLayout!!.isRefreshing = false
                        }

                    }

                    // A failed load only logs and stops the spinner; it never goes on to sync.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        swipeRefreshLayout!!.isRefreshing = false
                    }
                })
    }

    /**
     * The cases, traced: connected, isOnline true and forceSync true starts a sync; connected,
     * isOnline true and forceSync false does nothing; connected with isOnline false always starts
     * a sync; not connected stops the spinner and shows a toast. The branches that start a sync
     * leave the spinner running for a later loadJournals to clear.
     */
    private fun syncJournals(forceSync: Boolean) {
        if (app!!.isConnected()) {
            if (app!!.isOnline()) {
                if (forceSync) {
                    Logger.logDebug(javaClass, "force sync on mobile connection")
                    SyncJournalService.startSyncById(context!!, itineraryId)
                }
            } else {
                SyncJournalService.startSyncById(context!!, itineraryId)
            }
        } else {
            swipeRefreshLayout!!.isRefreshing = false
            Toast.makeText(context, getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps fields such as itineraryId and sbiDay across configuration changes, while the
        // views are rebuilt in onCreateView.
        retainInstance = true
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_journal, container, false)

        if (arguments != null) {
            // The -1 default turns a missing ARG_ITINERARY_ID into the IllegalStateException
            // below.
            itineraryId = arguments!!.getInt("ARG_ITINERARY_ID", -1)
            // This is a cast to a non-null type, so an arguments bundle without ARG_ARROW_MODE
            // throws here.
            arrowMode = arguments!!.getSerializable("ARG_ARROW_MODE") as DayIndicatorView.ArrowMode
            hasParticipants = arguments!!.getBoolean("ARG_HAS_PARTICIPANTS", true)
            // Nullable, because the itinerary-wide newInstance never puts ARG_SBI_DAY.
            sbiDay = arguments!!.getSerializable("ARG_SBI_DAY") as SbiDayViewModel?
            if (sbiDay != null) {
                dayNumber = sbiDay!!.dayNumber!!
            }
        }

        if (itineraryId == -1) {
            throw IllegalStateException("itineraryId is required")
        }

        // Casts the host activity, which throws for any host that is not a JournalActivity.
        app = (activity as JournalActivity).baseApp
        compositeDisposable = CompositeDisposable()

        // initViews must run first, because setupContent dereferences recyclerView and headerImage
        // with !!.
        initViews(view)
        setupContent(savedInstanceState)

        return view
    }

    private fun initViews(view: View) {

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_view)
        // Pull-to-refresh reloads and then forces a sync, and it also logs an analytics event.
        swipeRefreshLayout!!.setOnRefreshListener {
            loadJournals(true, true)
            activity!!.sendAnalyticsEvent(
                    R.string.ga_event_category_refresh,
                    R.string.ga_event_action_refresh_journals_manual,
                    { it?.refPrefix })
        }

        swipeRefreshLayout!!.setColorSchemeResources(R.color.accent_color)
        // Shown at once, and cleared by the first loadJournals result.
        swipeRefreshLayout!!.isRefreshing = true

        recyclerView = view.findViewById(R.id.recyclerView)
        headerImage = view.findViewById(R.id.dailyFragmentImage)

        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending loads, saves and deletes so their callbacks don't touch views that no
        // longer exist.
        compositeDisposable.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.add, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // Passes a null uuid, so AddOrEditJournalActivity gets no existing journal to edit.
            R.id.action_add -> {
                openAddJournal(null)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        journalAdapter?.let {
            // Written only when an adapter exists; setupContent reads it back under the same key.
            outState.putString("JOURNAL_ADD_TEXT", it.noteText)
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Any context that does not implement OnArrowClickListener aborts the attach.
        if (context is OnArrowClickListener) {
            listener = context
        } else {
            throw ClassCastException(context!!.toString() + " must implemenet OnArrowClickListener")
        }
    }

    /**
     * Relies on listener, which onAttach has set or else thrown.
     */
    fun notifyPreviousDay() {
        listener!!.onPreviousDay()
    }

    fun notifyNextDay() {
        listener!!.onNextDay()
    }

    /**
     * A null journalUuId is used for a new note, and a uuid for an edit. onActivityResult matches
     * the request code 1278.
     */
    private fun openAddJournal(journalUuId: String?) {
        val intent = AddOrEditJournalActivity.createIntent(
                context!!, itineraryId, journalUuId, imageUrl, dayNumber)
        startActivityForResult(intent,
                1278)
    }

    /**
     * The indices map to the entries of R.array.edit_journal_options in order: 0 deletes, 1
     * shares, 2 edits. Reordering that array changes which action runs.
     */
    fun showJournalOptions(position: Int, journal: JournalVM) {
        AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.note_ops_title))
                .setItems(R.array.edit_journal_options, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        when (which) {
                            0 -> deleteJournal(position, journal)
                            1 -> shareJournal(journal)
                            2 -> openAddJournal(journal.uuid)
                        }
                    }
                }).show()
    }

    /**
     * Shares plain text when imagePath is empty. Otherwise it parses the path as a Uri and shares
     * the image together with the note content.
     */
    private fun shareJournal(journal: JournalVM) {
        val activity = activity!!
        activity.sendAnalyticsEvent(R.string.ga_event_category_share,
                R.string.ga_event_action_share_journal,
                { it?.refPrefix })
        if (TextUtils.isEmpty(journal.imagePath)) {
            ShareHelper.shareText(activity, journal.content)
        } else {
            val imgUri = Uri.parse(journal.imagePath)
            ShareHelper.shareImage(activity, journal.content, imgUri)
        }
    }

    /**
     * Removes the row only after hasJournal emits true, then starts a sync that is not forced. A
     * false result leaves the list as it was. position is the index captured when the dialog
     * opened.
     */
    private fun deleteJournal(position: Int, journal: JournalVM) {
        JournalSynchronizer.hasJournal(context!!.applicationContext, journal.uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Boolean>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(hasJournal: Boolean) {

                        if (hasJournal) {
                            journalAdapter!!.removeJournal(position)
                            syncJournals(false)
                        }

                    }
                })
    }

    /**
     * Toggles the adapter's note loading state; it needs journalAdapter, so it must not run before
     * setupContent.
     */
    override fun setLoading(loading: Boolean) {
        journalAdapter!!.setNoteLoading(loading)
    }

    /**
     * The remove mode clears the draft image at once. Any other mode asks the user to choose
     * between the camera and the gallery.
     */
    fun onPhotoButtonClick(photoBtnMode: AddNoteView.PhotoButtonMode) {
        if (photoBtnMode === AddNoteView.PhotoButtonMode.MODE_PHOTO_REMOVE) {
            journalAdapter!!.setImagePath(null)
        } else {
            AlertDialog.Builder(activity!!)
                    .setTitle(getString(R.string.take_picture))
                    .setItems(R.array.add_photo_journal_options) { dialog, which ->
                        if (which == 0) {
                            // Index 0 takes a photo; any other index opens the image picker.
                            takePhoto(activity!!)
                        } else {
                            pickImage()
                        }
                    }.show()
        }
    }

    /**
     * Does nothing more when JournalTextValidator rejects the input. A null content or imagePath
     * is sent as an empty string.
     */
    fun saveJournal(content: String?, imagePath: String?) {
        val ctx = context!!

        if (JournalTextValidator.validate(ctx, content, imagePath)) {

            journalAdapter!!.setNoteLoading(true)

            JournalSynchronizer
                    .delayedJournalRequest(context!!.applicationContext, itineraryId, content ?: "", imagePath ?: "", dayNumber)
                    .map { journal -> JournalSynchronizer.toViewItem(activity!!.applicationContext, journal, org.joda.time.DateTime(), hasParticipants) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ErrorLoggingObserver<JournalVM>() {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable.add(d)
                        }

                        // Clears the loading state so the user can try again, and shows a generic
                        // toast.
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            journalAdapter!!.setNoteLoading(false)
                            Toast.makeText(context, "Error occurred", Toast.LENGTH_SHORT).show()
                        }

                        override fun onNext(journalEntity: JournalVM) {
                            onJournalCreated(journalEntity)
                        }

                        // Resets the draft image, text and loading state before it adds the new
                        // item. It then starts a sync that is not forced, and it hides the
                        // keyboard only while a view exists.
                        private fun onJournalCreated(journal: JournalVM) {
                            Logger.logDebug(javaClass, "day%$dayNumber|created journal")
                            journalAdapter!!.setImagePath(null)
                            journalAdapter!!.clearNoteText()
                            journalAdapter!!.setNoteLoading(false)
                            journalAdapter!!.addJournal(journal)

                            syncJournals(false)

                            if (view != null) {
                                val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                            }
                        }
                    })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or result is ignored. An OK result reloads the list and then runs
        // a sync that is not forced.
        if (requestCode == 1278 && resultCode == Activity.RESULT_OK) {
            loadJournals(true, false)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Puts the chosen photo path into the adapter's draft note.
     */
    override fun onImagePicked(photoPath: String) {
        journalAdapter!!.setImagePath(photoPath)
    }

    /**
     * Reloads without syncing, which avoids starting a second sync from a sync that has just
     * finished.
     */
    @Subscribe
    fun onJournalsRefreshEvent(finishedEvent: SyncJournalService.SyncFinishedEvent) {
        loadJournals(false, false)
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so events arrive only while the fragment is started.
        eventBus.register(this)
    }

    override fun onStop() {
        eventBus.unregister(this)
        super.onStop()
    }

    interface OnArrowClickListener {
        fun onPreviousDay()

        fun onNextDay()
    }

    companion object {

        /**
         * Returns an arguments Bundle, not a fragment; the caller attaches it. This is day mode,
         * and the itinerary id is taken from the day itself.
         */
        fun newInstance(sbiDayVM: SbiDayViewModel,
                        arrowMode: DayIndicatorView.ArrowMode,
                        hasParticipants: Boolean): Bundle {
            val args = buildBaseArgs(sbiDayVM.itineraryId)
            args.putSerializable("ARG_SBI_DAY", sbiDayVM)
            args.putSerializable("ARG_ARROW_MODE", arrowMode)
            args.putBoolean("ARG_HAS_PARTICIPANTS", hasParticipants)
            return args
        }

        /**
         * Itinerary-wide mode: both arrows are disabled and no day is stored, so sbiDay is null
         * and dayNumber stays 0.
         */
        fun newInstance(itineraryId: Int, hasParticipants: Boolean): Bundle {
            val args = buildBaseArgs(itineraryId)
            args.putSerializable("ARG_ARROW_MODE", DayIndicatorView.ArrowMode.MODE_BOTH_DISABLED)
            args.putBoolean("ARG_HAS_PARTICIPANTS", hasParticipants)
            return args
        }

        private fun buildBaseArgs(itineraryId: Int): Bundle {
            val args = Bundle()
            args.putInt("ARG_ITINERARY_ID", itineraryId)
            return args
        }
    }
}
