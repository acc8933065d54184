/*
 * A thumbnail source that also splits its thumbnails into sections; PdfView requires it for the
 * SECTIONED type.
 */
package de.galvetix.pdfview.thumnails;

import java.util.List;

public interface SectionedPdfThumbnails extends PdfThumbnails {
	public List<Section> getSections();
}
