/*
 * Stores a journal received from elsewhere under the given itinerary, together with a
 * JOURNAL_IMAGE asset. The asset row is written first, taking its fileName and url from the
 * journal's photo when one is present. The journal is then linked to that asset and the itinerary
 * and saved. The returned Single emits the same journal instance that was passed to the
 * constructor.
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
 * Creates [Journal] and asset
 * @see [JournalDao]
 *
 * @see [AssetDao]
 * @see [AssetRepository]
 */
class CreateJournalFunction(private val newJournal: Journal,
                            private val assetDao: AssetDao,
                            private val journalDao: JournalDao,
                            private val download: Boolean,
                            private val context: Context) : Function<Itinerary, Single<Journal>> {

    override fun apply(itinerary: Itinerary): Single<Journal> {
        return createJournal(itinerary)
    }

    private fun createJournal(itinerary: Itinerary): Single<Journal> {
        val assetToCreate = Asset()
        assetToCreate.itinerary = itinerary
        // An empty or null photo leaves the asset's fileName and url unset, but the asset row is
        // still created.
        val photoNotNull = !TextUtils.isEmpty(newJournal.photo)

        if (photoNotNull) {
            assetToCreate.fileName = FileUtils.getFileName(newJournal.photo)
            assetToCreate.url = newJournal.photo
        }

        assetToCreate.type = "JOURNAL_IMAGE"
        // Saved before the journal so that the journal's asset reference points at a stored row.
        assetDao.createOrUpdate(assetToCreate)

        Logger.logInfoWithTag(JournalSynchronizer::class.java, "new " + assetToCreate)

        newJournal.asset = assetToCreate
        newJournal.itinerary = itinerary
        journalDao.createOrUpdate(newJournal)
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "new " + newJournal)

        if (download && photoNotNull) {
            AssetRepository
                    .downloadAsset(context, assetToCreate)
                    .map {
                        newJournal.asset = it
                        newJournal
                    }
        }

        return Single.just(newJournal)
    }

}
