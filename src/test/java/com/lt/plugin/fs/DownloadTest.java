/*
 * Tests the Fs download call against an HttpServer on a loopback port chosen by the system. The
 * server serves fixed random bytes at /f.bin, answers 404 everywhere else, and counts every
 * request. Most tests go through ExampleHost, which waits until the download ends. One test calls
 * DownloadNotifier's listener methods directly, with hand-built breakpoint info and no network.
 */
package com.lt.plugin.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.lt.plugin.JsCallback;
import com.lt.plugin.example.ExampleHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final ExampleHost host = new ExampleHost();
    /**
     * Filled from Random(1) in setUp, so the content is the same on every run.
     */
    private final byte[] body = new byte[300000];
    /**
     * Counts every request, HEAD included, so that a zero count proves nothing was fetched.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String url;
    private File file;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/f.bin");
            if (found) {
                // also on HEAD, which the download library sends to learn the length
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 sends no body; this is used for HEAD and for 404. Otherwise the
            // response has a fixed length equal to body's length.
            exchange.sendResponseHeaders(found ? 200 : 404, found && !head ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found && !head) {
                    out.write(body);
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        host.start();
        // The same file that the calls below name as "dl/f.bin", resolved under the activity's
        // files directory.
        file = new File(host.activity.getFilesDir(), "dl/f.bin");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Wraps the given fields in braces to form the call's JSON.
     */
    private List<String> download(String json) throws Exception {
        return host.run("Fs download {" + json + "}");
    }

    @Test
    public void downloadsWithProgressAndNotification() throws Exception {
        List<String> out = download("\"url\":\"" + url + "/f.bin\",\"path\":\"dl/f.bin\"");
        // The first report is progress with a:0, carried as a JSON string inside msg, hence the
        // escaped quotes.
        assertTrue(out.get(0), out.get(0).matches("result: \\{\"code\":0,\"msg\":\"\\{.*\\\\\"a\\\\\":0.*}\"}"));
        // The total "t" is 300000, which is the length of body.
        assertTrue(out.get(0).contains("\\\"t\\\":300000"));
        // Completion comes as a separate report with a:1.
        assertTrue(out.contains("result: {\"code\":0,\"msg\":\"{\\\"a\\\":1,\\\"m\\\":\\\"Download complete\\\"}\"}"));
        assertTrue(out.contains("notification: Downloading f.bin / Download complete"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void tasksAtOnceEachReportTheirOwnTotal() {
        DownloadNotifier notifier = new DownloadNotifier(host.activity);
        notifier.initNotification();
        // Neither task is started. Each gets a total from info() below: 10 for small and 20 for
        // large.
        DownloadTask small = new DownloadTask.Builder(url + "/small", new File(file, "small")).build();
        DownloadTask large = new DownloadTask.Builder(url + "/large", new File(file, "large")).build();
        List<String> results = new ArrayList<>();
        // Only the small task has a callback, so every entry in results comes from its reports.
        notifier.putJsCallback(small, new JsCallback() {
            @Override
            protected void onJson(String json) {
                results.add(json);
            }
        });
        notifier.infoReady(small, info(small, 10), false, null);
        notifier.infoReady(large, info(large, 20), false, null);
        notifier.progress(small, 5, new SpeedCalculator());
        // Progress for the small task must report its own total of 10, not 20 from the infoReady
        // of the large task that came last.
        assertTrue(results.get(0), results.get(0).contains("\\\"t\\\":10"));
    }

    private static BreakpointInfo info(DownloadTask task, long total) {
        // A single block from offset 0 with length total, so the info's total length is total.
        BreakpointInfo info = new BreakpointInfo(task.getId(), task.getUrl(), task.getParentFile(), task.getFilename());
        info.addBlock(new BlockInfo(0, total));
        return info;
    }

    @Test
    public void autoOpenOpensTheCompleteFile() throws Exception {
        List<String> out = download("\"url\":\"" + url + "/f.bin\",\"path\":\"dl/f.bin\",\"autoOpen\":true");
        // Started activities are printed last by ExampleHost, so the VIEW intent for the finished
        // file is the last line. A .bin file gets the type application/octet-stream.
        assertEquals("activity: android.intent.action.VIEW file://" + file.getAbsolutePath() + " application/octet-stream", out.get(out.size() - 1));
    }

    @Test
    public void withoutForceAFileThatIsThereIsNotFetched() throws Exception {
        host.run("Fs writeText {\"s\":\"dl/f.bin\",\"a\":\"old\"}");
        List<String> out = download("\"url\":\"" + url + "/f.bin\",\"path\":\"dl/f.bin\"");
        // Without force, an existing file is reported complete at once, and hits shows that not
        // even a HEAD was sent.
        assertEquals("result: {\"code\":0,\"msg\":\"{\\\"a\\\":1,\\\"m\\\":\\\"Download complete\\\"}\"}", out.get(0));
        assertEquals(0, hits.get());
        download("\"url\":\"" + url + "/f.bin\",\"path\":\"dl/f.bin\",\"force\":true");
        // With force, the file is fetched again and replaced by the full body.
        assertEquals(body.length, file.length());
    }

    @Test
    public void errors() throws Exception {
        assertEquals("result: {\"code\":1,\"msg\":\"missing url\"}", download("\"path\":\"dl/f.bin\"").get(0));
        assertEquals("result: {\"code\":1,\"msg\":\"must be a http or https url\"}", download("\"url\":\"ftp://h/f\",\"path\":\"x\"").get(0));
        // Creates dl/f.bin as a directory, so the next download to that path is refused.
        file.mkdirs();
        assertEquals("result: {\"code\":1,\"msg\":\"path is a directory and exist\"}",
                download("\"url\":\"" + url + "/f.bin\",\"path\":\"dl/f.bin\"").get(0));
        // A 404 is not reported as a code 1 failure. It comes as code 0 with a:2 and the download
        // library's message, and downloadEnded stops on that a.
        assertEquals("result: {\"code\":0,\"msg\":\"{\\\"a\\\":2,\\\"m\\\":\\\"ERROR:Response code can't handled on internal 404 with current offset 0\\\"}\"}",
                download("\"url\":\"" + url + "/none\",\"path\":\"dl/none\"").get(0));
    }
}
