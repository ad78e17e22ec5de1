/*
 * Keeps the stored documents of an itinerary, and the file assets behind them, in step with a
 * document list from the server, and exposes this work as RxJava Singles. The loaders wrap DAO
 * queries in Single.create, so each query runs only when the Single is subscribed. syncDocuments
 * loads one category's stored documents and passes them to DocumentListSynchronizer. That class
 * deletes rows (and downloaded files) missing from the server list, then updates matched documents
 * through applyUpdate and inserts the rest through createDocument. createDocuments inserts every
 * given document without comparing. When a file must be downloaded again, restartTask starts the
 * category's download task; when a category has nothing, failTask marks it.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.sql.SQLException
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.dao.DocumentDao
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.assets.Document
import galsatia.utils.ThreadUtils
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal object DocumentSync {
    /**
     * Gates the verbose per-document logging in applyUpdate and in the synchronizer's deletions;
     * the create paths log regardless.
     */
    private val DEBUG = false

    /**
     * Despite the generic name, this emits only findDestinationDocs results, copied into an
     * ArrayList.
     */
    fun loadItineraryDocuments(context: Context, itineraryId: Int): Single<List<Document>> {
        return Single.create(ItineraryDocumentsLoader(context, itineraryId))
    }

    /**
     * Emits the DAO's list as returned, without copying, unlike the other two loaders.
     */
    fun loadCategoryDocuments(context: Context, itineraryId: Int, category: String): Single<List<Document>> {
        return Single.create(CategoryDocumentsLoader(context, itineraryId, category))
    }

    /**
     * Emits findTravelDocs results for the itinerary, copied into an ArrayList.
     */
    fun loadDefaultDocuments(context: Context, itineraryId: Int): Single<List<Document>> {
        return Single.create(DefaultDocumentsLoader(context, itineraryId))
    }

    /**
     * Nothing touches the database until subscription; then the category query runs, followed by
     * every delete, update and insert the synchronizer performs, all on the subscribing thread or
     * scheduler. itinerary.id must be non-null.
     */
    fun syncDocuments(context: Context,
                      itinerary: Itinerary,
                      jsonDocuments: List<Document>,
                      category: String): Single<List<Document>> {
        val documentDao = DatabaseManager.getInstance(context).documentDao
        val assetDao = DatabaseManager.getInstance(context).assetDao
        var documentsFlow = loadCategoryDocuments(context, itinerary.id!!, category)

        // Delete database documents no longer listed and proceed with the rest

        return documentsFlow
                .flatMap<List<Document>>(DocumentListSynchronizer(jsonDocuments, assetDao, documentDao, category, context, itinerary))
    }

    /**
     * Unlike syncDocuments, the empty check and its failTask run at call time, while the inserts
     * run only on subscription. Stored rows are not consulted, so every document goes through
     * createDocument.
     */
    fun createDocuments(context: Context, itinerary: Itinerary,
                        jsonDocuments: List<Document>,
                        category: String): Single<List<Document>> {
        val documentDao = DatabaseManager.getInstance(context).documentDao
        val assetDao = DatabaseManager.getInstance(context).assetDao

        ThreadUtils.logOnMainThread("Creating documents")

        // Mark the category's task as empty when there are no documents.
        markEmptyTask(context, itinerary.id!!, category, jsonDocuments)

        // Create the WHOLE set of documents.
        return Observable.fromIterable(jsonDocuments)
                .doOnNext(DocumentUpdater(itinerary, assetDao, documentDao, category))
                .toList()
    }

    /**
     * Acts only on an empty list. Any category other than "DESTINATION_DOC", including an
     * unexpected string, is marked under the "travel" key.
     */
    private fun markEmptyTask(context: Context, itineraryId: Int, category: String, documents: List<Document>) {
        if (documents.isEmpty()) {
            when (category) {
                "DESTINATION_DOC" -> {
                    DownloadTaskManager.getInstance(context).failTask(itineraryId, "destination")
                    Logger.logInfoWithTag(javaClass, "Set DESTINATION as empty")
                }
                else -> {
                    DownloadTaskManager.getInstance(context).failTask(itineraryId, "travel")
                    Logger.logInfoWithTag(javaClass, "Set TRAVEL as empty")
                }
            }
        }
    }

    /**
     * Only "DESTINATION_DOC" and "TRAVEL_DOC" start a task; any other category does nothing.
     * itineraryId is unwrapped only inside a matching branch, so a null id with an unknown
     * category passes silently.
     */
    fun restartTask(context: Context, itineraryId: Int?, category: String) {
        if (category == "DESTINATION_DOC") {
            DownloadTaskManager.getInstance(context).startTask(itineraryId!!, "destination")
            Logger.logInfoWithTag(javaClass, "restarted DESTINATION task")
        } else if (category == "TRAVEL_DOC") {
            DownloadTaskManager.getInstance(context).startTask(itineraryId!!, "travel")
            Logger.logInfoWithTag(javaClass, "restarted TRAVEL task")
        }
    }

    /**
     * Overwrites a stored document with server data, keeping the stored itinerary, category and
     * asset row. It then decides whether the category's download must restart.
     */
    private fun applyUpdate(context: Context, itineraryId: Int?, newDocument: Document, oldDocument: Document,
                            assetDao: AssetDao, documentDao: DocumentDao) {
        var makeTaskAvailable = false

        // Now we have to sync the old list of documents (already instantiated) with the new ones from the Server.
        var oldAsset = oldDocument.asset

        // The document's asset is refreshed from the database before use. The && short-circuits:
        // with no local path and an empty new URL, cleanChangedFile is skipped and nothing
        // restarts. With no local path and a URL such as "a.pdf", cleanChangedFile returns true at
        // once, so the task restarts.
        if (oldAsset != null) {
            // Refresh
            assetDao.refresh(oldAsset!!)
            // Clean cache?
            makeTaskAvailable = (oldAsset!!.localPath != null || !TextUtils.isEmpty(newDocument.url)) && cleanChangedFile(oldAsset!!, newDocument, oldDocument)
        } else {
            Logger.logWarningWithTag(javaClass, "Document had no asset")
            // Create it so we can apply the remaining changes
            makeTaskAvailable = true
            // A missing asset is rebuilt from the stored document's itinerary and category, and
            // the task always restarts so its file gets fetched.
            oldAsset = Asset()
            oldAsset!!.itinerary = oldDocument.itinerary
            oldAsset!!.type = oldDocument.category
        }

        // Update file name and url ok
        oldAsset!!.url = newDocument.url
        // The file name is recomputed from the new URL even when the URL is unchanged.
        oldAsset!!.fileName = FileUtils.getFileName(newDocument.url)

        // The asset is saved before the document update so the document refers to a persisted
        // asset. This also stores a localPath cleared by cleanChangedFile.
        assetDao.createOrUpdate(oldAsset!!)
        if (DEBUG) {
            Logger.logInfoWithTag(javaClass, "Updated " + oldAsset!!)
        }

        // Relations come from the stored row rather than the server copy. update is used instead
        // of createOrUpdate, so this path never calls an insert.
        newDocument.itinerary = oldDocument.itinerary
        newDocument.asset = oldAsset
        newDocument.category = oldDocument.category

        documentDao.update(newDocument)
        if (DEBUG) {
            Logger.logInfoWithTag(javaClass, "Updated " + newDocument)
        }

        if (makeTaskAvailable) {
            // Uses the stored document's category, not the category passed to syncDocuments.
            restartTask(context, itineraryId, oldDocument.category)
        } else if (DEBUG) {
            Logger.logInfoWithTag(javaClass, "No need to restart task")
        }
    }

    /**
     * Returns true when the file must be downloaded again, deleting the stale local copy first.
     * Cases: no local path gives true with nothing deleted. Old "v1" and new "v2" delete the file
     * and give true. Old empty and new "v2" keep the file and give false. Old "v1" and new empty
     * delete the file and give true. Both empty give false. localPath is cleared only on this
     * object; the caller saves it.
     */
    private fun cleanChangedFile(oldAsset: Asset, newDocument: Document, oldDocument: Document): Boolean {
        if (TextUtils.isEmpty(oldAsset.localPath)) {
            return true
        }

        if (!TextUtils.isEmpty(newDocument.lastUpdate)) {
            if (!TextUtils.isEmpty(oldDocument.lastUpdate) &&
                    newDocument.lastUpdate != oldDocument.lastUpdate) {
                FileUtils.deleteFileAt(oldAsset.localPath)
                Logger.logInfoWithTag(javaClass, "Cleaned file " + oldAsset.localPath)
                oldAsset.localPath = null
                return true
            }
        } else if (!TextUtils.isEmpty(oldDocument.lastUpdate)) {
            FileUtils.deleteFileAt(oldAsset.localPath)
            Logger.logInfoWithTag(javaClass, "Cleaned file " + oldAsset.localPath)
            oldAsset.localPath = null
            return true
        }

        return false
    }

    /**
     * Persist a new document and it's associated asset (created based on the URL passed in the document).
     */
    fun createDocument(itinerary: Itinerary, newDocument: Document, assetDao: AssetDao, documentDao: DocumentDao, category: String) {
        // The asset is built from the document's URL and saved before the document so the document
        // can reference it. createOrUpdate is used for both rows.
        val asset = Asset()
        asset.itinerary = itinerary
        asset.fileName = FileUtils.getFileName(newDocument.url)
        asset.url = newDocument.url
        asset.type = category

        assetDao.createOrUpdate(asset)
        Logger.logInfoWithTag(DocumentSync::class.java, "Created " + asset)

        newDocument.asset = asset
        newDocument.itinerary = itinerary
        newDocument.category = category

        documentDao.createOrUpdate(newDocument)
        Logger.logInfoWithTag(DocumentSync::class.java, "Created " + newDocument)
    }

    class ItineraryDocumentsLoader(private val context: Context, private val itineraryId: Int) : SingleOnSubscribe<List<Document>> {

        override fun subscribe(emitter: SingleEmitter<List<Document>>) {
            try {
                val componentProvider = DatabaseManager.getInstance(context)
                val documentDao = componentProvider.documentDao
                emitter.onSuccess(ArrayList(documentDao.findDestinationDocs(itineraryId)))
            } catch (e: SQLException) {
                Logger.logException(e)
                emitter.onError(e)
            }
        }
    }

    class CategoryDocumentsLoader(private val context: Context, private val itineraryId: Int, private val category: String) : SingleOnSubscribe<List<Document>> {

        override fun subscribe(emitter: SingleEmitter<List<Document>>) {
            try {
                val componentProvider = DatabaseManager.getInstance(context)
                val documentDao = componentProvider.documentDao
                emitter.onSuccess(documentDao.findByItineraryAndCategory(itineraryId, category))
            } catch (e: SQLException) {
                Logger.logException(e)
                emitter.onError(e)
            }
        }
    }

    class DefaultDocumentsLoader(private val context: Context, private val itineraryId: Int) : SingleOnSubscribe<List<Document>> {
        override fun subscribe(emitter: SingleEmitter<List<Document>>) {
            try {
                val componentProvider = DatabaseManager.getInstance(context)
                val documentDao = componentProvider.documentDao
                emitter.onSuccess(ArrayList(documentDao.findTravelDocs(itineraryId)))
            } catch (e: SQLException) {
                Logger.logException(e)
                emitter.onError(e)
            }
        }
    }

    /**
     * Updater for already existing and new Documents to the Itinerary.
     */
    class DocumentListSynchronizer internal constructor(
            private val jsonDocuments: List<Document>,
            private val assetDao: AssetDao,
            private val documentDao: DocumentDao,
            private val category: String,
            private val context: Context,
            private val itinerary: Itinerary) : Function<List<Document>, Single<List<Document>>> {
        /**
         * Called by flatMap with the stored documents of the category.
         */
        override fun apply(dbDocuments: List<Document>): Single<List<Document>> {
            return syncDocumentList(dbDocuments)
        }

        private fun syncDocumentList(dbDocuments: List<Document>): Single<List<Document>> {
            return Observable.fromIterable(dbDocuments)
                    .filter(Predicate { old -> !jsonDocuments.contains(old) })
                    .doOnNext { removedDocument ->
                        val oldAsset = removedDocument.asset
                        // A stored document missing from the server list loses its downloaded
                        // file, its asset and then its own row. The asset is refreshed first so
                        // localPath reflects the database.
                        if (oldAsset != null) {
                            assetDao.refresh(oldAsset)

                            if (!TextUtils.isEmpty(oldAsset.localPath)) {
                                FileUtils.deleteFileAt(oldAsset.localPath)
                            }

                            assetDao.delete(oldAsset)
                            if (DEBUG) {
                                Logger.logInfoWithTag(DocumentSync.javaClass, "Deleted $oldAsset")
                            }
                        }
                        // The document row is deleted even when it had no asset.
                        documentDao.delete(removedDocument)

                        if (DEBUG) {
                            Logger.logInfoWithTag(DocumentSync.javaClass, "Deleted $removedDocument")
                        }
                    }
                    .toList()
                    .flatMap { deletedDocuments ->
                        val updatedList = ArrayList(dbDocuments)
                        // removeAll and the earlier contains both rely on Document equality, which
                        // decides what counts as the same document.
                        updatedList.removeAll(deletedDocuments)

                        // The task fails when no stored document survives, even if the server list
                        // holds new ones. Example: stored [A] and server [B]: A is deleted,
                        // failTask runs, then B is created and restartTask starts the task again.
                        // Here only "TRAVEL_DOC" maps to "travel", the reverse default of
                        // markEmptyTask.
                        if (updatedList.isEmpty()) {
                            val key = if (category == "TRAVEL_DOC") "travel" else "destination"
                            DownloadTaskManager.getInstance(context).failTask(itinerary.id!!, key)
                        }

                        // Let's merge the new list with the old list, going through all of the fresh documents. Finally we can save the new list
                        Observable.fromIterable(jsonDocuments)
                                .doOnNext { jsonDocument ->
                                    val oldDocIndex = dbDocuments.indexOf(jsonDocument)

                                    // indexOf searches the original stored list; deleted entries
                                    // cannot match because they are absent from jsonDocuments. A
                                    // match is updated; anything else is inserted and restarts the
                                    // task.
                                    if (oldDocIndex != -1) {
                                        applyUpdate(context, itinerary.id, jsonDocument, dbDocuments[oldDocIndex], assetDao, documentDao)
                                    } else {
                                        createDocument(itinerary, jsonDocument, assetDao, documentDao, category)
                                        restartTask(context, itinerary.id, category)
                                    }
                                }
                                .toList()
                    }
        }

    }

    /**
     * Used by createDocuments to insert each emitted document with a fixed itinerary and category.
     */
    class DocumentUpdater(private val itinerary: Itinerary, private val assetDao: AssetDao, private val documentDao: DocumentDao, private val category: String) : Consumer<Document> {
        override fun accept(newDocument: Document) {
            createDocument(itinerary, newDocument, assetDao, documentDao, category)
        }
    }
}
