/*
 * Static helpers that build log tags short enough for android.util.Log and forward errors to
 * Log.e.
 */
package by.alretia.android.common.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Longer tags are rejected by Log.isLoggable before API 24.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
        // util class
    }

    /**
     * The simple class name, cut to 23 characters.
     */
    public static String makeLogTag(Class cls) {
        String tag = cls.getSimpleName();
        // Example: a 30-character simple name keeps only its first 23 characters.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    /**
     * Forwards unchanged, so pass a tag from makeLogTag.
     */
    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
