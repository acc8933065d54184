/*
 * Holds mutable viewer settings in one shared object, created once and reached through
 * getInstance. The private constructor keeps other code from making a second instance. Every field
 * has a default value and a plain getter and setter, with no range checks and no synchronisation.
 * A change made by one caller is therefore seen by every later reader. MuPdfCatalog, for example,
 * reads the crop rectangle and the background colour again on each render.
 */
package de.galvetix.pdfview;

import android.graphics.Color;
import android.graphics.RectF;

import de.galvetix.pdfview.common.PageScaleType;

public class PdfViewConfiguration {

    /**
     * Built when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final PdfViewConfiguration instance = new PdfViewConfiguration();

    /**
     * Light grey as an ARGB int; MuPdfCatalog paints it into the empty half of a double page.
     */
    private int backgroundColor = Color.parseColor("#F0F0F0");



    /**
     * The setters accept any value, so keeping the minimum zoom at or below the maximum is up to
     * the caller.
     */
    private float pageMinZoom = 1f;
    private float pageMaxZoom = 2.9f;

    // Scale for double tap operation on page
    private float pageZoomForDoubleTap = 1.7f;

    // Minimum scale type for start rendering page in high resolution
    private float minPageZoomForHighQuality = 1.5f;

    // Max page image width for rendering on low scales
    private int pageMaxWidth = 1720;

    // Timeout to hide overlays (zoom, page num etc.)
    private int showOverlaysTimeout = 1500;

/**region overlays config*/
    private String overlayFillColor = "#6616285b";
    /**
     * Both overlay colours are stored as #AARRGGBB strings, unlike backgroundColor, which is
     * already an int, so readers must parse them.
     */
    private String overlayBorderColor = "#AA16285b";
/**endregion*/

    private PageScaleType pageScaleType = PageScaleType.FIT_WIDTH;

    // Preferable crop image borders (in normalized coordinates)
    private RectF cropImageRect = new RectF(0, 0, 1, 1);

    private PdfViewConfiguration(){

    }

    static public PdfViewConfiguration getInstance(){
        return instance;
    }


    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public float getPageMinZoom() {
        return pageMinZoom;
    }

    public void setPageMinZoom(float pageMinZoom) {
        this.pageMinZoom = pageMinZoom;
    }

    public float getPageMaxZoom() {
        return pageMaxZoom;
    }

    public void setPageMaxZoom(float pageMaxZoom) {
        this.pageMaxZoom = pageMaxZoom;
    }

    public float getPageZoomForDoubleTap() {
        return pageZoomForDoubleTap;
    }

    public void setPageZoomForDoubleTap(float pageZoomForDoubleTap) {
        this.pageZoomForDoubleTap = pageZoomForDoubleTap;
    }

    public float getMinPageZoomForHighQuality() {
        return minPageZoomForHighQuality;
    }

    public void setMinPageZoomForHighQuality(float minPageZoomForHighQuality) {
        this.minPageZoomForHighQuality = minPageZoomForHighQuality;
    }

    public int getPageMaxWidth() {
        return pageMaxWidth;
    }

    public void setPageMaxWidth(int pageMaxWidth) {
        this.pageMaxWidth = pageMaxWidth;
    }

    public int getShowOverlaysTimeout() {
        return showOverlaysTimeout;
    }

    public void setShowOverlaysTimeout(int showOverlaysTimeout) {
        this.showOverlaysTimeout = showOverlaysTimeout;
    }

    public String getOverlayFillColor() {
        return overlayFillColor;
    }

    public void setOverlayFillColor(String overlayFillColor) {
        this.overlayFillColor = overlayFillColor;
    }

    public String getOverlayBorderColor() {
        return overlayBorderColor;
    }

    public void setOverlayBorderColor(String overlayBorderColor) {
        this.overlayBorderColor = overlayBorderColor;
    }

    public PageScaleType getPageScaleType() {
        return pageScaleType;
    }

    public void setPageScaleType(PageScaleType pageScaleType) {
        this.pageScaleType = pageScaleType;
    }

    /**
     * Returns the stored RectF itself, so changing its fields changes the crop for every later
     * render.
     */
    public RectF getCropImageRect() {
        return cropImageRect;
    }

    /**
     * MuPdfCatalog divides by the rectangle's width and height, so right must be greater than left
     * and bottom greater than top.
     */
    public void setCropImageRect(RectF cropImageRect) {
        this.cropImageRect = cropImageRect;
    }
}
