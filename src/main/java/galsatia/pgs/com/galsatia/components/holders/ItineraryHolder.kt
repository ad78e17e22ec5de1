/*
 * Process-wide singleton that tracks the active itinerary. Its id is persisted in
 * SharedPreferences, and an in-memory copy of the id and the Itinerary object is kept in
 * ItineraryState behind synchronized accessors, with -1 meaning none. Reads restore the id from
 * preferences lazily and look the itinerary up in the database. Saving an id first wipes the
 * preferences and the in-memory cache. The state also hands out a BackgroundImage that is
 * recreated whenever the active id changes.
 */
package galsatia.pgs.com.galsatia.components.holders

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.components.taskmanager.model.ItineraryDownloadTask
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class ItineraryHolder private constructor(ctx: Context){
    private val state: ItineraryState

    private var preferences: SharedPreferences
    val context:Context

    /**
     * Stores temporary cached reference to active itineraryId.
     */
    init{
        state = ItineraryState()

        context = ctx
        preferences = context.getSharedPreferences("ItineraryHolder", Context.MODE_PRIVATE)
    }


    /**
     * Only a cached itinerary is consulted; if none is cached the name is "" even when an id is
     * stored. An empty refNumber triggers a synchronous database lookup on the calling thread.
     */
    val itineraryName:String
        get() {
            val itinerary = state.itinerary
            var name: String? = ""
            if(itinerary != null) {
                name = itinerary.refNumber
                if(name.isNullOrEmpty()){
                    // Not set on the cached itinerary, recover it from the database.
                    val itineraryFromDb = DatabaseManager.getInstance(context).itineraryDao.queryForId(itinerary.id)
                    name = itineraryFromDb?.refNumber ?: ""
                }
            }

            return name ?: ""
        }


    /**
     * The order matters: saveItineraryId clears the cached itinerary, so assigning it first would
     * wipe it again.
     */
    fun setItinerary(itinerary: Itinerary){
        saveItineraryId(itinerary.id)
        state.itinerary = itinerary
    }

    /**
     * A cached itinerary is emitted at once on the subscribing thread. Otherwise the itineraryId
     * getter runs inside fromCallable on the io scheduler, because it may read preferences and the
     * database.
     */
    fun getItinerary():Single<Itinerary>{
        val inMemory = state.itinerary
        return if(inMemory != null){
            Single.just(inMemory)
        }else{
            //load whole new.
            Single.fromCallable { itineraryId }.flatMap { loadNewItinerary(it) }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * A successful result replaces the cached itinerary; an error passes through and leaves the
     * state unchanged.
     */
    private fun loadNewItinerary(newValue:Int):Single<Itinerary>{
        return ItineraryRepository.getItinerary(context, newValue)
                .doOnSuccess { itinerary ->
                    if(itinerary == null){
                        Logger.logWarningWithTag(javaClass, "Itinerary not found. Maybe it was deleted.")
                    }
                    state.itinerary = itinerary
                }
    }

    /**
     * The id is saved, and the cache cleared, before loading. Until the load succeeds, the new id
     * is active with no cached itinerary. No schedulers are applied here.
     */
    fun switchItinerary(newItineraryId: Int):Single<Itinerary>{
        Logger.logInfoWithTag(javaClass, "loading new itinerary, oldId:"+state.itineraryId+", newId:"+newItineraryId)
        saveItineraryId(newItineraryId)
        return loadNewItinerary(newItineraryId)
    }

    /**
     * A state id of -1 makes the getter read the stored id and query the database on the calling
     * thread, caching both. While the stored value is also -1, this lookup repeats on every read.
     */
    val itineraryId: Int
        get() {
            var id = state.itineraryId
            if (id == -1) {
                //load
                id = this.preferences.getInt("itinerary_id", -1)
                val itinerary = DatabaseManager.getInstance(context).itineraryDao.queryForId(id)
                state.itinerary = itinerary
                state.itineraryId = id
            }
                return id
            }

    /**
     * clearStorage removes every key in these preferences before the id is written. apply writes
     * asynchronously, while the in-memory id changes immediately.
     */
    fun saveItineraryId(itineraryId: Int) {
        clearStorage()
        state.itineraryId = itineraryId
        this.preferences.edit()
                .putInt("itinerary_id", itineraryId)
                .apply()

    }

    fun clearItineraryId() {
        saveItineraryId(-1)
    }

    /**
     * Any id of 0 or more counts as an itinerary.
     */
    fun hasItinerary(): Boolean {
        return itineraryId > -1
    }

    private fun clearStorage() {
        state.itineraryId = -1
        this.preferences.edit()
                .clear()
                .apply()
        state.itinerary = null
    }

    /**
     * Only the cached object is dropped and the id is kept, so the next getItinerary reloads the
     * same id from the repository.
     */
    fun clearIfCurrent(itineraryId: Int) {
        if(itineraryId == state.itineraryId) {
            state.itinerary = null
        }
    }

    /**
     * This reads the state id directly rather than through the getter, so it sees -1 until the id
     * has been restored or saved.
     */
    fun getTaskManagerState(): ItineraryDownloadTask? {
        return DownloadTaskManager.getInstance(context).findItineraryTask(state.itineraryId)
    }

    fun getBackgroundImage():BackgroundImage {
        return state.getBackgroundImage()
    }

    private inner class ItineraryState  {
        @set:Synchronized
        @get:Synchronized
        var itineraryId: Int = -1
        private var currentlyUsedBackground: BackgroundImage? = null
        @set:Synchronized
        @get:Synchronized
        var itinerary: Itinerary? = null


        /**
         * This method and the property accessors lock the same ItineraryState instance. A new
         * BackgroundImage is created only when the id differs, taking photoLastUpdate at that
         * moment. A missing itinerary, or a null photoLastUpdate, gives timestamp 0, and the
         * missing itinerary is also logged.
         */
        @Synchronized
        fun getBackgroundImage():BackgroundImage {
           if(currentlyUsedBackground == null || currentlyUsedBackground!!.itineraryId != itineraryId){
               val timeToStore = if(this.itinerary != null) {
                   this.itinerary!!.photoLastUpdate
               }else{
                   Logger.logException(Exception("getting image when itinerary is null"))
                   0L
               }
               currentlyUsedBackground = BackgroundImage(context, this.itineraryId, timeToStore ?: 0L)
           }
            return currentlyUsedBackground!!
        }

    }


    companion object Factory {

        @SuppressLint("StaticFieldLeak")
        private var instance: ItineraryHolder? = null

        /**
         * The application context is stored rather than the caller's context.
         */
        fun getInstance(context: Context):ItineraryHolder{
            if(instance == null){
                instance = ItineraryHolder(context.applicationContext)
            }

            return instance!!
        }
    }

}
