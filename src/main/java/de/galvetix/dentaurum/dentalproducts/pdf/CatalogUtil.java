/*
 * Resolves files inside the currently opened catalog and holds one shared ordered-product count.
 * init stores two static directories, for thumbnails and resources, and the getters build file
 * paths under them. All state is static, so init must run before any path lookup; until then the
 * parent directory is null and Java resolves only the bare file name.
 */
package de.galvetix.dentaurum.dentalproducts.pdf;

import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

import java.io.File;

public final class CatalogUtil {

	private static File resourceDir;
	private static File thumbnailsDir;
	private static int orderedProductCount = 0;

	public static void init(File catalogDir, String dir) {

		// catalogDir and dir are joined as strings with no separator between them, so dir must
		// carry its own leading separator if it names a subfolder.
		thumbnailsDir = new File(catalogDir + dir, Constants.THUMBS_DIR);

		resourceDir = new File(catalogDir + dir, Constants.RESOURCE_DIR);
	}

	public static File getPageThumbnail(int pageNumber) {
		// Page numbers are zero-based but thumbnail names count from 1, so page 0 is formatted
		// with 1.
		return new File(thumbnailsDir, String.format(Constants.THUMBS_FILENAME_PATTERN, pageNumber + 1));
	}

	public static File getResourceFile(String fileName) {
		return new File(resourceDir, fileName);
	}

	public static void setOrderedProductCount(int count) {
		orderedProductCount = count;
	}

	public static int getOrderedProductCount() {
		return orderedProductCount;
	}
	
	public static File getVideoFile(String videoFileName) {
		return getResourceFile("videos" + File.separator + videoFileName + ".mp4");
	}

}
