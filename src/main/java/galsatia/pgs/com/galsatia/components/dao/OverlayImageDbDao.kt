/*
 * Deletes an overlay image together with its asset: the asset goes first through the shared asset
 * DAO, then the image row, and the row count from ORMLite's delete is returned.
 */
package galsatia.pgs.com.galsatia.components.dao

import android.content.Context

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao

import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.model.inspirations.OverlayImageDb

class OverlayImageDbDao(dao: Dao<OverlayImageDb, Int>) :
    RuntimeExceptionDao<OverlayImageDb, Int>(dao) {
    fun deleteImage(data: OverlayImageDb, ctx: Context): Int {
        val assetDao = DatabaseManager.Companion.getInstance(ctx).assetDao
        assetDao.deleteAsset(data.asset)
        return super.delete(data)
    }
}
