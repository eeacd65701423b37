/*
 * Keeps state across calls so that each run reports only what changed. Both helpers are read only
 * after the background loopers and the main looper have been idled. dialogsSeen and dialogsShowing
 * track dialogs, notificationsSeen filters repeated notifications, and started activities are
 * consumed as they are read. start must come before run, because it creates the activity and the
 * plug-ins that run uses.
 */
package com.lt.plugin.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.lt.plugin.ActivityBase;
import com.lt.plugin.JsCallback;
import com.lt.plugin.PluginModule;
import com.lt.plugin.agreement.Agreement;
import com.lt.plugin.fs.Fs;
import com.lt.plugin.x5.PX5;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The example host: does the host app's part under Robolectric. It creates the activity and the
 * plug-ins, calls onActivityCreate of each PluginModule, then runs calls, one a line:
 * "Plugin method json", or "click id" to tap that view in the dialog on screen. For each it prints
 * the callbacks' results and what the call put on screen.
 * Run: mvn -q test-compile exec:exec -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Public so that tests can reach the activity's files directory and resources.
     */
    public ActivityBase activity;
    /**
     * Keyed by the first word of a call line. Insertion order fixes the order of the
     * onActivityCreate calls: Fs, then Agreement, then PX5.
     */
    private final Map<String, Object> plugins = new LinkedHashMap<>();
    /**
     * Callbacks may run on the plug-ins' own looper threads, so adding to this list and draining
     * it in run both go through the list's lock.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the "title / text" lines already printed. A notification that stays posted is printed
     * once, but an update with new text counts as new and is printed again.
     */
    private final Set<String> notificationsSeen = new HashSet<>();
    /**
     * Dialogs reported as shown but not yet reported as closed.
     */
    private final List<Dialog> dialogsShowing = new ArrayList<>();
    /**
     * Index of the first entry in ShadowDialog.getShownDialogs() not yet reported. It relies on
     * that list only growing during a test.
     */
    private int dialogsSeen;

    /**
     * Runs runCalls through JUnit so that Robolectric's runner sets up Android. The exit status is
     * 0 when the run passed and 1 when it failed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runCalls() throws Exception {
        start();
        // The calls file is named by the "calls" system property. Each non-blank line is echoed
        // after "> ", and its output follows indented.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                for (String printed : run(line)) {
                    System.out.println("  " + printed);
                }
            }
        }
    }

    /**
     * Replaces the activity and the plug-in instances on each call. PX5Test calls it a second time
     * to re-run onActivityCreate on the same files directory.
     */
    public void start() {
        // on a device, Android starts the download library's provider, which keeps the app's context
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        plugins.put("Fs", new Fs());
        plugins.put("Agreement", new Agreement());
        plugins.put("PX5", new PX5());
        // Only plug-ins that implement PluginModule get onActivityCreate.
        for (Object plugin : plugins.values()) {
            if (plugin instanceof PluginModule) {
                ((PluginModule) plugin).onActivityCreate(activity);
            }
        }
        // Idles the background loopers first and then the main looper, so that work the plug-ins
        // started during creation has finished before the first call. PX5Test's cache-clearing
        // check depends on this.
        idleBackground();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs one line of calls; gives what it printed, a line each. */
    public List<String> run(String line) throws Exception {
        // Splits into at most three parts so that JSON containing spaces stays whole. For example,
        // "Fs writeText {...}" gives Fs, writeText and the JSON, and a line without JSON gets
        // "{}".
        String[] parts = line.trim().split(" ", 3);
        if (parts[0].equals("click")) {
            click(parts[1]);
        } else {
            Object plugin = plugins.get(parts[0]);
            JSONObject data = new JSONObject(parts.length > 2 ? parts[2] : "{}");
            // each call gets its own callback, as a page script's call does
            JsCallback callback = new JsCallback() {
                @Override
                protected void onJson(String json) {
                    results.add("result: " + json);
                }
            };
            // The method is looked up by name with the signature (JSONObject, ActivityBase,
            // JsCallback), so it must be public. Exceptions it throws reach the caller wrapped in
            // InvocationTargetException.
            plugin.getClass().getMethod(parts[1], JSONObject.class, ActivityBase.class, JsCallback.class)
                    .invoke(plugin, data, activity, callback);
        }
        List<String> out = new ArrayList<>();
        // Background work may post to the main thread, so the background loopers are idled before
        // the main looper.
        idleBackground();
        shadowOf(getMainLooper()).idle();
        if (parts[1].equals("download")) {
            // Polls for up to 30 seconds of wall-clock time, every 20 ms, until downloadEnded sees
            // a final report.
            long end = System.currentTimeMillis() + 30000;
            while (!downloadEnded() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                // the download library reports to the main thread
                shadowOf(getMainLooper()).idle();
            }
            // the notifier reports the end to the main thread 100 ms later
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // addAll and clear happen under one lock, so a result added between them is neither lost
        // nor printed twice.
        synchronized (results) {
            out.addAll(results);
            results.clear();
        }
        // Screen changes follow the callback results, so a call's results always come first in its
        // output.
        screen(out);
        return out;
    }

    /** Lets the plug-ins' own looper threads run what they were handed so far. */
    public static void idleBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Each entry is "result: " followed by JSON. The download counts as ended on any code other
     * than 0, or when the JSON in msg has a non-zero "a". For example,
     * {"code":0,"msg":"{\"a\":0,...}"} is progress and gives false. {"code":1,"msg":"missing url"}
     * gives true without msg being parsed, because || stops after the first test.
     */
    private boolean downloadEnded() throws Exception {
        synchronized (results) {
            for (String result : results) {
                JSONObject json = new JSONObject(result.substring("result: ".length()));
                if (json.optInt("code") != 0 || new JSONObject(json.getString("msg")).optInt("a") != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void click(String id) {
        // Resolves the id by its resource name within the app's package.
        int viewId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog backwards and skips closed ones, so the topmost showing
        // dialog that has the view gets the tap.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(viewId) : null;
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no view " + id + " on screen");
    }

    /** What the call put on screen: dialogs, notifications and started activities. */
    private void screen(List<String> out) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Reports, in order: newly shown dialogs, dialogs that have closed since, new notification
        // texts, and activities started since the last call. A dialog shown and closed within one
        // call yields both lines.
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            List<String> texts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), texts);
            out.add("dialog: " + String.join(" | ", texts));
            dialogsShowing.add(dialog);
        }
        for (Dialog dialog : new ArrayList<>(dialogsShowing)) {
            if (!dialog.isShowing()) {
                dialogsShowing.remove(dialog);
                out.add("dialog closed");
            }
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted notifications are listed on every call until they are cancelled, which is why
        // notificationsSeen is consulted.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            String shown = "notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (notificationsSeen.add(shown)) {
                out.add(shown);
            }
        }
        // getNextStartedActivity consumes each intent, so an activity is reported only once.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            String shown = "activity: " + intent.getAction() + " " + intent.getData() + " " + intent.getType();
            // A chooser has no data or type of its own, so its title, its target's action, the
            // shared stream and the type are appended.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                shown += " \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" " + target.getAction()
                        + " " + target.getParcelableExtra(Intent.EXTRA_STREAM) + " " + target.getType();
            }
            out.add(shown);
        }
    }

    /**
     * Walks the views depth-first in child order. Empty TextViews are skipped, and buttons are
     * included because they are TextViews.
     */
    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            texts.add("web " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
