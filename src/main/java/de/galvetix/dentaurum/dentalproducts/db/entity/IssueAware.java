/*
 * Lets entities that belong to an issue read and replace that issue link.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

public interface IssueAware {
    public Issue getIssue();
    public void setIssue(Issue issue);
}
