/*
 * Holds the state of one download kind, keyed by its type string, and carries it through Android
 * Parcels, Java serialization and Gson. Progress is the main status value: the query methods read
 * it against the codes on the progress field, and setProgress also derives the running flag from
 * it. Identity is the type alone, so a list can find a stored task by building a fresh one with
 * the same type.
 */
package galsatia.pgs.com.galsatia.components.taskmanager.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class DownloadTask : Parcelable, Serializable {
    @SerializedName("type")
    private val type: String

    @SerializedName("mIsRunning")
    private var running: Boolean = false
    // 0..100 while downloading; -1 not started, -2 failed, -3 cancelled, -4 failed permanently
    @SerializedName("progress")
    private var progress = -1
    @SerializedName("waitingForFirstRun")
    private var waitingForFirstRun: Boolean = false

    @SerializedName("downloadCompletedAtLeastOnce")
    private var downloadCompletedAtLeastOnce: Boolean = false

    /**
     * Neither written by writeToParcel nor read by the Parcel constructor, so a task rebuilt from
     * a Parcel always has a null error.
     */
    private var error: Throwable? = null

    private constructor(type: String) {
        this.type = type
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other shifts every value after the type.
     */
    protected constructor(`in`: Parcel) {
        type = `in`.readString()!!
        progress = `in`.readInt()
        running = `in`.readByte().toInt() != 0
        waitingForFirstRun = `in`.readByte().toInt() != 0
        downloadCompletedAtLeastOnce = `in`.readByte().toInt() != 0
    }

    fun getType():String = type

    fun setRunning(isRunning: Boolean) {
        this.running = isRunning
    }

    fun isRunning():Boolean = running

    fun setWaitingForFirstRun(waitingForFirstRun: Boolean) {
        this.waitingForFirstRun = waitingForFirstRun
    }

    fun isWaitingForFirstRun():Boolean = waitingForFirstRun

    fun setDownloadCompletedAtLeastOnce(downloadCompletedAtLeastOnce: Boolean) {
        this.downloadCompletedAtLeastOnce = downloadCompletedAtLeastOnce
    }

    fun isDownloadCompletedAtLeastOnce():Boolean = downloadCompletedAtLeastOnce

    fun setError(error: Throwable?) {
        this.error = error
    }

    fun getError(): Throwable? = error

    fun getProgress():Int = progress

    fun setProgress(progress: Int) {
        this.progress = progress
        // Running is recomputed on every call: 1..99 gives true, while 0, 100 and the negative
        // codes give false; e.g. setProgress(50) then setRunning(false) makes isPaused true, and a
        // later setProgress(60) sets running back to true.
        this.running = progress >= 1 && progress <= 99
    }

    /**
     * Cancelled (-3) and permanently failed (-4) also count as failed, so telling those cases
     * apart takes isCancelled or isFailedPermanently.
     */
    fun isFailed(): Boolean = progress == -2
            || progress == -3
            || progress == -4

    fun isCancelled(): Boolean = progress == -3

    fun isFailedPermanently(): Boolean = progress == -4

    /**
     * Includes 0, unlike the running rule and isPaused, so a task at 0 counts as in progress yet
     * is never paused.
     */
    fun isInProgress(): Boolean = progress in 0..99

    fun isCompleted(): Boolean = progress == 100

    fun isNotStarted(): Boolean = progress == -1

    fun isPaused(): Boolean = !running && progress > 0 && progress < 100

    override fun equals(other: Any?): Boolean {
        // Two tasks with the same type are equal whatever their progress or flags, which is what
        // lets indexOf find a stored task from a newly created probe.
        return if (other is DownloadTask) {
            type == other.type
        } else super.equals(other)
    }

    override fun toString(): String {
        return "DownloadTask{" +
                "type='" + type + '\''.toString() +
                ", progress=" + progress +
                ", mIsRunning=" + running +
                ", waitingForFirstRun=" + waitingForFirstRun +
                ", isDownloadCompletedAtLeastOnce=" + downloadCompletedAtLeastOnce +
                '}'.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeInt(progress)
        dest.writeByte((if (running) 1 else 0).toByte())
        dest.writeByte((if (waitingForFirstRun) 1 else 0).toByte())
        dest.writeByte((if (downloadCompletedAtLeastOnce) 1 else 0).toByte())
    }

    override fun hashCode(): Int {
        // Hashing looks only at type, like equals, so hashed collections find a task by kind.
        return type.hashCode()
    }

    companion object {
        fun create(type: String): DownloadTask {
            return DownloadTask(type)
        }

        @JvmField val CREATOR: Parcelable.Creator<DownloadTask> = object : Parcelable.Creator<DownloadTask> {
            override fun createFromParcel(`in`: Parcel): DownloadTask {
                return DownloadTask(`in`)
            }

            override fun newArray(size: Int): Array<DownloadTask?> {
                return arrayOfNulls(size)
            }
        }
    }
}
