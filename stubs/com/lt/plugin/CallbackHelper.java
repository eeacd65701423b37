package com.lt.plugin;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host SDK's helper that answers scripts and keeps the agreed flag. */
public final class CallbackHelper {
    private static final String PREFS = "plg_agreement";

    public static void sendResult(int code, String msg, JsCallback callback) {
        sendResult(code, msg, callback, false);
    }

    /** With keep, the callback stays for later results, as download progress needs. */
    public static void sendResult(int code, String msg, JsCallback callback, boolean keep) {
        send(result(code, msg), callback, keep);
    }

    public static void sendResult(List<String> list, JsCallback callback) {
        send(result(0, list), callback, false);
    }

    public static void sendString(String value, JsCallback callback) {
        send(value, callback, false);
    }

    public static void sendBoolean(boolean value, JsCallback callback) {
        send(value, callback, false);
    }

    public static void sendInt(int value, JsCallback callback) {
        send(value, callback, false);
    }

    public static boolean isAgreed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("agreed", false);
    }

    public static void setAgreed(Context context, boolean agreed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("agreed", agreed).apply();
    }

    private static Map<String, Object> result(int code, Object msg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }

    private static void send(Object value, JsCallback callback, boolean keep) {
        if (callback != null) {
            callback.send(PluginUtils.toJson(value), keep);
        }
    }
}
