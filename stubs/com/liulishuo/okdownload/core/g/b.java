package com.liulishuo.okdownload.core.g;

import com.liulishuo.okdownload.a_2;

/** Stand-in for the download library's base of a listener with speed (name as the host app's build gave it). */
public abstract class b implements a_2 {
}
