/*
 * Formats with String.format and writes at debug level under the LibraryLogger tag.
 */
package logging

import android.util.Log

/** Logs the steps of a native library lookup. */
class LibraryLogger {
    companion object {
        @JvmStatic
        fun log(format: String, vararg args: Any?) {
            Log.d("LibraryLogger", String.format(format, *args))
        }
    }
}
