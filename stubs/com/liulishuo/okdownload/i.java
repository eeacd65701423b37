package com.liulishuo.okdownload;

import com.liulishuo.okdownload.core.a.a_2;
import com.liulishuo.okdownload.core.breakpoint.c;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the download library's dispatcher (name as the host app's build gave it): runs each
 * task on a thread of its own, an HTTP(S) GET into the task's file.
 */
public class i {
    public void ʼ(final DownloadTask task, final com.liulishuo.okdownload.a_2 listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(task, listener);
            }
        }, "download-" + task.ʾ()).start();
    }

    private void download(DownloadTask task, com.liulishuo.okdownload.a_2 listener) {
        g speed = new g();
        listener.ʻ(task);
        if (task.passIfCompleted && task.file.exists()) {
            listener.ʻ(task, a_2.COMPLETED, null, speed);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            listener.ʼ(task, 0, connection.getRequestProperties());
            int code = connection.getResponseCode();
            listener.ʻ(task, 0, code, connection.getHeaderFields());
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            c info = new c(connection.getContentLengthLong());
            listener.ʻ(task, info, false, null);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(task.file)) {
                byte[] buffer = new byte[8192];
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    info.offset += read;
                    speed.bytes = info.offset;
                    long now = System.currentTimeMillis();
                    if (now - reported >= task.intervalMillis) {
                        reported = now;
                        listener.ʻ(task, info.offset, speed);
                    }
                }
            }
            listener.ʻ(task, a_2.COMPLETED, null, speed);
        } catch (IOException e) {
            listener.ʻ(task, a_2.ERROR, e, speed);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
