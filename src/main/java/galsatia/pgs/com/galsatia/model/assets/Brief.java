/*
 * Holds the content for one day of an itinerary: headline, short text, file and photo urls, web
 * page, a numeric last-update stamp and a location. Its assets are reached through BriefAsset join
 * rows. equals and hashCode key on the day number alone, so collections relying on them treat any
 * two briefs for the same day as one. isSameBrief is the stricter comparison, which also checks
 * content, stamp and location.
 */
package galsatia.pgs.com.galsatia.model.assets;

import com.google.android.gms.common.internal.Objects;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.model.Entity;
import galsatia.pgs.com.galsatia.model.Itinerary;
import galsatia.pgs.com.galsatia.model.location.Location;

@DatabaseTable
public class Brief implements Entity {

    @DatabaseField(columnName = "_id", generatedId = true)
    private long mId;

    @DatabaseField(columnName = "itinerary_id", foreign = true)
    private Itinerary itinerary;

    /**
     * Eager, so the join rows load together with the brief. foreignFieldName points at
     * BriefAsset.mBrief, the field holding the back reference.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "mBrief")
    private ForeignCollection<BriefAsset> mBriefAssets;

    @DatabaseField(columnName = "location_id", foreign = true)
    private Location location;

    @DatabaseField(columnName = "day")
    private int day;

    /**
     * isSameBrief compares this exactly, so any change to the stamp makes two briefs differ even
     * when their text matches.
     */
    @DatabaseField
    private long lastUpdate;

    @DatabaseField
    private String headline;

    @DatabaseField
    private String shortInformation;

    @DatabaseField
    private String fileUrl;

    @DatabaseField
    private String dailyPhoto;

    @DatabaseField
    private String webpageUrl;


    public String getWebpageUrl() {
        return webpageUrl;
    }

    public void setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getShortInformation() {
        return shortInformation;
    }

    public void setShortInformation(String shortInformation) {
        this.shortInformation = shortInformation;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getDailyPhoto() {
        return dailyPhoto;
    }

    public void setDailyPhoto(String dailyPhoto) {
        this.dailyPhoto = dailyPhoto;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public Itinerary getItinerary() {
        return itinerary;
    }

    public void setItinerary(Itinerary itinerary) {
        this.itinerary = itinerary;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public ForeignCollection<BriefAsset> getBriefAssets() {
        return mBriefAssets;
    }

    /**
     * Two briefs are equal when their day numbers match, ignoring id and content; use isSameBrief
     * to detect changed content. hashCode hashes only the day, so equal briefs hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Brief) {
            return ((Brief) o).getDay() == day;
        } else
            return super.equals(o);
    }

    @Override
    public String toString() {
        // Uses -1 for a missing itinerary or location so the string can be built without null
        // checks failing.
        return "Brief{" +
                "mId=" + mId +
                ", day=" + day +
                ", itineraryId=" + (itinerary != null ? itinerary.getId() : -1 )+
                ", locationId=" + (location != null ? location.getId() : -1) +
                ", lastUpdate=" + lastUpdate +
                ", headline='" + headline + '\'' +
                ", shortInformation='" + shortInformation + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", dailyPhoto='" + dailyPhoto + '\'' +
                '}';
    }

    /**
     * Starts from day equality and ANDs in each check. Headline and shortInformation are compared
     * only when this brief has them, so a null here accepts any value in the other: a null
     * headline against "Day 2" still matches. lastUpdate must match exactly. Locations must both
     * be null, or both be present with Location.hasSameId true. A null argument throws
     * NullPointerException on the first line.
     */
    public boolean isSameBrief(Brief brief) {
        boolean result = day == brief.getDay();
        if(headline != null)
            result &= headline.equals(brief.getHeadline());
        if(shortInformation != null)
            result &= shortInformation.equals(brief.getShortInformation());
        if(lastUpdate != brief.getLastUpdate())
            result = false;
        // This local shadows the field: below, this.location is the field and location is the
        // other brief's.
        Location location = brief.getLocation();
        if(this.location != null)
            result &= location != null && this.location.hasSameId(location);
        else
            result &= location == null;
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(day);
    }
}
