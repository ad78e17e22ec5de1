/*
 * Names the posting device and user in a journal request; the username property is written under
 * the JSON key "fullname".
 */
package galsatia.pgs.com.galsatia.components.network.journal

import com.google.gson.annotations.SerializedName

data class PostJournalUser(
        @SerializedName("deviceId") private val deviceId: String?,
        @SerializedName("fullname") private val username: String
) {
    override fun toString(): String {
        return "PostJournalUserJson(deviceId=$deviceId, username=$username)"
    }
}
