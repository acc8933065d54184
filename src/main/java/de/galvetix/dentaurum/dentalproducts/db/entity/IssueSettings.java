/*
 * Per-issue display and link settings: border and fill colours, deep-link prefix and suffix, and
 * the toolbar buttons linked back to this row.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class IssueSettings implements Serializable, by.alretia.android.common.db.Entity {
    private static final long serialVersionUID = -528801218881826758L;

    /**
     * Generated on insert; each Issue points at this id through its non-null settings link.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public String borderColor;

    @DatabaseField
    public String fillColor;

    @DatabaseField
    public String deeplinkPrefix;

    @DatabaseField
    public String deeplinkSuffix;

    // Toolbar buttons
    @ForeignCollectionField
    private transient ForeignCollection<ToolbarButton> toolbarButtons;

    /**
     * Loaded by ORMLite from rows that refer to this settings id; null on a deserialized copy
     * because the field is transient.
     */
    public ForeignCollection<ToolbarButton> getToolbarButtons() {
        return toolbarButtons;
    }

    public int getId() {
        return id;
    }
}
