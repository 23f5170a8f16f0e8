/*
 * Pairs an open ZipFile with one entry; close() closes the whole ZipFile, so the entry can't be
 * read afterwards.
 */
package support

import java.io.Closeable
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** A native library found in an APK. It keeps the APK's ZipFile open until the caller closes it. */
class ZipLibraryEntry(val type: Int, val zipFile: ZipFile, val entry: ZipEntry) : Closeable {
    override fun close() {
        zipFile.close()
    }
}
