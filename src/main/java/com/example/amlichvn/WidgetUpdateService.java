/*
 * Started service that redraws every placed widget of both kinds when started with the action
 * "com.example.amlichvn.UPDATE_WIDGETS". Instead of broadcasting, it creates each provider and
 * calls its onUpdate directly with the current IDs, passing itself as the Context. After any start
 * command it stops itself and returns START_NOT_STICKY, so the system does not restart it. Below
 * API 23 it calls WidgetManager.scheduleDailyUpdate again after each run.
 */
package com.example.amlichvn;

import app.widget.WidgetManager;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public final class WidgetUpdateService extends Service {

    /**
     * The value is assigned in a static block rather than a constant initializer, so it is not a
     * compile-time constant. Each read from the providers therefore forces this class to be loaded
     * and initialized.
     */
    public static final int INIT_MARKER;

    static {
        INIT_MARKER = 0;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        StringBuilder message = new StringBuilder().append("WidgetUpdateService started with action: ");
        String startAction = intent != null ? intent.getAction() : null;
        Log.d("WidgetUpdateService", message.append(startAction).toString());

        // A null intent, or one with any other action, skips all updating and goes straight to
        // stopSelf.
        String action = intent != null ? intent.getAction() : null;
        if ("com.example.amlichvn.UPDATE_WIDGETS".equals(action)) {
            try {
                Log.d("WidgetUpdateService", "Updating all widgets...");
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

                // Update classic widgets
                ComponentName classicWidget = new ComponentName(this, HomeWidgetProvider.class);
                int[] classicWidgetIds = appWidgetManager.getAppWidgetIds(classicWidget);
                if (classicWidgetIds.length != 0) {
                    Log.d("WidgetUpdateService", "Updating " + classicWidgetIds.length + " classic widgets");

                    // A plain instance is enough because onUpdate only uses the Context and
                    // manager passed in, here the service itself.
                    HomeWidgetProvider provider = new HomeWidgetProvider();
                    provider.onUpdate(this, appWidgetManager, classicWidgetIds);
                }

                // Update new widgets
                ComponentName newWidget = new ComponentName(this, NewHomeWidgetProvider.class);
                int[] newWidgetIds = appWidgetManager.getAppWidgetIds(newWidget);
                if (newWidgetIds.length != 0) {
                    Log.d("WidgetUpdateService", "Updating " + newWidgetIds.length + " new widgets");

                    NewHomeWidgetProvider provider = new NewHomeWidgetProvider();
                    provider.onUpdate(this, appWidgetManager, newWidgetIds);
                }

            } catch (Exception e) {
                // An exception here also skips the new-widget update if it happens during the
                // classic one. The code still falls through to rescheduling and stopping.
                Log.e("WidgetUpdateService", "Error updating widgets: " + e.getMessage(), e);
            }

            // Reschedule on Android < 6.0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // From API 23 upward nothing is rescheduled here.
                WidgetManager.scheduleDailyUpdate(this);
            }
        }

        // Stop the service
        stopSelf();
        return android.app.Service.START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only through startService.
        return null;
    }
}
