package com.lt.plugin;

/** Stand-in for the host SDK's mark of the file plug-in. */
public interface FsPlugin {
}
