/*
 * Receives date, time, time-zone and minute-tick broadcasts and asks both home-screen widget
 * kinds, HomeWidgetProvider and NewHomeWidgetProvider, to redraw. For each kind it looks up the
 * placed widget IDs through AppWidgetManager. Only when some exist does it send an
 * ACTION_APPWIDGET_UPDATE broadcast addressed to that provider, so the provider's own onUpdate
 * does the drawing. Any exception is logged and not rethrown.
 */
package com.example.amlichvn;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class DateChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("DateChangeReceiver", "Received intent: " + intent.getAction());

        String action = intent.getAction();
        // A broadcast without an action cannot match any case, so it returns before touching the
        // widget manager.
        if (action == null) {
            return;
        }

        // The four cases fall through to one shared body; any other action reaches no case and
        // does nothing.
        switch (action) {
            case android.content.Intent.ACTION_DATE_CHANGED:
            case android.content.Intent.ACTION_TIME_CHANGED:
            case android.content.Intent.ACTION_TIMEZONE_CHANGED:
            case android.content.Intent.ACTION_TIME_TICK:
            // Update both classic and new widgets
                Log.d("DateChangeReceiver", "Date/Time changed, updating widgets...");
                try {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                    // Update classic widgets
                    int[] classicWidgetIds = appWidgetManager.getAppWidgetIds(
                            new ComponentName(context, HomeWidgetProvider.class)
                    );
                    // When none of this kind are placed, no broadcast is sent. An empty ID array
                    // would only start an onUpdate loop that does nothing.
                    if (classicWidgetIds.length != 0) {
                        Log.d("DateChangeReceiver", "Updating " + classicWidgetIds.length + " classic widgets");
                        Intent updateIntent = new Intent(context, HomeWidgetProvider.class);
                        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        // AppWidgetProvider reads this extra to decide which IDs its onUpdate
                        // receives, so only the IDs found above are redrawn.
                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, classicWidgetIds);
                        context.sendBroadcast(updateIntent);
                    }

                    // Update new widgets
                    int[] newWidgetIds = appWidgetManager.getAppWidgetIds(
                            new ComponentName(context, NewHomeWidgetProvider.class)
                    );
                    if (newWidgetIds.length != 0) {
                        Log.d("DateChangeReceiver", "Updating " + newWidgetIds.length + " new widgets");
                        Intent updateIntent = new Intent(context, NewHomeWidgetProvider.class);
                        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, newWidgetIds);
                        context.sendBroadcast(updateIntent);
                    }
                } catch (Exception e) {
                    // One failure skips any provider not yet reached in this call. For example, if
                    // the classic lookup throws, the new widgets are not updated either.
                    Log.e("DateChangeReceiver", "Error updating widgets: " + e.getMessage(), e);
                }
        }
    }
}
