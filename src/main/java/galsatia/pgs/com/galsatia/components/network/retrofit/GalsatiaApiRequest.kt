/*
 * Declares the backend endpoints as a Retrofit interface, where each method is one HTTP call and
 * its parameters fill the path, query, header or body. Methods returning Rx types send nothing
 * until they are subscribed, and methods returning Call wait for the caller to execute or enqueue
 * them.
 */
package galsatia.pgs.com.galsatia.components.network.retrofit

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import galsatia.pgs.com.galsatia.components.network.journal.JournalRequestBody
import galsatia.pgs.com.galsatia.components.network.journal.JournalResponse
import galsatia.pgs.com.galsatia.components.network.journal.PostJournalResponse
import galsatia.pgs.com.galsatia.components.network.json.MetaResponse
import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson
import galsatia.pgs.com.galsatia.components.network.json.ClientHolder
import galsatia.pgs.com.galsatia.components.network.notification.DmNotificationRequest
import galsatia.pgs.com.galsatia.features.flights.model.network.FlightsJsonResponse

interface GalsatiaApiRequest {
    /**
     * The caller supplies the If-Modified-Since value, and wrapping the result in Response lets it
     * read the status, such as a 304 with no body, instead of getting only a parsed body.
     */
    @GET("icons?version=android")
    fun getIcons(@Header("If-Modified-Since") modifyLogic: String): Single<Response<MetaResponse>>

    /**
     * The same path serves both itineraries and inspirations, with the reference number filling
     * {refNumber}.
     */
    @GET("itineraries/{refNumber}")
    fun getItineraryOrInspiration(@Path("refNumber") referenceNumber : String): Observable<Response<ItineraryJson>>

    @PUT("itineraries/{refNumber}/clients")
    fun putClient(@Path("refNumber") referenceNumber : String,
                  @Body clientHolder: ClientHolder): Completable

    @POST("androidpn")
    fun postNotification(@Body notifications: DmNotificationRequest) : Call<ResponseBody>

    /**
     * Identifies the device by the token in the path and passes the reference number as a query
     * parameter.
     */
    @DELETE("devices/{deviceToken}")
    fun removeItineraryFromDevice(
            @Path("deviceToken") deviceToken: String,
            @Query("referenceNumber") referenceNumber: String): Single<ResponseBody>

    @GET("flight_alerts/{ref-num}")
    fun getFlights(@Path("ref-num") referenceNumber: String): Single<Response<FlightsJsonResponse>>

    @GET("itineraries/{refNumber}/journal")
    fun getJournal(@Path("refNumber") referenceNumber: String,
                   @Query("fullname") fullName: String,
                   @Query("device_id") deviceId: String): Single<JournalResponse>

    /**
     * Returns a Call, so the caller chooses between synchronous execute and asynchronous enqueue.
     */
    @POST("itineraries/{refNumber}/journal")
    fun postJournal(@Path("refNumber") referenceNumber: String,
                    @Body journalRequestBody: JournalRequestBody)
            : Call<PostJournalResponse>

    @DELETE("itineraries/{refNumber}/journal/{uuid}")
    fun deleteJournal(
            @Path("refNumber") referenceNumber: String,
            @Path("uuid") uuid: String,
            @Query("fullname") fullName: String): Observable<ResponseBody>
}
