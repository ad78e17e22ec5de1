/*
 * Keeps journal notes in step between the local database and the backend, and turns them into view
 * items, through RxJava chains built from small function, consumer and subscriber classes. Reads
 * go from the journal DAO into a Single, are flattened into single journals, have their assets
 * refreshed, then are mapped or sorted. Writes first obtain the FCM token and then post additions
 * and edits or send deletions, changing or deleting the local row only once the request returns.
 * The work happens when a chain is subscribed, not when a method is called, and several steps
 * block while they wait on the network, Glide or the database. Shared state is limited to the
 * DatabaseManager and ApiClient singletons and the delay applied to delayed requests.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import okhttp3.ResponseBody
import org.joda.time.DateTime
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.network.journal.JournalRequestBody
import galsatia.pgs.com.galsatia.components.network.journal.PostJournalNote
import galsatia.pgs.com.galsatia.components.network.journal.PostJournalResponse
import galsatia.pgs.com.galsatia.components.network.journal.PostJournalUser
import galsatia.pgs.com.galsatia.features.journals.view.model.JournalVM
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.utils.ScreenDimens
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.sql.SQLException
import java.util.ArrayList
import java.util.Comparator
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import galsatia.pgs.com.galsatia.components.network.journal.JournalResponse
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.utils.ThreadUtils
import galsatia.utils.TimeMath
import galsatia.pgs.com.galsatia.utils.files.FileUtils

object JournalSynchronizer {
    val DEBUG: Boolean = false

    /**
     * Delay in milliseconds applied to the results of delayedJournalRequest and updateByUuid.
     */
    private var delayMillis: Int = 500;

    /**
     * Single.create defers the query, so each subscription reads the database again.
     */
    fun queryJournals(context: Context, parent: Int): Single<List<Journal>> {
        return Single.create(JournalsByItineraryLoader(context, parent))
    }

    /**
     * Runs one query per action string and concatenates all lists into one ArrayList. Calling it
     * with no actions yields an empty list. Passing the same action twice returns those journals
     * twice. For example, "post_addition" and "post_edition" give both kinds of pending journals
     * in one list.
     */
    fun fetchForActions(context: Context, id: Int, vararg syncAction: String): Single<MutableList<Journal>> {
        return Observable.fromIterable(syncAction.toList())
                .flatMap { action -> queryByIdAndActionList(context, id, action).toObservable() }
                .collect({ ArrayList<Journal>() }, { journals, journals2 -> journals.addAll(journals2) })
    }

    fun queryByIdAndActionList(context: Context, id: Int, actionList: String): Single<List<Journal>> {
        return Single.create(JournalsFromDatabase(context, id, actionList))
    }

    /**
     * start and end are passed on as the loader's itineraryId and day, so the query is
     * findByItineraryAndDay(start, end).
     */
    private fun queryByIdRange(context: Context, start: Int, end: Int): Single<List<Journal>> {
        return Single.create(JournalsByItineraryRangeLoader(context, start, end))
    }

    /**
     * The same page value goes to the client-name stream and becomes the start of the range query,
     * while perPage becomes its end. One sorted list is emitted for each name the stream emits.
     */
    fun getFriendsJournals(context: Context, page: Int, perPage: Int): Observable<List<Journal>> {
        return ClientRepository.getClientNameStream(context, page)
                .flatMap(JournalSearcher(context, page, perPage))
    }

    /**
     * Each client name emitted for id is turned into a journal list by JournalsByName, which is
     * built with the same id.
     */
    fun getFriendsJournalList(context: Context, id: Int): Observable<List<Journal>> {
        return ClientRepository.getClientNameStream(context, id)
                .flatMap(JournalsByName(context, id))
    }

    /**
     * A single DateTime is captured when this method is called, not when the chain is subscribed,
     * so all items in one result are timed against the same moment. toList merges the journals of
     * every emitted list into one result list.
     */
    private fun toViewItems(context: Context, journals: Observable<List<Journal>>, isBin:Boolean): Single<List<JournalVM>> {
        val assetDao: AssetDao = DatabaseManager.getInstance(context).assetDao
        val dateTime : DateTime = DateTime()
        return journals
                .flatMap(JournalListFlattenerTwo)
                .doOnNext(AssetRefresher(assetDao))
                .map(JournalViewModelMapper(context, dateTime, isBin))
                .toList()
    }

    /**
     * icon stays null when the journal has no asset, and otherwise takes the asset's localPath.
     */
    fun toViewItem(context: Context, journal: Journal, currentDate : DateTime, isBin: Boolean) : JournalVM {
        var icon: String? = null
        if (journal.asset != null)
            icon = journal.asset!!.localPath
        // The relative time is formatted from addedAt; a journal without addedAt gets an empty
        // time label.
        val time: CharSequence = if (journal.addedAt != null) TimeMath.generateTimeAgo(context, currentDate, journal.addedAt!!)
        else ""

        val timeBuilder: StringBuilder = StringBuilder(time)

        // The username is only appended for bin items. With time "T" and user "u1", a bin item
        // reads "T u1:" and any other item reads "T:".
        if (journal.username != null && isBin) {
            timeBuilder.append(' ')
            timeBuilder.append(journal.username)
        }

        // The colon is always appended, so a journal with no addedAt and no username still yields
        // ":".
        timeBuilder.append(':')
        // A missing image timestamp becomes 0; isOwner is force-unwrapped and throws when null.
        return JournalVM(journal.uuid, if (journal.imageLastUpdated != null) journal.imageLastUpdated else 0, journal.content, timeBuilder.toString(),
                journal.isOwner!!, icon)
    }

    fun getViewItemsFor(context: Context, id: Int, isBin: Boolean): Single<List<JournalVM>> {
        return  toViewItems(context, getFriendsJournalList(context, id), isBin)
    }

    fun getViewItems(context: Context, page: Int, perPage: Int, isBin: Boolean): Single<List<JournalVM>> {
        return  toViewItems(context, getFriendsJournals(context, page, perPage), isBin)
    }

    /**
     * Loads the itinerary by id and passes it to JournalsForItineraryFunction for its journals.
     */
    fun getItineraryJournals(context: Context, itineraryId: Int): Observable<List<Journal>> {
        return ItineraryRepository.getItinerary(context, itineraryId)
                .toObservable()
                .flatMap(JournalsForItineraryFunction(context))
    }

    /**
     * Same as getItineraryJournals, but the itinerary is found by its reference number.
     */
    fun getJournalsByRefNumber(context: Context, refNumber: String): Observable<List<Journal>> {
        return ItineraryRepository.getItineraryByReference(context, refNumber)
                .toObservable()
                .flatMap(ItineraryJournalsFunction(context))
    }

    /**
     * Runs updateJournals2 first, which fetches the server journals and applies them. Its
     * resulting list is then handed to UpdateJournalsFunction.
     */
    fun synchronise(context: Context, itinerary: Itinerary, setJournalId: Boolean): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("synchronising")
        return updateJournals2(context, itinerary, setJournalId)
                .flatMap(UpdateJournalsFunction(context, itinerary))
    }

    /**
     * The token is fetched before anything is posted. ItineraryTokenPoster then posts every
     * journal whose action is post_addition or post_edition.
     */
    fun postEditedJournals(context: Context, itinerary: Itinerary): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("filtering and posting edited/created journals")
        return DeviceInfo.fetchFcmToken()
                .flatMap(ItineraryTokenPoster(context, itinerary))
    }

    fun deleteRemovedJournals(context: Context, itinerary: Itinerary): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("filtering and posting deleted journals")
        // Throws if the itinerary has no id, before any chain is built.
        val id = itinerary.id!!
        // Journals marked "delete" by JournalDeleteOrMark are picked up here and sent one by one.
        // Each local row is removed only after its request succeeds, and an error in any request
        // ends the whole chain with that error.
        return queryByIdAndActionList(context, id, "delete")
                .toObservable()
                .flatMap(JournalListFlattener)
                .flatMap(ItineraryJournalPoster(context, itinerary))
                .toList()
    }

    fun createJournals(context: Context, itinerary: Itinerary): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("Creating journals")
        // When the SBI feature is off, an empty list is returned and no request is made.
        if (!itinerary.isOperatorUserFeatureSbi) {
            Logger.logInfoWithTag(JournalSynchronizer::class.java, "SBI is disabled")
            return Single.just(ArrayList<Journal>())
        }

        val clientName = itinerary.refNumber
        // The server response is flattened into single journals by FlattenJournalsFunction, and
        // each one is loaded through LoadJournalFunction.
        return getGcmToken(context, clientName, ClientRepository.getClientName(itinerary))
                .toObservable()
                .flatMap(FlattenJournalsFunction)
                .flatMap(LoadJournalFunction(context, itinerary))
                .toList()
    }

    private fun updateJournals2(context: Context, itinerary: Itinerary, setJournalId: Boolean): Single<List<Journal>> {
        ThreadUtils.logOnMainThread("updating journals")
        // The same SBI guard as createJournals, so sync does nothing for itineraries without the
        // feature.
        if (!itinerary.isOperatorUserFeatureSbi) {
            Logger.logInfoWithTag(JournalSynchronizer::class.java, "SBI is disabled")
            return Single.just(ArrayList<Journal>())
        }
        val clientName = itinerary.refNumber
        // The response stays a Single here, and SyncJournalsFunction receives the whole response
        // together with setJournalId.
        return getGcmToken(context, clientName, ClientRepository.getClientName(itinerary))
                .flatMap(SyncJournalsFunction(context, itinerary, setJournalId))
    }

    /**
     * Each received journal is matched against the local list and updated or created. An empty
     * received list gives an empty result.
     */
    fun updateExisting(context: Context, journals: List<Journal>, receivedJournals: List<Journal>,
                                       itinerary: Itinerary, setJournalId: Boolean): Single<List<Journal>> {
        return Observable.fromIterable(receivedJournals)
                .flatMap { journal -> updateExistingJournal(context, journals, journal, itinerary, setJournalId).toObservable() }
                .toList()
    }

    /**
     * Deletes locally, together with their assets, the journals that contains() does not find in
     * the received list, which relies on Journal equality. Each deleted journal is emitted.
     */
    fun deleteOrphanJournals(context: Context, journalsLocal: List<Journal>, journalsReceived: ArrayList<Journal>):
            Single<List<Journal>> {
        ThreadUtils.logOnMainThread("deleting journals which are not in DB")
        return Observable.fromIterable<Journal>(journalsLocal)
                .filter(UnsavedJournalFilter(journalsReceived))
                .flatMap<Journal>(JournalDeleteChain(context))
                .toList()

    }

    private fun updateExistingJournal(context: Context, journals: List<Journal>, journal: Journal, itinerary: Itinerary, setJournalId: Boolean): Single<Journal> {
        // indexOf uses Journal equality and gives -1 when the received journal has no local match.
        // JournalIndexFunction then chooses what to do from that index.
        return Single.just(journals.indexOf(journal)).flatMap(JournalIndexFunction(journals, journal, context, itinerary, setJournalId))
    }

    fun createJournal(context: Context, itinerary: Itinerary, journal: Journal, setJournalId: Boolean): Single<Journal> {
        // Both DAOs are taken up front and handed to CreateJournalFunction, which receives the
        // itinerary as its input.
        val journalDao = DatabaseManager.getInstance(context).journalDao
        val assetDao = DatabaseManager.getInstance(context).assetDao
        return Single.just(itinerary)
                .flatMap(CreateJournalFunction(journal, assetDao, journalDao, setJournalId, context))
    }

    fun updateJournal(context: Context, itinerary: Itinerary, receivedJournal: Journal, localJournal: Journal, saveJournalId: Boolean): Single<Journal> {
        // The local copy wins only when both timestamps exist and it is strictly newer. Local 200
        // and received 150 returns the local journal without touching the database. With 150 and
        // 150, or with either one null, the update goes ahead.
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

    /**
     * The token is fetched first and then passed to GcmJournalRequest. Callers pass the client
     * name as id.
     */
    fun getGcmToken(context: Context, refNumber: String, id: String): Single<JournalResponse> {
        return DeviceInfo.fetchFcmToken()
                .flatMap(GcmJournalRequest(context, refNumber, id))
    }

    fun delayedJournalRequest(context: Context, itineraryId: Int, text: String, parent: String, assetId: Int): Observable<Journal> {
        // The delay applies to each emitted journal after AddJournalFunction has run. The
        // itinerary is looked up by itineraryId before the journal is added.
        return ItineraryRepository.getItinerary(context, itineraryId).toObservable()
                    .flatMap(AddJournalFunction(context, itineraryId, text, assetId, parent))
                    .delay(delayMillis.toLong(), TimeUnit.MILLISECONDS);
    }

    fun updateByUuid(context: Context, journalUUID: String, text: String, parent : String) : Single<Journal> {
        // SaveJournalConsumer runs as a side effect on the loaded journal, and that same journal
        // instance is emitted after the delay.
        return getByUuid(context, journalUUID)
                    .doOnSuccess(SaveJournalConsumer(context, text, parent))
                    .delay(delayMillis.toLong(), TimeUnit.MILLISECONDS)
    }

    fun getByUuid(context: Context, uuid: String): Single<Journal> {
        // The asset refresh runs after the load, so callers see the asset's stored fields.
        return Single.create(JournalByIdLoader(context, uuid))
                .doOnSuccess(JournalAssetRefresher(context))
    }

    /**
     * Despite its name, this deletes a journal or marks it for deletion. A journal that was never
     * posted (post_addition) is removed at once. Any other journal is marked "delete" so that
     * deleteRemovedJournals sends it later. It emits true when exactly one row was affected.
     */
    fun hasJournal(context: Context, uuid: String): Single<Boolean> {
        return getByUuid(context, uuid)
                .flatMap(JournalDeleteOrMark(context))
    }

    private fun deleteLocal(context: Context, journal: Journal): Single<Boolean> {
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "deleting " + journal)
        return Single.create(JournalDeleter(context, journal))
    }

    /**
     * The arguments are passed to deleteJournal in the order gcm, uuid, clientName.
     * ItineraryJournalPoster supplies the itinerary refNumber as gcm. The mapped step deletes the
     * local row only after a response arrives.
     */
    private fun requestDeleteJournal(context: Context, journal: Journal,
                                     clientName: String, gcm: String): Observable<Journal> {
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "requesting delete of " + journal)
        return ApiClient.getInstance(context).apiRequest.deleteJournal(gcm, journal.uuid, clientName)
                .map(JournalDeleteAfterPost(context, journal))
    }

    /**
     * clientName, gcm and itineraryUUID fill JournalPostSubscriber's deviceId, username and
     * refNumber in that order. ItineraryTokenPoster passes the FCM token, the client name and the
     * itinerary refNumber.
     */
    private fun requestPostJournal(context: Context, journal: Journal,
                                   clientName: String, gcm: String, itineraryUUID: String): Single<Journal> {
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "requesting post of " + journal)
        return Single.create(
                JournalPostSubscriber(context, journal, clientName, gcm, itineraryUUID))
    }

    /**
     * Returns true when the asset has no local file or its file was just deleted, and false when
     * the stored image is still current. Received 100 and new 100 gives false and keeps the file.
     * Received 100 and new 200 deletes the file and gives true. A received value of null deletes
     * the file and gives true. A new value of null gives true without deleting anything.
     */
    fun cleanStaleAsset(asset: Asset, received: Journal, newJournal: Journal): Boolean {
        if (TextUtils.isEmpty(asset.localPath)) return true
        if (received.imageLastUpdated == null) {
            FileUtils.deleteFileAt(asset.localPath)
            Logger.logInfoWithTag(JournalSynchronizer::class.java,
                    "Cleaned file " + asset.localPath)
            asset.localPath = null
            return true
        }
        if (newJournal.imageLastUpdated == null) return true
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

    // Newest journals first
    private class JournalDateComparator : Comparator<Journal> {

        /**
         * Sorts in descending order of addedAt. A journal without addedAt throws here, which makes
         * toSortedList fail.
         */
        override fun compare(lhs: Journal, rhs: Journal): Int {
            return rhs.addedAt!!.compareTo(lhs.addedAt!!)
        }

    }

    /**
     * Only SQLException is turned into an error after being logged. Other exceptions thrown from
     * subscribe are passed to onError by Single.create.
     */
    private class JournalsByItineraryLoader internal constructor(private val context: Context, private val itineraryId: Int) :
        SingleOnSubscribe<List<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun subscribe(it: SingleEmitter<List<Journal>>) {
            try {
                val dbm = DatabaseManager.getInstance(context)
                val list = dbm.journalDao.findActiveByItinerary(itineraryId)
                it.onSuccess(list)
            } catch (e: SQLException) {
                Logger.logException(e)
                it.onError(e)
            }

        }

    }

    /**
     * Loads the journals of one itinerary for one day.
     */
    private class JournalsByItineraryRangeLoader internal constructor(private val context: Context, private val itineraryId: Int, private val day: Int) :
        SingleOnSubscribe<List<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun subscribe(it: SingleEmitter<List<Journal>>) {
            try {
                val dbm = DatabaseManager.getInstance(context)
                val list = dbm.journalDao.findByItineraryAndDay(itineraryId, day)
                it.onSuccess(list)
            } catch (e: SQLException) {
                Logger.logException(e)
                it.onError(e)
            }

        }

    }

    /**
     * There is no catch here, so database errors reach subscribers through Single.create. An
     * unknown uuid makes queryForId return null, and RxJava 2 reports null passed to onSuccess as
     * a NullPointerException error.
     */
    private class JournalByIdLoader internal constructor(private val context: Context, private val uuid: String) : SingleOnSubscribe<Journal> {

        @Throws(java.lang.Exception::class)
        override fun subscribe(it: SingleEmitter<Journal>) {
            val dbm = DatabaseManager.getInstance(context)
            val journal = dbm.journalDao.queryForId(uuid)
            it.onSuccess(journal)
        }

    }

    /**
     * Asks the asset DAO to refresh the linked asset, so later steps read its stored fields.
     * Journals without an asset pass through unchanged.
     */
    private class JournalAssetRefresher internal constructor(private val context: Context) : Consumer<Journal> {

        @Throws(java.lang.Exception::class)
        override fun accept(journal: Journal) {
            val assetDao = DatabaseManager.getInstance(context).assetDao

            journal.asset?.let { assetDao.refresh(it) }
        }
    }

    private class JournalPoster internal constructor(
        private val context: Context,
        private val list: List<Journal>,
        private val itinerary: Itinerary,
        private val useAvatar: Boolean
    ) : Function<Journal, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(newJournal: Journal): Observable<Journal> = updateExistingJournal(context, list, newJournal, itinerary, useAvatar).toObservable()
    }

    /**
     * Marks a journal as its owner's when the username matches, ignoring case, so "ABC" matches
     * "abc". It never sets isOwner to false, so a journal that does not match keeps its existing
     * value.
     */
    private class JournalNameFilter internal constructor(private val name: String) : Consumer<Journal> {

        @Throws(java.lang.Exception::class)
        override fun accept(journal: Journal) {
            if (!TextUtils.isEmpty(journal.username) && journal.username!!.equals(name, ignoreCase = true)) {
                journal.isOwner = true
            }
        }
    }

    /**
     * Turns each list into a stream of single journals so that each can get its own request.
     */
    private object JournalListFlattener : Function<List<Journal>, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(list: List<Journal>): Observable<Journal> = Observable.fromIterable(list)
    }

    /**
     * Drops the delete result and emits the journal, whether or not a row was removed.
     */
    private class JournalResultMapper internal constructor(private val journal: Journal) : Function<Boolean, Journal> {

        @Throws(java.lang.Exception::class)
        override fun apply(result: Boolean): Journal = journal
    }

    /**
     * Deletes the row first, then hands any asset to AssetRepository. It emits true only when
     * delete reports exactly one row.
     */
    private class JournalDeleter internal constructor(private val context: Context, private val journal: Journal) : SingleOnSubscribe<Boolean> {

        @Throws(java.lang.Exception::class)
        override fun subscribe(it: SingleEmitter<Boolean>) {
            val nLeftJournals = DatabaseManager.getInstance(context).journalDao.delete(journal)

            Logger.logInfoWithTag(JournalSynchronizer::class.java, "deleted $journal")

            journal.asset?.let { AssetRepository.deleteAsset(context, it) }

            it.onSuccess(nLeftJournals == 1)
        }

    }

    /**
     * Posts one journal as a single-note request. deviceId and username fill PostJournalUser, and
     * refNumber selects the itinerary in the post call. Both the Glide get() and the Retrofit
     * execute() block, so this must be subscribed off the main thread.
     */
    private class JournalPostSubscriber internal constructor(
        private val context: Context,
        private val journal: Journal,
        private val deviceId: String,
        private val username: String,
        private val refNumber: String
    ) : SingleOnSubscribe<Journal> {


        override fun subscribe(it: SingleEmitter<Journal>) {

            val postJournalNote = PostJournalNote.fromJournal(journal)

            journal.asset?.let { asset ->

                DatabaseManager.getInstance(context).assetDao.refresh(asset)

                // An asset without a local file is posted without an image.
                if (!TextUtils.isEmpty(asset.localPath)) {
                    // Attach the image scaled to the screen size
                    val metrics = ScreenDimens.getDisplayMetrics(context)
                    val bitmap: Bitmap

                    try {
                        // The image is decoded at most at screen size before encoding. Other
                        // exceptions raised by Glide are not caught here and reach onError through
                        // Single.create.
                        bitmap = Glide.with(context)
                            .asBitmap()
                            .load(asset.localPath)
                            .apply(RequestOptions().override(metrics.widthPixels, metrics.heightPixels))
                            .submit()
                            .get()

                        val stream = ByteArrayOutputStream()

                        // PNG is lossless, so the quality value of 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)

                        postJournalNote.setFile(stream.toByteArray())
                    } catch (e: InterruptedException) {
                        Logger.logException(e)
                        it.onError(e)
                        return
                    } catch (e: ExecutionException) {
                        Logger.logException(e)
                        it.onError(e)
                        return
                    }

                }

            }

            val user = PostJournalUser(deviceId, username)

            val notes = ArrayList<PostJournalNote>()
            notes.add(postJournalNote)

            val requestBody = JournalRequestBody(user, notes)

            // On an IOException the journal is emitted unchanged, with its syncAction kept, so the
            // next fetchForActions picks it up again.
            val body: PostJournalResponse? = try {
                ApiClient.getInstance(context).apiRequest
                    .postJournal(refNumber, requestBody).execute().body()
            } catch (e: IOException) {
                // Network error: emit the journal unchanged
                it.onSuccess(journal)
                return
            }

            if (body == null) {
                it.onError(IllegalStateException("Posted note is not valid"))
                return
            }

            // Check response
            if (!body.getInvalidNotes()!!.isEmpty()) {
                it.onError(IllegalStateException("Posted note is not valid"))
                return
            }

            // Mark journal as synchronized
            try {
                val dbm = DatabaseManager.getInstance(context)

                // Check that we still should mark journal as none
                val action = dbm.journalDao.findSyncActionByUuid(journal.uuid) // Refresh status

                // Only clears the action if the stored value still equals the in-memory one. If
                // JournalDeleteOrMark set "delete" while a "post_edition" post was running, the
                // stored value is "delete", so the row is left marked for deletion.
                if (action == journal.syncAction) {
                    journal.syncAction = "none"
                    DatabaseManager.getInstance(context).journalDao.update(journal)
                }
            } catch (e: SQLException) {
                // A failed status update is only logged, and the journal is still emitted as
                // posted.
                Logger.logException(e)
            }

            Logger.logInfoWithTag(JournalSynchronizer::class.java, "posted $journal")
            it.onSuccess(journal)

        }

    }

    private object JournalListFlattenerTwo : Function<List<Journal>, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(list: List<Journal>): Observable<Journal> = Observable.fromIterable(list)

    }

    /**
     * Receives the FCM token and posts each pending addition and edit, collecting the returned
     * journals into one list.
     */
    private class ItineraryTokenPoster internal constructor(private val context: Context, private val itinerary: Itinerary) :
        Function<String, Single<List<Journal>>> {

        @Throws(java.lang.Exception::class)
        override fun apply(gcmToken: String): Single<List<Journal>> {

            val itineraryId = itinerary.id

            return fetchForActions(context, itineraryId, "post_addition", "post_edition")
                .toObservable() // <List<Journal>>
                .flatMap(JournalListFlattenerTwo) // <Journal>
                .flatMap<Journal>(
                    Function { journal ->
                        requestPostJournal(
                            context,
                            journal,
                            gcmToken,
                            ClientRepository.getClientName(itinerary),
                            itinerary.refNumber
                        ).toObservable()
                    }).toList()

        }
    }

    /**
     * Deletes each journal locally and then emits it for the result list.
     */
    private class JournalDeleteChain internal constructor(private val context: Context) : Function<Journal, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(journal: Journal): Observable<Journal> = deleteLocal(context, journal).map(JournalResultMapper(journal)).toObservable()

    }

    /**
     * The flag is passed to toViewItem as isBin, where it decides whether the username is
     * appended.
     */
    private class JournalViewModelMapper internal constructor(
        private val context: Context,
        private val date: DateTime,
        private val needsDate: Boolean
    ) :
        Function<Journal, JournalVM> {

        @Throws(java.lang.Exception::class)
        override fun apply(journal: Journal): JournalVM = toViewItem(context, journal, date, needsDate)

    }

    /**
     * Loads the range, marks the journals whose username matches the emitted name, and emits them
     * as one list, newest first.
     */
    private class JournalSearcher internal constructor(private val context: Context, private val firstId: Int, private val secondId: Int) :
        Function<String, Observable<List<Journal>>> {

        @Throws(java.lang.Exception::class)
        override fun apply(friendlyNameOrFullName: String): Observable<List<Journal>> = queryByIdRange(context, firstId, secondId).toObservable() // <List<Journal>>
            .flatMap(JournalListFlattenerThree) // <Journal>
            .doOnNext(JournalNameFilter(friendlyNameOrFullName)) // Mark own journals
            .toSortedList(JournalDateComparator()).toObservable()

    }

    private object JournalListFlattenerThree : Function<List<Journal>, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(list: List<Journal>): Observable<Journal> = Observable.fromIterable(list)


    }

    /**
     * Shares one DAO across all journals in the stream and refreshes each asset before mapping.
     */
    private class AssetRefresher internal constructor(private val assetDao: AssetDao) : Consumer<Journal> {

        @Throws(java.lang.Exception::class)
        override fun accept(journal: Journal) {
            journal.asset?.let { assetDao.refresh(it) }
        }
    }


    /**
     * Sends a delete for each journal using the itinerary's client name and refNumber.
     */
    private class ItineraryJournalPoster internal constructor(private val context: Context, private val itinerary: Itinerary) :
        Function<Journal, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(journal: Journal): Observable<Journal> {
            val clientName = ClientRepository.getClientName(itinerary)
            val refNumber = itinerary.refNumber

            return requestDeleteJournal(context, journal, clientName, refNumber)
        }

    }

    private class JournalDeleteAfterPost internal constructor(private val context: Context, private val journal: Journal) :
        Function<ResponseBody, Journal> {

        /**
         * The response body is not read. Any successful response deletes the local journal row,
         * and the asset is not passed to AssetRepository here.
         */
        @Throws(java.lang.Exception::class)
        override fun apply(t: ResponseBody): Journal {
            val dbm = DatabaseManager.getInstance(context)
            dbm.journalDao.delete(journal)

            Logger.logInfoWithTag(JournalSynchronizer::class.java, "deleted $journal")

            return journal
        }
    }

    private class JournalDeleteOrMark internal constructor(private val context: Context) : Function<Journal, Single<Boolean>> {

        @Throws(java.lang.Exception::class)
        override fun apply(journal: Journal): Single<Boolean> {
            val dbm = DatabaseManager.getInstance(context)

            // Check if it should be completely deleted
            return if ("post_addition" == journal.syncAction) {
                deleteLocal(context, journal)

            } else {
                journal.syncAction = "delete"

                Logger.logInfoWithTag(JournalSynchronizer::class.java, "marked as deleted $journal")

                // update returns the number of rows changed, so true means exactly one row now
                // carries "delete".
                Single.just(dbm.journalDao.update(journal) == 1)
            }
        }

    }

    private object JournalListExpander : Function<List<Journal>, Observable<Journal>> {

        override fun apply(list: List<Journal>): Observable<Journal> {
            return flattenJournals(list)
        }

        private fun flattenJournals(list: List<Journal>): Observable<Journal> {
            return Observable.fromIterable(list)
        }

    }

    /**
     * With local [a, b, c] and received [b], a and c pass the filter and are deleted. Each
     * contains() call scans the whole received list.
     */
    private class UnsavedJournalFilter internal constructor(private val savedJournals: ArrayList<Journal>) : Predicate<Journal> {

        @Throws(java.lang.Exception::class)
        override fun test(t: Journal): Boolean {
            // Only emit journals that are not already in the list
            return !savedJournals.contains(t)
        }
    }

}
