/*
 * Overwrites a stored journal with newer data while reusing its image asset. If the old journal
 * has an asset, it is refreshed from the database and checked by cleanStaleAsset; otherwise a
 * fresh JOURNAL_IMAGE asset is built. The asset then takes the new photo url and file name and is
 * saved. After that, the new journal, carrying the old sync action, is updated. The returned
 * Single emits the new journal instance.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import io.reactivex.Single
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.dao.JournalDao
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.files.FileUtils

/**
 *  Updates [Journal] and asset
 * @see [AssetRepository]
 */
class UpdateJournalFunction(private val oldJournal: Journal,
                            private val assetDao: AssetDao,
                            private val newJournal: Journal,
                            private val journalDao: JournalDao,
                            private val download: Boolean,
                            private val context: Context) : Function<Itinerary, Single<Journal>> {

    override fun apply(itinerary: Itinerary): Single<Journal> {
        return updateJournal(itinerary)
    }

    private fun updateJournal(itinerary: Itinerary): Single<Journal> {
        var needDownload: Boolean
        var oldAsset: Asset

        if (oldJournal.asset != null) {
            oldAsset = oldJournal.asset!!

            // refresh from db
            assetDao.refresh(oldAsset)

            // check if need to clean
            needDownload = JournalSynchronizer.cleanStaleAsset(oldAsset, newJournal, oldJournal)
        } else {
            // Without a previous asset, any photo counts as needing a download.
            needDownload = true
            oldAsset = Asset()
            oldAsset.itinerary = oldJournal.itinerary
            oldAsset.type = "JOURNAL_IMAGE"
        }


        val url = newJournal.photo
        val imageSpecified = !TextUtils.isEmpty(url)
        // Set even when url is empty, so an absent photo also overwrites the asset's url. The file
        // name is derived from the same value.
        oldAsset.url = url
        oldAsset.fileName = FileUtils.getFileName(url)

        assetDao.createOrUpdate(oldAsset)

        Logger.logInfoWithTag(JournalSynchronizer::class.java, "update " + oldAsset)

        newJournal.itinerary = itinerary
        newJournal.asset = oldAsset
        // The new journal takes the old row's sync action instead of its own, so a local action
        // stored on the row is not replaced by the incoming one.
        newJournal.syncAction = oldJournal.syncAction
        journalDao.update(newJournal)

        // This only decides whether to log; the update above runs either way.
        if (!newJournal.hasSameFields(oldJournal)) {
            Logger.logInfoWithTag(JournalSynchronizer::class.java, "update " + newJournal)
        }

        if (needDownload && imageSpecified) {
            if (download) {
                AssetRepository
                        .downloadAsset(context, oldAsset)
                        .map {
                            newJournal.asset = it
                            newJournal
                        }
            }
        } else {
            Logger.logInfoWithTag(JournalSynchronizer::class.java, "No need to restart task or asset is empty")
        }
        return Single.just(newJournal)
    }

}
