package com.getcapacitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Stand-in for Capacitor's PluginCall: the call's data, and its outcome for the host to wait on. */
public class PluginCall {

    private final JSObject data;
    private final CompletableFuture<JSObject> outcome = new CompletableFuture<>();

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : null;
    }

    public Double getDouble(String key) {
        Object v = data.opt(key);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public Integer getInt(String key) {
        Object v = data.opt(key);
        return v instanceof Integer ? (Integer) v : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        // Only the first resolve or reject counts, since complete ignores later ones; Capacitor
        // can resolve a kept-alive call many times.
        outcome.complete(result);
    }

    /** The host sees a rejection as {message, code}, as the web layer does. */
    public void reject(String message, String code) {
        outcome.complete(new JSObject().put("message", message).put("code", code));
    }

    /** Waits up to 30 seconds for the plug-in to resolve or reject. */
    public JSObject await() throws Exception {
        return outcome.get(30, TimeUnit.SECONDS);
    }
}
