/*
 * Contract for persisted objects that expose an integer identifier.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

public interface Entity {
    int getId();
}
