/*
 * Rectangular region on a page, stored as two corner points with a type, target and url, which the
 * PDF viewer reads through the Overlayable accessors. Each overlay needs a page, because the
 * foreign page link cannot be null.
 */
package de.galvetix.dentaurum.dentalproducts.db.entity;

import com.j256.ormlite.field.DatabaseField;

import de.galvetix.pdfview.pdf.overlay.Overlayable;

import java.io.Serializable;

public class Overlay implements Serializable, PageAware, Overlayable {
    private static final long serialVersionUID = 9029153188138368317L;

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Must be set through setPage before the overlay is created, since the column is not nullable.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Page page;

    /**
     * Text identifier from the source data, returned by getOverlayIdDescr and separate from the
     * generated id.
     */
    @DatabaseField
    public String id_descr;

    @DatabaseField
    public String type;

    /**
     * First corner of the rectangle, returned by getX1 and getY1; origin_right_x and
     * origin_right_y give the opposite corner, returned by getX2 and getY2.
     */
    @DatabaseField
    public float origin_x;
    @DatabaseField
    public float origin_y;

    @DatabaseField
    public float origin_right_x;
    @DatabaseField
    public float origin_right_y;

    @DatabaseField
    public String target;

    @DatabaseField
    public String url;

    public int getId() {
        return id;
    }

    @Override
    public Page getPage() {
        return page;
    }

    @Override
    public void setPage(Page page) {
        this.page = page;
    }

    @Override
    public float getX1() {
        return origin_x;
    }

    @Override
    public float getY1() {
        return origin_y;
    }

    @Override
    public float getX2() {
        return origin_right_x;
    }

    @Override
    public float getY2() {
        return origin_right_y;
    }

    @Override
    public String getOverlayIdDescr() {
        return id_descr;
    }
}
