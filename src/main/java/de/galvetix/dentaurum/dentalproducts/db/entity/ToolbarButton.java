/*
 * ORMLite table row for one toolbar button. Each row belongs to exactly one IssueSettings row
 * through a required foreign key. Being Serializable, it serializes its referenced issueSettings
 * object along with it.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.galvetix.dentaurum.dentalproducts.db.masterdata.ToolbarButtonType;

import java.io.Serializable;

/**
 * A toolbar button of the catalog screen, stored with the IssueSettings it belongs to.
 */
@DatabaseTable
public class ToolbarButton implements Serializable, by.alretia.android.common.db.Entity {
    /**
     * Fixed, so serialized instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 3174065826193748529L;

    /**
     * Assigned by the database when the row is created, and 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Stored by constant name.
     */
    @DatabaseField
    private ToolbarButtonType type;

    @DatabaseField
    private String title;

    @DatabaseField
    private String url;

    /**
     * File name of the button icon in the catalog resources.
     */
    @DatabaseField
    private String imageName;

    /**
     * Required, so setIssueSettings must be called before the row is created.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private IssueSettings issueSettings;

    public int getId() {
        return id;
    }

    public ToolbarButtonType getType() {
        return type;
    }

    public void setType(ToolbarButtonType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /**
     * There is no getter. With foreign = true and no auto-refresh, a loaded row holds an
     * IssueSettings with only its id set.
     */
    public void setIssueSettings(IssueSettings issueSettings) {
        this.issueSettings = issueSettings;
    }
}
