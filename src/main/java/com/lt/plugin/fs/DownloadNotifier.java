/*
 * Turns download listener events into updates of one shared notification builder, posted under
 * each task's id, and into JSON results for per-task JavaScript and Boolean callbacks.
 * initNotification must run before any event arrives, because every handler uses the manager and
 * builder it creates. infoReady records a task's total length and progress reads it back to size
 * the bar and report bytes done. taskEnd reports the outcome, drops the task's stored state and
 * posts the final notification after a short delay on the main thread.
 */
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
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.lt.plugin.JsCallback;
import com.lt.plugin.CallbackHelper;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.ResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relays one download's progress and outcome to a system notification and to callbacks registered
 * per task. Callbacks and the notification id are both keyed by task.getId(), so registering again
 * for the same key replaces the earlier callback.
 */
public class DownloadNotifier extends DownloadListener4WithSpeed {
    /**
     * Reused for every result: cleared, then filled, then turned into JSON inside a synchronized
     * method. Its keys are "a" for the kind (0 progress, 1 completed, 2 canceled or failed), "t"
     * for the total, "d" for the bytes done and "m" for the end message.
     */
    private final Map<String, Object> resultFields;
    private final Map<Integer, JsCallback> jsCallbacks;
    private final Map<Integer, ResultCallback<Boolean>> resultCallbacks;
    private final Context context;
    /**
     * Both fields are null until initNotification runs. Any listener event before that call fails
     * on the first builder or manager access.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Action action;
    /**
     * Task id to total length. infoReady writes the entry, progress reads it, and taskEnd removes
     * it.
     */
    private final Map<Integer, Integer> totalLengths;

    public DownloadNotifier(Context context) {
        // The application context is kept so the notifier does not hold on to an activity. It is
        // used for strings, the system service and the PendingIntent.
        this.context = context.getApplicationContext();
        this.resultFields = new HashMap<>(3);
        this.jsCallbacks = new HashMap<>(3);
        this.resultCallbacks = new HashMap<>(3);
        this.totalLengths = new HashMap<>(3);
    }

    public void putResultCallback(DownloadTask task, ResultCallback<Boolean> callback) {
        resultCallbacks.put(task.getId(), callback);
    }

    public void putJsCallback(DownloadTask task, JsCallback jsCallback) {
        this.jsCallbacks.put(task.getId(), jsCallback);
    }

    public void initNotification() {
        // NotificationChannel exists only from API 26 on. On older versions the channel id given
        // to the builder is simply not used.
        final boolean creatNotifyChannel = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (creatNotifyChannel) {
            // Minimal-importance channel for download progress
            NotificationChannel notificationChannel = new NotificationChannel(
                    "download", "download", NotificationManager.IMPORTANCE_MIN);
            // Creating a channel with an id that already exists leaves the existing channel in
            // place, so calling initNotification again is harmless for the channel.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The channel id passed here must match the one created above, or on API 26 and later the
        // system does not show the notification.
        notificationBuilder = new NotificationCompat.Builder(context, "download")
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(context.getString(AppResources.Strings.plugin_fs_title, ""))
                .setContentText(" ")
                .setSmallIcon(AppResources.Mipmap.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
        if(action != null) notificationBuilder.addAction(action);
    }

    @Override
    public void taskStart(DownloadTask task) {
        notificationBuilder.setTicker("taskStart");
        notificationBuilder.setContentTitle(context.getString(AppResources.Strings.plugin_fs_title, task.getFilename()));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentText("The task is started");
        // Arguments of 0, 0 with indeterminate set to true show a running bar with no known size,
        // since the length is not known until infoReady.
        notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(task.getId(), notificationBuilder.build());
    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
        notificationBuilder.setTicker("connectStart");
        notificationBuilder.setContentText("The connect of " + blockIndex + " block for this task is connecting");
        notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(task.getId(), notificationBuilder.build());
    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
        notificationBuilder.setTicker("connectStart");
        notificationBuilder.setContentText("The connect of " + blockIndex + " block for this task is connected");
        notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(task.getId(), notificationBuilder.build());
    }

    /**
     * Stores the task's total length as an int for its later progress updates. A length above
     * Integer.MAX_VALUE will wrap when cast.
     */
    @Override
    public synchronized void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint,
                                       Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        Log.d("NotificationActivity", "infoReady " + info + " " + fromBreakpoint);
        if (fromBreakpoint) {
            notificationBuilder.setTicker("fromBreakpoint");
        } else {
            notificationBuilder.setTicker("fromBeginning");
        }
        notificationBuilder.setContentText("FromBreakpoint[" + fromBreakpoint + "]");
        // The bar stays indeterminate here even though max and offset are given. The real fill
        // starts with the first progress call.
        notificationBuilder.setProgress((int) info.getTotalLength(), (int) info.getTotalOffset(), true);
        notificationManager.notify(task.getId(), notificationBuilder.build());
        // Must be stored before progress runs for this task, because progress unboxes this entry
        // straight into an int.
        totalLengths.put(task.getId(), (int) info.getTotalLength());
    }

    @Override
    public synchronized void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
        // Unboxing fails if infoReady has not stored a length for this id, or if taskEnd has
        // already removed it.
        int totalLength = totalLengths.get(task.getId());
        notificationBuilder.setContentText(taskSpeed.speed());
        // Only the total length has its int cast noted above; the offset is cast here too. For
        // example, total 1000 and offset 250 show a bar a quarter full.
        notificationBuilder.setProgress(totalLength, (int) currentOffset, false);
        notificationManager.notify(task.getId(), notificationBuilder.build());
        resultFields.clear();
        resultFields.put("a", 0);
        resultFields.put("t", totalLength);
        // With those numbers the JSON sent is a=0, t=1000, d=250, and the callback looked up for
        // this task receives it.
        resultFields.put("d", currentOffset);
        CallbackHelper.sendResult(0, PluginUtils.toJson(resultFields), jsCallbacks.get(task.getId()), true);
    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long currentOffset, SpeedCalculator blockSpeed) {
    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo blockInfo, SpeedCalculator blockSpeed) {
    }

    @Override
    public synchronized void taskEnd(final DownloadTask task, EndCause cause,
                                     Exception realCause, SpeedCalculator taskSpeed) {
        // Turning off ongoing and turning on auto-cancel lets the user dismiss the final
        // notification or clear it with a tap.
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentTitle(context.getString(AppResources.Strings.plugin_fs_title, task.getFilename()));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setTicker("taskEnd " + cause);
        resultFields.clear();
        String msg;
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
                // Other causes report the cause name, a colon, and either the exception's
                // localized message or fixed fallback text when no exception was passed.
                msg = cause + ":" + (realCause != null ? realCause.getLocalizedMessage() : "未知错误");
        }
        resultFields.put("m", msg);
        notificationBuilder.setContentText(msg);
        if (cause == EndCause.COMPLETED) {
            // Only a completed task gets a full bar of 1 of 1. Canceled and failed tasks keep
            // whatever bar state the builder last had.
            notificationBuilder.setProgress(1, 1, false);
        }
        // Dropped here, so a later progress event for this id needs a fresh infoReady first.
        totalLengths.remove(task.getId());
        // Built now, as other tasks change the shared builder before it is posted
        final Notification notification = notificationBuilder.build();
        // Report the outcome and post the final notification shortly after the task ends
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread 100 ms later. The id is read from the final task
                        // captured by the runnable.
                        ResultCallback<Boolean> cb = resultCallbacks.get(task.getId());
                        if (cb != null) {
                            // Removed before onResult is called, so the Boolean callback fires at
                            // most once per registration. It receives true only for COMPLETED.
                            resultCallbacks.remove(task.getId());
                            cb.onResult(cause == EndCause.COMPLETED);
                        }
                        // Posts the notification built earlier, which replaces the in-progress one
                        // because it uses the same id.
                        notificationManager.notify(task.getId(), notification);
                    }
                }, 100);
        // The JavaScript callback gets the outcome immediately and ahead of the delayed Boolean
        // callback. resultFields is still filled with this task's end values at this point.
        JsCallback jsCallback = jsCallbacks.get(task.getId());
        if (jsCallback != null) {
            // Removing the callback means later events for this id find no JavaScript callback to
            // send to.
            jsCallbacks.remove(task.getId());
            CallbackHelper.sendResult(0, PluginUtils.toJson(resultFields), jsCallback, true);
        }
    }
}
