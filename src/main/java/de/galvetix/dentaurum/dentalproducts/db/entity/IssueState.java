package de.galvetix.dentaurum.dentalproducts.db.entity;

/**
 * Represents a state of the issue.
 */
public enum IssueState {
    /** Issue isn't loaded at all */
    IS_NONE,
    /** Issue is loaded in preview mode */
    IS_PREVIEW,
    /** Issue is loaded in full mode */
    IS_FULL,
    /** Issue is in progress of downloading */
    DOWNLOAD_IN_PROGRESS
}
