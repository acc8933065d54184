/*
 * Holds the values of one Section. The constructor stores the title, color and thumbnail count,
 * and the getters return them as given; there are no setters, so the values stay fixed after
 * construction.
 */
package de.galvetix.pdfview.thumnails;

public class SectionImpl implements Section {
	private String title;
	private int color;
	private int thumbnailCount;

	public SectionImpl(String title, int color, int thumbnailCount) {
		this.title = title;
		this.color = color;
		this.thumbnailCount = thumbnailCount;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public int getThumbnailCount() {
		return thumbnailCount;
	}
}
