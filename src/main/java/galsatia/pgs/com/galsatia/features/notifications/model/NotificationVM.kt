/*
 * Holds one notification for display and carries it between Android components as a Parcelable.
 * The Parcel constructor and writeToParcel mirror each other field by field, and CREATOR rebuilds
 * instances from a Parcel. content and isRead are mutable, so code holding the same instance sees
 * in-place changes, such as the notifications list flipping the read flag.
 */
package galsatia.pgs.com.galsatia.features.notifications.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class NotificationVM(
    private val notificationId: Long,
    var content: String,
    val uri: Uri?,
    val date: String,
    var isRead: Boolean,
    val timestamp: Long,
    val category: Int
) : Parcelable {
    /**
     * Read-only access to the private notificationId, which is fixed once the object is
     * constructed.
     */
    val id: Long
        get() = notificationId

    // All fields are parcelled, including timestamp and category.
    protected constructor(`in`: Parcel) : this(
        `in`.readLong(),
        `in`.readString(),
        `in`.readParcelable<Uri>(Uri::class.java.classLoader),
        `in`.readString(),
        `in`.readByte().toInt() != 0,
        `in`.readLong(),
        `in`.readInt()
    )

    /**
     * Write order must match the read order in the Parcel constructor: id, content, uri, date,
     * then read flag as a single byte (1 or 0), timestamp, category.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.notificationId)
        dest.writeString(this.content)
        dest.writeParcelable(this.uri, 0)
        dest.writeString(this.date)
        dest.writeByte((if (this.isRead) 1 else 0).toByte())
        dest.writeLong(this.timestamp)
        dest.writeInt(this.category)
    }

    /**
     * Leaves out timestamp and category, so logged output does not show the value the list sorts
     * by.
     */
    override fun toString(): String {
        return "NotificationVM{" +
                "id=" + notificationId +
                ", content='" + content + '\''.toString() +
                ", uri=" + uri +
                ", date='" + date + '\''.toString() +
                ", isRead=" + isRead +
                '}'.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationVM> {
            override fun createFromParcel(source: Parcel): NotificationVM {
                return NotificationVM(source)
            }

            override fun newArray(size: Int): Array<NotificationVM?> {
                return arrayOfNulls(size)
            }
        }
    }
}
