/*
 * Shared string constants: directory and file-name parts for stored catalogs, a store link prefix,
 * login and password values, and the keys of Intent extras passed between screens.
 */
package de.galvetix.dentaurum.dentalproducts.kiosk;

public class Constants {

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private Constants() {
    }

    public static final String BROWSER_CATALOG_STATE = "BrowserCatalogState";

    public static final String CATALOGS_DIR = "dentaurum";
    public static final String RESOURCE_DIR = "res";
    public static final String THUMBS_DIR = "thumbs";
    /**
     * Zero-padded four-digit thumbnail name; for example, 7 formats to "0007.png", and numbers
     * above 9999 keep all their digits, so 12345 gives "12345.png".
     */
    public static final String THUMBS_FILENAME_PATTERN = "%04d.png";

    /**
     * Ends at the "id=" query parameter, so an application id has to be appended to form a full
     * link.
     */
    public static final String LINK_RATE_APP = "https://play.google.com/store/apps/details?id=";

    public static final String LOGIN = "YOUR_LOGIN";
    public static final String PASSWORD = "YOUR_PASSWORD";

    /**
     * Keys for Intent extras; the sender and the receiver must use the same constant for a value
     * to arrive.
     */
    public static class Extras {
        public static final String TITLE = "de.galvetix.dentaurum.dentalproducts.Extras.TITLE";
        public static final String ISSUE = "de.galvetix.dentaurum.dentalproducts.Extras.ISSUE";
        public static final String ISSUE_META_EXTERNAL_ID = "de.galvetix.dentaurum.dentalproducts.Extras.ISSUE_META_EXTERNAL_ID";
        public static final String PAGE_NUMBER = "de.galvetix.dentaurum.dentalproducts.Extras.PAGE_NUMBER";
        public static final String EDIT_MODE = "de.galvetix.dentaurum.dentalproducts.Extras.EDIT_MODE";
        public static final String HTML_PAGE = "de.galvetix.dentaurum.dentalproducts.Extras.HTML_PAGE";
        public static final String WEB_LINK = "de.galvetix.dentaurum.dentalproducts.Extras.WEB_LINK";
        public static final String VIDEO_PATH = "de.galvetix.pz.Extra.VIDEO_PATH";
    }

}
