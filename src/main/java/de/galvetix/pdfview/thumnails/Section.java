/*
 * Describes one titled, colored group of thumbnails and the number of thumbnails it holds.
 */
package de.galvetix.pdfview.thumnails;

public interface Section {
	public String getTitle();

	public int getColor();

	public int getThumbnailCount();
}
