package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** Stand-in for Capacitor's Plugin: the host loads it with a Context and adds event listeners. */
public class Plugin {

    private final List<BiConsumer<String, JSObject>> listeners = new CopyOnWriteArrayList<>();
    private Context context;

    public void load(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addListener(BiConsumer<String, JSObject> listener) {
        listeners.add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        // Each listener hears every event, whereas Capacitor sends an event only to listeners of
        // its name.
        for (BiConsumer<String, JSObject> l : listeners) l.accept(eventName, data);
    }
}
