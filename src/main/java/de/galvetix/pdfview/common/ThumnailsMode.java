/*
 * Thumbnail display modes; ordinals follow declaration order HIDDEN, BELOW, OVERLAY.
 */
package de.galvetix.pdfview.common;

public enum ThumnailsMode {
    HIDDEN,
    BELOW,
    OVERLAY
}
