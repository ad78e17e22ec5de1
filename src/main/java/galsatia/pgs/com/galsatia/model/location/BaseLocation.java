/*
 * Base class for ORMLite-mapped locations, supplying an "_id" key and nullable latitude and
 * longitude columns that subclasses inherit in their own tables.
 */
package galsatia.pgs.com.galsatia.model.location;

import com.j256.ormlite.field.DatabaseField;

import galsatia.pgs.com.galsatia.model.Entity;

/**
 * POJO used as basis for Poi and Location models: database id and coordinates.
 */
public abstract class BaseLocation implements Entity {

    /**
     * allowGeneratedIdInsert lets a caller-set id be inserted as is, while a null id is generated
     * by the database.
     */
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    protected Integer id;

    @DatabaseField
    protected Double latitude;

    @DatabaseField
    protected Double longitude;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
