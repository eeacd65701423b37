package com.liulishuo.okdownload;

/** Stand-in for the download library's task as its listeners see it (name as the host app's build gave it). */
public abstract class c {
    /** An id that is the same for the same url and file. */
    public abstract int ʽ();

    /** The file's name. */
    public abstract String ʾ();
}
