package com.liulishuo.okdownload.core.breakpoint;

/** Stand-in for the download library's info of a task (name as the host app's build gave it). */
public class c {
    private final long total;
    public volatile long offset;

    public c(long total) {
        this.total = total;
    }

    /** The total length, -1 when the server doesn't give it. */
    public long ˈ() {
        return total;
    }

    /** The bytes so far. */
    public long ˆ() {
        return offset;
    }
}
