package com.lt.plugin;

import android.content.Context;

/** Stand-in for the host SDK's plug-in with a life cycle: the host calls it as its activity starts. */
public interface PluginModule {
    void onActivityCreate(ActivityBase base);

    int readEnabledState(Context context);
}
