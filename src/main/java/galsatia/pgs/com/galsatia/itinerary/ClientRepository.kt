/*
 * Keeps each itinerary's stored clients in step with server data, works out the name shown for an
 * itinerary, and renames clients. syncClientsWithItinerary clears the itinerary's selected client
 * if it is no longer sent, then replaces the itinerary's client rows. getClientNameStream loads
 * the itinerary through ItineraryRepository and either returns the lead name or looks up the
 * stored client. renameClient pairs a remote PUT with the same rename in the local table.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Function
import java.sql.SQLException
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.json.ClientHolder
import galsatia.pgs.com.galsatia.components.network.json.ClientJson
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.model.Client
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger

object ClientRepository {

    fun syncClientsWithItinerary(
            context: Context,
            jsonClients: List<Client>,
            itinerary: Itinerary
    ): Single<List<Client>> {
        val clientDao = DatabaseManager.getInstance(context).clientDao
        // Deselect the itinerary's client when it is no longer among the received clients.
        if (itinerary.clientName != null) {
            var hasClient = false
            for (client in jsonClients) {
                if (itinerary.clientName == client.fullname) {
                    hasClient = true
                    break
                }
            }
            if (!hasClient) {
                itinerary.clientName = null
                DatabaseManager.getInstance(context).itineraryDao.update(itinerary)
            }
        }

        // Runs as soon as the method is called, while the writes below run only when the returned
        // Single is subscribed, so a result that is never subscribed leaves the itinerary with no
        // client rows; a null id throws here.
        clientDao.deleteByItineraryId(itinerary.id!!)
        // An empty jsonClients yields an empty list after the delete; otherwise the list holds
        // every client once it has been written.
        return Observable.fromIterable(jsonClients)
                .doOnNext { client ->
                    client.setItinerary(itinerary)
                    clientDao.createOrUpdate(client)
                }
                .toList()
    }

    private fun fetchClientSingle(
            context: Context,
            itineraryId: Int,
            clientName: String
    ): Single<Client> = Single.create(SingleOnSubscribe<Client> l@ { observer ->
        val clientDao = DatabaseManager.getInstance(context).clientDao
        try {
            // A missing row becomes an error carrying "404 no such client" instead of a null
            // value.
            val client = clientDao.findByItineraryAndName(itineraryId, clientName) ?: return@l observer.onError(IllegalStateException("404 no such client"))
            observer.onSuccess(client)
        } catch (e: SQLException) {
            Logger.logException(e)
            observer.onError(e)
        }
    })

    private fun updateClientNameLocal(
            context: Context,
            oldClientName: String,
            newFriendlyName: String,
            itineraryId: Int
    ): Completable = Completable.create { observer ->
        val clientDao = DatabaseManager.getInstance(context).clientDao
        try {
            clientDao.renameClient(itineraryId, oldClientName, newFriendlyName)
        } catch (e: SQLException) {
            Logger.logException(e)
            observer.onError(e)
        }
        // After onError has been called, this call is ignored by the RxJava emitter, so a failed
        // rename ends with the error alone.
        observer.onComplete()
    }

    private fun putClientNameRemote(
            context: Context,
            oldClientName: String,
            newFriendlyName: String,
            itineraryRefNumber: String
    ): Completable {
        val clientJson = ClientJson(oldClientName, newFriendlyName)
        val input = ClientHolder(clientJson)
        val apiClient = ApiClient.getInstance(context)
        return apiClient.apiRequest.putClient(itineraryRefNumber, input)
    }

    fun renameClient(
            context: Context,
            oldClientName: String,
            newFriendlyName: String,
            itineraryRefNumber: String,
            itineraryId: Int
    ): Observable<Void> {
        val remoteRequest = putClientNameRemote(context, oldClientName, newFriendlyName, itineraryRefNumber)
        // Both Completables are subscribed together and emit no items, so the stream only
        // completes once both finish; if either one fails, the whole stream ends with that error.
        return Observable.merge(remoteRequest.toObservable(),
                updateClientNameLocal(context, oldClientName, newFriendlyName, itineraryId).toObservable())
    }

    fun getClientName(itinerary: Itinerary): String {
        return when {
            // A null or "" clientName falls back to leadName, e.g. clientName "" with leadName
            // "Smith" returns "Smith".
            TextUtils.isEmpty(itinerary.clientName) -> itinerary.leadName
            else -> itinerary.clientName
        }
    }

    fun getClientNameStream(context: Context, itineraryId: Int): Observable<String> {
        return ItineraryRepository.getItinerary(context, itineraryId).toObservable().flatMap { itinerary ->
            when {
                // Applies the same rule as getClientName, but a selected client is read from the
                // client table so its friendly name can be preferred.
                TextUtils.isEmpty(itinerary.clientName) -> Observable.just(itinerary.leadName)
                else -> fetchClientSingle(context, itineraryId, itinerary.clientName).map(DisplayNameMapper).toObservable()
            }
        }
    }

    private object DisplayNameMapper : Function<Client, String> {
        override fun apply(client: Client): String {
            // A null or empty friendlyName falls back to fullname.
            return if (TextUtils.isEmpty(client.friendlyName)) client.fullname else client.friendlyName
        }
    }
}
