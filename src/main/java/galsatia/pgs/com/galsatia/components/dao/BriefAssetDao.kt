/*
 * Deletes every BriefAsset row tied to one brief in a single DELETE statement filtered on
 * brief_id, and passes any SQLException on to the caller.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import java.sql.SQLException
import galsatia.pgs.com.galsatia.model.assets.BriefAsset

class BriefAssetDao(dao: Dao<BriefAsset, Int>) : RuntimeExceptionDao<BriefAsset, Int>(dao) {

    @Throws(SQLException::class)
    fun deleteByBriefId(briefId: Long) {
        val builder = deleteBuilder()
        val where = builder.where()
        where.eq("brief_id", briefId)
        builder.delete()
    }

}
