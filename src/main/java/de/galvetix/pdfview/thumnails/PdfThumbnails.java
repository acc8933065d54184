/*
 * Supplies thumbnail image files by page number, the thumbnail count, and the gallery background
 * color that PdfView applies.
 */
package de.galvetix.pdfview.thumnails;

import java.io.File;

public interface PdfThumbnails {
	public int getBackgroundColor();

	public int getThumbnailCount();

	public File getPageThumbnail(int pageNumber);
}
