/*
 * Reads an inspiration's overlay rows in ascending position order and deletes a row with all of
 * its images, removing each image and its asset before the row itself.
 */
package galsatia.pgs.com.galsatia.components.dao

import android.content.Context

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao

import java.sql.SQLException

import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.model.inspirations.OverlayRow

class OverlayRowDao(dao: Dao<OverlayRow, Int>) :
    RuntimeExceptionDao<OverlayRow, Int>(dao) {
    fun deleteRow(data: OverlayRow, ctx: Context): Int {
        val overlayImageDao = DatabaseManager.Companion.getInstance(ctx).overlayImageDao
        // Each image goes through deleteImage so that its asset is removed too; only then is the
        // row deleted.
        for (image in data.sortedImages) {
            overlayImageDao.deleteImage(image, ctx)
        }
        return super.delete(data)
    }

    @Throws(SQLException::class)
    fun findByInspiration(inspirationId: Int): List<OverlayRow> {
        return queryBuilder().orderBy("position", true)
            .where()
            .eq("inspiration_id", inspirationId).query()
    }
}
