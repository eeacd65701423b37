package com.liulishuo.okdownload;

import java.util.Locale;

/** Stand-in for the download library's speed of a task (name as the host app's build gave it). */
public class g {
    private final long start = System.currentTimeMillis();
    volatile long bytes;

    /** The speed since the start, readable. */
    public String ˆ() {
        double perSecond = bytes * 1000.0 / Math.max(1, System.currentTimeMillis() - start);
        return perSecond >= 1 << 20
                ? String.format(Locale.US, "%.1f MB/s", perSecond / (1 << 20))
                : String.format(Locale.US, "%.1f KB/s", perSecond / 1024);
    }
}
