package com.lt.plugin.fs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.s;
import android.util.Log;

import com.liulishuo.okdownload.c;
import com.liulishuo.okdownload.g;
import com.lt.plugin.JsCallback;
import com.lt.plugin.CallbackHelper;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.ResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relays one download's progress and outcome to a system notification and to callbacks registered
 * per task. Callbacks and the notification id are both keyed by task.ʽ(), so registering again for
 * the same key replaces the earlier callback.
 */
public class DownloadNotifier extends com.liulishuo.okdownload.core.g.b {
    private final Map<String, Object> resultFields;
    private final Map<Integer, JsCallback> jsCallbacks;
    private final Map<Integer, ResultCallback<Boolean>> resultCallbacks;
    private final Context context;
    private NotificationManager notificationManager;
    private s.b notificationBuilder;
    private s.a_2 action;
    private final Map<Integer, Integer> totalLengths;

    public DownloadNotifier(Context context) {
        // Keeps the application context so this long-lived listener does not hold an Activity.
        this.context = context.getApplicationContext();
        this.resultFields = new HashMap<>(3);
        this.jsCallbacks = new HashMap<>(3);
        this.resultCallbacks = new HashMap<>(3);
        this.totalLengths = new HashMap<>(3);
    }

    public void putResultCallback(c task, ResultCallback<Boolean> callback) {
        resultCallbacks.put(task.ʽ(), callback);
    }

    public void putJsCallback(c task, JsCallback jsCallback) {
        this.jsCallbacks.put(task.ʽ(), jsCallback);
    }

    /**
     * Must run before any task event, because every event handler uses notificationManager and
     * notificationBuilder without a null check.
     */
    public void initNotification() {
        final boolean creatNotifyChannel = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O). Below that, the "download" id passed
        // to the builder is ignored.
        if (creatNotifyChannel) {
            // Minimal-importance channel for download progress
            NotificationChannel notificationChannel = new NotificationChannel(
                    "download", "download", NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A single builder is shared by all tasks, so whatever one event sets stays in place until
        // another event changes it.
        notificationBuilder = new s.b(context, "download")
                .ʼ(4)
                .ʻ(true)
                .ʼ(true)
                .ʽ(-2)
                .ʻ(context.getString(AppResources.Strings.plugin_fs_title, ""))
                .ʼ(" ")
                .ʻ(AppResources.Mipmap.ic_launcher)
                .ʻ(PendingIntent.getActivity(context, 0, new Intent(), 0));
        if(action != null) notificationBuilder.ʻ(action);
    }

    @Override
    public void ʻ(c task) {
        notificationBuilder.ʽ("taskStart");
        final String titleString = context.getString(AppResources.Strings.plugin_fs_title, task.ʾ());
        notificationBuilder.ʻ(titleString);
        notificationBuilder.ʻ(true);
        notificationBuilder.ʽ(false);
        notificationBuilder.ʼ("The task is started");
        notificationBuilder.ʻ(0, 0, true);
        notificationManager.notify(task.ʽ(), notificationBuilder.ʼ());
    }

    @Override
    public void ʼ(c task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
        notificationBuilder.ʽ("connectStart");
        notificationBuilder.ʼ("The connect of " + blockIndex + " block for this task is connecting");
        notificationBuilder.ʻ(0, 0, true);
        notificationManager.notify(task.ʽ(), notificationBuilder.ʼ());
    }

    @Override
    public void ʻ(c task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
        notificationBuilder.ʽ("connectStart");
        notificationBuilder.ʼ("The connect of " + blockIndex + " block for this task is connected");
        notificationBuilder.ʻ(0, 0, true);
        notificationManager.notify(task.ʽ(), notificationBuilder.ʼ());
    }

    /**
     * Stores the task's total length as an int for its later progress updates. A length above
     * Integer.MAX_VALUE will wrap when cast.
     */
    @Override
    public synchronized void ʻ(c task, com.liulishuo.okdownload.core.breakpoint.c info, boolean fromBreakpoint,
                                com.liulishuo.okdownload.core.g.a.b.b_2 model) {
        Log.d("NotificationActivity", "infoReady " + info + " " + fromBreakpoint);
        if (fromBreakpoint) {
            notificationBuilder.ʽ("fromBreakpoint");
        } else {
            notificationBuilder.ʽ("fromBeginning");
        }
        notificationBuilder.ʼ("FromBreakpoint[" + fromBreakpoint + "]");
        notificationBuilder.ʻ((int) info.ˈ(), (int) info.ˆ(), true);
        notificationManager.notify(task.ʽ(), notificationBuilder.ʼ());
        totalLengths.put(task.ʽ(), (int) info.ˈ());
    }

    @Override
    public synchronized void ʻ(c task, long currentOffset, g fetcher) {
        int totalLength = totalLengths.get(task.ʽ());
        notificationBuilder.ʼ(fetcher.ˆ());
        notificationBuilder.ʻ(totalLength, (int) currentOffset, false);
        notificationManager.notify(task.ʽ(), notificationBuilder.ʼ());
        resultFields.clear();
        // "a" is 0 for progress, 1 for completed and 2 for canceled or any other end. "t" is the
        // total and "d" is the bytes done so far.
        resultFields.put("a", 0);
        resultFields.put("t", totalLength);
        resultFields.put("d", currentOffset);
        // Sends to whatever callback is registered for this task, which is null if none was put.
        CallbackHelper.sendResult(0, PluginUtils.toJson(resultFields), jsCallbacks.get(task.ʽ()), true);
    }

    @Override
    public void ʻ(c task, int blockIndex, long currentOffset, g fetcher) {
    }

    @Override
    public void ʻ(c task, int blockIndex, com.liulishuo.okdownload.core.breakpoint.a_2 blockInfo, g fetcher) {
    }

    @Override
    public synchronized void ʻ(final c task, com.liulishuo.okdownload.core.a.a_2 cause,
                                Exception realCause, g model) {
        notificationBuilder.ʻ(false);
        notificationBuilder.ʻ(context.getString(AppResources.Strings.plugin_fs_title, task.ʾ()));
        notificationBuilder.ʽ(true);
        notificationBuilder.ʽ("taskEnd " + cause);
        resultFields.clear();
        String msg;
        // Only COMPLETED reports "a" = 1. Both CANCELED and every other cause report 2.
        switch (cause) {
            case COMPLETED:
                msg = context.getString(AppResources.Strings.plugin_fs_done);
                resultFields.put("a", 1);
                break;
            case CANCELED:
                msg = "已取消";
                resultFields.put("a", 2);
                break;
            default:
                resultFields.put("a", 2);
                // Falls back to the fixed text when there is no underlying exception, so "m" is
                // never null.
                msg = cause + ":" + (realCause != null ? realCause.getLocalizedMessage() : "未知错误");
        }
        resultFields.put("m", msg);
        notificationBuilder.ʼ(msg);
        // Sets the bar to 1 of 1 so a finished task shows full. Other causes keep the last
        // progress.
        if (cause == com.liulishuo.okdownload.core.a.a_2.COMPLETED) {
            notificationBuilder.ʻ(1, 1, false);
        }
        totalLengths.remove(task.ʽ());
        // Built now, as other tasks change the shared builder before it is posted
        final Notification notification = notificationBuilder.ʼ();
        // Report the outcome and post the final notification shortly after the task ends
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ResultCallback<Boolean> cb = resultCallbacks.get(task.ʽ());
                        if (cb != null) {
                            // Removed before it is called, so each result callback fires at most
                            // once per task.
                            resultCallbacks.remove(task.ʽ());
                            cb.onResult(cause == com.liulishuo.okdownload.core.a.a_2.COMPLETED);
                        }
                        notificationManager.notify(task.ʽ(), notification);
                    }
                }, 100);
        // The JS callback gets the outcome right away, before the delayed result callback. It is
        // also removed, so later events for this key find no JS callback.
        JsCallback jsCallback = jsCallbacks.get(task.ʽ());
        if (jsCallback != null) {
            jsCallbacks.remove(task.ʽ());
            CallbackHelper.sendResult(0, PluginUtils.toJson(resultFields), jsCallback, true);
        }
    }
}
