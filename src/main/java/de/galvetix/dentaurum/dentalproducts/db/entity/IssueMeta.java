/*
 * Catalogue entry for an issue that can be downloaded: cover, preview and full archive URLs,
 * publication date, version, description and download state. IssueMetaXmlHandler fills these
 * fields from a feed and stores them through ORMLite, matching feed entries to stored rows by
 * external id. The progress tracker lives only in memory and is never persisted.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

import by.alretia.android.common.worker.ProgressTracker;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public class IssueMeta implements Entity, Serializable {

    private static final long serialVersionUID = -863998804761790797L;

    @DatabaseField
    private String coverThumbnailUrl;
    @DatabaseField
    private Date dateOfPublication;
    @DatabaseField
    private String fullZipUrl;
    @DatabaseField
    private String externalId;
    /**
     * Generated on insert and stored in the "_id" column; the feed's own identifier is kept
     * separately in externalId.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;
    /**
     * The column name comes from the field name, while the accessors drop the "is" prefix.
     */
    @DatabaseField
    private boolean isNotPurchasable;
    @DatabaseField
    private String issueVersion;
    @DatabaseField
    private String previewZipUrl;
    @DatabaseField
    private String shortDescription;
    /**
     * ORMLite stores enums by constant name by default; the feed parser sets IS_NONE on each
     * parsed entry.
     */
    @DatabaseField
    private IssueState state;
    @DatabaseField
    private String title;

    /**
     * Transient and unannotated, so neither serialization nor the database keeps it; volatile lets
     * one thread set a tracker that other threads then see without locking.
     */
    public transient volatile ProgressTracker progressTracker;

    /**
     * No-argument constructor so ORMLite can build instances when reading rows.
     */
    public IssueMeta() {
    }

    public String getCoverThumbnailUrl() {
        return coverThumbnailUrl;
    }

    public void setCoverThumbnailUrl(String coverImageUrl) {
        this.coverThumbnailUrl = coverImageUrl;
    }

    public Date getDateOfPublication() {
        return dateOfPublication;
    }

    public void setDateOfPublication(Date dateOfPublication) {
        this.dateOfPublication = dateOfPublication;
    }

    public String getFullZipUrl() {
        return fullZipUrl;
    }

    public void setFullZipUrl(String fullZipUrl) {
        this.fullZipUrl = fullZipUrl;
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Sets the feed identifier, not the database id.
     */
    public void setExternalId(String id) {
        this.externalId = id;
    }

    public boolean isNotPurchasable() {
        return isNotPurchasable;
    }

    public void setNotPurchasable(boolean isNotPurchasable) {
        this.isNotPurchasable = isNotPurchasable;
    }

    public String getIssueVersion() {
        return issueVersion;
    }

    public void setIssueVersion(String version) {
        this.issueVersion = version;
    }

    public String getPreviewZipUrl() {
        return previewZipUrl;
    }

    public void setPreviewZipUrl(String previewZipUrl) {
        this.previewZipUrl = previewZipUrl;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Overwrites the generated database id, which ORMLite uses to find the row on update or
     * delete.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public IssueState getState() {
        return state;
    }

    public void setState(IssueState state) {
        this.state = state;
    }
}
