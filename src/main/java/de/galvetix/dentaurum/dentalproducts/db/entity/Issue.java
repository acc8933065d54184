/*
 * Persisted issue row that owns its settings, pages and table-of-contents entries through ORMLite
 * foreign links and foreign collections. It implements the common library Entity, not the Entity
 * interface in this package.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Issue implements Serializable, by.alretia.android.common.db.Entity {
    private static final long serialVersionUID = -4641432443552604937L;

    /**
     * Generated by the database on insert, and 0 until the row is created.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public String externalId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String pdfName;
    /**
     * Non-null foreign link, so settings must be stored and assigned before this issue is created.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    /** Issue settings */
    public IssueSettings settings;

    /**
     * Both collections are transient, so Java serialization skips them and a deserialized copy
     * holds null here.
     */
    @ForeignCollectionField
    private transient ForeignCollection<TableOfContentsEntry> tableOfContents;
    @ForeignCollectionField
    private transient ForeignCollection<Page> pages;

    public ForeignCollection<TableOfContentsEntry> getTableOfContents() {
        return tableOfContents;
    }

    public ForeignCollection<Page> getPages() {
        return pages;
    }

    public int getId() {
        return id;
    }
}
