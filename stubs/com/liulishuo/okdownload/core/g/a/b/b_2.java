package com.liulishuo.okdownload.core.g.a.b;

/** Stand-in for the download library's listener model (name as the host app's build gave it); no member is called. */
public class b_2 {
}
