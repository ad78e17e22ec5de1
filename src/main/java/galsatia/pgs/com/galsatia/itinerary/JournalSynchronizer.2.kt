package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.Single
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.joda.time.b_2
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.network.journal.JournalResponse
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.features.journals.view.model.JournalVM
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.utils.ThreadUtils
import galsatia.utils.TimeMath
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

object JournalSynchronizer {
    private val DEBUG: Boolean = false

    private var delayMillis: Int = 500;

    private fun queryJournalsByItinerary(context: Context, parent: Int): Single<List<Journal>> {
        return Single.create(JournalsByItineraryLoader(context, parent))
    }

    /**
     * Each action is queried separately and the results are merged into one list; with no actions
     * the result is an empty list. flatMap does not keep the order of the actions.
     */
    fun queryByIdAndActions(context: Context, id: Int, vararg syncAction: String): Single<MutableList<Journal>> {
        return Observable.fromIterable(syncAction.toList())
                .flatMap { action -> queryByIdAndActionList(context, id, action).toObservable() }
                .collect({ ArrayList<Journal>() }, { journals, journals2 -> journals.addAll(journals2) })
    }

    private fun queryByIdAndActionList(context: Context, id: Int, actionList: String): Single<List<Journal>> {
        return Single.create(JournalsFromDatabase(context, id, actionList))
    }

    private fun queryByIdRange(context: Context, start: Int, end: Int): Single<List<Journal>> {
        return Single.create(JournalsByItineraryRangeLoader(context, start, end))
    }

    fun getFriendsJournals(context: Context, page: Int, perPage: Int): Observable<List<Journal>> {
        return ClientRepository.getClientNameStream(context, page)
                .flatMap(JournalSearcher(context, page, perPage))
    }

    fun getFriendsJournalList(context: Context, id: Int): Observable<List<Journal>> {
        return ClientRepository.getClientNameStream(context, id)
                .flatMap(JournalsByName(context, id))
    }

    private fun toViewItems(context: Context, journals: Observable<List<Journal>>, isBin:Boolean): Single<List<JournalVM>> {
        val assetDao: AssetDao = DatabaseManager.getInstance(context).assetDao
        // One reference time is taken for the whole list so every item's "time ago" is measured
        // from the same instant.
        val dateTime : b_2 = b_2()
        return journals
                .flatMap(JournalListFlattenerTwo)
                .doOnNext(AssetRefresher(assetDao))
                .map(JournalViewModelMapper(context, dateTime, isBin))
                .toList()
    }

    fun toViewItem(context: Context, journal: Journal, currentDate : b_2, isBin: Boolean) : JournalVM {
        var icon: String? = null
        if (journal.asset != null)
            icon = journal.asset!!.localPath
        // The null check is on lastUpdated but the value formatted is createdAt, which is
        // force-unwrapped and throws if lastUpdated is set while createdAt is null.
        val time: CharSequence = if (journal.lastUpdated != null) TimeMath.generateTimeAgo(context, currentDate, journal.createdAt!!)
        else ""

        val timeBuilder: StringBuilder = StringBuilder(time)

        // The author is appended only in bin mode, after the relative time, for example "2 hours
        // ago Anna:".
        if (journal.author != null && isBin) {
            timeBuilder.append(' ')
            timeBuilder.append(journal.author)
        }

        // The colon is always appended, so a journal with no time and no author still shows ":".
        timeBuilder.append(':')
        // A missing image timestamp becomes 0; editable is force-unwrapped and throws when null.
        return JournalVM(journal.uuid, if (journal.imageLastUpdated != null) journal.imageLastUpdated else 0, journal.text, timeBuilder.toString(),
                journal.editable!!, icon)
    }

    fun getViewItemsFor(context: Context, id: Int, isBin: Boolean): Single<List<JournalVM>> {
        return  toViewItems(context, getFriendsJournalList(context, id), isBin)
    }

    fun getViewItems(context: Context, page: Int, perPage: Int, isBin: Boolean): Single<List<JournalVM>> {
        return  toViewItems(context, getFriendsJournals(context, page, perPage), isBin)
    }

    fun getItineraryJournals(context: Context, itineraryId: Int): Observable<List<Journal>> {
        return ItineraryRepository.getItinerary(context, itineraryId)
                .toObservable()
                .flatMap(JournalsForItineraryFunction(context))
    }

    fun getJournalsByRefNumber(context: Context, refNumber: String): Observable<List<Journal>> {
        return ItineraryRepository.getItineraryByReference(context, refNumber)
                .toObservable()
                .flatMap(ItineraryJournalsFunction(context))
    }

    fun synchronise(context: Context, itinerary: Itinerary, setJournalId: Boolean): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("synchronising")
        return updateJournals2(context, itinerary, setJournalId)
                .flatMap(UpdateJournalsFunction(context, itinerary))
    }

    fun postEditedJournals(context: Context, itinerary: Itinerary): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("filtering and posting edited/created journals")
        return DeviceInfo.fetchFcmToken()
                .flatMap(ItineraryTokenPoster(context, itinerary))
    }

    fun deleteRemovedJournals(context: Context, itinerary: Itinerary): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("filtering and posting deleted journals")
        val id = itinerary.id!!
        // Only rows marked with the "delete" action are sent; each is posted one by one and the
        // results are collected into one list.
        return queryByIdAndActionList(context, id, "delete")
                .toObservable()
                .flatMap(JournalListFlattener)
                .flatMap(ItineraryJournalPoster(context, itinerary))
                .toList()
    }

    fun createJournals(context: Context, itinerary: Itinerary): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("Creating journals")
        // With SBI disabled nothing is fetched and an empty list is returned, so callers never see
        // an error for this case.
        if (!itinerary.isSbiEnabled) {
            Logger.logInfoWithTag(JournalSynchronizer::class.java, "SBI is disabled")
            return Single.just(ArrayList<Journal>())
        }

        val clientName = itinerary.refNumber
        return getGcmToken(context, clientName, null)
                .toObservable()
                .flatMap(FlattenJournalsFunction)
                .flatMap(LoadJournalFunction(context, itinerary))
                .toList()
    }

    private fun updateJournals2(context: Context, itinerary: Itinerary, setJournalId: Boolean): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("updating journals")
        // Same SBI guard as createJournals: the sync chain is skipped and an empty list is
        // returned.
        if (!itinerary.isSbiEnabled) {
            Logger.logInfoWithTag(JournalSynchronizer::class.java, "SBI is disabled")
            return Single.just(ArrayList<Journal>())
        }
        val clientName = itinerary.refNumber
        // lastJournalSync is passed as the since-value; createJournals passes null, which asks for
        // journals without that limit.
        return getGcmToken(context, clientName, itinerary.lastJournalSync)
                .flatMap(SyncJournalsFunction(context, itinerary, setJournalId))
    }

    private fun updateReceivedJournals(context: Context, journals: List<Journal>, receivedJournals: List<Journal>,
                                       itinerary: Itinerary, setJournalId: Boolean): Single<List<Journal>> {
        return Observable.fromIterable(receivedJournals)
                .flatMap { journal -> updateExistingJournal(context, journals, journal, itinerary, setJournalId).toObservable() }
                .toList()
    }

    private fun deleteOrphanJournals(context: Context, journalsLocal: List<Journal>, journalsReceived: ArrayList<Journal>):
            Single<List<Journal>> {
        ThreadUtils.logOnMainThread("deleting journals which are not in DB")
        // Every local journal that UnsavedJournalFilter keeps against the received list is
        // deleted; an empty received list can therefore pass every local journal on to deletion.
        return Observable.fromIterable<Journal>(journalsLocal)
                .filter(UnsavedJournalFilter(journalsReceived))
                .flatMap<Journal>(JournalDeleteChain(context))
                .toList()

    }

    private fun updateExistingJournal(context: Context, journals: List<Journal>, journal: Journal, itinerary: Itinerary, setJournalId: Boolean): Single<Journal> {
        // indexOf relies on Journal equality; -1 means no local match, and JournalIndexFunction
        // decides from that index whether to create or update.
        return Single.just(journals.indexOf(journal)).flatMap(JournalIndexFunction(journals, journal, context, itinerary, setJournalId))
    }

    private fun createJournalLocal(context: Context, itinerary: Itinerary, journal: Journal, setJournalId: Boolean): Single<Journal> {
        val journalDao = DatabaseManager.getInstance(context).journalDao
        val assetDao = DatabaseManager.getInstance(context).assetDao
        return Single.just(itinerary)
                .flatMap(CreateJournalFunction(journal, assetDao, journalDao, setJournalId, context))
    }

    private fun updateJournalLocal(context: Context, itinerary: Itinerary, receivedJournal: Journal, localJournal: Journal, saveJournalId: Boolean): Single<Journal> {
        // A local copy that is strictly newer wins and is returned unchanged; equal timestamps, or
        // a null on either side, fall through and the received journal overwrites the local one.
        if (localJournal.lastUpdated != null && receivedJournal.lastUpdated != null
                && localJournal.lastUpdated!! > receivedJournal.lastUpdated!!) {
            Logger.logInfoWithTag(JournalSynchronizer::class.java, "local is newer than received from backend")
            return Single.just(localJournal)
        }
        val journalDao = DatabaseManager.getInstance(context).journalDao
        val assetDao = DatabaseManager.getInstance(context).assetDao
        return Single.just(itinerary)
                .flatMap(UpdateJournalFunction(localJournal, assetDao, receivedJournal, journalDao, saveJournalId, context))
    }

    fun getGcmToken(context: Context, refNumber: String, id: String?): Single<JournalResponse> {
        return DeviceInfo.fetchFcmToken()
                .flatMap(GcmJournalRequest(context, refNumber, id))
    }

    /**
     * The emission is held back by delayMillis (500 ms) after the journal is added, before
     * subscribers see it.
     */
    fun delayedJournalRequest(context: Context, itineraryId: Int, text: String, parent: String, assetId: Int): Observable<Journal> {
        return ItineraryRepository.getItinerary(context, itineraryId).toObservable()
                    .flatMap(AddJournalFunction(context, itineraryId, text, assetId, parent))
                    .delay(delayMillis.toLong(), TimeUnit.MILLISECONDS);
    }

    fun updateByUuid(context: Context, journalUUID: String, text: String, parent : String) : Single<Journal> {
        // The save runs as a side effect on the loaded journal, and the same instance is emitted
        // after the delay.
        return getByUuid(context, journalUUID)
                    .doOnSuccess(SaveJournalConsumer(context, text, parent))
                    .delay(delayMillis.toLong(), TimeUnit.MILLISECONDS)
    }

    fun getByUuid(context: Context, uuid: String): Single<Journal> {
        // The asset is refreshed on every successful lookup, so hasJournal and updateByUuid both
        // pay for that refresh.
        return Single.create(JournalByIdLoader(context, uuid))
                .doOnSuccess(JournalAssetRefresher(context))
    }

    fun hasJournal(context: Context, uuid: String): Single<Boolean> {
        return getByUuid(context, uuid)
                .flatMap(JournalDeleteOrMark(context))
    }

    private fun deleteJournal(context: Context, journal: Journal): Single<Boolean> {
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "deleting " + journal)
        return Single.create(JournalDeleter(context, journal))
    }

    private fun requestDeleteJournal(context: Context, journal: Journal,
                                     clientName: String, gcm: String): Observable<Journal> {
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "requesting delete of " + journal)
        // The delete goes to the server first; the local removal happens in the map only after the
        // response arrives.
        return ApiClient.getInstance(context).apiRequest.deleteJournal(gcm, journal.uuid, clientName)
                .map(JournalDeleteAfterPost(context, journal))
    }

    private fun requestPostJournal(context: Context, journal: Journal,
                                   clientName: String, gcm: String, itineraryUUID: String): Single<Journal> {
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "requesting post of " + journal)
        return Single.create(
                JournalPostSubscriber(journal, context, clientName, gcm, itineraryUUID))
    }

    /**
     * Returns true when the asset no longer holds a usable local file, false only when a file
     * exists and both image timestamps match. Any file deleted here also has its localPath
     * cleared, so later checks see the asset as empty.
     */
    private fun cleanStaleAsset(asset: Asset, received: Journal, newJournal: Journal): Boolean {
        if (TextUtils.isEmpty(asset.localPath)) return true
        // A received journal without an image timestamp means the image is gone, so the local file
        // is removed even if newJournal still has a timestamp.
        if (received.imageLastUpdated == null) {
            FileUtils.deleteFileAt(asset.localPath)
            Logger.logInfoWithTag(JournalSynchronizer::class.java,
                    "Cleaned file " + asset.localPath)
            asset.localPath = null
            return true
        }
        // No timestamp on the new journal leaves nothing to compare against; the file is kept but
        // the asset is still reported as stale.
        if (newJournal.imageLastUpdated == null) return true
        // Differing timestamps mean the image changed on the other side, so the cached file is out
        // of date and is deleted before a fresh download.
        if (received.imageLastUpdated != newJournal.imageLastUpdated) {
            /// remove old asset
            val toDeletePath = asset.localPath
            FileUtils.deleteFileAt(toDeletePath)
            Logger.logInfoWithTag(JournalSynchronizer::class.java,
                    "Cleaned file " + asset)
            asset.localPath = null
            return true
        }
        return false
    }
}
