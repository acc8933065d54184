/*
 * Maps toolbar button type keys from the data to enum constants.
 */
package de.galvetix.dentaurum.dentalproducts.db.masterdata;

public enum ToolbarButtonType {
    TABLE_OF_CONTENTS_TYPE("table_of_contents_type"),
    THUMBNAIL_PREVIEW_TYPE("thumbnail_preview_type"),
    FLEXIBLE_SPACE_TYPE("flexible_space_type"),
    WEBLINK_TYPE("weblink_type"),
    BOOKMARKS_TYPE("bookmarks_type");

    private String mKey;

    private ToolbarButtonType(String key) {
        mKey = key;
    }

    /**
     * Package-private, so only this package reads the raw key.
     */
    String getKey() {
        return mKey;
    }

    /**
     * Linear scan with exact, case-sensitive comparison; "weblink_type" gives WEBLINK_TYPE, but
     * "WEBLINK_TYPE", an unknown key or null all give null.
     */
    public static ToolbarButtonType fromString(String key) {
        for (ToolbarButtonType type : ToolbarButtonType.values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }
}
