/*
 * Keeps, for one itinerary id, a list holding one DownloadTask per download type, and the
 * companion factories build that list in different starting states: from a server itinerary
 * response, empty, or from three completion flags. Lookups and replacements go through indexOf,
 * which relies on DownloadTask equality by type, so each type appears at most once and a new task
 * of the same type can stand in for the stored one. getTask rebuilds the default list when it is
 * null or empty; the other members expect the list to be there.
 */
package galsatia.pgs.com.galsatia.components.taskmanager.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Model class.
 *
 * Contains information about all types of downloads for given Itinerary.
 */
class ItineraryDownloadTask private constructor(@SerializedName("itineraryId") val itineraryId: Int) : Serializable {
    @SerializedName("tasks")
    var tasks: ArrayList<DownloadTask>? = ArrayList(8)
        private set

    /**
     * Each addTask skips a type already present, so calling this on a partly filled list only
     * fills in the missing types.
     */
    fun addDefaultTasks() {
        addTask("travel")
        addTask("brief")
        addTask("destination")
        addTask("mapAssets")
        addTask("journal")
        addTask("mapOffline")
        addTask("weather")
        addTask("inspiration")
    }

    @Synchronized
    fun getTask(downloadTaskType: String): DownloadTask {
        // tasks may be missing after deserialization
        if (tasks == null) {
            tasks = ArrayList(8)
        }
        if (tasks!!.isEmpty()) {
            addDefaultTasks()
        }
        // The probe only carries the type; the returned element is the stored instance, so changes
        // made to it show up in the list directly.
        val indexOf = tasks!!.indexOf(DownloadTask.create(downloadTaskType))
        if (indexOf != -1) {
            return tasks!![indexOf]
        } else {
            // Reached for any type string that is not in the list, since the defaults are added
            // back only when the list is empty.
            throw IllegalStateException("Task should be initialized in empty() method")
        }
    }

    @Synchronized
    fun replaceTask(downloadTask: DownloadTask) {
        // The caller's task takes the place of the stored one with the same type; a type not yet
        // in the list throws instead of being appended, unlike upsertTask.
        val indexOf = tasks!!.indexOf(downloadTask)
        if (indexOf > -1) {
            tasks!![indexOf] = downloadTask
        } else {
            throw IllegalStateException("Task should created only inside this manager")
        }
    }

    /**
     * Used by the factories while building: replaces a task of the same type or appends it, so the
     * order of first insertion decides the list order.
     */
    private fun upsertTask(task: DownloadTask) {
        val indexOf = tasks!!.indexOf(task)
        if (indexOf > -1) {
            tasks!![indexOf] = task
            Logger.logDebug(javaClass, "[$itineraryId] updated $task")
        } else {
            tasks!!.add(task)
            Logger.logDebug(javaClass, "[$itineraryId] updated $task")
        }
    }

    fun addTask(downloadType: String) {
        try {
            val task = DownloadTask.create(downloadType)
            // Only mapOffline gets an explicit setProgress(-1), which keeps progress at the
            // not-started code and clears running.
            if (downloadType == "mapOffline") {
                task.setProgress(-1)
            }

            if (tasks!!.indexOf(task) == -1) {
                tasks!!.add(task)
                Logger.logDebug(
                    javaClass,
                    "[$itineraryId] added $task"
                )
            }
        } catch (e: NullPointerException) {
            // A null tasks list makes tasks!! throw, and that is logged here instead of reaching
            // the caller, so no task is added.
            Logger.logException(
                Exception("Could not create task for: $downloadType")
            )
        }

    }

    override fun toString(): String {
        return "DownloadItineraryTask{" +
                "mItineraryId=" + itineraryId +
                ",tasks=" + tasks +
                '}'.toString()
    }

    /**
     * True when some task has stopped running with progress between 1 and 99, as isPaused defines
     * it.
     */
    fun hasPausedTask(): Boolean {
        for (task in tasks!!) {
            if (task.isPaused()) {
                return true
            }
        }
        return false
    }

    companion object {

        fun create(itineraryResponse: ItineraryJson): ItineraryDownloadTask {
            // The response id must be present; a null id throws before any task is built.
            val itineraryId = itineraryResponse.id!!
            val itineraryDownloadTask = ItineraryDownloadTask(itineraryId)
            var task: DownloadTask = DownloadTask.create("travel")
            // Travel waits for its first run only without the operatorUserFeatureSbi flag, and
            // brief below only with it, so at most one of the two is marked; e.g. flag false with
            // travel documents marks travel and leaves brief unmarked.
            if (!itineraryResponse.operatorUserFeatureSbi && itineraryResponse.toTravelDocuments().isNotEmpty()) {
                task.setWaitingForFirstRun(true)
            }
            itineraryDownloadTask.upsertTask(task)

            task = DownloadTask.create("inspiration")
            if (null != itineraryResponse.overlay) {
                task.setWaitingForFirstRun(true)
            }
            itineraryDownloadTask.upsertTask(task)

            task = DownloadTask.create("brief")
            // A null brief gives null, which is not equal to false, so only a present, non-empty
            // brief marks the task.
            if (itineraryResponse.operatorUserFeatureSbi && itineraryResponse.brief?.isEmpty() == false) {
                task.setWaitingForFirstRun(true)
            }
            itineraryDownloadTask.upsertTask(task)

            task = DownloadTask.create("destination")
            if (itineraryResponse.toDestinationDocuments().isNotEmpty()) {
                task.setWaitingForFirstRun(true)
            }
            itineraryDownloadTask.upsertTask(task)

            // mapAssets, journal, mapOffline and weather never wait for a first run here, whatever
            // the response holds.
            task = DownloadTask.create("mapAssets")
            itineraryDownloadTask.upsertTask(task)

            task = DownloadTask.create("journal")
            itineraryDownloadTask.upsertTask(task)

            task = DownloadTask.create("mapOffline")
            task.setProgress(-1)
            itineraryDownloadTask.upsertTask(task)

            task = DownloadTask.create("weather")
            itineraryDownloadTask.upsertTask(task)
            Logger.logDebug(
                javaClass,
                "created new $itineraryDownloadTask"
            )
            return itineraryDownloadTask
        }

        /**
         * Adds every default type, "inspiration" included, so getTask answers for each of them.
         */
        fun create(id: Int): ItineraryDownloadTask {
            val itineraryDownloadTask = ItineraryDownloadTask(id)
            var task = DownloadTask.create("travel")
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("inspiration")
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("brief")
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("destination")
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("mapAssets")
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("journal")
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("mapOffline")
            task.setProgress(-1)
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("weather")
            itineraryDownloadTask.upsertTask(task)
            Logger.logDebug(
                javaClass,
                "created empty: $itineraryDownloadTask"
            )
            return itineraryDownloadTask
        }

        fun create(
            id: Int,
            isDestinationComplete: Boolean,
            isTravelComplete: Boolean,
            isOfflineMapComplete: Boolean
        ): ItineraryDownloadTask {
            // Each flag maps to 100 or -1 and every other type is set to 100, so no task comes out
            // running; e.g. create(5, true, false, false) gives destination 100, travel and
            // mapOffline -1, and the other five 100.
            val itineraryDownloadTask = ItineraryDownloadTask(id)
            var task = DownloadTask.create("travel")
            if (isTravelComplete) {
                task.setProgress(100)
            } else {
                task.setProgress(-1)
            }
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("destination")

            if (isDestinationComplete) {
                task.setProgress(100)
            } else {
                task.setProgress(-1)
            }
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("inspiration")
            task.setProgress(100)
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("brief")
            task.setProgress(100)
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("journal")
            task.setProgress(100)
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("mapAssets")
            task.setProgress(100)
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("weather")
            task.setProgress(100)
            itineraryDownloadTask.upsertTask(task)
            task = DownloadTask.create("mapOffline")
            if (isOfflineMapComplete) {
                task.setProgress(100)
            } else {
                task.setProgress(-1)
            }
            itineraryDownloadTask.upsertTask(task)
            Logger.logDebug(
                javaClass,
                "created completed $itineraryDownloadTask"
            )
            return itineraryDownloadTask
        }
    }
}
