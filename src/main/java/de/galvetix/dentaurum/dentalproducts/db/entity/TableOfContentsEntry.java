/*
 * Table-of-contents node of an issue with a title, a target page number and a background image.
 * Entries form a tree through a nullable parent link, and the subsection collection holds the
 * children.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;

public class TableOfContentsEntry implements Serializable, IssueAware {
    private static final long serialVersionUID = -3245982355834003140L;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public String title;

    @DatabaseField
    public int pageNumber;

    /**
     * Column name that ORMLite derives for the parent foreign field, for use in queries by parent.
     */
    public static final String REF_PARENT = "parent_id";

    /**
     * A null parent marks an entry with no parent entry.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    public TableOfContentsEntry parent;

    /**
     * Not eager, so children are queried from the database when the collection is iterated, not
     * when the entry is read.
     */
    @ForeignCollectionField(eager = false)
    // all subchapters
    private transient ForeignCollection<TableOfContentsEntry> subsection;

    @DatabaseField
    public String backgroundImage;

    /**
     * Nullable here, unlike in Page, so an entry may be stored without an issue.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private Issue issue;

    public ForeignCollection<TableOfContentsEntry> getSubsection() {
        return subsection;
    }

    @Override
    public Issue getIssue() {
        return issue;
    }

    @Override
    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public int getId() {
        return id;
    }
}
