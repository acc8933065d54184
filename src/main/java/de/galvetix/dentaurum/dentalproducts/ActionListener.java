/*
 * Callbacks for a Facebook action and for opening a titled web link.
 */
package de.galvetix.dentaurum.dentalproducts;

public interface ActionListener {

	void onFacebookClick();
	void onWebLinkClick(String link, String title);

}
