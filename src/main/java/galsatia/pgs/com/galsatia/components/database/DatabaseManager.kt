/*
 * Keeps one process-wide instance that lazily obtains the ORMLite helper and, for each entity,
 * wraps the helper's Dao in a typed DAO class that is created on first access and cached in its
 * own nullable field. Every DAO goes through databaseHelper, so the helper is opened by whichever
 * DAO is asked for first. deleteItinerary and deleteInspiration delete related rows across several
 * tables by hand: they walk the loaded entity's children first, then delete the parent, then
 * delete rows that reference the parent's id through deleteRowsMatching.
 */
package galsatia.pgs.com.galsatia.components.database

import android.annotation.SuppressLint
import android.content.Context
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.DeleteBuilder
import java.sql.SQLException
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.dao.BriefAssetDao
import galsatia.pgs.com.galsatia.components.dao.BriefDao
import galsatia.pgs.com.galsatia.components.dao.ClientDao
import galsatia.pgs.com.galsatia.components.dao.DocumentDao
import galsatia.pgs.com.galsatia.components.dao.FlightDao
import galsatia.pgs.com.galsatia.components.dao.InspirationDao
import galsatia.pgs.com.galsatia.components.dao.ItineraryDao
import galsatia.pgs.com.galsatia.components.dao.JournalDao
import galsatia.pgs.com.galsatia.components.dao.LocationDao
import galsatia.pgs.com.galsatia.components.dao.NotificationDao
import galsatia.pgs.com.galsatia.components.dao.OverlayImageDbDao
import galsatia.pgs.com.galsatia.components.dao.OverlayRowDao
import galsatia.pgs.com.galsatia.components.dao.PoiItineraryDao
import galsatia.pgs.com.galsatia.components.dao.PointOfInterestsDao
import galsatia.pgs.com.galsatia.components.dao.ReferenceHistoryDao
import galsatia.pgs.com.galsatia.components.dao.WeatherDao
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.helpers.ItineraryHelper
import galsatia.pgs.com.galsatia.model.Client
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.model.ReferenceHistory
import galsatia.pgs.com.galsatia.model.Weather
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.assets.Brief
import galsatia.pgs.com.galsatia.model.assets.BriefAsset
import galsatia.pgs.com.galsatia.model.assets.Document
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.model.inspirations.OverlayImageDb
import galsatia.pgs.com.galsatia.model.inspirations.OverlayRow
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.pgs.com.galsatia.model.location.PoiItinerary
import galsatia.pgs.com.galsatia.model.location.PointOfInterests
import galsatia.utils.ThreadUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class DatabaseManager private constructor(private val context: Context) {

	/**
	 * Null until first read. The getter asks OpenHelperManager for the shared ItineraryHelper
	 * using the stored application context, logs which thread did it, and returns the cached
	 * helper from then on.
	 */
	private var databaseHelper: ItineraryHelper? = null
		get() {
			if (field == null) {
				field = OpenHelperManager.getHelper(context, ItineraryHelper::class.java)
				Logger.logDebug(javaClass, "initialized databaseHelper on mainThread=" + ThreadUtils.isMainThread)
			}
			return field
		}
	private var _itineraryDao: ItineraryDao? = null
	/**
	 * The same pattern is repeated below for each DAO. A SQLException from getDao is only logged,
	 * which leaves the field null. checkDao then throws IllegalStateException, and the next access
	 * tries again.
	 */
	val itineraryDao: ItineraryDao
		get() {
			if (_itineraryDao == null) {
				try {
                    _itineraryDao = ItineraryDao(this.databaseHelper!!.getDao(Itinerary::class.java))
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_itineraryDao)
			return _itineraryDao!!
		}
    private var _referenceHistoryDao: ReferenceHistoryDao? = null
    val referenceHistoryDao: ReferenceHistoryDao
        get() {
            if (_referenceHistoryDao == null) {
                try {
                    _referenceHistoryDao = ReferenceHistoryDao(this.databaseHelper!!.getDao(ReferenceHistory::class.java))
                } catch (e: SQLException) {
                    Logger.logException(e)
                }
            }
            // Unlike the other getters, this one does not call checkDao. If creating the DAO
            // fails, the `!!` throws NullPointerException instead of IllegalStateException.
            return _referenceHistoryDao!!
        }
	private var _notificationDao: NotificationDao? = null
	val notificationDao: NotificationDao
		get() {
			if (_notificationDao == null) {
				try {
					_notificationDao = NotificationDao(this.databaseHelper!!.getDao(Notification::class.java))
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_notificationDao)
			return _notificationDao!!
		}
	private var _assetDao: AssetDao? = null
	val assetDao: AssetDao
		get() {
			if (_assetDao == null) {
				try {

					_assetDao = AssetDao(this.databaseHelper!!.getDao(Asset::class.java))
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_assetDao)
			return _assetDao!!
		}
	private var _locationDao: LocationDao? = null
	val locationDao: LocationDao
		get() {
			if (_locationDao == null) {
				try {
					_locationDao = LocationDao(this.databaseHelper!!.getDao(Location::class.java))
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_locationDao)
			return _locationDao!!
		}
	private var _pointOfInterestDao: PointOfInterestsDao? = null

	/**
	 * These are plain functions rather than properties, but they cache and fail in the same way as
	 * the property getters.
	 */
	fun getPointOfInterestDao(): PointOfInterestsDao {
		if (_pointOfInterestDao == null) {
			try {
				_pointOfInterestDao = PointOfInterestsDao(this.databaseHelper!!.getDao(PointOfInterests::class.java))
			} catch (e: SQLException) {
				Logger.logException(e)
			}
		}
		checkDao(_pointOfInterestDao)
		return _pointOfInterestDao!!
	}

	private var _poiItineraryDao: PoiItineraryDao? = null

	fun getPoiItineraryDao(): PoiItineraryDao {
		if (_poiItineraryDao == null) {
			try {
				_poiItineraryDao = PoiItineraryDao(this.databaseHelper!!.getDao(PoiItinerary::class.java))
			} catch (e: SQLException) {
				Logger.logException(e)
			}
		}
		checkDao(_poiItineraryDao)
		return _poiItineraryDao!!
	}

	private var _documentDao: DocumentDao? = null
	val documentDao: DocumentDao
		get() {
			if (_documentDao == null) {
				try {
					// The type arguments are spelled out here, so the wrapped Dao is typed as
					// Document keyed by Int.
					val daoObj = this.databaseHelper!!.getDao<com.j256.ormlite.dao.Dao<Document, Int>, Document>(Document::class.java)
					_documentDao = DocumentDao(daoObj)
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_documentDao)
			return _documentDao!!
		}
	private var _briefDao: BriefDao? = null
	val briefDao: BriefDao
		get() {
			if (_briefDao == null) {
				try {
					_briefDao = BriefDao(this.databaseHelper!!.getDao(Brief::class.java))
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_briefDao)
			return _briefDao!!
		}
	private var _clientDao: ClientDao? = null
	val clientDao: ClientDao
		get() {
			if (_clientDao == null) {
				try {
					_clientDao = ClientDao(this.databaseHelper!!.getDao(Client::class.java))
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_clientDao)
			return _clientDao!!
		}
    private var _briefAssetDao: BriefAssetDao? = null

    val briefAssetDao: BriefAssetDao
        get() {
            if (_briefAssetDao == null) {
                try {
                    _briefAssetDao = BriefAssetDao(this.databaseHelper!!.getDao(BriefAsset::class.java))
                } catch (e: SQLException) {
                    Logger.logException(e)
                }
            }
            checkDao(_briefAssetDao)
            return _briefAssetDao!!
        }
    private var _journalDao: JournalDao? = null
    val journalDao: JournalDao
        get() {
            if (_journalDao == null) {
                try {
                    _journalDao = JournalDao(this.databaseHelper!!.getDao(Journal::class.java))
                } catch (e: SQLException) {
                    Logger.logException(e)
                }
            }
            checkDao(_journalDao)
            return _journalDao!!
        }
    private var _inspirationDao: InspirationDao? = null
    val inspirationDao: InspirationDao
        get() {
            if (_inspirationDao == null) {
                try {
                    _inspirationDao = InspirationDao(this.databaseHelper!!.getDao(Inspiration::class.java))
                } catch (e: SQLException) {
                    Logger.logException(e)
                }
            }
            checkDao(_inspirationDao)
            return _inspirationDao!!
        }
    private var _overlayImageDao: OverlayImageDbDao? = null
    val overlayImageDao: OverlayImageDbDao
	get() {
		if (_overlayImageDao == null) {
			try {
				_overlayImageDao = OverlayImageDbDao(this.databaseHelper!!.getDao(OverlayImageDb::class.java))
			} catch (e: SQLException) {
				Logger.logException(e)
			}
		}
		checkDao(_overlayImageDao)
		return _overlayImageDao!!
	}
    private var _overlayRowDao: OverlayRowDao? = null
    val overlayRowDao: OverlayRowDao
        get() {
            if (_overlayRowDao == null) {
                try {
                    _overlayRowDao = OverlayRowDao(this.databaseHelper!!.getDao(OverlayRow::class.java))
                } catch (e: SQLException) {
                    Logger.logException(e)
                }
            }
            checkDao(_overlayRowDao)
            return _overlayRowDao!!
        }

	private var _weatherDao: WeatherDao? = null
	val weatherDao: WeatherDao
		get() {
			if (_weatherDao == null) {
				try {
					_weatherDao = WeatherDao(this.databaseHelper!!.getDao(Weather::class.java))
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_weatherDao)
			return _weatherDao!!
		}

	private var _flightDao: FlightDao? = null
	val flightDao: FlightDao
		get() {
			if (_flightDao == null) {
				try {
					_flightDao = FlightDao(this.databaseHelper!!.getDao(Flight::class.java))
				} catch (e: SQLException) {
					Logger.logException(e)
				}
			}
			checkDao(_flightDao)
			return _flightDao!!
		}

	@Throws(SQLException::class)
	fun deleteItinerary(itineraryId: Int) {
		// An id with no row returns quietly, and nothing else is deleted.
		val itinerary = this.itineraryDao.queryForId(itineraryId) ?: return

		// Takes a snapshot list of the briefs and removes each brief's brief-asset rows. The brief
		// rows themselves are removed later through the itinerary_id column.
		val briefs = ArrayList(itinerary.brief)
		val briefAssets = this.briefAssetDao
		for (b in briefs) {
			// delete all briefs located assets
			briefAssets.deleteByBriefId(b.id)
		}
		for (loc in itinerary.locations) {
			// Weather rows are keyed by location, so they must be deleted while
			// itinerary.locations still gives the location ids. The location rows themselves are
			// deleted only at the end. A location with a null id throws here.
			deleteRowsMatching(loc.id!!, "location_id", weatherDao)
		}
		for (poiItinerary in itinerary.poiItineraryCollection) {
			val poi = poiItinerary.poi
			val poiId = poi.id!!
			// getInstance returns the cached singleton, which is normally this same object.
			val mDbHelper = getInstance(context)
			// A POI, and the asset found for it, are deleted only when isPoiSingleUse reports that
			// no other itinerary uses it. This runs before the itinerary row is deleted.
			if (mDbHelper.getPoiItineraryDao().isPoiSingleUse(poiId)) {
                mDbHelper.getPointOfInterestDao().deleteById(poiId)
				val dbAssetDao = mDbHelper.assetDao
				val asset = dbAssetDao.findByPoiId(poiId)
				if (asset != null) {
					dbAssetDao.deleteById(asset.id)
				}
			}
		}

		// Runs after all the loops over the itinerary's collections, which were read from the
		// object already loaded at the top.
		itineraryDao.deleteById(itineraryId)

        // Each listed table loses the rows whose itinerary_id equals the id. For example,
        // deleteItinerary(7) runs one delete per DAO with "itinerary_id = 7", seven statements in
        // total.
        deleteRowsMatching(itineraryId, "itinerary_id",
                documentDao, locationDao, briefDao, clientDao, assetDao, journalDao, flightDao)
	}

    @Throws(SQLException::class)
    fun deleteInspiration(inspiration: Inspiration) {
        // Each overlay row is deleted through OverlayRowDao.deleteRow with the context, before the
        // inspiration itself is deleted. Assets are matched afterwards by inspiration_id.
        val rowDao = overlayRowDao
        val rows = inspiration.overlayRows
        for(r in rows) {
            rowDao.deleteRow(r, context)
        }
        inspirationDao.deleteInspiration(inspiration, context)

        deleteRowsMatching(inspiration.id, "inspiration_id", assetDao)
    }

	/**
	 * Turns a DAO that could not be created into an IllegalStateException, so callers never
	 * receive null.
	 */
	private fun checkDao(runtimeExceptionDao: RuntimeExceptionDao<*, *>?) {
		if (runtimeExceptionDao == null) {
			throw IllegalStateException("Dao was not initialized")
		}
	}

	companion object {

		/**
		 * Only the application context is stored (see getInstance), so the static reference
		 * outlives activities without holding one.
		 */
		@SuppressLint("StaticFieldLeak")
		var instance: DatabaseManager? = null

		/**
		 * Only the first call creates the instance, using that caller's application context. Later
		 * calls ignore their argument and return the stored instance. Because instance is a public
		 * var, assigning null forces the next call to build a new manager.
		 */
		fun getInstance(context: Context): DatabaseManager {
			if (instance == null) {
				instance = DatabaseManager(context.applicationContext)
				Logger.logDebug(this.javaClass, "Created DB instance on mainThread=" + ThreadUtils.isMainThread)
			}
			return instance!!
		}

		/**
		 * [RuntimeExceptionDao] specialization of [DeleteBuilder] and [Where] helpers, for
		 * multiple Daos and single id value (Integer).
		 */
		private fun deleteRowsMatching(value: Int, columnName: String, vararg daos: RuntimeExceptionDao<*, *>) {
			// Each DAO gets its own DeleteBuilder, and the column/value pair becomes its WHERE
			// clause. An empty list of DAOs deletes nothing. The deletes run one after another
			// with no surrounding transaction here, so if a later DAO fails (for example, its
			// table has no such column), the deletes already done on earlier DAOs remain.
			for (dao in daos) {
				val builder = dao.deleteBuilder()
				builder.where().eq(columnName, value).prepare()
				// delete() executes the statement and removes every row of that table where the
				// column matches the value.
				builder.delete()
			}
		}
	}
}
