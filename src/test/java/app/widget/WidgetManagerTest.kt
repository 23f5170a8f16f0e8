/*
 * Exercises WidgetManager under Robolectric. One constructor argument selects a kind, and each
 * test checks how that kind behaves as a collection factory, list codec, dead-key composer,
 * installer logger and preference summarizer. Other tests cover its static helpers for versions,
 * APK native-library lookup, quiet closing and lazy values. Logs are read back through ShadowLog,
 * and the APKs are real zip files written to a temporary folder.
 */
package app.widget

import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import collection.OrderedCollection
import core.LazyThreadSafety
import core.Version
import logging.LibraryLogger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InvalidClassException
import java.util.Date
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class WidgetManagerTest {
    /**
     * A fresh directory for each test, removed afterwards, so the zip files one test writes never
     * reach another.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The Robolectric application, used as the context for preferences and for APK paths.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun createCollectionGivesTheKindAskedForAndKindThreeKeepsInsertionOrder() {
        assertTrue(WidgetManager(0).createCollection() is ConcurrentHashMap<*, *>)
        assertTrue(WidgetManager(1).createCollection() is TreeMap<*, *>)
        // A kind without its own case, such as 42, is expected to fall through to a
        // ConcurrentSkipListMap.
        assertTrue(WidgetManager(42).createCollection() is ConcurrentSkipListMap<*, *>)
        @Suppress("UNCHECKED_CAST")
        val ordered = WidgetManager(3).createCollection() as OrderedCollection<String>
        // Adding b, c, a and reading back b, c, a proves that add order is kept rather than sorted
        // order.
        ordered.addAll(listOf("b", "c", "a"))
        assertEquals(listOf("b", "c", "a"), ordered.toList())
    }

    @Test
    fun listsRoundTripThroughBase64AndOnlyPlainValuesAreRead() {
        // Mixed String, Integer, Long and Double values must come back equal and keep their boxed
        // types, since 1 and 1L are not equal.
        val stored = WidgetManager(0).encodeList(arrayListOf("a", 1, 2L, 3.5))
        assertEquals(listOf("a", 1, 2L, 3.5), WidgetManager(0).decodeList(stored))
        assertEquals(listOf("a"), WidgetManager(1).decodeList(stored))
        // listOf with several elements is backed by java.util.Arrays.asList, whose class must be
        // on the reader's allow list for this round trip.
        assertEquals(listOf("x", "y"), WidgetManager(1).decodeList(WidgetManager(1).encodeList(listOf("x", "y"))))

        // A Date is outside the plain-value allow list, so reading this list must be refused.
        val unsafe = WidgetManager(0).encodeList(arrayListOf<Any>("a", Date()))
        // Kind 0 reports the refusal as the cause of a RuntimeException, while kind 1 throws the
        // InvalidClassException itself.
        assertTrue(assertThrows(RuntimeException::class.java) { WidgetManager(0).decodeList(unsafe) }.cause is InvalidClassException)
        assertThrows(InvalidClassException::class.java) { WidgetManager(1).decodeList(unsafe) }
    }

    @Test
    fun deadKeyAccentComposesWithTheNextCharacterOnce() {
        // Setting the sign bit marks the code point as a dead accent, as
        // KeyCharacterMap.COMBINING_ACCENT does; the low bits hold the accent character.
        val acute = Int.MIN_VALUE or '´'.code
        val keys = WidgetManager()
        // A dead key returns its accent alone and is held until the next key.
        assertEquals('´', keys.combineDeadKey(acute))
        assertEquals('é', keys.combineDeadKey('e'.code))
        // The accent was used up by é, so a second e comes out plain.
        assertEquals('e', keys.combineDeadKey('e'.code))

        // Two dead keys in a row still leave one pending accent, which then composes with the next
        // e.
        keys.combineDeadKey(acute)
        keys.combineDeadKey(acute)
        assertEquals('é', keys.combineDeadKey('e'.code))
        // An accent with no composed form for q yields a plain q and is dropped, as the plain e
        // that follows shows.
        keys.combineDeadKey(acute)
        assertEquals('q', keys.combineDeadKey('q'.code))
        assertEquals('e', keys.combineDeadKey('e'.code))
    }

    @Test
    fun installerResultsAreLoggedByCodeAndKindTwelveIsSilent() {
        val cause = IOException("disk")
        // Kind 12 writes nothing for either call; this is checked before any other kind logs.
        WidgetManager(12).logDiagnostic()
        WidgetManager(12).logResult(7, cause)
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty())

        val installer = WidgetManager()
        installer.logDiagnostic()
        // Codes become message names: 1 and 7 have names, while 9 logs an empty message.
        installer.logResult(1, null)
        installer.logResult(7, cause)
        installer.logResult(9, null)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(listOf("DIAGNOSTIC_PROFILE_IS_COMPRESSED", "RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", ""), logs.map { it.msg })
        // The IO failure is logged at ERROR, with the detail attached as its throwable.
        assertEquals(Log.ERROR, logs[2].type)
        assertSame(cause, logs[2].throwable)
        // For code 6 the detail is expected to be a Throwable; passing a String makes the call
        // throw ClassCastException.
        assertThrows(ClassCastException::class.java) { installer.logResult(6, "not a throwable") }
        // A null profile result is reported as unsupported.
        assertFalse(installer.isSupported(null))
    }

    @Test
    fun preferenceSummaryShowsTheValueOrNotSet() {
        // Kind 10 summarizes EditTextPreference text and kind 0 a ListPreference's chosen entry;
        // with no value, both show Not set.
        assertEquals("Not set", WidgetManager(10).getSummary(EditTextPreference(context)))
        assertEquals("Not set", WidgetManager(0).getSummary(ListPreference(context)))
        assertEquals("Hà Nội", WidgetManager(10).getSummary(EditTextPreference(context).apply { text = "Hà Nội" }))
        // The summary is the entry label Một, not the stored value 1.
        val list = ListPreference(context).apply { entries = arrayOf("Một"); entryValues = arrayOf("1"); value = "1" }
        assertEquals("Một", WidgetManager(0).getSummary(list))
        assertThrows(ClassCastException::class.java) { WidgetManager(10).getSummary(ListPreference(context)) }
    }

    @Test
    fun versionsParseAsTheirCommentSays() {
        // A dash separates the suffix, and without one the suffix is empty; fewer than three
        // parts, blank input or null all give null.
        assertEquals(Version(1, 2, 3, "beta"), WidgetManager.parseVersion("1.2.3-beta"))
        assertEquals(Version(1, 2, 3, ""), WidgetManager.parseVersion("1.2.3"))
        assertNull(WidgetManager.parseVersion("1.2"))
        assertNull(WidgetManager.parseVersion(" "))
        assertNull(WidgetManager.parseVersion(null))
        // Eleven digits exceed Int.MAX_VALUE (2147483647), so a part too large for Int throws
        // instead of returning null.
        assertThrows(NumberFormatException::class.java) { WidgetManager.parseVersion("99999999999.0.0") }
    }

    /**
     * Writes a zip whose named entries carry no data and returns its path.
     */
    private fun apk(name: String, vararg entries: String): String {
        val file = File(folder.root, name)
        ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.closeEntry() } }
        return file.path
    }

    @Test
    fun nativeLibrariesAreFoundInTheBaseAndSplitApks() {
        // Robolectric's ApplicationInfo is edited in place, so the helpers read these paths from
        // the same context.
        val info = context.applicationInfo
        info.sourceDir = apk("base.apk", "lib/x86_64/libbar.so")
        info.splitSourceDirs = null
        // With no splits, only the base APK is listed; with splits, they follow the base in their
        // given order.
        assertArrayEquals(arrayOf(info.sourceDir), WidgetManager.getApkPaths(context))
        val split = apk("split.apk", "lib/arm64-v8a/libfoo.so", "lib/x86_64/libfoo.so")
        info.splitSourceDirs = arrayOf(split)
        assertArrayEquals(arrayOf(info.sourceDir, split), WidgetManager.getApkPaths(context))

        // ABIs are tried in the order given, so x86_64 comes first and the split's
        // lib/x86_64/libfoo.so is chosen over its arm64-v8a copy; the base APK holds no libfoo.so.
        val found = WidgetManager.findNativeLibrary(context, arrayOf("x86_64", "arm64-v8a"), "libfoo.so", LibraryLogger())!!
        // use closes the entry's ZipFile when the block ends.
        found.use { assertEquals(split, it.zipFile.name); assertEquals("lib/x86_64/libfoo.so", it.entry.name) }
        // A closed ZipFile throws IllegalStateException from entries(), which shows that close()
        // reached it.
        assertThrows(IllegalStateException::class.java) { found.zipFile.entries() }
        // Each probe is logged with the entry path it looks for and the APK it searches.
        assertTrue(ShadowLog.getLogsForTag("LibraryLogger").any { it.msg == "Looking for lib/x86_64/libfoo.so in APK $split..." })
        assertNull(WidgetManager.findNativeLibrary(context, arrayOf("x86_64"), "libnone.so", LibraryLogger()))
        // Every ABI directory holding the file, across base and splits, is listed; order is not
        // checked.
        assertEquals(setOf("arm64-v8a", "x86_64"), WidgetManager.listNativeLibraryNames(context, "libfoo.so").toSet())
        val apks = setOf(File(info.sourceDir).canonicalPath, File(split).canonicalPath)
        // Counts this process's open descriptors that resolve to either APK; zero means every
        // ZipFile opened by the lookups was closed. This relies on the Linux /proc layout.
        assertEquals(0, File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath }.getOrNull() in apks })

        // A missing APK gives null and an empty list rather than an exception.
        info.sourceDir = File(folder.root, "missing.apk").path
        info.splitSourceDirs = null
        assertNull(WidgetManager.findNativeLibrary(context, arrayOf("x86_64"), "libbar.so", LibraryLogger()))
        assertEquals(0, WidgetManager.listNativeLibraryNames(context, "libbar.so").size)
    }

    @Test
    fun libraryNamesMapToFilesAndClosingIsQuiet() {
        // A bare name gains the lib prefix and .so suffix; a full file name passes unchanged.
        assertEquals("libfoo.so", WidgetManager.toLibraryFileName("foo"))
        assertEquals("libfoo.so", WidgetManager.toLibraryFileName("libfoo.so"))
        // Null is accepted and an IOException from close is swallowed, but other exceptions still
        // propagate.
        WidgetManager.closeQuietly(null)
        WidgetManager.closeQuietly(Closeable { throw IOException("ignored") })
        assertThrows(IllegalStateException::class.java) { WidgetManager.closeQuietly(Closeable { throw IllegalStateException() }) }
    }

    @Test
    fun lazyValueHoldsTheValueAndItsMode() {
        // The mode is kept as given, and the safety is always the single INSTANCE.
        val lazy = WidgetManager.createLazy("value", 2)
        assertEquals("value", lazy.value)
        assertEquals(2, lazy.mode)
        assertSame(LazyThreadSafety.INSTANCE, lazy.safety)
    }

    @Test
    fun functionInterfacesAreKotlinFunctions() {
        val identity: Function<*> = l_2 { it }
        assertEquals(5, (identity as l_2).k(5))
        assertTrue(Function::class.java.isAssignableFrom(w_2::class.java))
    }
}
