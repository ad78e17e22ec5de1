/*
 * Request payload carrying a reference number, a device token and a timezone string. It implements
 * java.io.Serializable and every field is a String, so an instance can go through Java
 * serialization as well as Gson.
 */
package galsatia.pgs.com.galsatia.components.network.notification

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DmNotificationRequest(@SerializedName("referenceNumber") private val referenceNumber: String,
                                 @SerializedName("deviceToken") private val deviceToken: String,
                                 @SerializedName("timezone") private val timezone: String) : Serializable {

    override fun toString(): String {
        return "DMNotificationRequest(referenceNumber=$referenceNumber, " +
                "deviceToken=$deviceToken, " +
                "timezone=$timezone)"
    }

}
