/*
 * Describes one overlay as two coordinate pairs, (x1, y1) and (x2, y2), plus a descriptive id
 * string.
 */
package de.galvetix.pdfview.pdf.overlay;

public interface Overlayable {
	float getX1();

	float getY1();

	float getX2();

	float getY2();

	String getOverlayIdDescr();
}
