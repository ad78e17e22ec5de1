/*
 * Maps a journal entry to the ORMLite table "journal". Each entry links to an itinerary and an
 * asset by foreign key, and carries a sync action that starts as "none". Each new instance takes a
 * fresh random uppercase UUID as its primary key. equals and hashCode both work from that UUID, so
 * two instances match regardless of letter case. hasSameFields compares only the timestamp and
 * ownership fields.
 */
package galsatia.pgs.com.galsatia.model.journal;

import com.google.android.gms.common.internal.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;
import java.util.UUID;

import galsatia.pgs.com.galsatia.model.Entity;
import galsatia.pgs.com.galsatia.model.Itinerary;
import galsatia.pgs.com.galsatia.model.assets.Asset;

@DatabaseTable(tableName = "journal")
public class Journal implements Entity {

    /**
     * A plain nullable column, not the key: the table's primary key is uuid, and nothing generates
     * this value.
     */
    @DatabaseField
    private Long id;

    /**
     * Primary key. The constructor fills it, and ORMLite replaces it with the stored value when it
     * builds a Journal from a row.
     */
    @DatabaseField(columnName = "uuid", id = true)
    private String uuid;

    /**
     * With foreign = true only the itinerary's id is stored in itinerary_id, and no auto-refresh
     * is set, so a loaded Journal holds an Itinerary with just its id filled.
     */
    @DatabaseField(columnName = "itinerary_id", foreign = true)
    private Itinerary itinerary;

    @DatabaseField(columnName = "asset_id", foreign = true)
    private Asset asset;

    @DatabaseField(columnName = "sync_action")
    private String syncAction;

    @DatabaseField(columnName = "addedAt")
    private Long addedAt;

    @DatabaseField
    private String username;

    @DatabaseField
    private String photo;

    @DatabaseField(columnName = "day")
    private Integer day;

    @DatabaseField
    private String content;

    @DatabaseField
    private Boolean isOwner;

    @DatabaseField
    private Long imageLastUpdated;

    @DatabaseField(columnName = "lastUpdated")
    private Long lastUpdated;

    /**
     * Sets syncAction to "none" and assigns an uppercase random UUID, so an entry has a key before
     * it is first saved.
     */
    public Journal() {
        syncAction = "none";
        uuid = UUID.randomUUID().toString().toUpperCase();
    }

    public Long getImageLastUpdated() {
        return imageLastUpdated;
    }

    public void setImageLastUpdated(Long imageLastUpdated) {
        this.imageLastUpdated = imageLastUpdated;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(final Integer day) {
        this.day = day;
    }

    public Itinerary getItinerary() {
        return itinerary;
    }

    public void setItinerary(final Itinerary itinerary) {
        this.itinerary = itinerary;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public Long getAddedAt() {
        return addedAt;
    }

    public void setAddedAt(final Long addedAt) {
        this.addedAt = addedAt;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(final String photo) {
        this.photo = photo;
    }

    public Boolean getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(final Boolean owner) {
        isOwner = owner;
    }

    public String getUsername() {
        return username;
    }

    public Asset getAsset() {
        return asset;
    }

    public void setAsset(final Asset asset) {
        this.asset = asset;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getSyncAction() {
        return syncAction;
    }

    public void setSyncAction(final String syncAction) {
        this.syncAction = syncAction;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares UUIDs ignoring case, so "ab12" and "AB12" are equal. Anything that is not a
        // Journal falls back to Object identity. uuid must be non-null here.
        return obj instanceof Journal ? uuid.equalsIgnoreCase(((Journal) obj).getUuid()) : super.equals(obj);
    }

    /**
     * Only addedAt, lastUpdated, isOwner and imageLastUpdated are compared; content, day, photo,
     * username, uuid and the foreign links are not. journal must be non-null. Every check runs,
     * and each can only clear ret.
     */
    public boolean hasSameFields(Journal journal) {

        boolean ret = true;
        // All four checks use the same null-safe pattern: two nulls count as equal, and a value
        // against null differs. For example, addedAt 5 against null gives false, while null
        // against null keeps true.
        if (addedAt != null ? !addedAt.equals(journal.getAddedAt()) : journal.getAddedAt() != null) {
            ret = false;
        }
        if (lastUpdated != null ? !lastUpdated.equals(journal.getLastUpdated()) : journal.getLastUpdated() != null) {
            ret = false;
        }
        if (isOwner != null ? !isOwner.equals(journal.getIsOwner()) : journal.getIsOwner() != null) {
            ret = false;
        }
        if (imageLastUpdated != null ? !imageLastUpdated.equals(journal.getImageLastUpdated()) : journal.getImageLastUpdated() != null) {
            ret = false;
        }
        return ret;
    }

    @Override
    public String toString() {
        // A missing itinerary or asset prints -1 in place of its id.
        return "Journal{" +
                "id=" + id +
                ", uuid=" + uuid +
                ", itineraryId=" + (itinerary != null ? itinerary.getId() : -1) +
                ", assetId=" + (asset != null ? asset.getId() : -1) +
                ", syncAction=" + syncAction +
                ", addedAt=" + addedAt +
                ", username='" + username + '\'' +
                ", photo='" + photo + '\'' +
                ", day=" + day +
                ", content='" + content + '\'' +
                ", isOwner=" + isOwner +
                ", imageLastUpdated=" + imageLastUpdated +
                ", lastUpdated=" + lastUpdated +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes only the upper-cased uuid, so journals equal by uuid hash the same.
        return Objects.hashCode(
                uuid != null ? uuid.toUpperCase(Locale.ROOT) : null
        );
    }
}
