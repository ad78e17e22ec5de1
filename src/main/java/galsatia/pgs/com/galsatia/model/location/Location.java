/*
 * Maps an itinerary stop to the ORMLite table "location". It adds a name, an ordering position,
 * PDF and web page URLs, an asset, and the Weather rows that point back to it. equals, hashCode
 * and hasSameId all work from the database id alone. isSameContent goes further, comparing
 * coordinates, position, name, PDF URL and its update stamp to tell whether two copies differ.
 */
package galsatia.pgs.com.galsatia.model.location;

import com.google.android.gms.common.internal.Objects;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.model.Itinerary;
import galsatia.pgs.com.galsatia.model.Weather;
import galsatia.pgs.com.galsatia.model.assets.Asset;
import galsatia.pgs.com.galsatia.utils.files.FileUtils;

@DatabaseTable(tableName = "location")
public class Location extends BaseLocation {

    @DatabaseField
    private String name;

    /**
     * Deprecated but still mapped, so the column stays in the table schema.
     */
    @DatabaseField
    @Deprecated
    private String property;

    @DatabaseField
    private String pdfUrl;

    @DatabaseField
    private String webpageUrl;

    @DatabaseField
    private String pdfUrlLastUpdate;

    @DatabaseField(columnName = "itinerary_id", foreign = true)
    private Itinerary itinerary;

    @DatabaseField
    private Long position;

    /**
     * ORMLite fills this with the Weather rows whose location column holds this id. A Location
     * made with new leaves it null, since nothing here assigns it.
     */
    @ForeignCollectionField(foreignFieldName = "location")
    private ForeignCollection<Weather> mWeatherList;

    @DatabaseField(columnName = "asset_id", foreign = true)
    private Asset mAsset;

    public Itinerary getItinerary() {
        return itinerary;
    }

    public void setItinerary(final Itinerary itinerary) {
        this.itinerary = itinerary;
    }

    public String getPdfUrlLastUpdate() {
        return pdfUrlLastUpdate;
    }

    public void setPdfUrlLastUpdate(final String pdfUrlLastUpdate) {
        this.pdfUrlLastUpdate = pdfUrlLastUpdate;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(final Long position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public void setWebpageUrl(final String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(final String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public Asset getAsset() {
        return mAsset;
    }

    public void setAsset(final Asset asset) {
        mAsset = asset;
    }

    /**
     * Returns false at the first field that differs. Longitude, latitude, position and name
     * are dereferenced on this object, so any of them being null throws.
     */
    public boolean isSameContent(final Location location) {
        // hasSameId returns false for a null argument, so the dereferences below never see a null
        // location.
        if (!hasSameId(location)) {
            return false;
        }

        if (!longitude.equals(location.getLongitude())) {
            return false;
        }

        if (!latitude.equals(location.getLatitude())) {
            return false;
        }

        if (!position.equals(location.getPosition())) {
            return false;
        }

        if (!name.equals(location.getName())) {
            return false;
        }

        // PDF URLs count only when both sides are non-null, both before and after
        // FileUtils.INSTANCE.stripQuery. A URL compared against a null one is not treated as a
        // change.
        if (pdfUrl != null && location.pdfUrl != null) {
            final String newUrl = FileUtils.INSTANCE.stripQuery(pdfUrl);
            final String oldUrl = FileUtils.INSTANCE.stripQuery(location.pdfUrl);

            if (newUrl != null && oldUrl != null && !newUrl.equals(oldUrl)) {
                return false;
            }
        }

        // Objects.equal is null-safe: two nulls match, and one null against a value differs.
        if (!Objects.equal(pdfUrlLastUpdate, location.getPdfUrlLastUpdate())) {
            return false;
        }

        return true;
    }

    /**
     * Both ids must be non-null. For example, ids 7 and 7 give true, while null and null give
     * false.
     */
    public boolean hasSameId(final Location location) {
        return id != null && location != null && location.getId() != null && id.equals(location.getId());
    }

    @Override
    public boolean equals(Object obj) {
        // Because hasSameId rejects null ids, a Location whose id is still null equals no
        // Location. Non-Location objects fall back to identity.
        return obj instanceof Location ? hasSameId((Location) obj) : super.equals(obj);
    }

    public ForeignCollection<Weather> getWeatherList() {
        return mWeatherList;
    }

    @Override
    public String toString() {
        return "Location{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", itineraryId=" + (itinerary != null ? itinerary.getId() : -1) +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", position=" + position +
                ", pdfUrlLastUpdate='" + pdfUrlLastUpdate + '\'' +
                ", pdfUrl='" + pdfUrl + '\'' +
                "} ";
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals.
        return Objects.hashCode(
                id
        );
    }
}
