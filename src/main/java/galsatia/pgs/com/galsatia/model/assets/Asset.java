/*
 * Describes one file-backed resource: its type, file name, remote url and local path. It also
 * holds optional links to the itinerary, point of interest, overlay image or inspiration it
 * belongs to. Each link is a plain ORMLite foreign column without auto refresh, so a loaded asset
 * holds referenced objects with only their id filled in. toString reports the itinerary by id
 * only.
 */
package galsatia.pgs.com.galsatia.model.assets;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.model.Entity;
import galsatia.pgs.com.galsatia.model.Itinerary;
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration;
import galsatia.pgs.com.galsatia.model.inspirations.OverlayImageDb;
import galsatia.pgs.com.galsatia.model.location.PointOfInterests;

@DatabaseTable(tableName = "asset")
public class Asset implements Entity {

    /**
     * The primitive int stays 0 until the database assigns an id on insert. getId boxes it, so it
     * never returns null.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "itinerary_id", foreign = true)
    private Itinerary itinerary;

    @DatabaseField(columnName = "type")
    private String type;

    @DatabaseField
    private String fileName;

    @DatabaseField(columnName = "localPath")
    private String localPath;

    @DatabaseField
    private String url;

    @DatabaseField(columnName = "poi_id", foreign = true)
    private PointOfInterests poi;

    /**
     * Only setOverlayImageDb writes it, and no accessor reads it back.
     */
    @DatabaseField(columnName = "overlay_img_id", foreign = true)
    private OverlayImageDb mOverlayImageDb;

    @DatabaseField(columnName = "inspiration_id", foreign = true)
    private Inspiration inspiration;

    public void setOverlayImageDb(OverlayImageDb mOverlayImageDb) {
        this.mOverlayImageDb = mOverlayImageDb;
    }


    public Inspiration getInspiration() {
        return inspiration;
    }

    public void setInspiration(Inspiration inspiration) {
        this.inspiration = inspiration;
    }

    /**
     * Boxing of the primitive id; a value of 0 means the asset has not been inserted yet.
     */
    public Integer getId() {
        return id;
    }

    public Itinerary getItinerary() {
        return itinerary;
    }

    public void setItinerary(Itinerary itinerary) {
        this.itinerary = itinerary;
    }

    public PointOfInterests getPoi() {
        return poi;
    }

    public void setPoi(PointOfInterests poi) {
        this.poi = poi;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // Uses -1 as the itinerary id when none is attached, so printing an unlinked asset does
        // not dereference null.
        return "Asset{" +
                "id=" + id +
                ", itineraryId=" + (itinerary != null ? itinerary.getId() : -1) +
                ", type='" + type + '\'' +
                ", fileName='" + fileName + '\'' +
                ", localPath='" + localPath + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
