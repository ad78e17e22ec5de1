/*
 * Keeps one flight both as an ORMLite table row, linked to its itinerary through a foreign key
 * column, and as a Parcelable that Android components can pass to each other. The JSON constructor
 * copies a FlightJson network object together with the owning Itinerary. While copying, it turns
 * missing nullable numbers into 0 and converts the four departure and arrival timestamps from
 * seconds to milliseconds. The map file path is not filled from JSON and comes only from
 * setMapFilePath or a parcel. writeToParcel and the Parcel constructor must handle the fields in
 * exactly the same order. equals and hashCode both cover every persisted field, including the
 * itinerary.
 */
package galsatia.pgs.com.galsatia.features.flights.model.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.features.flights.model.network.FlightJson;
import galsatia.pgs.com.galsatia.model.Entity;
import galsatia.pgs.com.galsatia.model.Itinerary;

/**
 * No tableName is given, so ORMLite derives the table name from the class, and every annotated
 * field below becomes a column.
 */
@DatabaseTable
public class Flight implements Parcelable, Entity {

    /**
     * This is the primary key stored in column "_id", and it is taken from the server's flight id
     * rather than generated, so two flights carrying the same server id map to the same row.
     */
    @DatabaseField(columnName = "_id", id = true)
    Integer id;

    /**
     * Holds 0 when the JSON carried no last-update value.
     */
    @DatabaseField
    private long lastUpdate;

    @DatabaseField
    private String status;

    @DatabaseField
    private String referenceNumber;

    @DatabaseField
    private String airlineCode;

    @DatabaseField
    private String flightNumber;

    @DatabaseField
    private String airlineName;

    /**
     * Stays 0 when the JSON had no map at all, or had a map without a last-update value.
     */
    @DatabaseField
    private long mapLastUpdate;

    @DatabaseField
    private String mapUrl;

    /**
     * The JSON constructor never sets this, so a Flight built from the network has a null path
     * until setMapFilePath is called.
     */
    @DatabaseField
    private String mapFilePath;

    @DatabaseField
    private String departureAirportCode;

    @DatabaseField
    private String departureAirportName;

    @DatabaseField
    private String departureCityName;

    /**
     * Milliseconds after the ×1000 conversion in the JSON constructor, and 0 when the value was
     * absent or the departure block was missing.
     */
    @DatabaseField(columnName = "departureScheduledTimestamp")
    private long departureScheduledTimestamp;

    @DatabaseField(columnName = "departureEstimatedTimestamp")
    private long departureEstimatedTimestamp;

    /**
     * Boxed Double, so an offset the JSON left out stays null here instead of becoming 0.
     */
    @DatabaseField
    private Double departureAirportTimeOffset;

    @DatabaseField
    private String departureTerminal;

    @DatabaseField
    private String departureGate;

    @DatabaseField
    private String arrivalAirportCode;

    @DatabaseField
    private String arrivalAirportName;

    @DatabaseField
    private String arrivalCityName;

    /**
     * Same unit and zero-for-absent rule as the departure timestamps.
     */
    @DatabaseField
    private long arrivalScheduledTimestamp;

    @DatabaseField
    private long arrivalEstimatedTimestamp;

    @DatabaseField
    private Double arrivalAirportTimeOffset;

    @DatabaseField
    private String arrivalTerminal;

    @DatabaseField
    private String arrivalGate;

    /**
     * Being a foreign field, only the itinerary's id is stored, in column itinerary_id; an
     * Itinerary loaded back by ORMLite without a refresh carries just that id.
     */
    @DatabaseField(columnName = "itinerary_id", foreign = true)
    private Itinerary itinerary;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows, after which it fills
     * the fields; until then, strings and Doubles are null and longs are 0.
     */
    public Flight() {

    }

    /**
     * Copies a network flight into a persistable one, and every nested block (map, departure,
     * arrival) is checked for null before it is read, so a partial JSON leaves the matching fields
     * at null or 0.
     */
    public Flight(FlightJson json, Itinerary itinerary) {
        this.itinerary = itinerary;
        this.id = json.getFlightId();

        // The null check is required because unboxing a null value into the primitive long field
        // would throw a NullPointerException.
        if (json.getLastUpdate() != null) {
            this.lastUpdate = json.getLastUpdate();
        } else {
            this.lastUpdate = 0L;
        }
        this.status = json.getStatus();
        this.referenceNumber = json.getReferenceNumber();
        this.airlineCode = json.getAirlineCode();
        this.flightNumber = json.getFlightNumber();
        this.airlineName = json.getAirlineName();

        // Without a map block, mapUrl stays null and mapLastUpdate stays 0.
        if (json.getMap() != null) {
            this.mapUrl = json.getMap().getUrl();
            if (json.getMap().getLastUpdate() != null) {
                this.mapLastUpdate = json.getMap().getLastUpdate();
            } else {
                this.mapLastUpdate = 0L;
            }
        }

        // Without a departure block, every departure string and the offset stay null, and both
        // departure timestamps stay 0.
        if (json.getDeparture() != null) {
            this.departureAirportCode = json.getDeparture().getAirportCode();
            this.departureAirportName = json.getDeparture().getAirportName();
            this.departureCityName = json.getDeparture().getCityName();
            if (json.getDeparture().getScheduledTimestamp() != null) {
                // Multiplying by the long literal 1000L makes the product a long, so 1,700,000,000
                // seconds becomes 1,700,000,000,000 ms without int overflow.
                this.departureScheduledTimestamp = json.getDeparture().getScheduledTimestamp() * 1000L;
            } else {
                this.departureScheduledTimestamp = 0L;
            }

            if (json.getDeparture().getEstimatedTimestamp() != null) {
                this.departureEstimatedTimestamp = json.getDeparture().getEstimatedTimestamp() * 1000L;
            } else {
                this.departureEstimatedTimestamp = 0L;
            }
            this.departureAirportTimeOffset = json.getDeparture().getAirportTimeOffset();
            this.departureGate = json.getDeparture().getGate();
            this.departureTerminal = json.getDeparture().getTerminal();
        }

        // Without an arrival block, every arrival string and the offset stay null, and both
        // arrival timestamps stay 0.
        if (json.getArrival() != null) {
            this.arrivalAirportCode = json.getArrival().getAirportCode();
            this.arrivalAirportName = json.getArrival().getAirportName();
            this.arrivalCityName = json.getArrival().getCityName();
            if (json.getArrival().getScheduledTimestamp() != null) {
                // Same seconds-to-milliseconds conversion as for departure: 1,700,003,600 becomes
                // 1,700,003,600,000.
                this.arrivalScheduledTimestamp = json.getArrival().getScheduledTimestamp() * 1000L;
            } else {
                this.arrivalScheduledTimestamp = 0L;
            }

            if (json.getArrival().getEstimatedTimestamp() != null) {
                this.arrivalEstimatedTimestamp = json.getArrival().getEstimatedTimestamp() * 1000L;
            } else {
                this.arrivalEstimatedTimestamp = 0L;
            }
            this.arrivalAirportTimeOffset = json.getArrival().getAirportTimeOffset();
            this.arrivalGate = json.getArrival().getGate();
            this.arrivalTerminal = json.getArrival().getTerminal();
        }
    }

    public Integer getId() {
        return id;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getAirlineName() {
        return airlineName;
    }
    public long getMapLastUpdate() {
        return mapLastUpdate;
    }
    public String getMapUrl() {
        return mapUrl;
    }
    public String getDepartureAirportCode() {
        return departureAirportCode;
    }

    public String getDepartureAirportName() {
        return departureAirportName;
    }

    public String getDepartureCityName() {
        return departureCityName;
    }

    /**
     * Milliseconds, or 0 when no departure schedule was received; callers have to treat 0 as
     * unknown rather than as a real instant.
     */
    public long getDepartureScheduledTimestamp() {
        return departureScheduledTimestamp;
    }

    public long getDepartureEstimatedTimestamp() {
        return departureEstimatedTimestamp;
    }

    public Double getDepartureAirportTimeOffset() {
        return departureAirportTimeOffset;
    }

    public String getDepartureTerminal() {
        return departureTerminal;
    }

    public String getDepartureGate() {
        return departureGate;
    }

    public String getArrivalAirportCode() {
        return arrivalAirportCode;
    }

    public String getArrivalAirportName() {
        return arrivalAirportName;
    }

    public String getArrivalCityName() {
        return arrivalCityName;
    }

    public long getArrivalScheduledTimestamp() {
        return arrivalScheduledTimestamp;
    }

    /**
     * Milliseconds, or 0 when no arrival estimate was received.
     */
    public long getArrivalEstimatedTimestamp() {
        return arrivalEstimatedTimestamp;
    }

    public Double getArrivalAirportTimeOffset() {
        return arrivalAirportTimeOffset;
    }

    public String getArrivalTerminal() {
        return arrivalTerminal;
    }

    public String getArrivalGate() {
        return arrivalGate;
    }

    public String getMapFilePath() {
        return mapFilePath;
    }

    /**
     * This setter is the only way the map path gets set other than reading a parcel, and the new
     * value takes part in equals and hashCode.
     */
    public void setMapFilePath(String mapFilePath) {
        this.mapFilePath = mapFilePath;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Joins airline code and flight number with a hyphen, so "XY" and "123" give "XY-123"; a null
     * part is printed as the text "null", giving "null-123".
     */
    public String getFlightCode() {
        return airlineCode + "-" + flightNumber;
    }

    /**
     * Lists every field, and the itinerary is rendered through its own toString.
     */
    @Override
    public String toString() {
        return "Flight{" +
                "id=" + id +
                ", lastUpdate=" + lastUpdate +
                ", status='" + status + '\'' +
                ", referenceNumber='" + referenceNumber + '\'' +
                ", airlineCode='" + airlineCode + '\'' +
                ", flightNumber='" + flightNumber + '\'' +
                ", airlineName='" + airlineName + '\'' +
                ", mapLastUpdate=" + mapLastUpdate +
                ", mapUrl='" + mapUrl + '\'' +
                ", mapFilePath='" + mapFilePath + '\'' +
                ", departureAirportCode='" + departureAirportCode + '\'' +
                ", departureAirportName='" + departureAirportName + '\'' +
                ", departureCityName='" + departureCityName + '\'' +
                ", departureScheduledTimestamp=" + departureScheduledTimestamp +
                ", departureEstimatedTimestamp=" + departureEstimatedTimestamp +
                ", departureAirportTimeOffset=" + departureAirportTimeOffset +
                ", departureTerminal='" + departureTerminal + '\'' +
                ", departureGate='" + departureGate + '\'' +
                ", arrivalAirportCode='" + arrivalAirportCode + '\'' +
                ", arrivalAirportName='" + arrivalAirportName + '\'' +
                ", arrivalCityName='" + arrivalCityName + '\'' +
                ", arrivalScheduledTimestamp=" + arrivalScheduledTimestamp +
                ", arrivalEstimatedTimestamp=" + arrivalEstimatedTimestamp +
                ", arrivalAirportTimeOffset=" + arrivalAirportTimeOffset +
                ", arrivalTerminal='" + arrivalTerminal + '\'' +
                ", arrivalGate='" + arrivalGate + '\'' +
                ", itinerary=" + itinerary +
                '}';
    }

    /**
     * Two flights are equal only when every persisted field matches, so the same server id with a
     * changed lastUpdate or status counts as a different object; getClass is compared, so a
     * subclass instance is never equal to a Flight.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Flight flight = (Flight) o;

        // The primitive long fields are compared first with !=, before the null-aware checks on
        // the boxed and String fields.
        if (lastUpdate != flight.lastUpdate) return false;
        if (mapLastUpdate != flight.mapLastUpdate) return false;
        if (departureScheduledTimestamp != flight.departureScheduledTimestamp) return false;
        if (departureEstimatedTimestamp != flight.departureEstimatedTimestamp) return false;
        if (arrivalScheduledTimestamp != flight.arrivalScheduledTimestamp) return false;
        if (arrivalEstimatedTimestamp != flight.arrivalEstimatedTimestamp) return false;
        // Null-safe pattern: when both values are null they count as equal, and when only one is
        // null they do not.
        if (id != null ? !id.equals(flight.id) : flight.id != null) return false;
        if (status != null ? !status.equals(flight.status) : flight.status != null) return false;
        if (referenceNumber != null ? !referenceNumber.equals(flight.referenceNumber) : flight.referenceNumber != null)
            return false;
        if (airlineCode != null ? !airlineCode.equals(flight.airlineCode) : flight.airlineCode != null)
            return false;
        if (flightNumber != null ? !flightNumber.equals(flight.flightNumber) : flight.flightNumber != null)
            return false;
        if (airlineName != null ? !airlineName.equals(flight.airlineName) : flight.airlineName != null)
            return false;
        if (mapUrl != null ? !mapUrl.equals(flight.mapUrl) : flight.mapUrl != null) return false;
        if (mapFilePath != null ? !mapFilePath.equals(flight.mapFilePath) : flight.mapFilePath != null)
            return false;
        if (departureAirportCode != null ? !departureAirportCode.equals(flight.departureAirportCode) : flight.departureAirportCode != null)
            return false;
        if (departureAirportName != null ? !departureAirportName.equals(flight.departureAirportName) : flight.departureAirportName != null)
            return false;
        if (departureCityName != null ? !departureCityName.equals(flight.departureCityName) : flight.departureCityName != null)
            return false;
        if (departureAirportTimeOffset != null ? !departureAirportTimeOffset.equals(flight.departureAirportTimeOffset) : flight.departureAirportTimeOffset != null)
            return false;
        if (departureTerminal != null ? !departureTerminal.equals(flight.departureTerminal) : flight.departureTerminal != null)
            return false;
        if (departureGate != null ? !departureGate.equals(flight.departureGate) : flight.departureGate != null)
            return false;
        if (arrivalAirportCode != null ? !arrivalAirportCode.equals(flight.arrivalAirportCode) : flight.arrivalAirportCode != null)
            return false;
        if (arrivalAirportName != null ? !arrivalAirportName.equals(flight.arrivalAirportName) : flight.arrivalAirportName != null)
            return false;
        if (arrivalCityName != null ? !arrivalCityName.equals(flight.arrivalCityName) : flight.arrivalCityName != null)
            return false;
        if (arrivalAirportTimeOffset != null ? !arrivalAirportTimeOffset.equals(flight.arrivalAirportTimeOffset) : flight.arrivalAirportTimeOffset != null)
            return false;
        if (arrivalTerminal != null ? !arrivalTerminal.equals(flight.arrivalTerminal) : flight.arrivalTerminal != null)
            return false;
        if (arrivalGate != null ? !arrivalGate.equals(flight.arrivalGate) : flight.arrivalGate != null)
            return false;
        // The final result depends on Itinerary.equals, so two flights whose Itinerary objects
        // compare unequal are unequal, even when all flight fields match.
        return itinerary != null ? itinerary.equals(flight.itinerary) : flight.itinerary == null;

    }

    /**
     * Uses the same fields as equals, so equal flights always hash alike, and each step multiplies
     * the running result by 31 before adding the next field's hash.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        // Folds a long into an int by XOR-ing its high and low halves: lastUpdate = (1L << 32) | 5
        // contributes 1 ^ 5 = 4.
        result = 31 * result + (int) (lastUpdate ^ (lastUpdate >>> 32));
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (referenceNumber != null ? referenceNumber.hashCode() : 0);
        result = 31 * result + (airlineCode != null ? airlineCode.hashCode() : 0);
        result = 31 * result + (flightNumber != null ? flightNumber.hashCode() : 0);
        result = 31 * result + (airlineName != null ? airlineName.hashCode() : 0);
        result = 31 * result + (int) (mapLastUpdate ^ (mapLastUpdate >>> 32));
        result = 31 * result + (mapUrl != null ? mapUrl.hashCode() : 0);
        result = 31 * result + (mapFilePath != null ? mapFilePath.hashCode() : 0);
        result = 31 * result + (departureAirportCode != null ? departureAirportCode.hashCode() : 0);
        result = 31 * result + (departureAirportName != null ? departureAirportName.hashCode() : 0);
        result = 31 * result + (departureCityName != null ? departureCityName.hashCode() : 0);
        result = 31 * result + (int) (departureScheduledTimestamp ^ (departureScheduledTimestamp >>> 32));
        result = 31 * result + (int) (departureEstimatedTimestamp ^ (departureEstimatedTimestamp >>> 32));
        result = 31 * result + (departureAirportTimeOffset != null ? departureAirportTimeOffset.hashCode() : 0);
        result = 31 * result + (departureTerminal != null ? departureTerminal.hashCode() : 0);
        result = 31 * result + (departureGate != null ? departureGate.hashCode() : 0);
        result = 31 * result + (arrivalAirportCode != null ? arrivalAirportCode.hashCode() : 0);
        result = 31 * result + (arrivalAirportName != null ? arrivalAirportName.hashCode() : 0);
        result = 31 * result + (arrivalCityName != null ? arrivalCityName.hashCode() : 0);
        result = 31 * result + (int) (arrivalScheduledTimestamp ^ (arrivalScheduledTimestamp >>> 32));
        result = 31 * result + (int) (arrivalEstimatedTimestamp ^ (arrivalEstimatedTimestamp >>> 32));
        result = 31 * result + (arrivalAirportTimeOffset != null ? arrivalAirportTimeOffset.hashCode() : 0);
        result = 31 * result + (arrivalTerminal != null ? arrivalTerminal.hashCode() : 0);
        result = 31 * result + (arrivalGate != null ? arrivalGate.hashCode() : 0);
        // Because of this line, the hash also depends on Itinerary.hashCode, just as equals
        // depends on Itinerary.equals.
        result = 31 * result + (itinerary != null ? itinerary.hashCode() : 0);
        return result;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added or reordered here must be changed the same way in Flight(Parcel), since a
     * Parcel is read back strictly in the order it was written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the boxed Integer and Double fields so that a null can
        // round-trip; writeLong would not allow null.
        dest.writeValue(this.id);
        dest.writeLong(this.lastUpdate);
        dest.writeString(this.status);
        dest.writeString(this.referenceNumber);
        dest.writeString(this.airlineCode);
        dest.writeString(this.flightNumber);
        dest.writeString(this.airlineName);
        dest.writeLong(this.mapLastUpdate);
        dest.writeString(this.mapUrl);
        dest.writeString(this.mapFilePath);
        dest.writeString(this.departureAirportCode);
        dest.writeString(this.departureAirportName);
        dest.writeString(this.departureCityName);
        dest.writeLong(this.departureScheduledTimestamp);
        dest.writeLong(this.departureEstimatedTimestamp);
        dest.writeValue(this.departureAirportTimeOffset);
        dest.writeString(this.departureTerminal);
        dest.writeString(this.departureGate);
        dest.writeString(this.arrivalAirportCode);
        dest.writeString(this.arrivalAirportName);
        dest.writeString(this.arrivalCityName);
        dest.writeLong(this.arrivalScheduledTimestamp);
        dest.writeLong(this.arrivalEstimatedTimestamp);
        dest.writeValue(this.arrivalAirportTimeOffset);
        dest.writeString(this.arrivalTerminal);
        dest.writeString(this.arrivalGate);
        // writeSerializable only accepts Serializable objects, so Itinerary must stay Serializable
        // for this to compile; the whole itinerary object goes into the parcel.
        dest.writeSerializable(this.itinerary);
    }

    /**
     * Rebuilds a flight by reading the values in the same order writeToParcel wrote them; a
     * mismatch would shift every later value into the wrong field.
     */
    protected Flight(Parcel in) {
        // readValue returns an Object that was written with a type tag, so the cast restores the
        // Integer, or gives null if a null id was written.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lastUpdate = in.readLong();
        this.status = in.readString();
        this.referenceNumber = in.readString();
        this.airlineCode = in.readString();
        this.flightNumber = in.readString();
        this.airlineName = in.readString();
        this.mapLastUpdate = in.readLong();
        this.mapUrl = in.readString();
        this.mapFilePath = in.readString();
        this.departureAirportCode = in.readString();
        this.departureAirportName = in.readString();
        this.departureCityName = in.readString();
        this.departureScheduledTimestamp = in.readLong();
        this.departureEstimatedTimestamp = in.readLong();
        // Mirrors the writeValue of the departure offset, so a null offset comes back as null.
        this.departureAirportTimeOffset = (Double) in.readValue(Double.class.getClassLoader());
        this.departureTerminal = in.readString();
        this.departureGate = in.readString();
        this.arrivalAirportCode = in.readString();
        this.arrivalAirportName = in.readString();
        this.arrivalCityName = in.readString();
        this.arrivalScheduledTimestamp = in.readLong();
        this.arrivalEstimatedTimestamp = in.readLong();
        this.arrivalAirportTimeOffset = (Double) in.readValue(Double.class.getClassLoader());
        this.arrivalTerminal = in.readString();
        this.arrivalGate = in.readString();
        // Reads back the itinerary written by writeSerializable and casts it to Itinerary.
        this.itinerary = (Itinerary) in.readSerializable();
    }

    /**
     * Android looks up this static CREATOR field when it rebuilds a Flight from a parcel; it
     * delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Flight> CREATOR = new Parcelable.Creator<Flight>() {
        @Override
        public Flight createFromParcel(Parcel source) {
            return new Flight(source);
        }

        @Override
        public Flight[] newArray(int size) {
            return new Flight[size];
        }
    };
}
