/*
 * Queries and deletes Asset rows by itinerary, type, POI or where the file is stored, on top of
 * ORMLite's RuntimeExceptionDao. Most finders catch SQLException, log it through Logger and return
 * null or an empty list, so callers must handle a missing result rather than an exception. The
 * local and remote variants differ only in requiring a non-null localPath or a non-null url
 * column.
 */
package galsatia.pgs.com.galsatia.components.dao

import android.text.TextUtils
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import java.sql.SQLException
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class AssetDao(dao: Dao<Asset, Int>) : RuntimeExceptionDao<Asset, Int>(dao) {

    fun findByItineraryAndType(itineraryId: Int, typeOfAsset: String): MutableList<Asset>? {
        try {
            val queryBuilder = queryBuilder().where().eq("itinerary_id", itineraryId).and()
                .eq("type", typeOfAsset)
            return queryBuilder.query()
        } catch (e: SQLException) {
            Logger.logException(e)
        }
        return null
    }

    /**
     * Remote means the url column is set, and the two POI types return an empty list without
     * touching the database.
     */
    fun findRemoteByItineraryAndType(itineraryId: Int, typeOfAsset: String): List<Asset> {
        return try {
            // POI documents and images are never listed here
            if (typeOfAsset != "POI_DOCS" && typeOfAsset != "POI_IMAGE") {
                queryBuilder().where().eq("itinerary_id", itineraryId).and()
                    .eq("type", typeOfAsset).and().isNotNull("url").query()
            } else {
                emptyList()
            }
        } catch (e: SQLException) {
            Logger.logException(e)
            emptyList()
        }
    }

    /**
     * No SQLException is caught here, so it reaches the caller. With several matching rows, only
     * the first one the database returns is used.
     */
    fun findByPoiId(poiId: Int): Asset? {
        val queryBuilder = queryBuilder().where().eq("poi_id", poiId)
        return queryBuilder.queryForFirst()
    }

    fun findLocalByItineraryAndType(itineraryId: Int, typeOfAsset: String): MutableList<Asset>? {
        try {
            val queryBuilder = queryBuilder().where().eq("itinerary_id", itineraryId).and()
                .eq("type", typeOfAsset).and().isNotNull("localPath")
            return queryBuilder.query()
        } catch (e: SQLException) {
            Logger.logException(e)
        }
        return null
    }

    /**
     * The file at localPath is deleted before the row, so the file is gone even if the row delete
     * then fails. Returns the deleted-row count from RuntimeExceptionDao.delete.
     */
    fun deleteAsset(data: Asset): Int {
        if (!TextUtils.isEmpty(data.localPath)) {
            FileUtils.deleteFileAt(data.localPath)
        }
        return super.delete(data)
    }

    /**
     * Takes the first POI_ICONS row in the whole table, not scoped to any itinerary.
     */
    fun findPoiIcon(): Asset? {
        return try {
            queryForFirst(queryBuilder().where().eq("type", "POI_ICONS").prepare())
        } catch (e: SQLException) {
            Logger.logException(e)
            null
        }
    }

}
