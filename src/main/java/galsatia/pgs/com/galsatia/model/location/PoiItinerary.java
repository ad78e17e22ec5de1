/*
 * Link row in POI_ITINERARY that joins an itinerary to a point of interest, with its own generated
 * id.
 */
package galsatia.pgs.com.galsatia.model.location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.model.Entity;
import galsatia.pgs.com.galsatia.model.Itinerary;

@DatabaseTable(tableName = "POI_ITINERARY")
public class PoiItinerary implements Entity {

    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;

    /**
     * The SQL column definitions add on delete cascade, so the database drops a link row when its
     * itinerary or POI row is deleted.
     */
    @DatabaseField(foreign = true, columnName = "itinerary_id",
            columnDefinition = "integer references Itinerary(_id) on delete cascade")
    private Itinerary itinerary;

    /**
     * foreignAutoRefresh makes ORMLite load the full POI when the link is read, so getPoi returns
     * filled fields.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "poi_id",
            columnDefinition = "integer references points_of_interests(_id) on delete cascade")
    private PointOfInterests poi;

    public PoiItinerary() {
    }

    public PointOfInterests getPoi() {
        return poi;
    }

    public void setItinerary(final Itinerary itinerary) {
        this.itinerary = itinerary;
    }

    public void setPoi(final PointOfInterests poi) {
        this.poi = poi;
    }

    @Override
    public String toString() {
        // Both itinerary and poi must be set, since each is dereferenced.
        return "PoiItinerary{" +
                "id=" + id +
                ", itinerary=" + itinerary.getId() +
                ", poi=" + poi.getId() +
                '}';
    }
}
