/*
 * Three quality levels, declared from lowest to highest.
 */
package de.galvetix.pdfview.common;

public enum ImageQuality {
    LOW,
    NORMAL,
    HIGH
}
