/*
 * Lets entities placed on a page read and replace that page link.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

public interface PageAware {
    public Page getPage();
    public void setPage(Page page);
}
