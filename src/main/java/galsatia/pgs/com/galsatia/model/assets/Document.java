/*
 * Describes a downloadable itinerary document: name, urls, last-update text, display position,
 * category and the asset holding its file. Identity rests on the database id, since
 * isSameDocument, equals and hashCode all use it. A document therefore compares equal to another
 * with the same id even when other fields differ.
 */
package galsatia.pgs.com.galsatia.model.assets;

import com.google.android.gms.common.internal.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.model.Entity;
import galsatia.pgs.com.galsatia.model.Itinerary;

@DatabaseTable(tableName = "document")
public class Document implements Entity {

    @DatabaseField(columnName = "_id", allowGeneratedIdInsert = true, generatedId = true)
    private Integer id;

    /**
     * When a document is created, ORMLite first creates the itinerary row if it has no id yet.
     * Whenever a document is read, ORMLite fills in the itinerary's fields.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Itinerary itinerary;

    @DatabaseField
    private String name;

    @DatabaseField
    private String url;

    /**
     * Kept as text, unlike Brief's numeric stamp, and never parsed here.
     */
    @DatabaseField
    private String lastUpdate;

    @DatabaseField
    private String webpageUrl;

    /**
     * Integer, so it can stay null. It has a setter only.
     */
    @DatabaseField(columnName = "position")
    private Integer position;

    @DatabaseField(columnName = "category")
    private String category;

    @DatabaseField(columnName = "asset_id", foreign = true)
    private Asset mAsset;


    public void setPosition(Integer position) {
        this.position = position;
    }

    public Itinerary getItinerary() {
        return itinerary;
    }

    public void setItinerary(Itinerary itinerary) {
        this.itinerary = itinerary;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public void setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Asset getAsset() {
        return mAsset;
    }

    public void setAsset(Asset mAsset) {
        this.mAsset = mAsset;
    }

    public boolean isSameDocument(Document document) {
        // The false default covers a missing id on either side. For example, ids 5 and 5 give
        // true, 5 and 7 give false, and null with 5 gives false.
        boolean result = false;
        if(this.id != null && document.getId() != null)
            result = this.id.equals(document.getId());
        return result;
    }

    /**
     * Equality by id alone; hashCode also uses the id alone, so two equal documents hash
     * alike.
     */
    @Override
    public boolean equals(Object o) {
        // Any Document is compared by id only. Other objects fall back to Object identity.
        if(o instanceof Document) {
            Document document = (Document) o;
            return isSameDocument(document);
        }
        else
            return super.equals(o);
    }

    @Override
    public String toString() {
        return "Document{" +
                "id=" + id +
                ", itineraryId=" + (itinerary != null ? itinerary.getId() : -1) +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", lastUpdate='" + lastUpdate + '\'' +
                ", position=" + position +
                ", category='" + category + '\'' +
                ", assetId=" + (mAsset != null ? mAsset.getId() : -1) +
                '}';
    }

    @Override
    public int hashCode() {
        // A null id still hashes without error through the varargs helper, and equal ids give
        // equal hashes.
        return Objects.hashCode(id);
    }
}
