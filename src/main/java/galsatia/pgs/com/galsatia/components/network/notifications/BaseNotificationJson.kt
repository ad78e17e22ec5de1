/*
 * Holds the id, content and url fields that Gson fills from notification JSON. The subclasses read
 * them when they build a Notification, and only Gson writes them, through reflection.
 */
package galsatia.pgs.com.galsatia.components.network.notifications

import com.google.gson.annotations.SerializedName

open class BaseNotificationJson {
    @SerializedName("id")
    var id: Long = 0
        private set
    @SerializedName("content")
    var content: String? = null
        private set
    @SerializedName("url")
    var url: String? = null
        private set

    override fun toString(): String {
        return "BaseNotificationJson{" + "id='" + id + '\'' +
                ", content='" + content + '\'' + ", url='" + url + '\'' + '}'
    }
}
