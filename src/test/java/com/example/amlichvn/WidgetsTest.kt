/*
 * Checks both widget kinds end to end under Robolectric. Values are stored the way the Flutter
 * side stores them, and widgets are placed through Launcher. The tests then read back the shown
 * texts, the status background, the click target, the midnight alarm, and redraws on service start
 * or clock changes. Expected day and month texts come from the test's own Calendar, so they match
 * the date the widgets draw.
 */
package com.example.amlichvn

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import dev.kaovodich.amlich.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val today = Calendar.getInstance()
    private val day = today.get(Calendar.DAY_OF_MONTH).toString()
    /**
     * Calendar.MONTH counts from 0, so one is added to get the month number the widget shows.
     */
    private val monthLine = "THÁNG ${today.get(Calendar.MONTH) + 1}, ${today.get(Calendar.YEAR)}"

    private fun store(vararg values: Pair<String, String>) {
        val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        // Each key gets the flutter. prefix of the FlutterSharedPreferences layout, and commit
        // writes synchronously before any widget reads.
        values.forEach { (key, value) -> editor.putString("flutter.$key", value) }
        editor.commit()
    }

    private fun text(id: Int, view: String) = Launcher.texts(context, id)[view]

    private fun statusBackground(id: Int) =
        shadowOf(Launcher.viewOf(context, id).findViewById<View>(R.id.tv_line1_status)!!.background).createdFromResId

    /**
     * The alarms still scheduled on Robolectric's AlarmManager; cancelled ones drop out of this
     * list.
     */
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun classicWidgetShowsTheStoredDayWithAGoodDayBackgroundInAnyLetterCase() {
        // The status is lowercase here, while the large-widget test stores Xấu, so both letter
        // cases appear across the tests.
        store("widget_lunar_date" to "15/11 ÂL", "widget_can_chi_day" to "Giáp Tý", "widget_day_status" to "tốt")
        // Two widgets are placed in one UPDATE, and each must show the same texts.
        for (id in Launcher.place(context, HomeWidgetProvider::class.java, 2)) {
            assertEquals(
                mapOf("tv_widget_day_of_month" to day, "tv_widget_month_year" to monthLine,
                    "tv_lunar_date" to "15/11 ÂL", "tv_can_chi" to "Giáp Tý", "tv_line1_status" to "tốt"),
                Launcher.texts(context, id))
            // A good status gives the bg_status_tot background.
            assertEquals(R.drawable.bg_status_tot, statusBackground(id))
        }
    }

    @Test
    fun classicWidgetShowsTheDefaultsOnABadDayBackgroundWhenNothingIsStored() {
        // No preferences are stored, so every text falls back to its default.
        val id = Launcher.place(context, HomeWidgetProvider::class.java)[0]
        assertEquals("--/-- ÂL", text(id, "tv_lunar_date"))
        assertEquals("Can Chi", text(id, "tv_can_chi"))
        assertEquals("---SRATUS---", text(id, "tv_line1_status"))
        // With no stored status, the classic widget uses the bad-day background.
        assertEquals(R.drawable.bg_status_xau, statusBackground(id))
    }

    @Test
    fun largeWidgetShowsTheStoredDayAndItsDayNumberOpensTheApp() {
        store("widget_lunar_date" to "1/12 ÂL", "widget_can_chi_day" to "Ất Sửu", "widget_day_status" to "Xấu",
            "widget_tiet_khi_current" to "Đông Chí", "widget_tiet_khi_next" to "Tiểu Hàn (còn 15 ngày)",
            "widget_should_do_1" to "Cầu an", "widget_should_do_2" to "Tế lễ",
            "widget_should_not_do_1" to "Cưới hỏi", "widget_should_not_do_2" to "Xây nhà")
        val ids = Launcher.place(context, NewHomeWidgetProvider::class.java, 2)
        // DAY_OF_WEEK runs from Calendar.SUNDAY = 1, so subtracting 1 indexes this list starting
        // at CHỦ NHẬT.
        val weekday = listOf("CHỦ NHẬT", "THỨ HAI", "THỨ BA", "THỨ TƯ", "THỨ NĂM", "THỨ SÁU", "THỨ BẢY")[
            today.get(Calendar.DAY_OF_WEEK) - 1]
        for (id in ids) {
            // The large widget decorates stored values: the can chi gains a Ngày prefix, each do
            // and don't item gains a bullet, and the status Xấu becomes the HẮC ĐẠO badge.
            assertEquals(
                mapOf("tv_new_day_of_month" to day, "tv_new_month_year" to monthLine, "tv_day_of_week" to weekday,
                    "tv_new_lunar_date" to "1/12 ÂL", "tv_new_can_chi" to "Ngày Ất Sửu", "tv_badge_tot_xau" to "HẮC ĐẠO",
                    "tv_tiet_khi_current" to "Đông Chí", "tv_tiet_khi_next" to "Tiểu Hàn (còn 15 ngày)",
                    "tv_should_do_1" to "• Cầu an", "tv_should_do_2" to "• Tế lễ",
                    "tv_should_not_do_1" to "• Cưới hỏi", "tv_should_not_do_2" to "• Xây nhà"),
                Launcher.texts(context, id))
        }
        // Clicking the second widget's day number fires its PendingIntent, and the shadow context
        // records the activity it starts.
        Launcher.viewOf(context, ids[1]).findViewById<View>(R.id.tv_new_day_of_month)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }

    @Test
    fun largeWidgetShowsAGoodDayAndSampleDetailsWhenNothingIsStored() {
        val id = Launcher.place(context, NewHomeWidgetProvider::class.java)[0]
        // With nothing stored, the badge shows the good day and the stored-value fields fall back
        // to sample texts.
        assertEquals("HOÀNG ĐẠO", text(id, "tv_badge_tot_xau"))
        assertEquals("Ngày Can Chi", text(id, "tv_new_can_chi"))
        assertEquals("Mang Chủng (còn 12 ngày)", text(id, "tv_tiet_khi_next"))
        assertEquals("• An táng", text(id, "tv_should_not_do_2"))
    }

    @Test
    fun firstWidgetSchedulesTheNextLocalMidnightRefreshAndTheLastOfBothKindsCancelsIt() {
        // Placing the first classic widgets sends ENABLED, which schedules the refresh; single()
        // also proves that two widgets do not schedule two alarms.
        Launcher.place(context, HomeWidgetProvider::class.java, 2)
        val alarm = alarms().single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.allowWhileIdle)
        // The next local midnight is the start of tomorrow in the system zone, in epoch
        // milliseconds.
        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(midnight, alarm.triggerAtTime)
        // savedIntent is the Intent inside the alarm's PendingIntent, which must target
        // WidgetUpdateService with the UPDATE_WIDGETS action.
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(WidgetUpdateService::class.java.name, intent.component!!.className)
        assertEquals("com.example.amlichvn.UPDATE_WIDGETS", intent.action)

        val lastClassicRemoved = Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, HomeWidgetProvider::class.java)
        // DISABLED for the classic kind, with no large widgets present, cancels the alarm.
        Launcher.broadcast(context, lastClassicRemoved)
        assertTrue(alarms().isEmpty())

        // The first large widgets schedule the alarm again. The classic DISABLED that follows must
        // now leave it in place, since large widgets remain, and single() shows there is no
        // duplicate.
        Launcher.place(context, NewHomeWidgetProvider::class.java, 2)
        Launcher.broadcast(context, lastClassicRemoved)
        assertEquals(midnight, alarms().single().triggerAtTime)
    }

    @Test
    fun midnightAlarmRedrawsEveryWidgetOfBothKindsThenTheServiceStops() {
        val classic = Launcher.place(context, HomeWidgetProvider::class.java, 2)
        val large = Launcher.place(context, NewHomeWidgetProvider::class.java, 2)
        // Stored after placing, so only a later redraw can show 16/11 ÂL.
        store("widget_lunar_date" to "16/11 ÂL")
        val alarmIntent = shadowOf(alarms().single().operation).savedIntent
        // Starts the service with the very intent the alarm would deliver, using flags 0 and start
        // id 1.
        val service = Robolectric.buildService(WidgetUpdateService::class.java, alarmIntent).create().startCommand(0, 1).get()
        classic.forEach { assertEquals("16/11 ÂL", text(it, "tv_lunar_date")) }
        large.forEach { assertEquals("16/11 ÂL", text(it, "tv_new_lunar_date")) }
        // After redrawing, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceStartedWithAnotherActionOnlyStops() {
        val id = Launcher.place(context, HomeWidgetProvider::class.java)[0]
        store("widget_lunar_date" to "16/11 ÂL")
        // An intent with an unknown action must neither redraw, since the default text stays, nor
        // leave the service running.
        val service = Robolectric.buildService(WidgetUpdateService::class.java, Intent("other")).create().startCommand(0, 1).get()
        assertEquals("--/-- ÂL", text(id, "tv_lunar_date"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun dateTimeAndTimeZoneChangesRedrawEveryWidgetOfBothKinds() {
        val classic = Launcher.place(context, HomeWidgetProvider::class.java, 2)
        val large = Launcher.place(context, NewHomeWidgetProvider::class.java, 2)
        // Each round stores the action name as the day's can chi, so each redraw can be told apart
        // from the one before.
        for (action in listOf(Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            store("widget_can_chi_day" to action)
            // This is an implicit broadcast, and Launcher has left the providers with empty
            // filters, so the redraw must come from another receiver.
            Launcher.broadcast(context, Intent(action))
            classic.forEach { assertEquals(action, text(it, "tv_can_chi")) }
            large.forEach { assertEquals("Ngày $action", text(it, "tv_new_can_chi")) }
        }
    }

    @Test
    fun dateChangeReceiverSendsNoUpdateForAnotherActionOrWithoutWidgets() {
        // With no widgets placed, a date change sends no broadcast.
        DateChangeReceiver().onReceive(context, Intent(Intent.ACTION_DATE_CHANGED))
        assertTrue(shadowOf(context).broadcastIntents.isEmpty())
        Launcher.place(context, HomeWidgetProvider::class.java)
        // Clears the broadcasts that place itself sent, so only those sent from here on are
        // counted.
        shadowOf(context).clearBroadcastIntents()
        DateChangeReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        // An intent with no action is ignored as well.
        DateChangeReceiver().onReceive(context, Intent())
        assertTrue(shadowOf(context).broadcastIntents.isEmpty())
    }
}
