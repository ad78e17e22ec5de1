/*
 * Gives ReferenceHistory rows ORMLite's runtime-exception DAO with Int keys, and adds no queries
 * of its own.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao

import galsatia.pgs.com.galsatia.model.ReferenceHistory

class ReferenceHistoryDao(dao: Dao<ReferenceHistory, Int>) :
    RuntimeExceptionDao<ReferenceHistory, Int>(dao)
