package de.galvetix.pdfview.pdf;

import android.graphics.Bitmap;

/**
 * PageLoader sizes every page from the single getWidth() and getHeight() values, so all pages are
 * treated as sharing one aspect ratio.
 */
public interface PdfCatalog {
    /**
     * Returns count of pages in the pdf document
     */
    int getPageCount();

    /**
     * Renders single pdf page
     */
    Bitmap renderPage(int pageNumber, int width, int height);

    /**
     * Renders two pdf pages in one image
     */
    Bitmap renderDoublePage(int leftPageNumber, int rightPageNumber, int width, int height);

    /**
     * Returns height of pdf page
     */
    int getHeight();

    /**
     * Returns width of pdf page
     */
    int getWidth();

    /**
     * Closes pdf
     */
    void destroy();

}
