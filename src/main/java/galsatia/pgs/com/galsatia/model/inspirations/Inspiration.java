/*
 * Stored model of an operator overlay, filled either by ORMLite from the inspiration table or by
 * applyNetworkData from an InspirationOverlay. Its rows link back through OverlayRow.inspiration,
 * and its itineraries through the Itinerary field named mInspiration; ORMLite reads both as
 * foreign collections. equals compares the server-sent fields and then the rows in id order, and
 * each row in turn compares its images, so a freshly applied overlay can be checked against the
 * stored one.
 */
package galsatia.pgs.com.galsatia.model.inspirations;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import galsatia.pgs.com.galsatia.components.network.inspiration.InspirationOverlay;
import galsatia.pgs.com.galsatia.model.Entity;
import galsatia.pgs.com.galsatia.model.Itinerary;

/**
 * An inspiration (operator overlay) stored for an itinerary or logged in on its own; its
 * sections are the overlay rows. The header title of the network data ("OPERATOR - CODE") is
 * kept as the reference code, since stored inspirations are looked up by it.
 */
@DatabaseTable(tableName = "inspiration")
public class Inspiration implements Entity {

    /**
     * With allowGeneratedIdInsert, a nonzero id that is already set is inserted as is, and only 0
     * makes the database assign one.
     */
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    /**
     * Filled from the overlay's header title by applyNetworkData.
     */
    @DatabaseField(columnName = "referenceCode")
    private String referenceCode;

    @DatabaseField
    private String label;

    /**
     * Never touched by applyNetworkData, so a value set through setMenuLabel survives a network
     * update.
     */
    @DatabaseField
    private String menuLabel;

    @DatabaseField
    private String operatorCode;

    @DatabaseField
    private String operatorLogo;

    /**
     * A boxed Long, so a missing value stays null instead of becoming 0.
     */
    @DatabaseField
    private Long operatorLogoLastUpdate;

    @DatabaseField
    private String contactEmail;

    @DatabaseField
    private String contactPhoneNumber;

    /**
     * Time the user logged in; notifications created before it are not shown.
     */
    @DatabaseField(columnName = "loginTime", dataType = DataType.DATE_LONG)
    private Date loginTime;

    /**
     * Time the network data was last applied to this inspiration.
     */
    @DatabaseField(columnName = "updateTime", dataType = DataType.DATE_LONG)
    private Date updateTime;

    /**
     * True when the user logged in with the inspiration's own code, so it is listed on its own.
     */
    @DatabaseField(columnName = "separateInspiration")
    private boolean separateInspiration;

    /**
     * Linked by OverlayRow's inspiration field. After applyNetworkData it holds whatever
     * collection toOverlayRows returned, rather than one loaded from the database.
     */
    @ForeignCollectionField(foreignFieldName = "inspiration")
    private Collection<OverlayRow> overlayRows;

    /**
     * Filled by ORMLite from the itineraries whose mInspiration field points here.
     */
    @ForeignCollectionField(foreignFieldName = "mInspiration")
    private ForeignCollection<Itinerary> itineraries;

    /**
     * ORMLite builds rows through this no-argument constructor before it sets the fields.
     */
    public Inspiration() {
    }

    /**
     * Copies the network data, including the overlay rows with their images, onto this inspiration.
     */
    public Inspiration applyNetworkData(InspirationOverlay overlay) {
        // A null overlay id becomes 0, which lets the database generate one on insert.
        this.id = overlay.getId() != null ? overlay.getId() : 0;
        this.referenceCode = overlay.getHeaderTitle();
        this.label = overlay.getLabel();
        this.operatorCode = overlay.getOperatorCode();
        this.operatorLogo = overlay.getOperatorLogo();
        this.operatorLogoLastUpdate = overlay.getOperatorLogoLastUpdate();
        this.contactEmail = overlay.getContactEmail();
        this.contactPhoneNumber = overlay.getContactPhoneNumber();
        // Replaces the rows in memory only; nothing in this method writes them to the database.
        this.overlayRows = overlay.toOverlayRows();
        // Stamped on every apply. equals ignores it, so applying identical data twice leaves two
        // equal objects.
        this.updateTime = new Date();
        return this;
    }

    public int getId() {
        return id;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    /**
     * Setters that return this can be chained, e.g. new
     * Inspiration().setReferenceCode(code).setMenuLabel(label).
     */
    public Inspiration setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public String getMenuLabel() {
        return menuLabel;
    }

    public Inspiration setMenuLabel(String menuLabel) {
        this.menuLabel = menuLabel;
        return this;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public String getOperatorLogo() {
        return operatorLogo;
    }

    public Inspiration setOperatorLogo(String operatorLogo) {
        this.operatorLogo = operatorLogo;
        return this;
    }

    /**
     * Same as setOperatorLogo, under a second name.
     */
    public Inspiration withOperatorLogo(String operatorLogo) {
        return setOperatorLogo(operatorLogo);
    }

    public Long getOperatorLogoLastUpdate() {
        return operatorLogoLastUpdate;
    }

    public Inspiration setOperatorLogoLastUpdate(Long operatorLogoLastUpdate) {
        this.operatorLogoLastUpdate = operatorLogoLastUpdate;
        return this;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public boolean isSeparateInspiration() {
        return separateInspiration;
    }

    public void setSeparateInspiration(boolean separateInspiration) {
        this.separateInspiration = separateInspiration;
    }

    /**
     * An inspiration that came with an itinerary and was not also logged in on its own.
     */
    public boolean isItineraryBased() {
        return !separateInspiration;
    }

    /**
     * Never null; empty when the inspiration has no rows.
     */
    public Collection<OverlayRow> getOverlayRows() {
        // The empty list is new on each call and is not stored, so adding to it changes nothing
        // here.
        return overlayRows != null ? overlayRows : new ArrayList<OverlayRow>();
    }

    /**
     * Null when the inspiration was not loaded from the database.
     */
    public ForeignCollection<Itinerary> getItineraries() {
        return itineraries;
    }

    /**
     * Equal when the data the server sends (and the logo and menu label from the itinerary) is
     * the same, rows and their images included; login, update time and the separate flag are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Inspiration that = (Inspiration) o;
        // Rows are compared after sorting by id, so rows [2, 1] from the network equal rows [1, 2]
        // read from the database.
        return id == that.id
                && equal(referenceCode, that.referenceCode)
                && equal(label, that.label)
                && equal(menuLabel, that.menuLabel)
                && equal(operatorCode, that.operatorCode)
                && equal(operatorLogo, that.operatorLogo)
                && equal(operatorLogoLastUpdate, that.operatorLogoLastUpdate)
                && equal(contactEmail, that.contactEmail)
                && equal(contactPhoneNumber, that.contactPhoneNumber)
                && sortedRows().equals(that.sortedRows());
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal objects share a hash. Two
        // inspirations that differ only in their rows collide but stay unequal.
        int result = id;
        result = 31 * result + (referenceCode != null ? referenceCode.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    private List<OverlayRow> sortedRows() {
        // Copied before sorting so the stored collection keeps its own order.
        List<OverlayRow> rows = new ArrayList<>(getOverlayRows());
        Collections.sort(rows, new Comparator<OverlayRow>() {
            @Override
            public int compare(OverlayRow left, OverlayRow right) {
                return Integer.compare(left.getId(), right.getId());
            }
        });
        return rows;
    }

    /**
     * Null-safe comparison shared with OverlayRow and OverlayImageDb: two nulls are equal, while a
     * null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        // Rows, contacts and times are left out of the text.
        return "Inspiration{" +
                "id=" + id +
                ", referenceCode='" + referenceCode + '\'' +
                ", label='" + label + '\'' +
                ", separateInspiration=" + separateInspiration +
                '}';
    }
}
