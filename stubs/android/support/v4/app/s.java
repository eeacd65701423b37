package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification builder (b) and action (a_2), under the names
 * the host app's build gave them, over android.app.Notification.Builder.
 */
public class s {
    public static class a_2 extends Notification.Action {
        public a_2(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }

    public static class b {
        private final Notification.Builder builder;

        public b(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public b ʻ(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public b ʼ(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public b ʽ(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public b ʻ(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public b ʻ(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public b ʻ(a_2 action) {
            builder.addAction(action);
            return this;
        }

        public b ʻ(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public b ʼ(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public b ʽ(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public b ʼ(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public b ʽ(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public b ʻ(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification ʼ() {
            return builder.build();
        }
    }
}
