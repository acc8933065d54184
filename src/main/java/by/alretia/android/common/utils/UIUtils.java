/*
 * Screen-size check read from the current configuration's screenLayout bits.
 */
package by.alretia.android.common.utils;

import android.content.Context;
import android.content.res.Configuration;

public class UIUtils {

    private UIUtils() {
        // util class
    }

    /**
     * True for large and xlarge screens.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits. The size constants rise from undefined through
        // xlarge, so >= LARGE covers large and xlarge.
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
