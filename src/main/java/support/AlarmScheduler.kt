/*
 * Wraps one AlarmManager call so callers set a wall-clock alarm that wakes the device at an exact
 * time, even while it idles.
 */
package support

import android.app.AlarmManager
import android.app.PendingIntent

object AlarmScheduler {
    /** An exact RTC_WAKEUP alarm that also fires while the device idles (API 23+). */
    @JvmStatic
    fun scheduleExact(alarmManager: AlarmManager, triggerAtMillis: Long, operation: PendingIntent) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
    }
}
