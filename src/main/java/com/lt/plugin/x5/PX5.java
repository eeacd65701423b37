/*
 * Exposes JavaScript-callable methods for a video player: measuring and clearing the VideoCache
 * folders, opening a video URL, and storing a three-valued enabled flag. Cache work is posted to a
 * handler thread that starts on first use, and results go back on the UI thread. The enabled state
 * is read once from the "plg_x5" SharedPreferences and kept in memory, and saves update both the
 * file and the cached value.
 */
package com.lt.plugin.x5;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.lt.plugin.ActivityBase;
import com.lt.plugin.PluginModule;
import com.lt.plugin.JsCallback;
import com.lt.plugin.CallbackHelper;
import com.lt.plugin.PluginUtils;
import com.tencent.smtt.sdk.TbsVideo;

import java.io.File;

import org.json.JSONObject;

public class PX5 implements PluginModule {
    // -2 means the stored state has not been read yet
    private int cachedState = -2;
    /**
     * Null until startHandler runs; after that, every cache task runs one at a time on the same
     * thread.
     */
    private Handler handler;

    /**
     * The handler runs on a thread of its own, so the folder scan stays off the main thread, and
     * runOnUiThread hands the size back to it.
     */
    public synchronized void videoCacheSize(JSONObject param, final ActivityBase base, final JsCallback callback) {
        startHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                File cacheDir = new File(base.getFilesDir(), "/VideoCache");
                long size = PluginUtils.getFolderSize(cacheDir);
                // The external folder is counted only when external storage is mounted.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // For example, 4096 bytes internal plus 1024 bytes external sends the string
                    // "5120".
                    size += PluginUtils.getFolderSize(base.getExternalFilesDir("VideoCache"));
                }
                // A final copy is needed because the inner Runnable can only capture effectively
                // final locals.
                final long totalSize = size;
                base.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackHelper.sendString(String.valueOf(totalSize), callback);
                    }
                });
            }
        });
    }

    public synchronized void clearVideoCache(JSONObject param, final ActivityBase base, final JsCallback callback) {
        startHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                PluginUtils.deleteFile(new File(base.getFilesDir(), "/VideoCache"), false);
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    PluginUtils.deleteFile(base.getExternalFilesDir("VideoCache"), false);
                }
                // The callback is null when onActivityCreate triggers the clear, so no result is
                // sent in that case.
                if (callback != null) {
                    base.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CallbackHelper.sendBoolean(true, callback);
                        }
                    });
                }
            }
        });
    }

    /** Starts the plug-in's own thread and its handler at first use. */
    private synchronized void startHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("PX5");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public void playVideo(JSONObject param, ActivityBase base, JsCallback callback) {
        String url = param.optString("url");
        boolean opened = false;
        // Opens the video only when a non-empty URL was given and the player reports it can be
        // used. Otherwise it sends false without opening anything.
        if (!TextUtils.isEmpty(url) && TbsVideo.canUseTbsPlayer(base)) {
            opened = true;
        }
        if (opened) {
            TbsVideo.openVideo(base, url);
        }
        CallbackHelper.sendBoolean(opened, callback);
    }

    public void getEnabledState(JSONObject param, ActivityBase base, JsCallback callback) {
        CallbackHelper.sendInt(readEnabledState(base), callback);
    }

    public void setEnabledState(JSONObject param, ActivityBase base, JsCallback callback) {
        // A missing "s" value defaults to -1, which saveEnabledState keeps as -1.
        CallbackHelper.sendBoolean(saveEnabledState(base, param.optInt("s", -1)), callback);
    }

    @Override
    public void onActivityCreate(ActivityBase base) {
        // Empties both cache folders on the background thread each time an activity is created,
        // passing no parameters and no callback.
        clearVideoCache(null , base,null);
    }

    @Override
    public synchronized int readEnabledState(Context context) {
        // Read from storage only once; later calls return the cached value. If no value was ever
        // saved, the state is -1.
        if (cachedState == -2) {
            cachedState = context.getSharedPreferences("plg_x5", Context.MODE_PRIVATE)
                    .getInt("state", -1);
        }
        return cachedState;
    }

    public synchronized boolean saveEnabledState(Context context, int state) {
        // Any value other than 0 or 1 is stored as -1. For example, 5 becomes -1.
        if (state != 1 && state != 0) {
            state = -1;
        }
        context.getSharedPreferences("plg_x5", Context.MODE_PRIVATE)
                .edit().putInt("state", state).apply();
        cachedState = state;
        return true;
    }
}
