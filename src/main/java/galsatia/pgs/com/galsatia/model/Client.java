/*
 * Maps a client row for OrmLite, holding an id, a full name, a friendly name and a link to one
 * Itinerary stored in the itinerary_id column. After construction only the friendly name and the
 * itinerary can be changed.
 */
package galsatia.pgs.com.galsatia.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Client implements Entity{

    /**
     * Because allowGeneratedIdInsert is set, an id passed to the three-argument constructor is
     * inserted as given, while a null id lets the database generate one.
     */
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    Integer id;


    @DatabaseField
    private String fullname;

    @DatabaseField
    private String friendlyName;

    /**
     * When this row is inserted, OrmLite first creates the Itinerary if it has no id yet; when
     * this row is queried, OrmLite loads the whole Itinerary rather than only its id.
     */
    @DatabaseField(columnName = "itinerary_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Itinerary itinerary;

    public Client() {
    }

    public Client(Integer id, String fullname, String friendlyName) {
        this.id = id;
        this.fullname = fullname;
        this.friendlyName = friendlyName;
    }

    public String getFullname() {
        return fullname;
    }


    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setItinerary(Itinerary itinerary) {
        this.itinerary = itinerary;
    }
}
