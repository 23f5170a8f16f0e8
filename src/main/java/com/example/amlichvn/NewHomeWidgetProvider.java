/*
 * Draws the larger home-screen widget. For each ID given to onUpdate it builds a RemoteViews from
 * home_widget_bg_new. From the device calendar it fills the day number, "THÁNG m, yyyy" and the
 * Vietnamese weekday. It then fills the lunar date, can-chi, a good/bad-day badge, the solar term
 * and two should-do and two should-not-do items from "FlutterSharedPreferences", with a built-in
 * default for each key. Tapping the day number opens MainActivity. onEnabled and onDisabled share
 * the WidgetManager schedule with HomeWidgetProvider, and onDisabled cancels it only when no
 * classic widget remains.
 */
package com.example.amlichvn;

import app.widget.WidgetManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import dev.kaovodich.amlich.MainActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public final class NewHomeWidgetProvider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each ID is drawn independently with its own RemoteViews. An empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            // This uses the home_widget_bg_new layout. The view IDs set below must exist in it.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.home_widget_bg_new);

            Calendar calendar = Calendar.getInstance();
            String solarDayNumber = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH counts from 0. For June, 5 + 1 = 6, giving "THÁNG 6, 2024" in 2024.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            String solarMonthYear = "THÁNG " + month + ", " + year;

            // Get day of week in Vietnamese
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            String dayOfWeekVietnamese;
            // DAY_OF_WEEK is always one of the seven Calendar constants, so each real date gets a
            // name. The default leaves an empty label.
            switch (dayOfWeek) {
                case Calendar.MONDAY:
                    dayOfWeekVietnamese = "Thứ Hai";
                    break;
                case Calendar.TUESDAY:
                    dayOfWeekVietnamese = "Thứ Ba";
                    break;
                case Calendar.WEDNESDAY:
                    dayOfWeekVietnamese = "Thứ Tư";
                    break;
                case Calendar.THURSDAY:
                    dayOfWeekVietnamese = "Thứ Năm";
                    break;
                case Calendar.FRIDAY:
                    dayOfWeekVietnamese = "Thứ Sáu";
                    break;
                case Calendar.SATURDAY:
                    dayOfWeekVietnamese = "Thứ Bảy";
                    break;
                case Calendar.SUNDAY:
                    dayOfWeekVietnamese = "Chủ Nhật";
                    break;
                default:
                    dayOfWeekVietnamese = "";
                    break;
            }
            // toUpperCase() uses the device's default locale. For example, "Thứ Hai" becomes "THỨ
            // HAI".
            dayOfWeekVietnamese = dayOfWeekVietnamese.toUpperCase();

            // Initialize with default values
            String lunarDate = "--/-- ÂL";
            String canChi = "Can Chi";
            // Unlike the classic widget, the missing-status default here is "TỐT". A widget with
            // nothing stored therefore shows the HOÀNG ĐẠO badge.
            String status = "TỐT";
            String solarDay = "YYYY-MM-DD";

            // The same Flutter preferences file as the classic widget is used, with keys carrying
            // the "flutter." prefix.
            SharedPreferences widgetPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

            Log.d("NewHomeWidget", "Loading data from SharedPreferences");

            // Log all content of SharedPreferences for debugging
            Log.d("NewHomeWidget", "--- SharedPreferences Content Start ---");
            // The dump below is only for the log and does not change what is drawn.
            Map<String, ?> allPrefs = widgetPrefs.getAll();
            if (allPrefs.isEmpty()) {
                Log.d("NewHomeWidget", "SharedPreferences is EMPTY.");
            } else {
                for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    Log.d("NewHomeWidget", new StringBuilder().append("Key: ").append(key)
                            .append(", Value: ").append(value)
                            .append(" (Type: ").append(value != null ? value.getClass().getName() : null)
                            .append(")").toString());
                }
            }
            Log.d("NewHomeWidget", "--- SharedPreferences Content End ---");

            // Get data, keeping the defaults when a value is missing
            String storedLunarDate = widgetPrefs.getString("flutter.widget_lunar_date", lunarDate);
            // getString returns the stored string, or the default passed in when the key is
            // absent. A key holding a non-String type makes it throw ClassCastException.
            if (storedLunarDate != null) {
                lunarDate = storedLunarDate;
            }
            String storedCanChi = widgetPrefs.getString("flutter.widget_can_chi_day", canChi);
            if (storedCanChi != null) {
                canChi = storedCanChi;
            }
            String storedStatus = widgetPrefs.getString("flutter.widget_day_status", status);
            if (storedStatus != null) {
                status = storedStatus;
            }
            // The stored solar day only reaches the log below. The visible date comes from the
            // calendar.
            String storedSolarDay = widgetPrefs.getString("flutter.widget_solar_day", solarDay);
            if (storedSolarDay != null) {
                solarDay = storedSolarDay;
            }

            Log.d("NewHomeWidget", "Parsed Values: " +
                    "Lunar='" + lunarDate + "', " +
                    "CanChi='" + canChi + "', " +
                    "Status='" + status + "', " +
                    "Solar='" + solarDay + "'");

            // Set main date display
            remoteViews.setTextViewText(R.id.tv_new_day_of_month, solarDayNumber);
            remoteViews.setTextViewText(R.id.tv_new_month_year, solarMonthYear);
            remoteViews.setTextViewText(R.id.tv_day_of_week, dayOfWeekVietnamese);

            // Set lunar date - display exactly as passed from Flutter
            remoteViews.setTextViewText(R.id.tv_new_lunar_date, lunarDate);
            // The stored can-chi text gets a "Ngày " prefix. For example, "Giáp Tý" is shown as
            // "Ngày Giáp Tý".
            remoteViews.setTextViewText(R.id.tv_new_can_chi, "Ngày " + canChi);

            // Set badge from day status
            String statusUpper = status.toUpperCase(Locale.ROOT);
            // Only a status that upper-cases to "TỐT" gives HOÀNG ĐẠO. For example, "tốt" matches,
            // while "XẤU", an empty string or any other text gives HẮC ĐẠO.
            if ("TỐT".equals(statusUpper)) {
                remoteViews.setTextViewText(R.id.tv_badge_tot_xau, "HOÀNG ĐẠO");
            } else {
                remoteViews.setTextViewText(R.id.tv_badge_tot_xau, "HẮC ĐẠO");
            }

            // Get detailed data
            SharedPreferences widgetPrefs2 = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

            // Detailed data keys from Flutter
            String tietKhiCurrent = widgetPrefs2.getString("flutter.widget_tiet_khi_current", "Tiểu Mãn");
            // These fallbacks are fixed sample texts. They stay on screen until Flutter stores the
            // detailed keys.
            if (tietKhiCurrent == null) {
                tietKhiCurrent = "Tiểu Mãn";
            }
            // The default "còn 12 ngày" count is constant text and is not computed from the date.
            String tietKhiNext = widgetPrefs2.getString("flutter.widget_tiet_khi_next", "Mang Chủng (còn 12 ngày)");
            if (tietKhiNext == null) {
                tietKhiNext = "Mang Chủng (còn 12 ngày)";
            }
            String shouldDo1 = widgetPrefs2.getString("flutter.widget_should_do_1", "Xuất hành");
            if (shouldDo1 == null) {
                shouldDo1 = "Xuất hành";
            }
            String shouldDo2 = widgetPrefs2.getString("flutter.widget_should_do_2", "Khai trương");
            if (shouldDo2 == null) {
                shouldDo2 = "Khai trương";
            }
            String shouldNotDo1 = widgetPrefs2.getString("flutter.widget_should_not_do_1", "Động thổ");
            if (shouldNotDo1 == null) {
                shouldNotDo1 = "Động thổ";
            }
            String shouldNotDo2 = widgetPrefs2.getString("flutter.widget_should_not_do_2", "An táng");
            if (shouldNotDo2 == null) {
                shouldNotDo2 = "An táng";
            }

            Log.d("NewHomeWidget", "Detailed Data: TietKhi='" + tietKhiCurrent + "', Next='" + tietKhiNext + "'");
            Log.d("NewHomeWidget", "Should Do: '" + shouldDo1 + "', '" + shouldDo2 + "'");
            Log.d("NewHomeWidget", "Should Not Do: '" + shouldNotDo1 + "', '" + shouldNotDo2 + "'");

            // Set detailed data
            remoteViews.setTextViewText(R.id.tv_tiet_khi_current, tietKhiCurrent);
            remoteViews.setTextViewText(R.id.tv_tiet_khi_next, tietKhiNext);
            // Each list item gets a "• " bullet prefix. The stored strings are expected without
            // one.
            remoteViews.setTextViewText(R.id.tv_should_do_1, "• " + shouldDo1);
            remoteViews.setTextViewText(R.id.tv_should_do_2, "• " + shouldDo2);
            remoteViews.setTextViewText(R.id.tv_should_not_do_1, "• " + shouldNotDo1);
            remoteViews.setTextViewText(R.id.tv_should_not_do_2, "• " + shouldNotDo2);

            // This intent opens the app's MainActivity when the widget is tapped.
            Intent intent = new Intent(context, MainActivity.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists only from API 23. Setting it there meets the newer Android
            // rule that every PendingIntent declares its mutability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code 0 and an identical intent make every widget ID share one PendingIntent.
            // FLAG_UPDATE_CURRENT just refreshes it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
            // Only the day-number view responds to taps; the rest of the widget does not.
            remoteViews.setOnClickPendingIntent(R.id.tv_new_day_of_month, pendingIntent);
            // The views sent here fully replace this widget's previous content.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * The framework calls onEnabled when the first widget of this provider is placed.
     */
    @Override
    public final void onEnabled(Context context) {
        // Reading this field initializes WidgetUpdateService
        int marker = WidgetUpdateService.INIT_MARKER;
        WidgetManager.scheduleDailyUpdate(context);
    }

    /**
     * The framework calls onDisabled when the last widget of this provider is removed.
     */
    @Override
    public final void onDisabled(Context context) {
        // Reading this field initializes WidgetUpdateService
        int marker = WidgetUpdateService.INIT_MARKER;
        // The midnight alarm also refreshes the other widget kind, so it stays while any is placed.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HomeWidgetProvider.class)).length == 0) {
            // The schedule is cancelled only when no classic widget is still placed, so those
            // widgets keep receiving updates.
            WidgetManager.cancelWidgetUpdates(context);
        }
    }
}
