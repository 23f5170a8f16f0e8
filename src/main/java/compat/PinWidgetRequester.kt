/*
 * Forwards a pin request to AppWidgetManager with no extras bundle; the Boolean is the platform's
 * answer, false when the launcher cannot pin.
 */
package compat

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName

/** Asks the launcher to pin a widget of the given provider (API 26+). */
object PinWidgetRequester {
    @JvmStatic
    fun requestPinAppWidget(
        appWidgetManager: AppWidgetManager,
        provider: ComponentName,
        successCallback: PendingIntent
    ): Boolean = appWidgetManager.requestPinAppWidget(provider, null, successCallback)
}
