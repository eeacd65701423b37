package com.lt.plugin;

import android.app.Activity;

/** Stand-in for the host SDK's activity that loads the plug-ins: a plain Activity. */
public class ActivityBase extends Activity {
}
