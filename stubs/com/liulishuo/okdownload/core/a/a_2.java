package com.liulishuo.okdownload.core.a;

/** Stand-in for the download library's cause of a task's end (name as the host app's build gave it). */
public enum a_2 {
    COMPLETED,
    CANCELED,
    ERROR
}
