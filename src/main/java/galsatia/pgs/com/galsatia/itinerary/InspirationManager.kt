/*
 * Keeps the locally stored inspirations, their overlay rows, their image records and their
 * downloaded image assets in step with the server's inspiration data. fetchInspiration uses the
 * stored update time to decide whether to call the network. refreshInspiration loads the response
 * and passes it to syncInspiration. syncInspiration either builds a new record through
 * createInspiration or compares rows and images with the stored ones through
 * updateInspirationRows. All writes go through DAOs taken from DatabaseManager, and each image
 * asset is saved before its image record and downloaded after it. Removal either deletes an
 * itinerary-based inspiration with its notifications and files, or only sets its separate flag.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.sql.SQLException
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.dao.OverlayImageDbDao
import galsatia.pgs.com.galsatia.components.dao.OverlayRowDao
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.inspiration.InspirationOverlay
import galsatia.pgs.com.galsatia.components.network.retrofit.GalsatiaApiException
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.model.inspirations.OverlayImageDb
import galsatia.pgs.com.galsatia.model.inspirations.OverlayRow
import galsatia.pgs.com.galsatia.rx.RxOptional
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.utils.ThreadUtils
import galsatia.pgs.com.galsatia.utils.files.FileUtils

class InspirationManager {

    fun fetchInspiration(context: Context, refNumber: String): Observable<RxOptional<Inspiration>> {
        val dbGetInspiration = DatabaseManager.getInstance(context)
                .inspirationDao.findByReferenceCode(refNumber)

        // A refresh happens when no record exists for refNumber or when its updateTime is more
        // than twice refreshThresholdMs old. With the 1000 ms threshold, a record updated 1500 ms
        // ago is kept and one updated 2500 ms ago is fetched again.
        return if (dbGetInspiration == null || System.currentTimeMillis() > dbGetInspiration.updateTime.time + 2 * refreshThresholdMs) {
            Logger.logInfoWithTag(javaClass, "TimeRefreshing inspiration with ref: $refNumber")
            refreshInspiration(context, refNumber)
        } else {
            Logger.logInfoWithTag(javaClass, "Less than 2s, not refreshing inspiration with ref: $refNumber")
            // The cached branch emits a new, unsaved Inspiration that holds only the reference
            // code, not the stored database record.
            val inspiration = Inspiration()
                .setReferenceCode(refNumber)

            Observable.just(RxOptional(inspiration))
        }
    }

    fun refreshInspiration(context: Context, refNumber: String): Observable<RxOptional<Inspiration>> {
        Logger.logInfoWithTag(javaClass, "Refreshing inspiration with refNumber: $refNumber")
        ThreadUtils.logOnMainThread("refreshInspiration on main thread!")
        // An unsuccessful response or an empty body is thrown as GalsatiaApiException inside
        // flatMap, which reaches subscribers as onError. The body's overlay is asserted non-null
        // with !!.
        return ItineraryRepository.getItineraryOrInspiration(context, refNumber).flatMap { itineraryJson ->
            if (itineraryJson.isSuccessful && itineraryJson.body() != null) {
                // The Itinerary is built from the response body with a null second argument, and
                // the overlay from the same body drives the sync. The Single is converted to an
                // Observable so that flatMap can emit it.
                val itinerary = Itinerary(itineraryJson.body()!!, null)
                syncInspirationSingle(context, itinerary, itineraryJson.body()!!.overlay!!).toObservable()
            } else {
                throw GalsatiaApiException(itineraryJson.message(), itineraryJson.code())
            }
        }
    }

    /** create new inspiration and **vamo** it (:
     **  @param context
     *  @param itinerary The itinerary
     *  @param inspirationResponse The inspiration json
     */
    fun createInspirationSingle(context: Context, itinerary: Itinerary, inspirationResponse: InspirationOverlay): Single<Inspiration?> {


        // Single.just takes a value that is already computed, so createInspiration and its
        // database writes run on the calling thread when this method is called, not when the
        // Single is subscribed.
        return Single.just(createInspiration(context, itinerary, inspirationResponse))

    }

    /** create new inspiration */
    fun createInspiration(context: Context, itinerary: Itinerary?, inspirationResponse: InspirationOverlay): Inspiration?{
        // DATABASE!
        val inspirationDao = DatabaseManager.getInstance(context).inspirationDao
        val inspirationRowDao = DatabaseManager.getInstance(context).overlayRowDao
        val inspirationRowImageDao = DatabaseManager.getInstance(context).overlayImageDao
        val assetDao = DatabaseManager.getInstance(context).assetDao

        ThreadUtils.logOnMainThread("Creating inspiration")

        // The header title of the response is the lookup key here. A hit hands the work to
        // syncInspiration and returns the record found before that sync, not the result of the
        // sync.
        val existingInspiration = inspirationDao.findByReferenceCode(inspirationResponse.getHeaderTitle())

        if(existingInspiration != null){
            syncInspiration(context, itinerary, inspirationResponse)
            return existingInspiration
        }

        // This path needs a non-null itinerary because of the !! assertion. The new record copies
        // the share code, the operator logo and the logo's update time from the itinerary.
        val inspiration = Inspiration().applyNetworkData(inspirationResponse)
            .setMenuLabel(itinerary!!.shareCode)
            .withOperatorLogo(itinerary.operatorLogo)
            .setOperatorLogoLastUpdate(itinerary.operatorLogoLastUpdate)
            .setMenuLabel(itinerary.shareCode)
        // inspirations without an itinerary reference are marked as separate
        if (itinerary.refNumber.isNullOrEmpty()) inspiration.isSeparateInspiration = true
        else{
            // Only inspirations linked to an itinerary are attached to the itinerary object. This
            // assignment is made in memory and is not saved by this method.
            itinerary.inspiration = inspiration
        }
        // loginTime records when this record was created. NewerNotificationFilter later drops any
        // notification whose createdAt is not after it.
        inspiration.loginTime = Date()
        // add inspiration to DB
        inspirationDao.createOrUpdate(inspiration)
        Logger.logInfoWithTag(javaClass, "Created inspiration: $inspiration")

        // create inspiration rows
        for (row in inspirationResponse.toOverlayRows()) {
            // The inspiration is saved before its rows, and each row is linked and saved before
            // its images. createOverlayImageAsset points every image at its row, so the row must
            // exist first.
            addOverlayRow(inspirationRowDao, inspiration, row)


            for (image in row.overlayImageDbs) {
                createOverlayImageAsset(context, inspiration, row, image, inspirationRowImageDao, assetDao)
            }
        }
        return inspiration
    }

    /**
     * The back-reference is set before createOrUpdate so that the stored row belongs to the given
     * inspiration. addNewOverlayRow does the same thing for rows added during a sync.
     */
    fun addOverlayRow(overlayRowDao: OverlayRowDao, inspiration: Inspiration, overlayRow: OverlayRow) {
        overlayRow.inspiration = inspiration
        overlayRowDao.createOrUpdate(overlayRow)
        Logger.logInfoWithTag(javaClass, "Created inspiration row: $overlayRow")
    }

    /** mark inspiration as separate and **vamo** it (:
     * (database only)
     *  @param context
     *  @param inspiration The inspiration db model
     */
    fun markAsSeparate(context: Context, inspiration: Inspiration)
    {
        // Only the separate flag is changed, but the whole object is written back, so any other
        // in-memory edits to it are saved as well.
        inspiration.isSeparateInspiration = true
        // add inspiration to DB
        DatabaseManager.getInstance(context).inspirationDao.createOrUpdate(inspiration)
        Logger.logInfoWithTag(javaClass, "Inspiration " + inspiration.referenceCode + " marked as seperate");
    }

    /**
     * Returns the id of the inspiration linked to the itinerary with this id. Returns -1 when no
     * inspiration is found or when the query throws SQLException.
     */
    fun lookupInspirationId(id: Int, context: Context): Int
    {
        try {
            val inspiration = DatabaseManager.getInstance(context).itineraryDao.findInspirationByItineraryId(id.toLong())
            if (inspiration != null) {
                return inspiration.id
            }
        } catch (e: SQLException) {
            Logger.logWarning(e.message)
        }

        return -1
    }

    /**
     * Creates or reuses the Asset for one overlay image and links it to the inspiration and the
     * image. It then saves the asset, saves the image pointing at that asset and at the row, and
     * finally starts the download.
     */
    protected fun createOverlayImageAsset(context: Context, inspiration: Inspiration, overlayRow: OverlayRow,
                                          overlayImageDb: OverlayImageDb, overlayImageDbs: OverlayImageDbDao,
                                          assetDao: AssetDao) {
        val savedAsset = overlayImageDb.asset

        val overlayImageAsset: Asset


        // The local file of a reused asset is deleted first, so the download that follows replaces
        // it instead of leaving an old copy.
        if (savedAsset != null) {
            if (!TextUtils.isEmpty(savedAsset.getLocalPath())) {
                FileUtils.deleteFileAt(savedAsset.getLocalPath())
            }
            overlayImageAsset = savedAsset
        } else {
            overlayImageAsset = Asset()
        }

        overlayImageAsset.setType("OVERLAY_IMG")
        overlayImageAsset.setUrl(overlayImageDb.imageUrl)
        overlayImageAsset.setFileName(FileUtils.getFileName(overlayImageDb.imageUrl))
        overlayImageAsset.setInspiration(inspiration)
        overlayImageAsset.setOverlayImageDb(overlayImageDb)


        // The asset is saved before the image record because the image stores a reference to it.
        assetDao.createOrUpdate(overlayImageAsset)

        Logger.logInfoWithTag(javaClass, "Created overlay image asset: $overlayImageAsset")

        overlayImageDb.asset = overlayImageAsset
        overlayImageDb.overlayRow = overlayRow

        overlayImageDbs.createOrUpdate(overlayImageDb)

        Logger.logInfoWithTag(javaClass, "Created inspiration row image: $overlayImageDb")

        // The download starts only after both records are stored.
        AssetRepository.downloadAsset(context, overlayImageAsset)
    }

    fun findInspiration(context: Context, refNumber: String): Inspiration? {
        val inspirationDao = DatabaseManager.getInstance(context).inspirationDao

        return inspirationDao.findByReferenceCode(refNumber)
    }

    fun syncInspirationSingle(context: Context, itinerary: Itinerary?,
                              inspirationResponse: InspirationOverlay): Single<RxOptional<Inspiration>> {

        // As in createInspirationSingle, Single.just makes syncInspiration run right away on the
        // calling thread.
        return Single.just(syncInspiration(context, itinerary, inspirationResponse))
    }

    /**
     * Returns the updated inspiration or a newly created one. It returns an empty RxOptional when
     * nothing changed or when an SQLException was caught.
     */
    fun syncInspiration(context: Context, itinerary: Itinerary?,
                        inspirationResponse: InspirationOverlay): RxOptional<Inspiration> {
        val itineraryDao = DatabaseManager.getInstance(context).itineraryDao
        val inspirationDao = DatabaseManager.getInstance(context).inspirationDao
        val inspirationRowDao = DatabaseManager.getInstance(context).overlayRowDao
        val inspirationRowImageDao = DatabaseManager.getInstance(context).overlayImageDao
        val assetDao = DatabaseManager.getInstance(context).assetDao

        try {
            var existingInspiration: Inspiration?

            if (itinerary != null && !itinerary.refNumber.isNullOrEmpty()) {
                // With an itinerary that has a refNumber, the stored inspiration is found from the
                // itinerary id and the response id, and both ids are asserted non-null. The result
                // is attached to the itinerary and saved before any comparison.
                existingInspiration = itineraryDao.findByIdOrInspiration(itinerary.id!!.toLong(), inspirationResponse.getId()!!)
                itinerary.inspiration = existingInspiration
                inspirationDao.createOrUpdate(existingInspiration)
            } else {
                // Without such an itinerary, the header title is the lookup key. A record found
                // with no itineraries is flagged as separate in memory only, and that flag is
                // stored only if a later branch writes the record.
                existingInspiration = inspirationDao.findByReferenceCode(inspirationResponse.getHeaderTitle())
                if (existingInspiration != null && existingInspiration.itineraries == null) {
                    existingInspiration.isSeparateInspiration = true
                }
            }

            // newInspiration is built from the response alone and is never saved. It is the target
            // for comparing the id, the content and the rows.
            var newInspiration = buildInspiration(inspirationResponse)

            if(itinerary != null){
                newInspiration = newInspiration.withOperatorLogo(itinerary.operatorLogo)
                    .setOperatorLogoLastUpdate(itinerary.operatorLogoLastUpdate)
                    .setMenuLabel(itinerary.shareCode)
            }

            if (existingInspiration == null) {
                return RxOptional(createInspiration(context, itinerary, inspirationResponse))
            }

            // Same id with unequal content leads to a full update. Same id with equal content only
            // syncs notifications and returns empty. A different id deletes the stored record and
            // creates a new one.
            if (existingInspiration.id == newInspiration.id) {
                if (existingInspiration != newInspiration) {
                    Logger.logInfoWithTag(javaClass, "Inspiration model not equal")

                    if(itinerary != null) {
                        existingInspiration = existingInspiration.withOperatorLogo(itinerary.operatorLogo)
                            .setOperatorLogoLastUpdate(itinerary.operatorLogoLastUpdate)
                            .setMenuLabel(itinerary.shareCode)
                    }

                    inspirationDao.updateFromNetwork(existingInspiration, inspirationResponse)

                    syncNotifications(context, inspirationResponse, existingInspiration)

                    // Copies are taken because the lists below are changed by removeAll.
                    val oldRows = ArrayList(existingInspiration.overlayRows)
                    val newRows = ArrayList(newInspiration.overlayRows)

                    Logger.logInfoWithTag(javaClass, "comparing overlayRows")

                    // Let's handle existing rows
                    val existingServerRows = ArrayList(newRows)
                    // synchronizedRows must be copied before removeAll because rowsToRemove is the
                    // same list as oldRows and loses elements. The update step needs every stored
                    // row.
                    val synchronizedRows = ArrayList(oldRows)
                    val rowsToRemove = oldRows
                    // Example: stored rows have ids 1, 2 and 3, and the server sends row 1 changed
                    // and row 3 unchanged. removeAll, using equals, leaves rows 1 and 2.
                    // rowsMissingFrom then drops row 1 because its id is still on the server, so
                    // only row 2 is deleted.
                    rowsToRemove.removeAll(newRows)

                    // Let's remove rows missing from server data.
                    val rowRemoveResult = rowsMissingFrom(rowsToRemove, existingServerRows)

                    if (rowRemoveResult.isNotEmpty()) {
                        Logger.logInfoWithTag(javaClass, "Inspiration rows to remove: ${rowRemoveResult.size}")
                    }

                    removeOverlayRows(rowRemoveResult, inspirationRowDao, context)

                    // Let's handle row images
                    val updatedInspiration = updateInspirationRows(synchronizedRows, existingServerRows, existingInspiration, inspirationRowDao, inspirationRowImageDao, assetDao, context)

                    // The inspiration is saved only after its rows and images have been matched to
                    // the server's.
                    inspirationDao.createOrUpdate(updatedInspiration)

                    return RxOptional(updatedInspiration)
                } else {
                    Logger.logInfoWithTag(javaClass, "no changes in inspiration")
                    syncNotifications(context, inspirationResponse, existingInspiration);
                    return RxOptional(null)
                }
            } else {
                Logger.logInfoWithTag(javaClass, "New itinerary Id! Creating as new and removing old one")

                inspirationDao.deleteInspiration(existingInspiration, context)
                return RxOptional(createInspiration(context, itinerary, inspirationResponse))
            }
        } catch (e: SQLException) {
            Logger.logWarning(e.message)
        }

        return RxOptional(null)
    }


    /**
     * For each server row, this merges it into the stored row with the same id or adds it as a new
     * row, then matches that row's images to the server's. It returns the same inspiration object
     * it received. Because the method is synchronized, concurrent calls on one manager run one at
     * a time.
     */
    @Synchronized private fun updateInspirationRows(synchronizedRows: List<OverlayRow>,
                                       existingServerRows: MutableList<OverlayRow>,
                                       existingInspiration: Inspiration,
                                       inspirationRowDao: OverlayRowDao,
                                       inspirationRowImageDao: OverlayImageDbDao,
                                       assetDao: AssetDao,
                                       context: Context
    ): Inspiration {
        Logger.logInfoWithTag(javaClass, "updating inspiration rows")

        // loop for existing and new rows
        for (newRow in existingServerRows) {
            val oldRow = findMatchingRow(newRow, synchronizedRows)

            if (oldRow != null) {
                // The stored row is reloaded from the database before it is merged.
                inspirationRowDao.refresh(oldRow)

                val updatedRow = mergeOverlayRow(oldRow, newRow)

                val oldImages = updatedRow.overlayImageDbs
                val newImages = newRow.overlayImageDbs

                // Only the server images are sorted by id. The element-wise comparison below
                // depends on order, so stored images in a different order also count as a change.
                Collections.sort(newImages, imageComparator)

                if (!oldImages.toTypedArray().contentEquals(newImages.toTypedArray())) {
                    Logger.logInfoWithTag(javaClass, "image list not equal")

                    val newDbImages = ArrayList(newImages)
                    val oldDbImages = ArrayList(oldImages)

                    // Example: stored images a and b with server images a and c leave b to remove
                    // and c to create. a stays in imagesToUpdate, and its URL is copied over.
                    oldDbImages.removeAll(newDbImages)
                    newDbImages.removeAll(oldImages)

                    Logger.logInfoWithTag(javaClass,"Found ${newDbImages.size} images to change and ${oldDbImages.size} to remove")


                    removeImages(oldDbImages, inspirationRowImageDao, context)
                    createNewImages(newDbImages, updatedRow, existingInspiration, context, inspirationRowImageDao, assetDao)

                    val imagesToUpdate = ArrayList(newRow.overlayImageDbs)
                    imagesToUpdate.removeAll(newDbImages)
                    // Images that appear on both sides get only their imageUrl rewritten.
                    updateOverlayImages(imagesToUpdate, inspirationRowImageDao)
                }
                else
                {
                    // Even when the two lists match, the URL of every image is written again.
                    updateOverlayImages(newRow.overlayImageDbs, inspirationRowImageDao)
                }

                inspirationRowDao.createOrUpdate(updatedRow)
            } else {
                Logger.logInfoWithTag(javaClass,"Row not found. Adding as new one")
                // An unknown row is linked and saved first. Then each of its images gets a new
                // asset and a download.
                addNewOverlayRow(newRow, existingInspiration, inspirationRowDao)

                for (image in newRow.overlayImageDbs) {
                    createOverlayImageAsset(context, existingInspiration, newRow, image, inspirationRowImageDao, assetDao)
                }
            }
        }

        return existingInspiration
    }

    /**
     * Loads the stored copy of each image by id and copies only imageUrl onto it, so the other
     * stored fields are kept.
     */
    private fun updateOverlayImages(imagesToUpdate: List<OverlayImageDb>, inspirationRowImageDao: OverlayImageDbDao) {
        for (image in imagesToUpdate) {
            val currentImage = inspirationRowImageDao.queryForId(image.id)
            currentImage.imageUrl = image.imageUrl
            inspirationRowImageDao.update(currentImage)
        }
    }

    private fun addNewOverlayRow(row: OverlayRow, inspiration: Inspiration, inspirationRowDao: OverlayRowDao) {
        Logger.logInfoWithTag(javaClass,"adding overlayRow")

        row.inspiration = inspiration
        inspirationRowDao.createOrUpdate(row)
    }

    /**
     * Only position and title come from the server. The stored row object, with its id and images,
     * is what gets saved.
     */
    private fun mergeOverlayRow(oldRow: OverlayRow, newRow: OverlayRow): OverlayRow {
        Logger.logInfoWithTag(javaClass, "updating existing row")

        oldRow.position = newRow.position
        oldRow.title = newRow.title
        return oldRow
    }

    /**
     * Matches by id only and returns the first hit, or null if there is none.
     */
    private fun findMatchingRow(newRow: OverlayRow, oldRows: List<OverlayRow>): OverlayRow? {
        for (oldRow in oldRows) {
            if (newRow.id == oldRow.id) {
                return oldRow
            }
        }

        return null
    }

    private fun createNewImages(newDbImages: List<OverlayImageDb>, updatedRow: OverlayRow, existingInspiration: Inspiration, context: Context, inspirationRowImageDao: OverlayImageDbDao, assetDao: AssetDao) {
        Logger.logInfoWithTag(javaClass, "create and download new images")

        for (image in newDbImages) {
            createOverlayImageAsset(context, existingInspiration, updatedRow, image, inspirationRowImageDao, assetDao)
        }
    }

    private fun removeOverlayRows(rowRemoveResult: List<OverlayRow>, overlayRowDao: OverlayRowDao, context: Context) {
        if (rowRemoveResult.isNotEmpty()) {
            Logger.logInfoWithTag(javaClass, "removing rows")
            for (overlayRow in rowRemoveResult) {
                overlayRowDao.deleteRow(overlayRow, context)
            }
        }
    }

    private fun syncNotifications(context: Context, inspirationResponse: InspirationOverlay, inspiration: Inspiration) {
        // The chain is subscribed here and the method returns at once, with the filtering running
        // on the io scheduler. Only notifications newer than the inspiration's loginTime reach
        // NotificationsHandler, as a single list.
        Observable.fromIterable(inspirationResponse.toNotifications(inspiration))
            .subscribeOn(Schedulers.io()).filter(NewerNotificationFilter(inspiration)).toList()
            .subscribe(NotificationsHandler(context, inspiration))
    }

    /**
     * Looks up the inspiration by itinerary id and deletes it with separate set to true, so an
     * inspiration that is not itinerary-based is kept and flagged as separate. SQLException is
     * logged.
     */
    fun removeInspiration(ctx: Context, itineraryId: Long) {
        val itineraryDao = DatabaseManager.getInstance(ctx).itineraryDao

        try {
            val inspiration: Inspiration? = itineraryDao.findInspirationByItineraryId(itineraryId)
            if (inspiration != null) {
                Logger.logInfoWithTag(javaClass, "Removing inspiration.")

                deleteInspiration(ctx, inspiration, true)
            } else {
                Logger.logWarning("Not removing inspiration. Inspiration not found.")
            }
        } catch (e: SQLException) {
            Logger.logException(e, false)
        }
    }

    /**
     * Passes false, so an inspiration that is kept has its separate flag cleared. An unknown
     * reference code ends in the null warning.
     */
    fun removeInspirationByRef(ctx: Context, refCode: String) {
        val inspirationDao = DatabaseManager.getInstance(ctx).inspirationDao
        deleteInspiration(ctx, inspirationDao.findByReferenceCode(refCode), false)
    }

    private fun deleteInspiration(context: Context, inspiration: Inspiration?, separate: Boolean) {
        if (inspiration == null) {
            Logger.logWarning("Couldn't remove inspiration. It is null.")
            return
        }

        // Only itinerary-based inspirations are deleted, together with their notifications and
        // their files by id. The removed message is logged even when one of these steps threw
        // SQLException.
        if (inspiration.isItineraryBased) {
            Logger.logInfoWithTag(javaClass, "Inspiration " + inspiration.referenceCode + " can be removed.")

            try {
                DatabaseManager.getInstance(context).deleteInspiration(inspiration)
                DatabaseManager.getInstance(context).notificationDao.deleteByInspiration(inspiration.id);
                FileUtils.deleteFileById(context, inspiration.id)
            } catch (e: SQLException) {
                Logger.logWarning("Couldn't remove inspiration data.")
            }

            Logger.logInfoWithTag(javaClass, "Inspiration removed!");
        } else {
            Logger.logInfoWithTag(javaClass, "Inspiration " + inspiration.referenceCode + " can not be removed!")
            val inspirationDao = DatabaseManager.getInstance(context).inspirationDao

            inspiration.isSeparateInspiration = separate
            inspirationDao.createOrUpdate(inspiration)
            Logger.logInfoWithTag(javaClass, "Inspiration marked as separate: $separate")
        }
    }

    fun buildInspiration(inspirationResponse: InspirationOverlay): Inspiration {
        return Inspiration().applyNetworkData(inspirationResponse)
    }

    /**
     * Keeps the rows from the first list whose id does not appear in the second list. The second
     * list holds the rows the server still has.
     */
    private fun rowsMissingFrom(rowsToRemove: List<OverlayRow>, defaultRowsToRemove: List<OverlayRow>): List<OverlayRow> {
        val rowRemoves = ArrayList(rowsToRemove)

        for (row in rowsToRemove) {
            if (containsRow(row, defaultRowsToRemove)) {
                rowRemoves.remove(row)
            }
        }

        return rowRemoves
    }

    private fun containsRow(row: OverlayRow, defaultRowsToRemove: List<OverlayRow>): Boolean {
        for (r in defaultRowsToRemove) if (row.id == r.id) return true

        return false
    }

    private fun removeImages(imagesForDelete: List<OverlayImageDb>, inspirationRowImageDao: OverlayImageDbDao, context: Context) {
        if (imagesForDelete.isNotEmpty()) {
            Logger.logInfoWithTag(javaClass, "Removing images")
            for (imageForDelete in imagesForDelete) {
                inspirationRowImageDao.deleteImage(imageForDelete, context)
            }
        }
    }

    companion object {

        /**
         * fetchInspiration doubles this value, which gives a 2000 ms refresh window.
         */
        private val refreshThresholdMs = 1 * 1000
    }

    /**
     * Sorts server overlay images by ascending id before they are compared.
     */
    private val imageComparator: Comparator<OverlayImageDb> = OverlayImageComparator
}
