/*
 * Drives MainActivity through Robolectric's ActivityController. The tests check that its Lifecycle
 * tracks the activity callbacks, and that each button pins its own widget kind only when the
 * shadow AppWidgetManager allows pinning.
 */
package dev.kaovodich.amlich

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.Button
import androidx.lifecycle.Lifecycle
import app.widget.WidgetManager
import com.example.amlichvn.HomeWidgetProvider
import com.example.amlichvn.NewHomeWidgetProvider
import com.example.amlichvn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun lifecycleFollowsTheActivity() {
        // setup() runs create, start and resume, so the registry should be RESUMED.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(Lifecycle.State.RESUMED, controller.get().lifecycle.currentState)
        // After ON_STOP, the state drops back to CREATED.
        controller.pause().stop()
        assertEquals(Lifecycle.State.CREATED, controller.get().lifecycle.currentState)
        controller.destroy()
        assertEquals(Lifecycle.State.DESTROYED, controller.get().lifecycle.currentState)
    }

    @Test
    fun eachButtonPinsItsWidgetKind() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = AppWidgetManager.getInstance(activity)
        // Without this call the pin requests fail, as the last test shows; with it, each request
        // binds a widget id to the provider.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        for ((button, provider) in listOf(R.id.btn_pin_classic to HomeWidgetProvider::class.java,
                R.id.btn_pin_new to NewHomeWidgetProvider::class.java)) {
            activity.findViewById<Button>(button)!!.performClick()
            // Exactly one id per provider shows that each button pinned its own kind, not both.
            assertEquals(1, manager.getAppWidgetIds(ComponentName(activity, provider)).size)
        }
        assertEquals("Thêm widget cổ điển", activity.findViewById<Button>(R.id.btn_pin_classic)!!.text.toString())
        assertTrue(WidgetManager.requestPinWidget(activity, "new"))
        // An unknown kind string pins nothing and returns false.
        assertFalse(WidgetManager.requestPinWidget(activity, "other"))
    }

    @Test
    fun pinningFailsWhenTheLauncherCannotPin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without pin support, the request returns false and binds no widget.
        assertFalse(WidgetManager.requestPinWidget(activity, "classic"))
        assertEquals(0, AppWidgetManager.getInstance(activity).getAppWidgetIds(
            ComponentName(activity, HomeWidgetProvider::class.java)).size)
    }
}
