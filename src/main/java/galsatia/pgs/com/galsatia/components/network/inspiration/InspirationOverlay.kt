/*
 * Holds an overlay record that Gson fills from JSON, and turns it into app model objects.
 * toNotifications maps each nested notification into a Notification tied to a given Inspiration.
 * toOverlayRows copies each row response into an OverlayRow, hands the row's images to
 * OverlayRowResponse.toOverlayImageDbs, and sorts the rows by id. Both conversion methods read the
 * nested lists with !!, so call them only after those lists have been filled.
 */
package galsatia.pgs.com.galsatia.components.network.inspiration

import com.google.gson.annotations.SerializedName

import java.util.Comparator

import rx.Observable

import galsatia.pgs.com.galsatia.components.network.notifications.InspirationNotificationJson
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.model.inspirations.OverlayRow
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class InspirationOverlay {

    @SerializedName("id")
    private var id: Int? = null

    @SerializedName("operatorCode")
    private var operatorCode: String? = null

    @SerializedName("operatorLogo")
    private var operatorLogo: String? = null

    @SerializedName("operatorLogoLastUpdate")
    private var operatorLogoLastUpdate: Long? = null

    @SerializedName("referenceCode")
    private var referenceCode: String? = null

    @SerializedName("label")
    private var label: String? = null

    @SerializedName("contactEmail")
    private var contactEmail: String? = null

    @SerializedName("contactPhoneNumber")
    private var contactPhoneNumber: String? = null

    @SerializedName("overlayRows")
    private var overlayRows: List<OverlayRowResponse>? = null

    @SerializedName("overlayNotifications")
    private var overlayNotifications: List<InspirationNotificationJson>? = null

    fun getId() = id

    fun getOperatorCode() = operatorCode

    fun getOperatorLogo() = operatorLogo

    fun getOperatorLogoLastUpdate() = operatorLogoLastUpdate

    fun getLabel() = label

    fun getContactEmail() = contactEmail

    fun getContactPhoneNumber() = contactPhoneNumber

    /**
     * The result keeps the order of overlayNotifications, and each element passes its own
     * createdAtMillis along with the inspiration. An empty list gives an empty result, and a null
     * list throws NullPointerException.
     */
    fun toNotifications(inspiration: Inspiration): List<Notification> {
        Logger.logInfoWithTag(this@InspirationOverlay.javaClass,
                "Creating overlay notifications list for refCode: ${inspiration.getReferenceCode()}")
        val notifications = ArrayList<Notification>(overlayNotifications!!.size)
        // The chain sets no scheduler, so forEach runs on the calling thread and every
        // notification is added before the list is returned.
        Observable.from<InspirationNotificationJson>(overlayNotifications!!)
                .flatMap { notificationsJson -> Observable.just<Notification>(notificationsJson.toNotification(notificationsJson.createdAtMillis, inspiration)) }
                .forEach { notification -> notifications.add(notification) }
        return notifications
    }


    /**
     * Throws NullPointerException when referenceCode is null.
     */
    fun getUpperReferenceCode() = referenceCode!!.uppercase()

    /**
     * Null parts print as "null", so operatorCode "ab" with referenceCode null gives "AB - NULL";
     * uppercase() does not depend on the locale.
     */
    fun getHeaderTitle() = "$operatorCode - $referenceCode".uppercase()

    fun toOverlayRows(): List<OverlayRow> {
        val list: MutableList<OverlayRow> = ArrayList(overlayRows!!.size)
        for (row in overlayRows!!) {
            val overlayRow = OverlayRow()
            overlayRow.setTitle(row.getTitle())
            overlayRow.setPosition(row.getPosition())
            overlayRow.setId(row.getId())
            overlayRow.setOverlayImageDbs(row.toOverlayImageDbs())
            list.add(overlayRow)
        }
        // Rows are ordered by id, not by their position value, so ids 3, 1, 2 come out as 1, 2, 3.
        // sortWith is stable, so rows with equal ids keep the response order.
        list.sortWith(OverlayRowComparator)
        return list
    }

    private object OverlayRowComparator : Comparator<OverlayRow> {

        override fun compare(oLeft: OverlayRow, oRight: OverlayRow) = when {
            oLeft.getId() < oRight.getId() -> -1
            oLeft.getId() > oRight.getId() -> 1
            else -> 0
        }
    }
}
