/*
 * Checks the app's database in two ways: that opening it creates every listed table, and that an
 * itinerary built from the sample trip JSON can be written together with its locations, travel
 * documents, clients and notifications and then read back through the DAO queries. Child rows
 * point at the itinerary row, so the itinerary is created first and its generated id is used by
 * every lookup.
 */
package galsatia.pgs.com.galsatia.components.database

import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.model.Itinerary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun opensWithAllItsTables() {
        val db = DatabaseManager.getInstance(app).itineraryDao.connectionSource.getReadWriteConnection("x")
        val tables = listOf("Itinerary", "document", "location", "Weather", "points_of_interests", "POI_ITINERARY",
                "brief", "BRIEF_ASSET", "journal", "client", "NOTIFICATION", "asset", "inspiration", "overlay_row",
                "overlay_image", "history_trip", "flight")
        for (table in tables) {
            // The table name is the failure message, so a missing table is named in the report.
            assertTrue(table, db.isTableExists(table))
        }
    }

    @Test
    fun storesAndReadsBackAnItineraryWithItsParts() {
        // The file is parsed with the app's own Gson from ApiClient, the same parser the API
        // client has for server responses.
        val json = ApiClient.getInstance(app).gson.fromJson(
                File("stubs/data/itineraries/AUD1234-5678.json").readText(), ItineraryJson::class.java)
        val db = DatabaseManager.getInstance(app)
        val itinerary = Itinerary(json, "AUD1234-5678")
        itinerary.loginTime = Date(0)
        db.itineraryDao.create(itinerary)
        // Each child gets the itinerary set before create, so its foreign key refers to the row
        // created just above, whose id create filled in.
        json.toLocations().forEach { it.itinerary = itinerary; db.locationDao.create(it) }
        // Travel documents are given the category TRAVEL_DOC, and findTravelDocs must then return
        // exactly them in file order.
        json.toTravelDocuments().forEach { it.itinerary = itinerary; it.category = "TRAVEL_DOC"; db.documentDao.create(it) }
        json.toClients().forEach { it.setItinerary(itinerary); db.clientDao.create(it) }
        // notifications is asserted non-null, so a trip JSON without notifications fails here.
        json.notifications!!.buildNotifications(itinerary).forEach { db.notificationDao.create(it) }

        val stored = db.itineraryDao.findByRefNumber("AUD1234-5678")!!
        assertEquals("Rome", stored.destination)
        assertEquals(listOf("Rome", "Florence"), db.locationDao.findByItinerary(stored.id!!).map { it.name })
        assertEquals(listOf("Tickets", "Insurance"), db.documentDao.findTravelDocs(stored.id).map { it.name })
        assertEquals("Ben", db.clientDao.findByItineraryAndName(stored.id!!, "Ben Smith")!!.friendlyName)
        assertEquals(listOf("Your transfer leaves at 9:00."), db.notificationDao.findByItineraryAndType(stored.id!!, 1).map { it.content })
    }
}
