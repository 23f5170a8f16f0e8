/*
 * Draws the classic home-screen widget. For each ID given to onUpdate it builds a RemoteViews from
 * home_widget_bg and fills in the day number and the upper-cased Vietnamese month and year from
 * the device calendar. It also fills the lunar date, can-chi and status text from strings stored
 * by the Flutter side in "FlutterSharedPreferences", falling back to placeholders. onEnabled and
 * onDisabled schedule and cancel updates through WidgetManager. That schedule is shared with
 * NewHomeWidgetProvider, so it is cancelled only when neither kind is placed. Redraws come from
 * the system, from DateChangeReceiver broadcasts, or from WidgetUpdateService calling onUpdate
 * directly.
 */
package com.example.amlichvn;

import app.widget.WidgetManager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public final class HomeWidgetProvider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("HomeWidgetProvider", "onUpdate called");

        // Each ID gets its own freshly built RemoteViews and its own full update. An empty array
        // changes nothing.
        for (int appWidgetId : appWidgetIds) {
            Log.d("HomeWidgetProvider", "updateAppWidget called for widget ID: ".concat(String.valueOf(appWidgetId)));
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.home_widget_bg);

            // The date is read from the device clock in its default time zone at update time. The
            // shown day is only as current as the last update.
            Calendar calendar = Calendar.getInstance();
            String solarDayNumber = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM, yyyy", new Locale("vi", "VN"));

            // Upper-casing uses the same vi-VN locale as the formatting, so the result does not
            // depend on the device's default locale.
            String solarMonthYear = monthYearFormat.format(calendar.getTime()).toUpperCase(new Locale("vi", "VN"));

            // These placeholders appear until the Flutter side has stored a value under the
            // matching key.
            String initialLunarDate = "--/-- ÂL";
            String initialCanChi = "Can Chi";
            String initialStatus = "---SRATUS---";
            String initialSolarDay = "YYYY-MM-DD";

            // Flutter's shared_preferences plugin writes to this file and adds a "flutter." prefix
            // to every key, which is why the keys below start with "flutter.".
            SharedPreferences widgetPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

            Log.d("HomeWidgetProvider", "Attempting to load data from SharedPreferences 'FlutterSharedPreferences'");

            // Log all content of SharedPreferences for debugging
            Log.d("HomeWidgetProvider", "--- SharedPreferences Content Start ---");
            // The dump below only writes to the log and has no effect on the views.
            Map<String, ?> allPrefs = widgetPrefs.getAll();
            if (allPrefs.isEmpty()) {
                Log.d("HomeWidgetProvider", "SharedPreferences is EMPTY.");
            } else {
                for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    Log.d("HomeWidgetProvider", new StringBuilder().append("Key: ").append(key)
                            .append(", Value: ").append(value)
                            .append(" (Type: ").append(value != null ? value.getClass().getName() : null)
                            .append(")").toString());
                }
            }
            Log.d("HomeWidgetProvider", "--- SharedPreferences Content End ---");
            // --- End of debugging logs ---

            // Get data using consistent keys with single prefix
            String lunarDate = widgetPrefs.getString("flutter.widget_lunar_date", initialLunarDate);
            // getString returns its default when the key is absent, so the text falls back to the
            // placeholder. If the key holds a non-String value, getString throws
            // ClassCastException instead.
            if (lunarDate == null) {
                lunarDate = initialLunarDate;
            }
            String canChi = widgetPrefs.getString("flutter.widget_can_chi_day", initialCanChi);
            if (canChi == null) {
                canChi = initialCanChi;
            }
            String status = widgetPrefs.getString("flutter.widget_day_status", initialStatus);
            if (status == null) {
                status = initialStatus;
            }

            String solarDay = widgetPrefs.getString("flutter.widget_solar_day", initialSolarDay);
            if (solarDay == null) {
                solarDay = initialSolarDay;
            }

            Log.d("HomeWidgetProvider", "Parsed Values (single prefix attempt): " +
                    "SolarDay='" + solarDay + "', " +
                    "Lunar='" + lunarDate + "', " +
                    "CanChi='" + canChi + "', " +
                    "Status='" + status + "'");

            // The big day number and the month line come from the device calendar, not from the
            // stored solar-day string.
            remoteViews.setTextViewText(R.id.tv_widget_day_of_month, solarDayNumber);
            remoteViews.setTextViewText(R.id.tv_widget_month_year, solarMonthYear);
            remoteViews.setTextViewText(R.id.tv_lunar_date, lunarDate);
            remoteViews.setTextViewText(R.id.tv_can_chi, canChi);
            remoteViews.setTextViewText(R.id.tv_line1_status, status);

            Log.d("HomeWidgetProvider", new StringBuilder().append("Updating widget views: ")
                    .append("Date='").append(solarDayNumber).append(" ").append(solarMonthYear).append("', ")
                    .append("Lunar='").append(lunarDate).append("', ")
                    .append("CanChi='").append(canChi).append("', ")
                    .append("Status='").append(status).append("'").toString());

            // Upper-casing with Locale.ROOT lets a stored "tốt" match too. For example, "tốt"
            // becomes "TỐT" and gets bg_status_tot. Every other value, including the
            // "---SRATUS---" placeholder, gets bg_status_xau.
            String statusUpper = status.toUpperCase(Locale.ROOT);
            if ("TỐT".equals(statusUpper)) {
                remoteViews.setInt(R.id.tv_line1_status, "setBackgroundResource", R.drawable.bg_status_tot);
            } else if ("XẤU".equals(statusUpper)) {
                remoteViews.setInt(R.id.tv_line1_status, "setBackgroundResource", R.drawable.bg_status_xau);
            } else {
                remoteViews.setInt(R.id.tv_line1_status, "setBackgroundResource", R.drawable.bg_status_xau);
            }

            // The views sent here fully replace whatever this widget ID showed before.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            Log.d("HomeWidgetProvider", "Widget ID ".concat(String.valueOf(appWidgetId)) + " updated.");
        }
    }

    /**
     * The framework calls onEnabled when the first widget of this provider is placed. Scheduling
     * is also triggered if the other widget kind already did it.
     */
    @Override
    public final void onEnabled(Context context) {
        Log.d("HomeWidgetProvider", "onEnabled called");
        // Reading this field initializes WidgetUpdateService
        int marker = WidgetUpdateService.INIT_MARKER;
        WidgetManager.scheduleDailyUpdate(context);
    }

    /**
     * The framework calls onDisabled when the last widget of this provider is removed.
     */
    @Override
    public final void onDisabled(Context context) {
        Log.d("HomeWidgetProvider", "onDisabled called");
        // Reading this field initializes WidgetUpdateService
        int marker = WidgetUpdateService.INIT_MARKER;
        // The midnight alarm also refreshes the other widget kind, so it stays while any is placed.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NewHomeWidgetProvider.class)).length == 0) {
            // Cancelling happens only when the lookup above finds no new-style widget left, so the
            // new widgets keep receiving updates.
            WidgetManager.cancelWidgetUpdates(context);
        }
    }
}
