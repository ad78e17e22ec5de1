/*
 * Calls the app's API client directly against the test server and checks two answers. A known
 * trip's JSON must convert into locations, documents, points of interest, clients, brief entries
 * and flight alerts with the sample values. An unknown reference must come back as a 404 response
 * rather than as an error in the stream.
 */
package galsatia.pgs.com.galsatia.components.network

import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItineraryFetchTest {
    @Before
    fun server() {
        TestServer.start()
    }

    @Test
    fun fetchesTheTripAndConvertsItsParts() {
        val api = ApiClient.getInstance(RuntimeEnvironment.getApplication()).apiRequest
        val response = api.getItineraryOrInspiration(TestServer.TRIP).blockingFirst()
        val trip = response.body()!!
        assertEquals("Rome", trip.destination)
        assertEquals(listOf("Rome", "Florence"), trip.toLocations().map { it.name })
        assertEquals(listOf("Tickets", "Insurance"), trip.toTravelDocuments().map { it.name })
        // Destination document URLs must be absolute, built on the server's base address followed
        // by the file path.
        assertEquals(TestServer.server.base() + "files/docs/rome-guide.pdf", trip.toDestinationDocuments()[0].url)
        assertEquals(listOf("Colosseum", "Uffizi"), trip.toPointsOfInterest().map { it.infoLabel })
        assertEquals("Anna", trip.toClients()[0].friendlyName)
        assertEquals(3, trip.brief!!.size)
        assertEquals("560", trip.flightAlerts!![0].flights!![0].flightNumber)
    }

    @Test
    fun anUnknownReferenceIsNotFound() {
        val api = ApiClient.getInstance(RuntimeEnvironment.getApplication()).apiRequest
        // With Retrofit's Response type a not-found answer is still emitted as a value, so
        // blockingFirst returns and the status can be checked instead of an exception being
        // thrown.
        val response = api.getItineraryOrInspiration("NOPE-0000").blockingFirst()
        assertFalse(response.isSuccessful)
        assertEquals(404, response.code())
    }
}
