/*
 * Persists one history row per reference code with an inspiration flag. ORMLite fills the id and
 * insertTime, so callers supply only the two constructor values, and the no-arg constructor serves
 * ORMLite when it builds rows.
 */
package galsatia.pgs.com.galsatia.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "history_trip")
public class ReferenceHistory {

    @DatabaseField(columnName = "_id", allowGeneratedIdInsert = true, generatedId = true)
    private int id;

    /**
     * Unique and non-null, so the table constraint rejects storing the same code twice.
     */
    @DatabaseField(columnName = "refCode", canBeNull = false, unique = true)
    private String refCode;

    @DatabaseField(columnName = "inspiration")
    private boolean inspiration;


    /**
     * Stored as epoch milliseconds. As an ORMLite version field, the library sets it on writes.
     */
    @DatabaseField(columnName = "insertTime", dataType = DataType.DATE_LONG, version = true)
    private Date insertTime;

    public ReferenceHistory(String refCode, boolean inspiration) {
        this.refCode = refCode;
        this.inspiration = inspiration;
    }

    public ReferenceHistory() {
    }

    public boolean isInspiration() {
        return inspiration;
    }

    public String getRefCode() {
        return refCode;
    }
}
