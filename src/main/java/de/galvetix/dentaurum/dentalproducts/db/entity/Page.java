/*
 * Persisted PDF page of an issue that holds its number, bookmark flag and time, short and full
 * text, and the overlays placed on it.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class Page implements Serializable, IssueAware {
    private static final long serialVersionUID = -6963917302383567029L;

    /**
     * Generated id kept in the "_id" column rather than "id".
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;

    @DatabaseField
    public int number;

    /**
     * The table definition gives the column a default of false.
     */
    @DatabaseField(defaultValue = "false")
    public boolean bookmark;
    
    /**
     * Stored as epoch milliseconds in a long column instead of ORMLite's default date format.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date bookmarkDate;

    @DatabaseField
    public String text;

    @DatabaseField
    public String fullText;

    @ForeignCollectionField
    private transient ForeignCollection<Overlay> overlays;

    /**
     * Required owner issue, set through setIssue before the page is created.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Issue issue;

    public ForeignCollection<Overlay> getOverlays() {
        return overlays;
    }

    public int getId() {
        return id;
    }

    @Override
    public Issue getIssue() {
        return issue;
    }
    
    @Override
    public void setIssue(Issue issue) {
        this.issue = issue;
    }
}
