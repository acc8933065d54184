/*
 * Chooses which gallery adapter PdfView.initialize installs and which thumbnail interface it
 * expects.
 */
package de.galvetix.pdfview.thumnails;

public enum ThumbnailsType {
	SIMPLE, SECTIONED, COLOR
}
