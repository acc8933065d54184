/*
 * Two page-scaling modes; FIT_WIDTH is the configured default.
 */
package de.galvetix.pdfview.common;

public enum PageScaleType {
    FIT_CENTER,
    FIT_WIDTH
}
