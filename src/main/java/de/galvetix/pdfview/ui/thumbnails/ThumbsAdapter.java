/*
 * Passes context and thumbnails straight to SectionedThumbsAdapter and overrides nothing.
 */
package de.galvetix.pdfview.ui.thumbnails;

import android.content.Context;

import de.galvetix.pdfview.thumnails.PdfThumbnails;

/**
 * Lists one thumbnail per page of plain thumbnails, laid out as the sectioned gallery does.
 */
public class ThumbsAdapter extends SectionedThumbsAdapter {

    public ThumbsAdapter(Context context, PdfThumbnails thumbnails) {
        super(context, thumbnails);
    }
}
