package com.liulishuo.okdownload;

import java.util.List;
import java.util.Map;

/** Stand-in for the download library's listener of a task's events (names as the host app's build gave them). */
public interface a_2 {
    /** The task starts. */
    void ʻ(c task);

    void ʼ(c task, int blockIndex, Map<String, List<String>> requestHeaderFields);

    void ʻ(c task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields);

    /** The total length is known. */
    void ʻ(c task, com.liulishuo.okdownload.core.breakpoint.c info, boolean fromBreakpoint,
           com.liulishuo.okdownload.core.g.a.b.b_2 model);

    /** The bytes so far, and the speed. */
    void ʻ(c task, long currentOffset, g speed);

    void ʻ(c task, int blockIndex, long currentOffset, g speed);

    void ʻ(c task, int blockIndex, com.liulishuo.okdownload.core.breakpoint.a_2 blockInfo, g speed);

    /** The task ends with its cause, and the exception of an error. */
    void ʻ(c task, com.liulishuo.okdownload.core.a.a_2 cause, Exception realCause, g speed);
}
