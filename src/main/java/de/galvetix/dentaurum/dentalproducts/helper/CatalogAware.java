/*
 * Lets an implementer report the page number it currently shows.
 */
package de.galvetix.dentaurum.dentalproducts.helper;

public interface CatalogAware {
    int getCurrentPage();
}
