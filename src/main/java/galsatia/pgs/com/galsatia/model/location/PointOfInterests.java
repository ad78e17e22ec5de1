/*
 * Maps a point of interest to the ORMLite table "points_of_interests" and also serves as a Gson
 * target. It adds labels, country, file and web URLs, icon data, a description and an update stamp
 * to the inherited id and coordinates. The overridden id and coordinate accessors only read and
 * write the inherited fields. equals and hashCode use the id alone. hasSameFields compares a
 * second copy field by field to tell whether it differs.
 */
package galsatia.pgs.com.galsatia.model.location;

import com.google.android.gms.common.internal.Objects;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "points_of_interests")
public class PointOfInterests extends BaseLocation {

    @DatabaseField
    private String infoLabel;

    @DatabaseField
    private String country;

    @DatabaseField
    private String fileUrl;

    @DatabaseField
    private String webpageUrl;

    @DatabaseField
    private Integer iconId;

    @DatabaseField
    private String iconLabel;

    /**
     * Gson reads and writes this field under the JSON key "lastUpdated", while the database column
     * keeps the field name lastUpdate.
     */
    @SerializedName(value = "lastUpdated")
    @DatabaseField
    private String lastUpdate;

    @DatabaseField
    private String longDescription;

    /**
     * No-arg constructor, used by ORMLite to create instances before it fills their fields.
     */
    public PointOfInterests() {

    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(final Integer id) {
        this.id = id;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public void setWebpageUrl(final String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    @Override public Double getLatitude() {
        return latitude;
    }

    @Override public void setLatitude(final Double latitude) {
        this.latitude = latitude;
    }

    @Override public Double getLongitude() {
        return longitude;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(final String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getInfoLabel() {
        return infoLabel;
    }

    public void setInfoLabel(final String infoLabel) {
        this.infoLabel = infoLabel;
    }

    public Integer getIconId() {
        return iconId;
    }

    public void setIconId(final Integer iconId) {
        this.iconId = iconId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(final String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getIconLabel() {
        return iconLabel;
    }

    public void setIconLabel(final String iconLabel) {
        this.iconLabel = iconLabel;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(final String longDescription) {
        this.longDescription = longDescription;
    }

    /**
     * Compares this POI with another one field by field. Fields that are null here are
     * skipped, except lastUpdate, which must match exactly.
     *
     * @param poi POI to compare with
     * @return true if the ids and all compared fields match
     */
    public boolean hasSameFields(final PointOfInterests poi) {
        // The result starts from the id comparison, so both id and poi must be non-null. Later
        // checks can only clear ret, and none returns early.
        boolean ret = id.equals(poi.getId());

        // Only fields that are non-null here are checked, so the result is one-sided. Longitude
        // null here and 3.0 there passes, but 3.0 here and null there fails, so a.hasSameFields(b)
        // and b.hasSameFields(a) can differ.
        if (longitude != null && !longitude.equals(poi.getLongitude())) {
            ret = false;
        }

        if (latitude != null && !latitude.equals(poi.getLatitude())) {
            ret = false;
        }

        if (infoLabel != null && !infoLabel.equals(poi.getInfoLabel())) {
            ret = false;
        }

        if (country != null && !country.equals(poi.getCountry())) {
            ret = false;
        }

        if (iconId != null && !iconId.equals(poi.getIconId())) {
            ret = false;
        }

        if (iconLabel != null && !iconLabel.equals(poi.getIconLabel())) {
            ret = false;
        }

        if (longDescription != null && !longDescription.equals(poi.getLongDescription())) {
            ret = false;
        }

        // This check runs both ways: null against "x" fails, "x" against null fails, and null
        // against null passes. fileUrl and webpageUrl are not compared at all.
        if (lastUpdate != null) {
            if (poi.getLastUpdate() == null || !lastUpdate.equals(poi.getLastUpdate())) {
                ret = false;
            }
        } else if (poi.getLastUpdate() != null) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by id alone; a POI without an id only equals itself.
        return obj instanceof PointOfInterests ? obj == this || (((PointOfInterests) obj).getId() != null && ((PointOfInterests) obj).getId().equals(id)) : super.equals(obj);
    }

    @Override
    public String toString() {
        // webpageUrl is left out of the output.
        return "PointOfInterests{" +
                "id='" + id + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", lastUpdate='" + lastUpdate + '\'' +
                ", infoLabel='" + infoLabel + '\'' +
                ", country='" + country + '\'' +
                ", iconId=" + iconId +
                ", iconLabel='" + iconLabel + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", longDescription='" + longDescription + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals.
        return Objects.hashCode(
                id
        );
    }
}
