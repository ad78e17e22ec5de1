/*
 * OrmLite row for one notification in the NOTIFICATION table, linked through foreign ids to an
 * Itinerary, a Location and an Inspiration, and carrying the scheduling values fromDay, toDay,
 * showAt and deliveryAt. toEpochMillis combines a day timestamp in seconds with a notification's
 * day offset and delivery second to produce a UTC millisecond instant in a named time zone. The
 * other members are accessors and a toString.
 */
package galsatia.pgs.com.galsatia.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import galsatia.pgs.com.galsatia.model.inspirations.Inspiration;
import galsatia.pgs.com.galsatia.model.location.Location;

@DatabaseTable(tableName = "NOTIFICATION")
public class Notification implements Serializable, Entity {

    /**
     * Generated by the database on insert and separate from backendId, which is only set through
     * setBackendId.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    @DatabaseField(columnName = "backendId")
    private long backendId;
    @DatabaseField(columnName = "content")
    private String content;
    @DatabaseField
    private String url;
    @DatabaseField(columnName = "type")
    private int type;
    /**
     * Like locationOfDay and inspiration, this foreign field has no foreignAutoRefresh, so after a
     * query the Itinerary object carries only its id. toString reads only that id.
     */
    @DatabaseField(columnName = "itinerary_id", foreign = true)
    private Itinerary itinerary;
    /**
     * A new object starts at -1 rather than 0, and a loaded row takes the stored column value.
     */
    @DatabaseField(columnName = "notifiedAt")
    private long notifiedAt = -1;
    @DatabaseField(columnName = "read")
    private boolean read;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private long fromDay;
    @DatabaseField
    private long toDay;
    @DatabaseField
    private String locationName;
    /**
     * toEpochMillis reads showAt as whole days added to the local start day and deliveryAt as
     * seconds into that day.
     */
    @DatabaseField
    private int showAt;
    @DatabaseField
    private int deliveryAt;
    @DatabaseField
    private long createdAt;
    @DatabaseField(columnName = "locationOfDay", foreign = true)
    private Location locationOfDay;
    @DatabaseField
    private boolean showed;
    @DatabaseField(columnName = "inspiration_id", foreign = true)
    private Inspiration inspiration;

    /**
     * Reads only showAt and deliveryAt from the notification; the day comes from the fromDay
     * argument, in seconds, not from the notification's own field. Passing false to
     * convertLocalToUTC lets a wall time that falls in a daylight-saving gap convert instead of
     * throwing.
     */
    public static long toEpochMillis(Notification notification, long fromDay, String timeZoneId) {
        // Zone offset in seconds at fromDay, daylight saving included. An unknown id yields GMT, so
        // the offset is 0.
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneId));
        // This offset only locates the local day. The final conversion applies the offset in force
        // at the target time, so a daylight-saving change between fromDay and the target is
        // accounted for there.
        int off = zone.getOffset(fromDay * 1000L) / 1000;
        // start of the local day, in seconds
        int dayStart = (int) (fromDay + off) / (24 * 60 * 60) * (24 * 60 * 60);
        // Worked example for a zone 2 hours ahead of UTC: fromDay = 867600 gives off = 7200 and
        // dayStart = 864000. With showAt = 1 and deliveryAt = 32400, epoch = 982800000, which is
        // 09:00 local. Converting back subtracts 7200000 and returns 975600000.
        long epoch = (((long) dayStart) + notification.getShowAt() * 24 * 60 * 60 + notification.getDeliveryAt()) * 1000l;
        // The local wall time is converted back to UTC in the same zone before returning.
        return zone.convertLocalToUTC(epoch, false);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setInspiration(Inspiration inspiration) {
        this.inspiration = inspiration;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getFromDay() {
        return fromDay;
    }

    public void setFromDay(long fromDay) {
        this.fromDay = fromDay;
    }

    public Itinerary getItinerary() {
        return itinerary;
    }

    public void setItinerary(Itinerary itinerary) {
        this.itinerary = itinerary;
    }

    public long getToDay() {
        return toDay;
    }

    public void setToDay(long toDay) {
        this.toDay = toDay;
    }

    public int getShowAt() {
        return showAt;
    }

    public void setShowAt(int showAt) {
        this.showAt = showAt;
    }

    public int getDeliveryAt() {
        return deliveryAt;
    }

    public void setDeliveryAt(int deliveryAt) {
        this.deliveryAt = deliveryAt;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getNotifiedAt() {
        return notifiedAt;
    }

    public void setNotifiedAt(long notifiedAt) {
        this.notifiedAt = notifiedAt;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Location getLocationOfDay() {
        return locationOfDay;
    }

    public void setLocationOfDay(Location locationOfDay) {
        this.locationOfDay = locationOfDay;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    @Override
    public String toString() {
        // -1 is shown when no itinerary is linked, which avoids calling getId on null.
        int itineraryId = itinerary != null ? itinerary.getId() : -1;
        return "Notification{" +
                "id=" + id +
                ", backendId='" + backendId + '\'' +
                ", content='" + content + '\'' +
                ", url='" + url + '\'' +
                ", type=" + type +
                ", notifiedAt=" + notifiedAt +
                ", read=" + read +
                ", itineraryId=" + itineraryId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", fromDay=" + fromDay +
                ", toDay=" + toDay +
                ", locationName='" + locationName + '\'' +
                ", showAt=" + showAt +
                ", deliveryAt=" + deliveryAt +
                '}';
    }

    public long getBackendId() {
        return backendId;
    }

    public void setBackendId(long backendId) {
        this.backendId = backendId;
    }

}
