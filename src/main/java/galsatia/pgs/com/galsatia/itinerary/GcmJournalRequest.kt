/*
 * Maps a GCM token to a network request for journals. The stored code and key are passed along
 * with the token to the API client's getJournal call, and that call's Single is returned
 * unchanged.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Single
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.components.network.journal.JournalResponse
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient

class GcmJournalRequest(private val context: Context,
                        private val code: String,
                        private val key: String) : Function<String, Single<JournalResponse>> {

    override fun apply(gcmToken: String): Single<JournalResponse> {
        return fetchJournals(gcmToken)
    }

    private fun fetchJournals(gcmToken: String): Single<JournalResponse> {
        return ApiClient.getInstance(context).apiRequest.getJournal(code, key, gcmToken)
    }

}
