/*
 * Checks that an inspiration built from an itinerary response is read back with its sections and
 * pages in position order. Gson parses the JSON into an ItineraryJson, InspirationManager creates
 * the inspiration from it, and InspirationInteractor returns the overlays for the new
 * inspiration's id.
 */
package galsatia.pgs.com.galsatia.features.inspirations

import com.google.gson.Gson
import galsatia.pgs.com.galsatia.components.holders.InspirationHolder
import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.model.Itinerary
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InspirationInteractorTest {
    /** A stored inspiration's sections come in their position order, and each section's pages in theirs, whatever the ids. */
    @Test
    fun sectionsAndPagesFollowTheirPositions() {
        // Positions disagree with ids and with list order on purpose: row 1 has position 2, and
        // images 21 and 22 have positions 2 and 1, so ordering by id or by input order would fail
        // the checks.
        val response = Gson().fromJson("""{"id": 7, "inspirationsLabel": "Ideas", "overlay": {"id": 7, "operatorCode": "OP",
            "referenceCode": "IDEAS-1", "overlayNotifications": [], "overlayRows": [
              {"id": 1, "title": "Second", "position": 2, "overlayImages": [{"id": 11, "position": 1, "description": "s1"}]},
              {"id": 2, "title": "First", "position": 1, "overlayImages": [
                {"id": 21, "position": 2, "description": "f2"}, {"id": 22, "position": 1, "description": "f1"}]}]}}""",
                ItineraryJson::class.java)
        val context = RuntimeEnvironment.getApplication()
        val manager = InspirationManager()
        // !! fails the test if no inspiration comes back.
        val inspiration = manager.createInspiration(context, Itinerary(response, null), response.overlay!!)!!

        // blockingFirst waits for the first emission of the RxJava stream and returns it.
        val overlays = InspirationInteractor(InspirationHolder(), manager).getOverlays(context, inspiration.id).blockingFirst()
        assertEquals(listOf("First", "Second"), overlays.map { it.title })
        // overlays[0] is the section titled First, and inners are its pages.
        assertEquals(listOf("f1", "f2"), overlays[0].inners!!.map { it.description })
    }
}
