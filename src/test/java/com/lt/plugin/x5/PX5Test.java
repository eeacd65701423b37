/*
 * Tests PX5's video cache, which spans a VideoCache folder in the app's files directory and
 * another in its external files directory. It also tests playback and the stored enabled state.
 * Calls go through ExampleHost, and the external part is switched on and off through the emulated
 * storage state. Unlike Fs, these calls answer with bare JSON values: sizes as strings, and flags
 * and states as booleans and numbers.
 */
package com.lt.plugin.x5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.lt.plugin.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PX5Test {
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() {
        host.start();
    }

    /**
     * Puts 5 bytes in a nested internal file and 3 bytes in an external file, 8 bytes in all.
     */
    private void fillCaches() throws Exception {
        host.run("Fs writeText {\"s\":\"VideoCache/a/b.ts\",\"a\":\"12345\"}");
        File external = new File(host.activity.getExternalFilesDir("VideoCache"), "c.ts");
        Files.write(external.toPath(), new byte[3]);
    }

    @Test
    public void sizesAndClearsBothCaches() throws Exception {
        fillCaches();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With external storage unmounted, only the internal 5 bytes are counted.
        assertEquals(List.of("result: \"5\""), host.run("PX5 videoCacheSize {}"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once external storage is mounted, the size is 5 + 3 = 8.
        assertEquals(List.of("result: \"8\""), host.run("PX5 videoCacheSize {}"));
        assertEquals(List.of("result: true"), host.run("PX5 clearVideoCache {}"));
        assertEquals(List.of("result: \"0\""), host.run("PX5 videoCacheSize {}"));
    }

    @Test
    public void activityCreateClearsTheCaches() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fillCaches();
        // A second start calls onActivityCreate on the same directories and idles the plug-in
        // loopers, so the clearing has finished before the size is asked for.
        host.start();
        assertEquals(List.of("result: \"0\""), host.run("PX5 videoCacheSize {}"));
    }

    @Test
    public void cacheIsClearedOffTheMainThread() throws Exception {
        fillCaches();
        // Called with no data and no callback. Clearing only finishes once the plug-in loopers are
        // idled on the next line.
        new PX5().clearVideoCache(null, host.activity, null);
        ExampleHost.idleBackground();
        assertFalse(new File(host.activity.getFilesDir(), "VideoCache/a/b.ts").exists());
    }

    @Test
    public void playsOnlyWithAUrl() throws Exception {
        assertEquals(List.of("result: true", "activity: android.intent.action.VIEW http://127.0.0.1/v.mp4 video/*"),
                host.run("PX5 playVideo {\"url\":\"http://127.0.0.1/v.mp4\"}"));
        // Without a url, playVideo answers false and starts no activity.
        assertEquals(List.of("result: false"), host.run("PX5 playVideo {}"));
    }

    @Test
    public void enabledStateIsStoredAsZeroOneOrMinusOne() throws Exception {
        assertEquals(List.of("result: -1"), host.run("PX5 getEnabledState {}"));
        assertEquals(List.of("result: true"), host.run("PX5 setEnabledState {\"s\":1}"));
        assertEquals(List.of("result: 1"), host.run("PX5 getEnabledState {}"));
        // A fresh PX5 reads back 1, so the state is stored rather than kept in the instance.
        assertEquals(1, new PX5().readEnabledState(host.activity));
        host.run("PX5 setEnabledState {\"s\":5}");
        assertEquals(List.of("result: -1"), host.run("PX5 getEnabledState {}"));
        host.run("PX5 setEnabledState {\"s\":0}");
        assertEquals(0, new PX5().readEnabledState(host.activity));
    }
}
