/*
 * Runs the app start as one Robolectric test whose output is printed rather than asserted.
 * Preferences are written and committed synchronously first, so the activity and the widget
 * updates read them. Each widget kind is then placed once, and its texts are printed in view
 * order.
 */
package com.example.amlichvn

import android.content.Context
import dev.kaovodich.amlich.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start under Robolectric, its host here (see README):
 * `mvn -q test -Dtest=AppStart -Dflutter.widget_lunar_date=... ...`.
 * Writes each flutter.* property into FlutterSharedPreferences as the app's Flutter side does,
 * starts MainActivity, places one classic and one new widget as a launcher does, and prints the
 * text of every TextView each widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        // Keys keep their flutter. prefix, and any property not starting with it is ignored.
        System.getProperties().stringPropertyNames().filter { it.startsWith("flutter.") }
            .forEach { editor.putString(it, System.getProperty(it)) }
        editor.commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        for ((name, provider) in listOf("Classic" to HomeWidgetProvider::class.java, "New" to NewHomeWidgetProvider::class.java)) {
            // place binds one id here, so index 0 is the only widget of that kind.
            val id = Launcher.place(context, provider)[0]
            println("== $name widget (id $id)")
            Launcher.texts(context, id).forEach { (view, text) -> println("$view: $text") }
        }
    }
}
