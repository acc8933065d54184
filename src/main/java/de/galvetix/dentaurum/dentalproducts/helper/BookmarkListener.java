/*
 * Callbacks for a request to edit the bookmark of a given page, or to add one.
 */
package de.galvetix.dentaurum.dentalproducts.helper;

public interface BookmarkListener {
	void onEditBookmarkClick(int page);
	void onAddBookmarkClick();
}
