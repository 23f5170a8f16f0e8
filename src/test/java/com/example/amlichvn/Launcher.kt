/*
 * Provides the launcher helpers the widget tests share. place binds ids and broadcasts ENABLED
 * then UPDATE. broadcast drains the main looper, so receivers have run before it returns. viewOf
 * and texts read back the view Robolectric inflated from each widget's last RemoteViews. Ids come
 * from one counter for the whole object.
 */
package com.example.amlichvn

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/**
 * Does a launcher's and the system's part under Robolectric: binds new widget ids to a provider,
 * then sends it APPWIDGET_ENABLED (for its first widget) and APPWIDGET_UPDATE, as a device does
 * when the user places a widget; reads back what each widget shows.
 */
object Launcher {
    /**
     * Starts at 100 and only grows, so ids from successive place calls never repeat within a run.
     */
    private var nextId = 100

    fun place(context: Context, provider: Class<out AppWidgetProvider>, count: Int = 1): IntArray {
        deliverOnlyToNamedProvider(context)
        val manager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, provider)
        // Checked before binding, because after binding the provider always has ids and ENABLED
        // would never be sent.
        val first = manager.getAppWidgetIds(component).isEmpty()
        // Gives count consecutive ids; a count of 2 from a fresh counter gives 100 and 101.
        val ids = IntArray(count) { nextId++ }
        ids.forEach { manager.bindAppWidgetIdIfAllowed(it, component) }
        if (first) {
            broadcast(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(context, provider))
        }
        // One UPDATE carries all the new ids, so the provider draws them in a single onUpdate
        // call.
        broadcast(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        return ids
    }

    /**
     * A device hands an update addressed to one provider to that provider alone, but Robolectric
     * also hands it to every receiver whose filter takes the action. Registered again with an empty
     * filter, each widget provider gets what is addressed to it, as on a device (the system only
     * ever addresses widget broadcasts to their provider).
     */
    fun deliverOnlyToNamedProvider(context: Context) {
        val app = context.applicationContext
        // Runs on every place call; receivers already moved are simply registered again with the
        // same empty filter.
        for (wrapper in shadowOf(app as android.app.Application).registeredReceivers) {
            if (wrapper.broadcastReceiver is AppWidgetProvider) {
                app.unregisterReceiver(wrapper.broadcastReceiver)
                app.registerReceiver(wrapper.broadcastReceiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
            }
        }
    }

    fun broadcast(context: Context, intent: Intent) {
        context.sendBroadcast(intent)
        // Idling the main looper runs the queued onReceive calls, so results can be read as soon
        // as this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun viewOf(context: Context, id: Int): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    /** The text of every TextView the widget shows, by view id name. */
    fun texts(context: Context, id: Int): Map<String, String> {
        val texts = LinkedHashMap<String, String>()
        fun walk(view: View) {
            // Keyed by resource entry name, so each TextView needs an id resource; a later view
            // with the same name overwrites an earlier one.
            if (view is TextView) texts[context.resources.getResourceEntryName(view.id)] = view.text.toString()
            // Walks depth-first, visiting children in child order.
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(viewOf(context, id))
        return texts
    }
}
