/*
 * Stored model of one image in an overlay row, with a link to its downloaded asset and a link back
 * to its row. On read, ORMLite fills the fields and also the asset's columns. equals looks only at
 * the network-sent values, so two copies of the same image compare equal whether or not their
 * asset is set. This is what lets OverlayRow and Inspiration compare stored data with new data.
 */
package galsatia.pgs.com.galsatia.model.inspirations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.model.Entity;
import galsatia.pgs.com.galsatia.model.assets.Asset;

/**
 * One image page of an overlay row; the asset is its downloaded copy.
 */
@DatabaseTable(tableName = "overlay_image")
public class OverlayImageDb implements Entity {

    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    /**
     * The sort key of OverlayRow.getSortedImages; lower values come first.
     */
    @DatabaseField(columnName = "position")
    private int position;

    @DatabaseField
    private String imageUrl;

    @DatabaseField
    private String description;

    /**
     * A primitive long, so an unset value reads as 0.
     */
    @DatabaseField
    private long imageLastUpdate;

    /**
     * foreignAutoRefresh makes ORMLite load the asset's own columns when this image is read, not
     * only its id.
     */
    @DatabaseField(columnName = "asset_id", foreign = true, foreignAutoRefresh = true)
    private Asset asset;

    /**
     * Without auto refresh, an image read from the database holds only the row's id. This is the
     * field that OverlayRow's foreign collection names.
     */
    @DatabaseField(columnName = "overlay_row_id", foreign = true)
    private OverlayRow overlayRow;

    public OverlayImageDb() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getImageLastUpdate() {
        return imageLastUpdate;
    }

    public void setImageLastUpdate(long imageLastUpdate) {
        this.imageLastUpdate = imageLastUpdate;
    }

    public Asset getAsset() {
        return asset;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public OverlayRow getOverlayRow() {
        return overlayRow;
    }

    public void setOverlayRow(OverlayRow overlayRow) {
        this.overlayRow = overlayRow;
    }

    /**
     * Equal when the network data (id, position, url, description, last update) is the same; the
     * asset and row links are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OverlayImageDb that = (OverlayImageDb) o;
        // The primitive fields are checked before the string comparisons.
        return id == that.id
                && position == that.position
                && imageLastUpdate == that.imageLastUpdate
                && Inspiration.equal(imageUrl, that.imageUrl)
                && Inspiration.equal(description, that.description);
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared by equals, which keeps equal images on the same
        // hash.
        int result = id;
        result = 31 * result + position;
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "OverlayImageDb{" +
                "id=" + id +
                ", position=" + position +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
