package com.lt.plugin;

/**
 * Stand-in for the host SDK's handle on a page script's callback. The host drops it after its last
 * result, and later results to it go nowhere.
 */
public abstract class JsCallback {
    private boolean dropped;

    synchronized void send(String json, boolean keep) {
        if (dropped) {
            return;
        }
        dropped = !keep;
        onJson(json);
    }

    /** Hands the script one JSON value. */
    protected abstract void onJson(String json);
}
