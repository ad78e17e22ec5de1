/*
 * Stored model of one overlay section. It belongs to an Inspiration through the inspiration column
 * and owns its images through the OverlayImageDb field named overlayRow. getOverlayImageDbs hides
 * whether the images came from ORMLite or from a setter. getSortedImages and equals each work on
 * their own sorted copy of that list: by position for display and by id for comparison.
 */
package galsatia.pgs.com.galsatia.model.inspirations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import galsatia.pgs.com.galsatia.model.Entity;

/**
 * One section of an inspiration, shown as a page row of images.
 */
@DatabaseTable(tableName = "overlay_row")
public class OverlayRow implements Entity {

    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField
    private String title;

    @DatabaseField(columnName = "position")
    private int position;

    /**
     * Named by Inspiration's foreign collection. When read, it holds only the id, since auto
     * refresh is not set.
     */
    @DatabaseField(columnName = "inspiration_id", foreign = true)
    private Inspiration inspiration;

    /**
     * Either the collection ORMLite loaded or the List given to setOverlayImageDbs.
     */
    @ForeignCollectionField(foreignFieldName = "overlayRow")
    private Collection<OverlayImageDb> overlayImageDbs;

    public OverlayRow() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Inspiration getInspiration() {
        return inspiration;
    }

    public void setInspiration(Inspiration inspiration) {
        this.inspiration = inspiration;
    }

    /**
     * Never null. A row read from the database gives a copy of its stored images; a row built
     * from network data gives its own list.
     */
    public List<OverlayImageDb> getOverlayImageDbs() {
        // The empty list is kept in the field, so images added to the returned list stay with this
        // row.
        if (overlayImageDbs == null) {
            overlayImageDbs = new ArrayList<>();
        }
        // This cast is what lets a List given to the setter come back as the same object.
        if (overlayImageDbs instanceof List) {
            return (List<OverlayImageDb>) overlayImageDbs;
        }
        return new ArrayList<>(overlayImageDbs);
    }

    public void setOverlayImageDbs(List<OverlayImageDb> overlayImageDbs) {
        this.overlayImageDbs = overlayImageDbs;
    }

    /**
     * The images in ascending position order.
     */
    public List<OverlayImageDb> getSortedImages() {
        // Sorting a copy leaves the held order alone. Collections.sort is stable, so images with
        // equal positions keep their current order; e.g. positions [2, 0, 1] come back as [0, 1,
        // 2].
        List<OverlayImageDb> images = new ArrayList<>(getOverlayImageDbs());
        Collections.sort(images, new Comparator<OverlayImageDb>() {
            @Override
            public int compare(OverlayImageDb left, OverlayImageDb right) {
                return Integer.compare(left.getPosition(), right.getPosition());
            }
        });
        return images;
    }

    /**
     * Equal when id, title, position and the images (compared in id order) are the same; the
     * inspiration link is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OverlayRow that = (OverlayRow) o;
        // Images are compared through imagesById, so the order in which ORMLite or the network
        // delivered them does not matter.
        return id == that.id
                && position == that.position
                && Inspiration.equal(title, that.title)
                && imagesById().equals(that.imagesById());
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares. The images are left out, so rows that
        // differ only in their images share a hash.
        int result = id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + position;
        return result;
    }

    private List<OverlayImageDb> imagesById() {
        // Sorted by id, unlike getSortedImages; e.g. images with ids [5, 3] and [3, 5] give the
        // same list.
        List<OverlayImageDb> images = new ArrayList<>(getOverlayImageDbs());
        Collections.sort(images, new Comparator<OverlayImageDb>() {
            @Override
            public int compare(OverlayImageDb left, OverlayImageDb right) {
                return Integer.compare(left.getId(), right.getId());
            }
        });
        return images;
    }

    @Override
    public String toString() {
        return "OverlayRow{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", position=" + position +
                '}';
    }
}
