/*
 * WidgetManager is one multi-purpose class whose integer kind, fixed by the constructor used,
 * picks the branch in most instance methods: which collection to build, how lists are
 * Base64-serialized, whether profile-installer results are logged, and which preference type
 * supplies a summary. combineDeadKey also writes kind, using it to hold a pending accent between
 * key presses, so that use changes what the other methods do. The companion object holds static
 * helpers. They schedule and cancel a daily widget-refresh alarm through one matching
 * PendingIntent, ask the launcher to pin a widget, search the base and split APKs for native
 * libraries, and parse version strings.
 */
package app.widget

import storage.CollectionFactory
import storage.SafeObjectInputStream
import base.Resettable
import state.StateListener
import text.StringUtils
import compat.PinWidgetRequester
import installer.InstallerCallback
import installer.ProfileResult
import support.AlarmScheduler
import support.ZipLibraryEntry
import logging.LibraryLogger
import collection.OrderedCollection
import collection.ViewConfigurable
import core.LazyThreadSafety
import core.LazyValue
import core.Version

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.KeyCharacterMap

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.R

import com.example.amlichvn.HomeWidgetProvider
import com.example.amlichvn.NewHomeWidgetProvider
import com.example.amlichvn.WidgetUpdateService

import dev.kaovodich.amlich.MainActivity

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Implements several unrelated interfaces at once; the kind value, not the interface being called
 * through, decides which branch a method takes.
 */
class WidgetManager : CollectionFactory, InstallerCallback, Resettable, StateListener, ViewConfigurable {

    /**
     * Starts at 0. createCollection, decodeList, encodeList, logDiagnostic, logResult and
     * getSummary read it, and combineDeadKey also writes it.
     */
    var kind: Int = 0

    constructor() {
        kind = 0
    }

    /**
     * Kinds 0 to 7 map one-to-one onto the listed types, and any other value, such as 9 or -1,
     * gives a ConcurrentSkipListMap. Only the kind-0 ConcurrentHashMap rejects null keys and
     * values.
     */
    override fun createCollection(): Any {
        return when (kind) {
            0 -> ConcurrentHashMap<Any, Any>()
            1 -> TreeMap<Any?, Any?>()
            2 -> LinkedHashMap<Any?, Any?>()
            3 -> OrderedCollection<Any?>()
            4 -> TreeSet<Any?>()
            5 -> LinkedHashSet<Any?>()
            6 -> ArrayDeque<Any?>()
            7 -> ArrayList<Any?>()
            else -> ConcurrentSkipListMap<Any?, Any?>()
        }
    }

    /**
     * Reverses encodeList: Base64-decodes with the same DEFAULT flag, then reads one object
     * through SafeObjectInputStream. Kind 0 returns the list as read, or null if null was written,
     * and wraps IOException and ClassNotFoundException in RuntimeException. Other kinds keep only
     * String elements and let those exceptions escape, so ["a", 1, "b"] comes back as ["a", "b"].
     */
    fun decodeList(s: String): List<*>? {
        return when (kind) {
            0 -> {
                try {
                    return SafeObjectInputStream(ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT))).readObject() as List<*>?
                } catch (e: IOException) {
                    throw RuntimeException(e)
                } catch (e2: ClassNotFoundException) {
                    throw RuntimeException(e2)
                }
            }
            else -> {
                return (SafeObjectInputStream(ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT))).readObject() as List<*>).filterIsInstance<String>()
            }
        }
    }

    /**
     * Uses Java serialization, so every element must be Serializable or writeObject throws. Both
     * branches produce the same text, but kind 0 wraps an IOException in RuntimeException while
     * other kinds throw it as declared.
     */
    @Throws(IOException::class)
    fun encodeList(list: List<*>): String {
        // Base64.DEFAULT may put line breaks in the output. decodeList reads it back with the same
        // flag.
        return when (kind) {
            0 -> {
                try {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
                    objectOutputStream.writeObject(list)
                    // ObjectOutputStream buffers block data internally; without this flush,
                    // toByteArray could miss the last bytes and decodeList would fail to read
                    // them.
                    objectOutputStream.flush()
                    Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }
            else -> {
                val byteArrayOutputStream2 = ByteArrayOutputStream()
                val objectOutputStream2 = ObjectOutputStream(byteArrayOutputStream2)
                objectOutputStream2.writeObject(list)
                objectOutputStream2.flush()
                Base64.encodeToString(byteArrayOutputStream2.toByteArray(), Base64.DEFAULT)
            }
        }
    }

    /**
     * Uses kind as the pending dead-key accent. A key code carrying the COMBINING_ACCENT flag
     * stores its accent bits, or merges them with an accent already pending, and the code itself
     * is returned as a Char. A plain key with an accent pending is combined through getDeadChar
     * and the pending accent is then cleared. If the lookup gives 0, the plain key is returned
     * unchanged.
     */
    fun combineDeadKey(i: Int): Char {
        var cMapLookupFallback: Char = i.toChar()
        if (i and KeyCharacterMap.COMBINING_ACCENT != 0) {
            val i2 = i and KeyCharacterMap.COMBINING_ACCENT_MASK
            val combiningKey = this.kind
            // getDeadChar yields 0 when the two accents do not combine, so a failed merge leaves
            // no accent pending.
            this.kind = if (combiningKey != 0) {
                KeyCharacterMap.getDeadChar(combiningKey, i2)
            } else {
                i2
            }
        } else {
            val combiningKey2 = this.kind
            if (combiningKey2 != 0) {
                val cLookupResult = KeyCharacterMap.getDeadChar(combiningKey2, i)
                if (cLookupResult > 0) {
                    cMapLookupFallback = cLookupResult.toChar()
                }
                this.kind = 0
            }
        }
        return cMapLookupFallback
    }

    /**
     * Kind 12 stays silent; any other kind writes one debug line.
     */
    override fun logDiagnostic() {
        when (this.kind) {
            12 -> {}
            else -> {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
            }
        }
    }

    /**
     * Kind 12 suppresses all output. Codes missing from the table, such as 0 or 9, leave message
     * empty and still log an empty debug line.
     */
    override fun logResult(resultCode: Int, detail: Any?) {
        when (this.kind) {
            12 -> {}
            else -> {
                var message = ""
                when (resultCode) {
                    1 -> {
                        message = "RESULT_INSTALL_SUCCESS"
                    }
                    2 -> {
                        message = "RESULT_ALREADY_INSTALLED"
                    }
                    3 -> {
                        message = "RESULT_UNSUPPORTED_ART_VERSION"
                    }
                    4 -> {
                        message = "RESULT_NOT_WRITABLE"
                    }
                    5 -> {
                        message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    }
                    6 -> {
                        message = "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    }
                    7 -> {
                        message = "RESULT_IO_EXCEPTION"
                    }
                    8 -> {
                        message = "RESULT_PARSE_EXCEPTION"
                    }
                    10 -> {
                        message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    }
                    11 -> {
                        message = "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    }
                }
                // Only codes 6, 7 and 8 go to the error log. There detail is cast to Throwable, so
                // it must be a Throwable or null, or the cast throws ClassCastException.
                if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    Log.e("ProfileInstaller", message, detail as Throwable?)
                }
            }
        }
    }

    override fun onResultChanged(profileResult: ProfileResult?, changed: Boolean) {
    }

    /**
     * Reports false for every input, null included.
     */
    override fun isSupported(profileResult: ProfileResult?): Boolean {
        return false
    }

    /**
     * Kind 10 reads the preference as an EditTextPreference and any other kind as a
     * ListPreference. A preference of the other type throws ClassCastException. Null or empty text
     * or entry falls back to the not_set string.
     */
    fun getSummary(preference: Preference): CharSequence? {
        return when (this.kind) {
            10 -> {
                val editTextPreference = preference as EditTextPreference
                if (!TextUtils.isEmpty(editTextPreference.text)) {
                    editTextPreference.text
                } else {
                    editTextPreference.context.getString(R.string.not_set)
                }
            }
            else -> {
                val listPreference = preference as ListPreference
                if (!TextUtils.isEmpty(listPreference.entry)) {
                    listPreference.entry
                } else {
                    listPreference.context.getString(R.string.not_set)
                }
            }
        }
    }

    fun setPrimaryFlag(flag: Boolean) {
    }

    fun setSecondaryFlag(flag: Boolean) {
    }

    /**
     * Stores kind exactly as given with no range check, unlike the two-argument constructor.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * For example, WidgetManager(20, 0) keeps 20, while WidgetManager(12, 0) ends with kind 4. So
     * this constructor never yields kind 10 or 12, and its instances never take the quiet logging
     * branch or the EditTextPreference summary.
     */
    constructor(kind: Int, variant: Int) {
        // Kinds outside 6..9 and 15..26 fall back to 4
        this.kind = when (kind) {
            6, 7, 8, 9 -> kind
            in 15..26 -> kind
            else -> 4
        }
    }

    companion object {

        @JvmField
        var instance: WidgetManager? = null

        @JvmField
        var otherInstance: WidgetManager? = null

        /**
         * Null is ignored and an IOException from close is swallowed; any other exception still
         * propagates.
         */
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (ignored: IOException) {
                }
            }
        }
        /**
         * A name already shaped like lib*.so is returned as is. Otherwise System.mapLibraryName
         * adds the platform prefix and suffix, so "foo" becomes "libfoo.so" on Android. A null
         * argument throws NullPointerException at the !! check.
         */
        fun toLibraryFileName(str: String?): String? {
            return if (str!!.startsWith("lib") && str.endsWith(".so")) {
                str
            } else {
                System.mapLibraryName(str)
            }
        }
        /**
         * Checks.checkParameter runs on verificationMode before the LazyValue is built, and
         * LazyThreadSafety.INSTANCE is passed as its third argument.
         */
        fun createLazy(value: Any, verificationMode: Int): LazyValue<Any?> {
            Checks.checkParameter(verificationMode, "verificationMode")
            return LazyValue<Any?>(
                value,
                verificationMode,
                LazyThreadSafety.INSTANCE
            )
        }

        /**
         * Null or blank input returns null before any matching. "1.2.3" gives Version(1, 2, 3, "")
         * and "1.2.3-beta" gives suffix "beta". A numeric part beyond Int range makes toInt throw
         * NumberFormatException.
         */
        fun parseVersion(version: String?): Version? {
            var suffix: String? = null
            if (version == null || StringUtils.isBlank(version)) {
                return null
            }
            // Only the suffix group is optional, so all three numbers are required and "1.2" or
            // "1" fails the match and returns null.
            val matcher =
                Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version)
            if (!matcher.matches()) {
                return null
            }
            val majorGroup = matcher.group(1)
            if (majorGroup == null) {
                return null
            }
            val major = majorGroup.toInt()
            val minorGroup = matcher.group(2)
            if (minorGroup != null) {
                val minor = minorGroup.toInt()
                val patchGroup = matcher.group(3)
                return if (patchGroup != null) {
                    val patch = patchGroup.toInt()
                    val suffixGroup = matcher.group(4)
                    if (suffixGroup == null) {
                        suffix = ""
                    } else {
                        suffix = suffixGroup
                    }
                    Version(major, minor, patch, suffix)
                } else {
                    null
                }
            }
            return null
        }

        /**
         * Walks the APKs in getApkPaths order, base first. For each one it searches
         * lib/<abi>/<fileName>, trying ABIs in the order given, so an earlier ABI wins within an
         * APK. An earlier APK wins over a later one even if it only has a later ABI. Returns null
         * when nothing matches.
         */
        fun findNativeLibrary(
            context: Context,
            supportedAbis: Array<String>,
            fileName: String,
            logger: LibraryLogger
        ): ZipLibraryEntry? {
            val apkPaths: Array<String> =
                getApkPaths(context)
            val length = apkPaths.size
            var i = 0
            while (i < length) {
                val apkPath: String = apkPaths.get(i)
                var zipFile: ZipFile? = null
                var i2 = 0
                // Up to five attempts to open the APK
                while (i2 < 5 && zipFile == null) {
                    i2++
                    try {
                        zipFile = ZipFile(
                            File(apkPath),
                            ZipFile.OPEN_READ
                        )
                    } catch (e: IOException) {
                    }
                }
                // An APK that fails all five opens is skipped without any log line.
                if (zipFile != null) {
                    var i3 = 0
                    while (i3 < 5) {
                        val length2: Int = supportedAbis.size
                        var i4 = 0
                        while (i4 < length2) {
                            val abi: String = supportedAbis[i4]
                            val entryName =
                                StringBuilder().append("lib")
                                    .append(File.separatorChar)
                                    .append(abi)
                                    .append(File.separatorChar)
                                    .append(fileName)
                                    .toString()
                            LibraryLogger.log("Looking for %s in APK %s...", entryName, apkPath)
                            val entry: ZipEntry? = zipFile.getEntry(entryName)
                            if (entry != null) {
                                // The ZipFile is returned still open because the entry is read
                                // through it, so the caller becomes responsible for closing it.
                                return ZipLibraryEntry(
                                    7,
                                    zipFile,
                                    entry
                                )
                            }
                            i4++
                        }
                        i3++
                    }
                    // Reached only when no ABI matched in this APK, so nothing handed out still
                    // uses this zip.
                    closeQuietly(
                        zipFile
                    )
                }
                i++
            }
            return null
        }

        /**
         * Builds the same Intent as scheduleDailyUpdate: same service class, same action, request
         * code 0. AlarmManager matches PendingIntents by these, so cancel removes the alarm that
         * scheduleDailyUpdate set.
         */
        @JvmStatic
        fun cancelWidgetUpdates(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager;
            val intent = Intent(context, WidgetUpdateService::class.java)
            intent.setAction("com.example.amlichvn.UPDATE_WIDGETS");
            alarmManager.cancel(
                PendingIntent.getService(
                    context,
                    0,
                    intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                )
            );
            Log.d("WidgetUpdateService", "Cancelled widget update alarms");
        }

        /**
         * Returns the ABI directory names that hold fileName in any APK. For example, entries
         * lib/arm64-v8a/libx.so and lib/x86/libx.so with fileName libx.so give those two ABIs. The
         * HashSet removes repeats across APKs, and the array order is unspecified. Each APK gets
         * one open attempt, unlike findNativeLibrary.
         */
        fun listNativeLibraryNames(context: Context, fileName: String): Array<String> {
            val pattern =
                Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + fileName)
            val hashSet = HashSet<String>()
            for (apkPath in getApkPaths(context)) {
                var zipFile: ZipFile? = null
                try {
                    zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                }
                if (zipFile != null) {
                    val entries = zipFile.entries()
                    while (entries.hasMoreElements()) {
                        val matcher = pattern.matcher(entries.nextElement().name)
                        if (matcher.matches()) {
                            hashSet.add(matcher.group(1))
                        }
                    }
                    closeQuietly(zipFile)
                }
            }
            return hashSet.toTypedArray<String>()
        }

        /**
         * Returns false when the launcher cannot pin widgets, when type is neither "classic" nor
         * "new", or when any exception is thrown. Otherwise it returns what PinWidgetRequester
         * reports.
         */
        fun requestPinWidget(activity: MainActivity, type: String): Boolean {
            Log.d("WidgetManager", "requestPinWidget called with type: $type");
            val appWidgetManager = AppWidgetManager.getInstance(activity);
            if (!appWidgetManager.isRequestPinAppWidgetSupported) {
                Log.w("WidgetManager", "Launcher kh\u00f4ng h\u1ed7 tr\u1ee3 pin widget");
                return false
            }
            return try {
                val component = when (type) {
                    "classic" -> {
                        ComponentName(activity, HomeWidgetProvider::class.java);
                    }
                    "new" -> {
                        ComponentName(activity, NewHomeWidgetProvider::class.java);
                    }
                    else -> {
                        Log.e("WidgetManager", "Loại widget không hợp lệ: $type");
                        // This return leaves the whole function, not only the when, so no pin
                        // request is made for an unknown type.
                        return false
                    }
                }
                Log.d("WidgetManager", "Using ComponentName: ${component.className}");
                val intent = Intent(activity, MainActivity::class.java)
                // A PendingIntent that opens MainActivity is handed to PinWidgetRequester along
                // with the component.
                val pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                Log.d("WidgetManager", "Requesting pin widget...");
                val success = PinWidgetRequester.requestPinAppWidget(appWidgetManager, component, pendingIntent)
                Log.d("WidgetManager", "Request pin widget $type: $success");
                success
            } catch (e: Exception) {
                Log.e("WidgetManager", "Lỗi khi pin widget: ${e.message}", e);
                false
            }
        }

        /**
         * Targets the next local midnight. The PendingIntent uses the same request code and action
         * each time and FLAG_UPDATE_CURRENT, so repeat calls reuse one PendingIntent, and
         * cancelWidgetUpdates can match it.
         */
        @JvmStatic
        fun scheduleDailyUpdate(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager;
            val intent = Intent(context, WidgetUpdateService::class.java)
            intent.setAction("com.example.amlichvn.UPDATE_WIDGETS");
            val pendingIntent = PendingIntent.getService(
                context,
                0,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Clearing the hour, minute, second and millisecond gives today's local midnight. At
            // 14:30 that moment is already past, so one more day moves it to tomorrow's 00:00. The
            // <= check also pushes an exact-midnight call to the next day.
            val calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            Log.d("WidgetUpdateService", "Scheduling daily widget update at: ${calendar.time}");
            // Any exception while scheduling is logged and swallowed, so the caller gets no sign
            // that no alarm was set.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and up the time is handed to AlarmScheduler.scheduleExact; the
                    // repeating alarm is used only on older versions.
                    AlarmScheduler.scheduleExact(
                        alarmManager,
                        calendar.timeInMillis,
                        pendingIntent
                    )
                } else {
                    // The alarm repeats every 24 hours from the first midnight.
                    alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        AlarmManager.INTERVAL_DAY,
                        pendingIntent
                    )
                }
            } catch (e: Exception) {
                Log.e("WidgetUpdateService", "Failed to schedule widget updates: ${e.message}", e);
            }
        }

        /**
         * Acts only when the activity is a LifecycleOwner whose lifecycle is a LifecycleRegistry;
         * otherwise the event is dropped with no effect.
         */
        fun dispatchLifecycleEvent(activity: Activity, event: Lifecycle.Event) {
            if (activity is LifecycleOwner) {
                val lifecycle = activity.lifecycle
                if (lifecycle is LifecycleRegistry) {
                    lifecycle.handleLifecycleEvent(event)
                }
            }
        }

        /**
         * Puts the base sourceDir first, then splitSourceDirs in their order. A base plus two
         * splits gives three paths with the base at index 0. A null or empty split list gives a
         * one-element array. Both native-library searches rely on this order.
         */
        fun getApkPaths(context: Context): Array<String> {
            val applicationInfo: ApplicationInfo = context.getApplicationInfo()
            val strArr: Array<String>? = applicationInfo.splitSourceDirs
            if (strArr.isNullOrEmpty()) {
                return arrayOf<String>(applicationInfo.sourceDir)
            }
            // The "" placeholders are all overwritten: index 0 by the base path and 1..size by the
            // arraycopy.
            val strArr2 = Array(strArr.size + 1) { "" }
            strArr2[0] = applicationInfo.sourceDir
            System.arraycopy(
                strArr,
                0,
                strArr2,
                1,
                strArr.size
            )
            return strArr2
        }
    }
}
