/*
 * Maps one trip itinerary to the "Itinerary" table through OrmLite annotations and builds it from
 * an ItineraryJson. The JSON constructor works in two modes. Without a reference number it copies
 * the id, the overlay flag, the operator logo, the share code, the inspiration, the notifications
 * flag and hideDays. With a reference number it also copies the trip details and stamps
 * downloadDate. Linked Location, Document, Client, Brief, Notification and PoiItinerary rows are
 * reached through foreign collections that OrmLite fills on load, and getSummary and getRefPrefix
 * derive display values from stored fields.
 */
package galsatia.pgs.com.galsatia.model;

import android.text.TextUtils;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson;
import galsatia.pgs.com.galsatia.components.network.inspiration.InspirationOverlay;
import galsatia.pgs.com.galsatia.model.assets.Brief;
import galsatia.pgs.com.galsatia.model.assets.Document;
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration;
import galsatia.pgs.com.galsatia.model.location.Location;
import galsatia.pgs.com.galsatia.model.location.PoiItinerary;

/**
 * Client and Notification each point at this table's _id through their own itinerary_id column.
 */
@DatabaseTable(tableName = "Itinerary")
public class Itinerary implements Entity {

    /**
     * Kept as a primitive int even though getId and setId use Integer. An id that was never set
     * reads as 0, and setId(null) throws a NullPointerException when it unboxes.
     * allowGeneratedIdInsert lets the id copied from the JSON be stored instead of a generated
     * one.
     */
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    /**
     * The unique constraint makes an insert fail when another row already has the same reference
     * number. Rows built without a reference number leave this field null.
     */
    @DatabaseField(columnName = "refNumber", unique = true)
    private String refNumber;

    /**
     * Stored only as its id in inspiration_id and loaded in full on query. foreignAutoCreate is
     * not set, so saving this row does not create the Inspiration row.
     */
    @DatabaseField(columnName = "inspiration_id", foreign = true, foreignAutoRefresh = true)
    private Inspiration mInspiration;

    @DatabaseField
    private boolean autoopeningEnabled;

    @DatabaseField
    private String operatorLogo;

    @DatabaseField
    private Long operatorLogoLastUpdate;

    @DatabaseField
    private String destination;

    @DatabaseField
    private String travelerName;

    @DatabaseField(columnName = "departureDate")
    private Long departureDate;

    @DatabaseField
    private Long returnDate;

    @DatabaseField
    private String photo;

    @DatabaseField
    private Long photoLastUpdate;

    @DatabaseField
    private String holidayType;

    /**
     * This and the next four deprecated collections have no foreignFieldName, so OrmLite matches
     * the Itinerary-typed field in each child class. Nothing in this class assigns them, so they
     * stay null on objects built with new and are filled only when OrmLite loads the row.
     */
    @Deprecated
    @ForeignCollectionField()
    private Collection<Location> locations;

    @Deprecated
    @ForeignCollectionField()
    private Collection<Document> travelDocuments;

    @Deprecated
    @ForeignCollectionField()
    private Collection<Document> destinationDocuments;

    @Deprecated
    @ForeignCollectionField()
    private Collection<Client> clients;

    @Deprecated
    @ForeignCollectionField()
    private Collection<Brief> brief;

    /**
     * Eager, so all PoiItinerary rows whose "itinerary" field points here are read together with
     * the itinerary instead of on first access.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "itinerary")
    private ForeignCollection<PoiItinerary> poiItineraryCollection;


    @DatabaseField
    private String travelDocumentsLabel;

    @DatabaseField
    private String destinationDocumentsLabel;

    private String shareCode;

    @DatabaseField(columnName = "clientName")
    private String clientName;

    /**
     * The JSON constructor stores this with its spaces removed, while setTimeZone stores its
     * argument unchanged.
     */
    @DatabaseField
    private String mTimeZone;

    @DatabaseField
    private String leadName;

    @DatabaseField
    private String leadSurname;

    @Deprecated
    @ForeignCollectionField()
    private ForeignCollection<Notification> notifications;

    /**
     * DATE_LONG stores the Date as a number of milliseconds rather than as text.
     */
    @DatabaseField(columnName = "loginTime", dataType = DataType.DATE_LONG)
    private Date loginTime;

    @DatabaseField
    private String overviewLabel;

    @DatabaseField
    private String myJournalLabel;

    @DatabaseField
    private boolean operatorUserFeatureSbi;

    @DatabaseField
    private boolean hideDays;

    @DatabaseField(columnName = "gcmRegisterId")
    private String gcmRegisterId;

    @DatabaseField
    private boolean hideJournal;

    @DatabaseField(columnName = "operatorUserFeatureNotifications")
    private boolean operatorUserFeatureNotifications;

    /**
     * These three longs are 0 until set. Only weatherUpdateDate has a setter, and downloadDate is
     * set only by the JSON constructor when it receives a reference number.
     */
    @DatabaseField(columnName = "weatherUpdateDate")
    private long weatherUpdateDate;

    @DatabaseField(columnName = "flightsUpdateDate")
    private long flightsUpdateDate;

    @DatabaseField(columnName = "downloadDate")
    private long downloadDate;

    public Itinerary() {
    }

    /**
     * referenceNumber selects the mode. When it is null, destination, dates, photo, labels, time
     * zone, lead names, hideJournal, the SBI flag and downloadDate keep their defaults of null,
     * false or 0. For example, new Itinerary(json, null) gives getDestination() null and
     * getDownloadDate() 0. When it is non-null, all of those fields are copied from the JSON too.
     */
    public Itinerary(ItineraryJson itineraryJson, String referenceNumber) {
        this.id = itineraryJson.getId();
        this.refNumber = referenceNumber;
        this.autoopeningEnabled = itineraryJson.getOverlayEnabled();

        // Read once into locals so that the Inspiration and this itinerary receive the same logo
        // and the same update time; the inspirations label likewise becomes both the share code
        // and the Inspiration's menu label.
        String operatorLogo = itineraryJson.getOperatorLogo();
        Long operatorLogoLastUpdate = itineraryJson.getOperatorLogoLastUpdate();

        this.shareCode = itineraryJson.getInspirationsLabel();

        InspirationOverlay overlay = itineraryJson.getOverlay();
        // Without an overlay mInspiration stays null, so callers of getInspiration must handle
        // null.
        if(overlay!=null) {
            this.mInspiration = new Inspiration().applyNetworkData(overlay)
                    .setOperatorLogo(operatorLogo)
                    .setOperatorLogoLastUpdate(operatorLogoLastUpdate)
                    .setMenuLabel(itineraryJson.getInspirationsLabel());
        }


        this.operatorLogo = operatorLogo;
        this.operatorLogoLastUpdate = operatorLogoLastUpdate;
        this.operatorUserFeatureNotifications = itineraryJson.getOperatorUserFeatureNotifications();
        this.hideDays = itineraryJson.getHideDays();

        if (referenceNumber != null) {
            this.destination = itineraryJson.getDestination();
            this.travelerName = itineraryJson.getTravelerName();
            this.departureDate = itineraryJson.getDepartureDate();
            this.returnDate = itineraryJson.getReturnDate();
            this.photo = itineraryJson.getPhoto();
            this.photoLastUpdate = itineraryJson.getPhotoLastUpdate();
            this.holidayType = itineraryJson.getHolidayType();
            this.travelDocumentsLabel = itineraryJson.getTravelDocumentsLabel();
            this.destinationDocumentsLabel = itineraryJson.getDestinationDocumentsLabel();
            // Removes every space, so "Europe/ Madrid" becomes "Europe/Madrid". A null time zone
            // in the JSON throws a NullPointerException here, but only in this branch.
            this.mTimeZone = itineraryJson.getTimeZone().replaceAll(" ", "");
            this.leadName = itineraryJson.getLeadName();
            this.leadSurname = itineraryJson.getLeadSurname();
            this.overviewLabel = itineraryJson.getOverviewLabel();
            this.myJournalLabel = itineraryJson.getMyJournalLabel();
            this.operatorUserFeatureSbi = itineraryJson.getOperatorUserFeatureSbi();
            this.hideJournal = itineraryJson.getHideJournal();
            // The device's wall-clock milliseconds at construction, not a value taken from the
            // JSON.
            this.downloadDate = System.currentTimeMillis();
        }

    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public Inspiration getInspiration() {
        return mInspiration;
    }

    public void setInspiration(Inspiration mInspiration) {
        this.mInspiration = mInspiration;
    }

    public boolean isAutoopeningEnabled() {
        return autoopeningEnabled;
    }

    public void setAutoopeningEnabled(boolean autoopeningEnabled) {
        this.autoopeningEnabled = autoopeningEnabled;
    }

    /**
     * Autoboxes the int id, so the result is never null; an itinerary that was never given an id
     * reports 0.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getOperatorLogo() {
        return operatorLogo;
    }

    public void setOperatorLogo(String operatorLogo) {
        this.operatorLogo = operatorLogo;
    }

    public Long getOperatorLogoLastUpdate() {
        return operatorLogoLastUpdate;
    }

    public void setOperatorLogoLastUpdate(Long operatorLogoLastUpdate) {
        this.operatorLogoLastUpdate = operatorLogoLastUpdate;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setTravelerName(String travelerName) {
        this.travelerName = travelerName;
    }

    public Long getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(Long departureDate) {
        this.departureDate = departureDate;
    }

    public Long getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Long returnDate) {
        this.returnDate = returnDate;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public Long getPhotoLastUpdate() {
        return photoLastUpdate;
    }

    public void setPhotoLastUpdate(Long photoLastUpdate) {
        this.photoLastUpdate = photoLastUpdate;
    }

    public String getHolidayType() {
        return holidayType;
    }

    public void setHolidayType(String holidayType) {
        this.holidayType = holidayType;
    }

    /**
     * This getter, like getNotifications, getBrief and getClients, returns the field itself, which
     * is null unless OrmLite loaded this object.
     */
    public Collection<Location> getLocations() {
        return locations;
    }

    public long getDownloadDate() {
        return downloadDate;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public ForeignCollection<Notification> getNotifications() {
        return notifications;
    }

    public String getTravelDocumentsLabel() {
        return travelDocumentsLabel;
    }

    public void setTravelDocumentsLabel(String travelDocumentsLabel) {
        this.travelDocumentsLabel = travelDocumentsLabel;
    }

    public String getDestinationDocumentsLabel() {
        return destinationDocumentsLabel;
    }

    public void setDestinationDocumentsLabel(String destinationDocumentsLabel) {
        this.destinationDocumentsLabel = destinationDocumentsLabel;
    }

    public String getShareCode() {
        return shareCode;
    }

    /**
     * Returns this so the call can be chained, for example new Itinerary(json,
     * ref).withShareCode(code).withOperatorLogo(logo).
     */
    public Itinerary withShareCode(String ashareCode) {
        this.shareCode = ashareCode;
        return this;
    }

    /**
     * Eager loading fills this on query, but it is still null on an Itinerary built with new.
     */
    public ForeignCollection<PoiItinerary> getPoiItineraryCollection() {
        return poiItineraryCollection;
    }

    /**
     * Changes only this itinerary's logo; the Inspiration built in the constructor keeps the logo
     * it was given.
     */
    public Itinerary withOperatorLogo(String operatorLogo) {
        this.operatorLogo = operatorLogo;
        return this;
    }

    public Collection<Brief> getBrief() {
        return brief;
    }

    public String getRefNumber() {
        return refNumber;
    }


    public Collection<Client> getClients() {
        return clients;
    }

    public long getWeatherUpdateDate() {
        return weatherUpdateDate;
    }

    public void setWeatherUpdateDate(long weatherUpdateDate) {
        this.weatherUpdateDate = weatherUpdateDate;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    public boolean isOperatorUserFeatureSbi() {
        return operatorUserFeatureSbi;
    }

    public void setOperatorUserFeatureSbi(boolean operatorUserFeatureSbi) {
        this.operatorUserFeatureSbi = operatorUserFeatureSbi;
    }

    public boolean isHideDays() {
        return hideDays;
    }

    public void setHideDays(boolean hideDays) {
        this.hideDays = hideDays;
    }

    public String getLeadName() {
        return leadName;
    }

    public void setLeadName(String leadName) {
        this.leadName = leadName;
    }

    public String getLeadSurname() {
        return leadSurname;
    }

    public String getOverviewLabel() {
        return overviewLabel;
    }

    public void setOverviewLabel(String overviewLabel) {
        this.overviewLabel = overviewLabel;
    }

    public String getMyJournalLabel() {
        return myJournalLabel;
    }

    public void setMyJournalLabel(String myJournalLabel) {
        this.myJournalLabel = myJournalLabel;
    }

    public String getGcmRegisterId() {
        return gcmRegisterId;
    }

    public boolean isOperatorUserFeatureNotifications() {
        return operatorUserFeatureNotifications;
    }

    public void setOperatorUserFeatureNotifications(boolean operatorUserFeatureNotifications) {
        this.operatorUserFeatureNotifications = operatorUserFeatureNotifications;
    }

    public long getFlightsUpdateDate() {
        return flightsUpdateDate;
    }

    /**
     * Builds the destination and the holiday type separated by a space, then a line break, then
     * the client name if it is non-empty and otherwise the traveler name. TextUtils.isEmpty treats
     * null and "" alike. A null destination or holiday type is appended as the text "null". For
     * example, "Rome", "City" and an empty client name give "Rome City", a line break, then the
     * traveler name.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append(destination);
        sb.append(" ");
        sb.append(holidayType);
        sb.append(System.getProperty("line.separator"));
        if (!TextUtils.isEmpty(clientName)) {
            sb.append(clientName);
        } else {
            sb.append(travelerName);
        }

        return sb.toString();
    }

    /**
     * Leaves out the inspiration, clientName, shareCode, loginTime, gcmRegisterId, the download
     * and flight dates and every collection, so printing never reads a foreign collection. The
     * boolean fields appear in quotes, for example hideDays='false'.
     */
    @Override
    public String toString() {
        return "Itinerary{" +
                "weatherUpdateDate=" + weatherUpdateDate +
                ", id=" + id +
                ", refNumber='" + refNumber + '\'' +
                ", operatorLogo='" + operatorLogo + '\'' +
                ", operatorLogoLastUpdate=" + operatorLogoLastUpdate +
                ", destination='" + destination + '\'' +
                ", travelerName='" + travelerName + '\'' +
                ", departureDate=" + departureDate +
                ", returnDate=" + returnDate +
                ", photo='" + photo + '\'' +
                ", photoLastUpdate=" + photoLastUpdate +
                ", holidayType='" + holidayType + '\'' +
                ", travelDocumentsLabel='" + travelDocumentsLabel + '\'' +
                ", destinationDocumentsLabel='" + destinationDocumentsLabel + '\'' +
                ", overviewLabel='" + overviewLabel + '\'' +
                ", myJournalLabel='" + myJournalLabel + '\'' +
                ", mTimeZone='" + mTimeZone + '\'' +
                ", hideDays='" + hideDays + '\'' +
                ", leadName='" + leadName + '\'' +
                ", leadSurname='" + leadSurname + '\'' +
                ", hideJournal='" + hideJournal + '\'' +
                ", operatorUserFeatureSbi='" + operatorUserFeatureSbi + '\'' +
                ", operatorUserFeatureNotifications='" + operatorUserFeatureNotifications + '\'' +
                '}';
    }

    public boolean isHideJournal() {
        return hideJournal;
    }

    public void setHideJournal(boolean hideJournal) {
        this.hideJournal = hideJournal;
    }

    /**
     * Returns the text before the first "-", so "AB-1234" gives "AB" and "-12" gives "". refNumber
     * must be non-null and contain "-". With no dash, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException, and a null refNumber throws NullPointerException.
     */
    public String getRefPrefix(){
        return refNumber.substring(0, refNumber.indexOf("-"));
    }
}
