/*
 * Receives instance-ID token refreshes but takes no action on them.
 */
package galsatia.pgs.com.galsatia.features.notifications.fcm

import com.google.firebase.iid.FirebaseInstanceIdService

class MyInstanceIdListenerService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
    }
}
