/*
 * Tracks download task state for each itinerary, keeps that list in shared preferences as JSON,
 * and reloads it when the singleton is built. Each mutating method is synchronized: it finds the
 * entry by itinerary id, replaces or edits it, and ends by persisting the whole list. Progress
 * changes send a local broadcast that carries only the itinerary id, and failed tasks that are no
 * longer in progress also post a DownloadError on EventBus. ProgressReceiver subclasses,
 * registered with progressFilter, drop broadcasts whose itinerary id differs from their own.
 */
package galsatia.pgs.com.galsatia.components.taskmanager

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.support.v4.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.components.services.downloaders.model.DownloadError
import galsatia.pgs.com.galsatia.components.taskmanager.model.DownloadTask
import galsatia.pgs.com.galsatia.components.taskmanager.model.ItineraryDownloadTask
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * The constructor is private, so instances come only from getInstance.
 */
class DownloadTaskManager private constructor(context: Context) {
	private val preferences: SharedPreferences
	/**
	 * The list is expected to hold one entry per itinerary id, because lookups return the first
	 * match and updates replace that entry at the same index.
	 */
	val itineraryTasks = ArrayList<ItineraryDownloadTask>()
	private val localBroadcastManager: LocalBroadcastManager
	private val gson: Gson

	init {
		preferences = context.getSharedPreferences("DownloadTaskManager", Context.MODE_PRIVATE)
		localBroadcastManager = LocalBroadcastManager.getInstance(context)
		this.gson = ApiClient.getInstance(context).gson
		// The load must come after gson is assigned, because loadTasks deserializes with it.
		loadTasks()
	}

	private fun loadTasks() {
		// Despite its name, this variable holds the serialized task list JSON written by
		// persistTasks.
		val key = preferences.getString("serialized_task_list_key", null)
		if (key != null) {
			// The TypeToken subclass keeps the generic element type, so Gson rebuilds
			// ItineraryDownloadTask objects rather than untyped maps.
			val typeOfT = TaskListType().getType()
			val tasks = gson.fromJson<ArrayList<ItineraryDownloadTask>>(key, typeOfT)
			itineraryTasks.addAll(tasks)
			Logger.logDebug(javaClass, "initialized with $key")
		}
	}

	@Synchronized
	fun applyItineraryResponse(itineraryResponse: ItineraryJson) {
		val itineraryId = itineraryResponse.id

		// The response must carry an id, otherwise the non-null assertion throws.
		var itineraryTask: ItineraryDownloadTask? = findItineraryTask(itineraryId!!)
		if (itineraryTask == null) {
			itineraryTask = ItineraryDownloadTask.create(itineraryResponse)
			itineraryTasks.add(itineraryTask)
		} else {
			// The old entry is overwritten with one built fresh from the response, keeping its
			// position in the list but none of its previous state.
			val index = itineraryTasks.indexOf(itineraryTask)
			itineraryTask = ItineraryDownloadTask.create(itineraryResponse)
			itineraryTasks[index] = itineraryTask
		}
		// Every sub-task is published, so listeners refresh and any sub-task that arrives already
		// failed reports its error.
		for (dwnTask in itineraryTask.tasks!!) {
			publishProgress(dwnTask, itineraryId, dwnTask.isInProgress())
		}
		persistTasks()
	}

	@Synchronized
	fun ensureItineraryTask(itineraryId: Int) {
		val itineraryTask = findItineraryTask(itineraryId)
		if (itineraryTask == null) {
			val newItineraryTask = ItineraryDownloadTask.create(itineraryId)
			itineraryTasks.add(newItineraryTask)
		} else {
			val index = itineraryTasks.indexOf(itineraryTask)
			// Even an existing entry is reset to a fresh task built from the id alone.
			itineraryTasks[index] = ItineraryDownloadTask.create(itineraryId)
		}
		persistTasks()
	}

	@Synchronized
	fun updateItineraryTask(itineraryId: Int, inJson: Boolean, inDb: Boolean, sentToSync: Boolean) {
		val itineraryTask = findItineraryTask(itineraryId)
		if (itineraryTask == null) {
			val newItineraryTask = ItineraryDownloadTask.create(itineraryId, inJson, inDb, sentToSync)
			itineraryTasks.add(newItineraryTask)
		} else {
			val index = itineraryTasks.indexOf(itineraryTask)
			itineraryTasks[index] = ItineraryDownloadTask.create(itineraryId, inJson, inDb, sentToSync)
		}
		persistTasks()
	}

	@Synchronized
	fun findItineraryTask(itineraryId: Int): ItineraryDownloadTask? {
		// This is a linear scan in which the first matching id wins.
		for (i in 0..itineraryTasks.size - 1) {
			val currentItineraryTask = itineraryTasks[i]
			if (itineraryId == currentItineraryTask.itineraryId) {
				return currentItineraryTask
			}
		}
		return null
	}

	@Synchronized
	@SuppressLint("Range")
	fun setTaskProgress(itineraryId: Int, taskType: String, progress: Int, error: Throwable? = null) {
		val itineraryTask = findItineraryTask(itineraryId)
		if (itineraryTask == null) {
			Logger.logException(Exception("itineraryTask does not exist"))
			return
		}
		val task = itineraryTask.getTask(taskType)
		if (error != null) {
			// The error is attached before the equality check, so it is kept even when progress is
			// unchanged and nothing is persisted.
			task.setError(error)
		}
		val actualProgress = task.getProgress()
		// When progress is unchanged, the method returns with no broadcast and no persist.
		if (actualProgress == progress) {
			return
		}
		val majorTask = taskType == "mapAssets" || taskType == "destination" || taskType == "travel"
				|| taskType == "weather" || taskType == "journal"
		if (majorTask) {
			// This flag is set only once, on the first terminal outcome: an error value below -1
			// or 100.
			if (!task.isDownloadCompletedAtLeastOnce() && (progress < -1 || progress == 100)) {
				task.setDownloadCompletedAtLeastOnce(true)
				// Weather failures mark completion but post no EventBus error here.
				if (progress < -1 && taskType != "weather") {
					EventBus.getDefault().post(DownloadError(DownloadError.ErrorType.GENERAL, taskType, error?.message))
				}
			}
			if (progress < -1) {
				// do not track negative progress for download task [primary tasks]
				task.setProgress(100)
			} else {
				task.setProgress(progress)
			}
		} else {
			task.setProgress(progress)
		}
		// Errors below -1 are logged for every task type, whether major or not.
		if (progress < -1) {
			//log custom error
			Logger.logDownloadError(DownloadError(DownloadError.ErrorType.GENERAL, taskType, error?.message))
		}
		// The edited task is written back into the itinerary entry before it is broadcast and
		// persisted.
		itineraryTask.replaceTask(task)
		publishProgress(task, itineraryId, task.isInProgress())
		persistTasks()
	}

	@Synchronized
	fun setTaskFlag(itineraryId: Int, taskType: String, flag: Boolean) {
		val itineraryTask = findItineraryTask(itineraryId)
		if (itineraryTask != null) {
			val task = itineraryTask.getTask(taskType)
			task.setRunning(flag)
			itineraryTask.replaceTask(task)
			// The running flag itself is passed as inProgress, so clearing it on a failed task
			// raises the error report.
			publishProgress(task, itineraryId, flag)
			persistTasks()
		} else {
			Logger.logException(Exception("itineraryTask does not exist"))
		}
	}

	fun startTask(itineraryId: Int, taskType: String) {
		setTaskProgress(itineraryId, taskType, 0)
	}

	fun failTask(itineraryId: Int, taskType: String) {
		// Because -1 is not below -1, a failed task skips the completion marking and error logging
		// in setTaskProgress and is stored as -1 even for major tasks.
		setTaskProgress(itineraryId, taskType, -1)
	}

	private fun publishProgress(dwnTask: galsatia.pgs.com.galsatia.components.taskmanager.model.DownloadTask, itineraryId: Int, inProgress: Boolean) {
		// The intent carries only the itinerary id, so receivers must query the manager for
		// details.
		val progressIntent = Intent("ACTION_PROGRESS")
		progressIntent.putExtra("EXTRA_ITINERARY_ID", itineraryId)
		localBroadcastManager.sendBroadcast(progressIntent)
		Logger.logDebug(javaClass, "DIT#$itineraryId $dwnTask")
		// Error reporting happens only for a task that has failed and is not in progress.
		if (!dwnTask.isFailed() || inProgress)
        {
            return
        }
		val downloadError: DownloadError
		// Cancellation is checked before permanent failure, so a task that is both is reported as
		// OUT_OF_MEMORY.
		when {
			dwnTask.isCancelled() -> {
				downloadError = DownloadError(DownloadError.ErrorType.OUT_OF_MEMORY, dwnTask.getType(), dwnTask.getError()?.message)

			}
			dwnTask.isFailedPermanently() -> {
				downloadError = DownloadError(DownloadError.ErrorType.NETWORK, dwnTask.getType(), dwnTask.getError()?.message)
			}
			else -> {
				downloadError = DownloadError(DownloadError.ErrorType.GENERAL, dwnTask.getType(), dwnTask.getError()?.message)
			}
		}
		EventBus.getDefault().post(downloadError)
		Logger.logDownloadError(downloadError)
	}

	@Synchronized
	operator fun get(itineraryId: Int, type: String): DownloadTask? {
		val itineraryTask = findItineraryTask(itineraryId)
		return itineraryTask?.getTask(type)
	}

	private fun persistTasks() {
		// The whole list is serialized on every call, not just the changed entry.
		val json = this.gson.toJson(this.itineraryTasks)
		if (json != null) {
			// apply() writes asynchronously, so the in-memory list is ahead of storage until the
			// write finishes.
			preferences.edit().putString("serialized_task_list_key", json).apply()
		}
	}

	abstract class ProgressReceiver : BroadcastReceiver() {

		protected abstract fun getItineraryId(): Int

		protected abstract fun onItineraryProgress()

		override fun onReceive(context: Context, intent: Intent) {
			val extItId = getItineraryIdExtra(intent)
			// An intent without the extra yields -1, which matches only a receiver whose id is -1.
			if (extItId == this.getItineraryId()) {
				onItineraryProgress()
			}
		}
	}

	private object InstanceHolder {
		var instance: DownloadTaskManager? = null
	}

	private class TaskListType : TypeToken<ArrayList<ItineraryDownloadTask>>()

	companion object {
		/**
		 * Subclasses of ProgressReceiver should be registered with this filter on
		 * LocalBroadcastManager.
		 */
		val progressFilter = IntentFilter("ACTION_PROGRESS")

		fun getInstance(context: Context): DownloadTaskManager {
			if (DownloadTaskManager.InstanceHolder.instance == null) {
				// Only the application context is kept, so the singleton never holds an Activity.
				val appContext = context.applicationContext
				DownloadTaskManager.InstanceHolder.instance = DownloadTaskManager(appContext)
			}
			return DownloadTaskManager.InstanceHolder.instance as DownloadTaskManager
		}

		fun getItineraryIdExtra(intent: Intent): Int {
			return intent.getIntExtra("EXTRA_ITINERARY_ID", -1)
		}
	}
}
