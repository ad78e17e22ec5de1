/*
 * Join row linking one Brief to one Asset, which lets a brief own many assets through its eager
 * collection. Both links hold only the referenced id when loaded.
 */
package galsatia.pgs.com.galsatia.model.assets;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import galsatia.pgs.com.galsatia.model.Entity;

@DatabaseTable(tableName = "BRIEF_ASSET")
public class BriefAsset implements Entity {

    @DatabaseField(columnName = "_id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "asset_id", foreign = true)
    private Asset mAsset;

    /**
     * Brief's foreign collection names this field, so renaming it breaks that mapping.
     */
    @DatabaseField(columnName = "brief_id", foreign = true)
    private Brief mBrief;

    public void setBrief(Brief mBrief) {
        this.mBrief = mBrief;
    }

    public Asset getAsset() {
        return mAsset;
    }

    public void setAsset(Asset mAsset) {
        this.mAsset = mAsset;
    }

    @Override
    public String toString() {
        // Uses -1 to mark an unset brief or asset link.
        return "BriefAsset{" +
                "id=" + mId +
                ", briefId=" + (mBrief != null ? mBrief.getId() : -1) +
                ", assetId=" + (mAsset != null ? mAsset.getId() : -1) +
                '}';
    }
}
