/*
 * Stores one weather response as raw JSON text, tied to the location it describes and optionally
 * to an itinerary. Reading a row loads the full location but only the itinerary's id.
 */
package galsatia.pgs.com.galsatia.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.model.location.Location;

@DatabaseTable(tableName = "Weather")
public class Weather implements Entity{

    /**
     * Null until the row is inserted. allowGeneratedIdInsert keeps a preset id on insert instead
     * of generating one.
     */
    @DatabaseField(columnName = "_id", allowGeneratedIdInsert = true, generatedId = true)
    private Integer id;

    /**
     * LONG_STRING maps to a text column, so JSON payloads are not held to ORMLite's default string
     * width.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String json;

    @DatabaseField(columnName = "location_id", foreign = true, foreignAutoRefresh = true)
    private Location location;

    @DatabaseField(columnName = "itinerary_id", foreign = true)
    private Itinerary itinerary;

    public Weather() {
    }

    public Weather(String json, Location location) {
        this.json = json;
        this.location = location;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setItinerary(Itinerary itinerary) {
        this.itinerary = itinerary;
    }

    public String getJson() {
        return json;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }



}
