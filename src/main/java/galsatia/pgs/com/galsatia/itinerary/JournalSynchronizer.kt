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
import okhttp3.ad
import org.joda.time.b_2
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.network.journal.JournalRequestBody
import galsatia.pgs.com.galsatia.components.network.journal.PostJournalNote
import galsatia.pgs.com.galsatia.components.network.journal.PostJournalResponse
import galsatia.pgs.com.galsatia.components.network.journal.PostJournalUser
import galsatia.pgs.com.galsatia.components.network.retrofit.RetrofitSingleton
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

/**
 * Stateless; every member works through DatabaseManager and the network singleton for the given
 * Context.
 */
object JournalSynchronizer {

    // Newest journals first
    private class JournalDateComparator : Comparator<Journal> {

        /**
         * Arguments are swapped so later addedAt values sort first. Both values must be non-null,
         * or !! throws.
         */
        override fun compare(lhs: Journal, rhs: Journal): Int {
            return rhs.addedAt!!.compareTo(lhs.addedAt!!)
        }

    }

    private class JournalsByItineraryLoader internal constructor(private val context: Context, private val itineraryId: Int) :
        SingleOnSubscribe<List<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun subscribe(it: SingleEmitter<List<Journal>>) {
            // Only SQLException is turned into onError here. Any other exception thrown from
            // subscribe is routed to onError by Single.create.
            try {
                val dbm = DatabaseManager.getInstance(context)
                // Only active journals are returned for the itinerary.
                val list = dbm.journalDao.findActiveByItinerary(itineraryId)
                it.onSuccess(list)
            } catch (e: SQLException) {
                Logger.logException(e)
                it.onError(e)
            }

        }

    }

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

    private class JournalByIdLoader internal constructor(private val context: Context, private val uuid: String) : SingleOnSubscribe<Journal> {

        @Throws(java.lang.Exception::class)
        override fun subscribe(it: SingleEmitter<Journal>) {
            val dbm = DatabaseManager.getInstance(context)
            val journal = dbm.journalDao.queryForId(uuid)
            it.onSuccess(journal)
        }

    }

    private class JournalAssetRefresher internal constructor(private val context: Context) : Consumer<Journal> {

        @Throws(java.lang.Exception::class)
        override fun accept(journal: Journal) {
            val assetDao = DatabaseManager.getInstance(context).assetDao

            // Refreshes the attached asset in place from the database. Journals without an asset
            // pass through unchanged.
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

    private class JournalNameFilter internal constructor(private val name: String) : Consumer<Journal> {

        @Throws(java.lang.Exception::class)
        override fun accept(journal: Journal) {
            // Matching ignores case. A null or empty username never marks a journal as owned.
            if (!TextUtils.isEmpty(journal.username) && journal.username!!.equals(name, ignoreCase = true)) {
                journal.isOwner = true
            }
        }
    }

    private object JournalListFlattener : Function<List<Journal>, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(list: List<Journal>): Observable<Journal> = Observable.fromIterable(list)
    }

    /**
     * The Boolean result is ignored. The captured journal is always returned.
     */
    private class JournalResultMapper internal constructor(private val journal: Journal) : Function<Boolean, Journal> {

        @Throws(java.lang.Exception::class)
        override fun apply(result: Boolean): Journal = journal
    }

    private class JournalDeleter internal constructor(private val context: Context, private val journal: Journal) : SingleOnSubscribe<Boolean> {

        @Throws(java.lang.Exception::class)
        override fun subscribe(it: SingleEmitter<Boolean>) {
            val nLeftJournals = DatabaseManager.getInstance(context).journalDao.delete(journal)

            Logger.logInfoWithTag(JournalSynchronizer::class.java, "deleted $journal")

            journal.asset?.let { AssetRepository.deleteAsset(context, it) }

            // True only when the delete reported exactly one affected row. The asset is removed
            // regardless of that count.
            it.onSuccess(nLeftJournals == 1)
        }

    }

    private class JournalPostSubscriber internal constructor(
        private val context: Context,
        private val journal: Journal,
        private val deviceId: String,
        private val username: String,
        private val refNumber: String
    ) : SingleOnSubscribe<Journal> {


        override fun subscribe(it: SingleEmitter<Journal>) {

            val postJournalNote = PostJournalNote.fromJournal(journal)

            // Refresh the asset from the database before reading localPath, so the path reflects
            // the stored row.
            journal.asset?.let { asset ->

                DatabaseManager.getInstance(context).assetDao.refresh(asset)

                if (!TextUtils.isEmpty(asset.localPath)) {
                    // Attach the image scaled to the screen size
                    val metrics = ScreenDimens.getDisplayMetrics(context)
                    val bitmap: Bitmap

                    try {
                        // submit().get() blocks until Glide has decoded the image, so this
                        // subscriber must run off the main thread. The override keeps the bitmap
                        // no larger than the screen.
                        bitmap = Glide.with(context)
                            .asBitmap()
                            .load(asset.localPath)
                            .apply(RequestOptions().override(metrics.widthPixels, metrics.heightPixels))
                            .submit()
                            .get()

                        val stream = ByteArrayOutputStream()

                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)

                        postJournalNote.file = stream.toByteArray()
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

            // A network IOException does not fail the stream. The journal is emitted with its
            // action untouched, so it stays pending and other journals in the same batch still get
            // posted.
            val body: PostJournalResponse? = try {
                RetrofitSingleton.getInstance(context).apiRequest
                    .postJournal(refNumber, requestBody).execute().body()
            } catch (e: IOException) {
                // Network error: emit the journal unchanged
                it.onSuccess(journal)
                return
            }

            // A missing body and a response listing invalid notes both end in the same error.
            if (body == null) {
                it.onError(IllegalStateException("Posted note is not valid"))
                return
            }

            // Check response
            if (!body.invalidNotes.isEmpty()) {
                it.onError(IllegalStateException("Posted note is not valid"))
                return
            }

            // Mark journal as synchronized
            try {
                val dbm = DatabaseManager.getInstance(context)

                // Check that we still should mark journal as none
                val action = dbm.journalDao.findSyncActionByUuid(journal.uuid) // Refresh status

                // Only clear the action if the stored action still equals the one that was posted.
                // An edit or delete made while the request was in flight changes the stored value,
                // and overwriting it with "none" would lose that pending change.
                if (action == journal.syncAction) {
                    journal.syncAction = "none"
                    DatabaseManager.getInstance(context).journalDao.update(journal)
                }
            } catch (e: SQLException) {
                // A failed update is only logged. The journal is still emitted as posted, while
                // the stored row keeps its old action and is picked up again on the next pass.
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

    private class ItineraryTokenPoster internal constructor(private val context: Context, private val itinerary: Itinerary) :
        Function<String, Single<List<Journal>>> {

        @Throws(java.lang.Exception::class)
        override fun apply(gcmToken: String): Single<List<Journal>> {

            val itineraryId = itinerary.id

            // Only journals pending "post_addition" or "post_edition" are posted. All results are
            // collected into one list, so the list is emitted only after every post has completed.
            return fetchForActions(context, itineraryId, "post_addition", "post_edition")
                .toObservable() // <List<Journal>>
                .flatMap(JournalListFlattenerTwo) // <Journal>
                .flatMap<Journal>(
                    Function { journal ->
                        requestPostJournal(
                            context,
                            journal,
                            gcmToken,
                            UserNameResolver.getUserName(itinerary),
                            itinerary.refNumber
                        ).toObservable()
                    }).toList()

        }
    }

    /**
     * The delete result is dropped and the journal itself is passed on.
     */
    private class JournalDeleteChain internal constructor(private val context: Context) : Function<Journal, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(journal: Journal): Observable<Journal> = deleteLocal(context, journal).map(JournalResultMapper(journal)).toObservable()

    }

    private class JournalViewModelMapper internal constructor(
        private val context: Context,
        private val date: b_2,
        private val needsDate: Boolean
    ) :
        Function<Journal, JournalVM> {

        @Throws(java.lang.Exception::class)
        override fun apply(journal: Journal): JournalVM = toViewModel(context, journal, date, needsDate)

    }

    private class JournalSearcher internal constructor(private val context: Context, private val firstId: Int, private val secondId: Int) :
        Function<String, Observable<List<Journal>>> {

        /**
         * Journals from both ids are flattened, marked as owned when the name matches, then
         * re-sorted newest first into one list.
         */
        @Throws(java.lang.Exception::class)
        override fun apply(friendlyNameOrFullName: String): Observable<List<Journal>> = getFriendsJournals(context, firstId, secondId).toObservable() // <List<Journal>>
            .flatMap(JournalListFlattenerThree) // <Journal>
            .doOnNext(JournalNameFilter(friendlyNameOrFullName)) // Mark own journals
            .toSortedList(JournalDateComparator()).toObservable()

    }

    private object JournalListFlattenerThree : Function<List<Journal>, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(list: List<Journal>): Observable<Journal> = Observable.fromIterable(list)


    }

    private class AssetRefresher internal constructor(private val assetDao: AssetDao) : Consumer<Journal> {

        @Throws(java.lang.Exception::class)
        override fun accept(journal: Journal) {
            journal.asset?.let { assetDao.refresh(it) }
        }
    }


    private class ItineraryJournalPoster internal constructor(private val context: Context, private val itinerary: Itinerary) :
        Function<Journal, Observable<Journal>> {

        @Throws(java.lang.Exception::class)
        override fun apply(journal: Journal): Observable<Journal> {
            val clientName = itinerary.clientName
            val refNumber = itinerary.refNumber

            return requestPostJournal(context, journal, clientName, refNumber)
        }

    }

    private class JournalDeleteAfterPost internal constructor(private val context: Context, private val journal: Journal) :
        Function<ad, Journal> {

        /**
         * The response value is not read. Reaching this point is enough to delete the local row.
         */
        @Throws(java.lang.Exception::class)
        override fun apply(t: ad): Journal {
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

                // True only when exactly one row was updated.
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
     * contains relies on Journal equality, so what counts as "already saved" depends on
     * Journal.equals.
     */
    private class UnsavedJournalFilter internal constructor(private val savedJournals: ArrayList<Journal>) : Predicate<Journal> {

        @Throws(java.lang.Exception::class)
        override fun test(t: Journal): Boolean {
            // Only emit journals that are not already in the list
            return !savedJournals.contains(t)
        }
    }

}
