/*
 * Registers the device's current Firebase token with the backend for one itinerary reference
 * number. start packs the reference number and the last sent token into an intent, and
 * onHandleIntent passes them to updateToken on the service's worker thread. A post is made only
 * when the current token differs from the passed one. On a 200 reply the token is saved against
 * the itinerary, so later start calls can pass it back as gcmId.
 */
package galsatia.pgs.com.galsatia.features.notifications.fcm

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import galsatia.pgs.com.galsatia.components.network.notification.DmNotificationRequest
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class GcmIntentService : IntentService(serviceName) {
    init {
        // With redelivery on, an intent whose handling is cut off by the process being killed is
        // delivered again, so the registration is retried.
        setIntentRedelivery(true)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val refNumber = intent.getStringExtra(refNumberExtra)
        val gcmId = intent.getStringExtra(gcmIdExtra)
        updateToken(refNumber, gcmId)
    }

    private fun updateToken(refNumber: String, gcmId: String?) {
        try {
            val instanceID = FirebaseInstanceId.getInstance()
            val token = instanceID.token
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(refNumber)) {
                return
            }
            Logger.logInfoWithTag(javaClass, "Current GCM Registration Token: $token")
            // The token is written before the comparison, so the preferences hold the latest token
            // even when no request is sent.
            getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(tokenKey, token).apply()
            // True when a previous token was given and equals the current one, in which case the
            // backend already has it and the post is skipped.
            val gcmIdChanged = !TextUtils.isEmpty(gcmId) && token == gcmId
            if (gcmIdChanged) {
                Logger.logInfoWithTag(javaClass, "FCM token didn't change.")
                return
            }
            sendNotificationToken(token!!, refNumber)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    // Formats the current zone offset as "+HH:MM"
    private fun getTimezoneOffset(): String {
        val currectDateTime = DateTime(DateTimeZone.getDefault())
        // Joda's "Z" pattern prints the offset without a colon, and the last two characters are
        // minutes, so "-0530" becomes "-05" + ":" + "30".
        val offset = DateTimeFormat.forPattern("Z").print(currectDateTime)
        val offsetLength = offset.length
        return (offset.substring(0, offsetLength - 2)) + ":" + offset.substring(offsetLength - 2, offsetLength)
    }


    private fun sendNotificationToken(token: String, refNumber: String) {
        val notificationRequest = DmNotificationRequest(refNumber, token, getTimezoneOffset())
        try {
            val call = ApiClient.getInstance(this@GcmIntentService).getApiRequest().postNotification(notificationRequest)
            val response = call.execute()
            val gcmStatus = response.code()
            Logger.logInfoWithTag(javaClass, "FCM POST NOTIFICATION STATUS: $gcmStatus")

            // Only exactly 200 counts as success. blockingAwait holds the worker thread until the
            // save completes, and errors other than IOException propagate to updateToken's catch.
            if (gcmStatus == 200) {
                ItineraryRepository.saveGcmId(this, refNumber, token).blockingAwait()
            } else {
                Logger.logException(Exception("FCM post error"))
            }
        } catch (e: IOException) {
            Logger.logException(e)
        }
    }

    companion object {
        private val serviceName = "GCM NOTIFICATION"
        private val refNumberExtra = "ITINERARY_REF_NUMBER"
        private val gcmIdExtra = "ITINERARY_GCM_ID"
        val prefsName = "device"
        val tokenKey = "TOKEN"

        fun start(context: Context, refNumber: String, gcmId: String?) {
            val service = Intent(context, GcmIntentService::class.java)
            service.putExtra(refNumberExtra, refNumber)
            service.putExtra(gcmIdExtra, gcmId)
            context.startService(service)
        }
    }
}
