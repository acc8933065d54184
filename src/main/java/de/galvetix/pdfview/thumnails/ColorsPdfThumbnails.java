/*
 * A thumbnail source that also gives a color for each PDF page index; PdfView requires it for the
 * COLOR type.
 */
package de.galvetix.pdfview.thumnails;

public interface ColorsPdfThumbnails extends PdfThumbnails {
	public int getColorByPdfPageIndex(int pdfPageIndex);
}
