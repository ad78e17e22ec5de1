/*
 * Builds and stores a new journal entry for an itinerary once ClientRepository emits a name for
 * the itinerary id. Inside the flatMap it first saves an empty JOURNAL_IMAGE asset, then saves the
 * journal linked to it and flagged post_addition. Only afterwards, if an existing image file was
 * given, does it copy that image into the asset's file and save both rows again. The journal
 * emitted has therefore already been written to the database, with or without an image.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.File
import java.io.IOException
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.utils.TimeMath
import galsatia.pgs.com.galsatia.utils.files.FileUtils

/**
 * Converts [Itinerary] to [Observable] which emits a newly created [Journal]
 */
class AddJournalFunction(private val context: Context,
                         private val itineraryId:Int,
                         private val content: String,
                         private val day: Int,
                         private val imagePath: String?) : Function<Itinerary, Observable<Journal>> {

    override fun apply(itinerary: Itinerary): Observable<Journal> {
        return createJournal(itinerary)
    }

    @Throws(IllegalStateException::class)
    internal fun createJournal(itinerary: Itinerary): Observable<Journal> {
        // Each name the stream emits produces one journal and becomes its username. Every database
        // write below runs on the thread that delivers that name.
        return ClientRepository.getClientNameStream(context, itineraryId)
                .flatMap {
                    val assetDao = DatabaseManager.getInstance(context).assetDao
                    val asset = Asset()
                    asset.itinerary = itinerary
                    asset.type = "JOURNAL_IMAGE"
                    // Saved first so that the asset row already exists when the journal that
                    // points at it is written.
                    assetDao.createOrUpdate(asset)

                    val journalDao = DatabaseManager.getInstance(context).journalDao
                    val newJournal = Journal()
                    newJournal.itinerary = itinerary
                    newJournal.content = content
                    newJournal.isOwner = true
                    newJournal.syncAction = "post_addition"
                    newJournal.username = it
                    newJournal.day = day

                    // One timestamp serves both addedAt and lastUpdated, so the two match exactly.
                    val currentDate = TimeMath.convertFromMillis(System.currentTimeMillis())
                    newJournal.addedAt = currentDate
                    newJournal.lastUpdated = currentDate

                    newJournal.asset = asset
                    journalDao.createOrUpdate(newJournal)

                    // A null or empty imagePath, or a path to a file that does not exist, leaves
                    // the journal without an image, but it is still emitted.
                    if (!TextUtils.isEmpty(imagePath)) {
                        val file = File(imagePath)
                        if (file.exists()) {
                            Logger.logInfoWithTag(JournalSynchronizer::class.java, "Note image $imagePath")

                            val fileName = file.name
                            asset.fileName = fileName
                            Logger.logInfoWithTag(JournalSynchronizer::class.java, "Note image fileName " + fileName)

                            @Suppress("SimpleRedundantLet")
                            try {
                                // When getAssetFile returns null, the copy is skipped without
                                // error and the journal keeps no image.
                                AssetRepository.getAssetFile(context, asset)?.let {
                                    if (!it.exists()) {
                                        it.createNewFile()
                                    }

                                    Logger.logInfoWithTag(JournalSynchronizer::class.java, "Note image assetPath ${it.absolutePath}")
                                    FileUtils.copyFile(file, it)
                                    asset.localPath = it.absolutePath
                                    assetDao.createOrUpdate(asset)
                                    // This takes addedAt rather than a new time, so the image
                                    // timestamp equals the creation time. The journal is then
                                    // saved a second time to store it.
                                    newJournal.imageLastUpdated = newJournal.addedAt
                                    journalDao.createOrUpdate(newJournal)
                                }
                            } catch (e: IOException) {
                                Logger.logException(e)
                                // The flatMap turns this exception into an onError, but the
                                // journal and asset rows written above stay in the database.
                                throw IllegalStateException("Error copying image", e)
                            }
                        }
                    }
                    return@flatMap Observable.just(newJournal)
                }
    }
}
