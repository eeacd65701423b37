package com.liulishuo.okdownload.core.breakpoint;

/** Stand-in for the download library's block info (name as the host app's build gave it); no member is called. */
public class a_2 {
}
