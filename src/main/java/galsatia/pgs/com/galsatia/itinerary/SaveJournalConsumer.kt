/*
 * Applies a local edit to a stored journal: new content and a fresh lastUpdated. The image is then
 * replaced by copying a file, left as it is, or cleared. The asset and journal rows are both
 * written at the end, whichever image branch ran.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import io.reactivex.functions.Consumer
import java.io.File
import java.io.IOException
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.utils.TimeMath
import galsatia.pgs.com.galsatia.utils.files.FileUtils

class SaveJournalConsumer(private val context: Context,
                          private val content: String,
                          private val imagePath: String?) : Consumer<Journal> {

    override fun accept(journal: Journal) {
        val assetDao = DatabaseManager.getInstance(context).assetDao
        val journalDao = DatabaseManager.getInstance(context).journalDao

        val currentDate = TimeMath.convertFromMillis(System.currentTimeMillis())
        journal.lastUpdated = currentDate
        journal.content = content

        // Only post_addition survives here; every other action, including none, is overwritten
        // with post_edition.
        if (journal.syncAction != "post_addition") {
            journal.syncAction = "post_edition"
        }

        // A journal with no asset gets a new JOURNAL_IMAGE asset, which is saved and attached
        // here. The trailing () runs the lambda immediately.
        val asset = journal.asset
                ?: {
                    Logger.logWarningWithTag(JournalSynchronizer::class.java, "Creating asset for old journal")
                    val createdAsset = Asset()
                    createdAsset.itinerary = journal.itinerary
                    createdAsset.type = "JOURNAL_IMAGE"
                    assetDao.createOrUpdate(createdAsset)
                    journal.asset = createdAsset
                    createdAsset
                }()

        if (!TextUtils.isEmpty(imagePath)) {
            // The copy is skipped when imagePath already equals the asset's stored local file.
            if (imagePath != asset.localPath) {
                val file = File(imagePath!!)
                // If the file is missing, the image is left unchanged, but content and dates are
                // still saved below.
                if (file.exists()) {

                    Logger.logInfoWithTag(JournalSynchronizer::class.java, "Note image: $imagePath")

                    val fileName = file.name
                    asset.fileName = fileName
                    Logger.logInfoWithTag(JournalSynchronizer::class.java, "Note image fileName $fileName")

                    try {
                        @Suppress("SimpleRedundantLet")
                        AssetRepository.getAssetFile(context, asset)?.let {
                            Logger.logInfoWithTag(JournalSynchronizer::class.java, "Note image assetPath " + it.absolutePath)
                            FileUtils.copyFile(file, it)
                            asset.localPath = it.absolutePath
                            assetDao.createOrUpdate(asset)
                            journal.imageLastUpdated = currentDate
                        }
                    } catch (e: IOException) {
                        Logger.logException(e)
                        // This skips the final asset and journal writes below, so the stored
                        // journal keeps its previous content.
                        throw IllegalStateException("Cant copy file", e)
                    }
                }
            } else {
                // image left as it was
                Logger.logInfoWithTag(JournalSynchronizer::class.java, "note image left the same")
            }
        } else if (!TextUtils.isEmpty(asset.localPath)) {
            // An empty imagePath while a local file is stored means the image was removed. The
            // photo and all asset file fields are cleared, and imageLastUpdated is set to now.
            Logger.logInfoWithTag(JournalSynchronizer::class.java, "imagePath is empty but previously it was not")
            journal.photo = null
            journal.imageLastUpdated = currentDate
            asset.localPath = null
            asset.url = null
            asset.fileName = null
        }
        // Runs for every branch, so a newly created, copied or cleared asset is persisted.
        assetDao.createOrUpdate(asset)
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "updated $asset")

        journalDao.createOrUpdate(journal)
        Logger.logInfoWithTag(JournalSynchronizer::class.java, "updated $journal")
    }

}
