/*
 * Defines how a caller supplies the overlays that belong to one page number.
 */
package de.galvetix.pdfview.pdf.overlay;

import java.util.List;

public interface OverlayDataSource {
	List<? extends Overlayable> getOverlaysByPageNumber(int pageNumber);
}
