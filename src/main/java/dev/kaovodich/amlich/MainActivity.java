/*
 * Hosts two pin buttons and acts as its own LifecycleOwner: each Activity callback forwards the
 * matching Lifecycle event, rising events after the super call and falling ones before it, so
 * observers see events in the same order as in androidx activities.
 */
package dev.kaovodich.amlich;

import app.widget.WidgetManager;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.example.amlichvn.R;

/**
 * The app's start, also opened from the large widget: offers both widget kinds to pin, and hands
 * each of its lifecycle events to WidgetManager, which moves its LifecycleRegistry.
 */
public class MainActivity extends Activity implements LifecycleOwner {

    /**
     * Built with this activity as owner; it starts INITIALIZED and is moved by the events handed
     * to WidgetManager below.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The kind strings "classic" and "new" select the widget provider, and each lambda
        // captures this activity as the context for the request.
        findViewById(R.id.btn_pin_classic).setOnClickListener(
                view -> WidgetManager.Companion.requestPinWidget(this, "classic"));
        findViewById(R.id.btn_pin_new).setOnClickListener(
                view -> WidgetManager.Companion.requestPinWidget(this, "new"));
        WidgetManager.Companion.dispatchLifecycleEvent(this, Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WidgetManager.Companion.dispatchLifecycleEvent(this, Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WidgetManager.Companion.dispatchLifecycleEvent(this, Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        // Falling events go out before super, so observers still see the activity before it
        // pauses, stops or is destroyed.
        WidgetManager.Companion.dispatchLifecycleEvent(this, Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        WidgetManager.Companion.dispatchLifecycleEvent(this, Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        WidgetManager.Companion.dispatchLifecycleEvent(this, Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
