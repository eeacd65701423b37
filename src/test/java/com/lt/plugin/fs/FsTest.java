/*
 * Drives each Fs call through ExampleHost and checks both the JSON reply and the files under the
 * activity's files directory. In the call JSON, "s" is a source path relative to that directory,
 * "a" is content and "d" is a destination. Replies carry code 0 on success, and the tests pin down
 * each error message, reply shape and trailing newline. Zip archives are built directly on disk to
 * test unzip, including an entry that points outside its destination.
 */
package com.lt.plugin.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lt.plugin.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FsTest {
    private final ExampleHost host = new ExampleHost();
    private File files;

    @Before
    public void setUp() {
        host.start();
        files = host.activity.getFilesDir();
    }

    private List<String> run(String line) throws Exception {
        return host.run(line);
    }

    @Test
    public void writesAppendsAndReadsText() throws Exception {
        // Writing into n/ creates the missing parent directory.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"\"}"), run("Fs writeText {\"s\":\"n/a.txt\",\"a\":\"hello\"}"));
        run("Fs appendText {\"s\":\"n/a.txt\",\"a\":\" world\"}");
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"hello world\\n\"}"), run("Fs readText {\"s\":\"n/a.txt\"}"));
        // writeText replaces the content rather than appending to it.
        run("Fs writeText {\"s\":\"n/a.txt\",\"a\":\"new\"}");
        assertEquals("new", Files.readString(new File(files, "n/a.txt").toPath()));
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"file not exist\"}"), run("Fs readText {\"s\":\"n/none.txt\"}"));
    }

    @Test
    public void writesAppendsAndReadsBinary() throws Exception {
        // Binary content travels as base-64 in "a". The two pieces together make the 5 bytes
        // checked on the next lines.
        run("Fs writeBinary {\"s\":\"x.bin\",\"a\":\"AAEC\"}");
        run("Fs appendBinary {\"s\":\"x.bin\",\"a\":\"AwQ=\"}");
        assertEquals(5, new File(files, "x.bin").length());
        // readBinary answers with the base-64 of the whole file, followed by a newline.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"AAECAwQ=\\n\"}"), run("Fs readBinary {\"s\":\"x.bin\"}"));
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"bad base-64\"}"), run("Fs writeBinary {\"s\":\"x.bin\",\"a\":\"A@\"}"));
    }

    @Test
    public void existMkdirSizeAndDelete() throws Exception {
        // exist answers with only a code, 1 when the path is absent and 0 when it is present, and
        // with no msg.
        assertEquals(List.of("result: {\"code\":1}"), run("Fs exist {\"s\":\"d\"}"));
        // mkdir creates the nested directories d and d/e in one call.
        assertEquals(List.of("result: {\"code\":0}"), run("Fs mkdir {\"s\":\"d/e\"}"));
        assertEquals(List.of("result: {\"code\":0}"), run("Fs exist {\"s\":\"d/e\"}"));
        run("Fs writeText {\"s\":\"d/e/f.txt\",\"a\":\"12345\"}");
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"5\"}"), run("Fs size {\"s\":\"d/e/f.txt\"}"));
        // size of a directory answers "0" even though d/e/f.txt holds 5 bytes.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"0\"}"), run("Fs size {\"s\":\"d\"}"));
        // delete removes a non-empty directory and everything under it.
        run("Fs delete {\"s\":\"d\"}");
        assertFalse(new File(files, "d").exists());
    }

    @Test
    public void emptyPathIsReported() throws Exception {
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"Invalid path\"}"), run("Fs exist {}"));
        // list reports the same error with its message wrapped as JSON inside msg.
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"{\\\"msg\\\":\\\"Invalid path\\\"}\"}"), run("Fs list {}"));
    }

    @Test
    public void listsSortedNamesThatOtherCallsTake() throws Exception {
        run("Fs writeText {\"s\":\"l/b.txt\",\"a\":\"b\"}");
        run("Fs writeText {\"s\":\"l/a.txt\",\"a\":\"a\"}");
        // Files were written b then a, yet the names come back sorted, with the "l/" prefix and as
        // a real JSON array rather than a string.
        assertEquals(List.of("result: {\"code\":0,\"msg\":[\"l/a.txt\",\"l/b.txt\"]}"), run("Fs list {\"s\":\"l\"}"));
        // A listed name can be passed straight to other calls.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"a\\n\"}"), run("Fs readText {\"s\":\"l/a.txt\"}"));
        // Listing a directory that does not exist succeeds with an empty array.
        assertEquals(List.of("result: {\"code\":0,\"msg\":[]}"), run("Fs list {\"s\":\"none\"}"));
    }

    @Test
    public void digests() throws Exception {
        run("Fs writeText {\"s\":\"h.txt\",\"a\":\"hello\"}");
        // The file holds exactly "hello", with no newline. Digests come back as lowercase hex: 32
        // characters for md5, 40 for sha1 and 64 for sha256.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"5d41402abc4b2a76b9719d911017c592\"}"), run("Fs md5 {\"s\":\"h.txt\"}"));
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d\"}"), run("Fs sha1 {\"s\":\"h.txt\"}"));
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824\"}"),
                run("Fs sha256 {\"s\":\"h.txt\"}"));
        run("Fs writeText {\"s\":\"empty.txt\",\"a\":\"\"}");
        // An empty file is refused with code 1 instead of getting a digest.
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"file is empty\"}"), run("Fs md5 {\"s\":\"empty.txt\"}"));
    }

    @Test
    public void copyNeverOverwrites() throws Exception {
        run("Fs writeText {\"s\":\"a.txt\",\"a\":\"a\"}");
        run("Fs writeText {\"s\":\"b.txt\",\"a\":\"b\"}");
        // copy creates the missing destination directory c.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"\"}"), run("Fs copy {\"s\":\"a.txt\",\"d\":\"c/a.txt\"}"));
        assertEquals("a", Files.readString(new File(files, "c/a.txt").toPath()));
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"destination file is exist\"}"), run("Fs copy {\"s\":\"a.txt\",\"d\":\"b.txt\"}"));
        assertEquals("b", Files.readString(new File(files, "b.txt").toPath()));
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"source file not exist\"}"), run("Fs copy {\"s\":\"none\",\"d\":\"x\"}"));
    }

    @Test
    public void toUriAndToAbsolute() throws Exception {
        String path = new File(files, "a.txt").getAbsolutePath();
        // Neither call needs the file to exist: a.txt is never written in this test.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"file://" + path + "\"}"), run("Fs toUri {\"s\":\"a.txt\"}"));
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"" + path + "\"}"), run("Fs toAbsolute {\"s\":\"a.txt\"}"));
    }

    @Test
    public void sharesAndOpens() throws Exception {
        run("Fs writeText {\"s\":\"p.pdf\",\"a\":\"%PDF\"}");
        String uri = "file://" + new File(files, "p.pdf").getAbsolutePath();
        // share starts a chooser titled "Share file" around a SEND intent that carries the file
        // URI. The type application/pdf follows from the .pdf name. The two nulls are the
        // chooser's own data and type.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"\"}",
                "activity: android.intent.action.CHOOSER null null \"Share file\" android.intent.action.SEND " + uri + " application/pdf"),
                run("Fs share {\"s\":\"p.pdf\"}"));
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"\"}", "activity: android.intent.action.VIEW " + uri + " application/pdf"),
                run("Fs open {\"s\":\"p.pdf\"}"));
        // A missing file gives code 1, and no activity is started.
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"file not exist\"}"), run("Fs open {\"s\":\"none.pdf\"}"));
    }

    @Test
    public void unzipsAndAbortsOnEntryOutsideDestination() throws Exception {
        zip("z.zip", "docs/r.txt");
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"\"}"), run("Fs unzip {\"s\":\"z.zip\",\"d\":\"out\"}"));
        // Each entry's content is its own name, as written by zip below.
        assertEquals("docs/r.txt", Files.readString(new File(files, "out/docs/r.txt").toPath()));
        zip("bad.zip", "../evil.txt");
        // The entry "../evil.txt" would land outside out2, so unzip stops with code 1 and nothing
        // is written in the parent.
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"invalid zip entry: ../evil.txt\"}"), run("Fs unzip {\"s\":\"bad.zip\",\"d\":\"out2\"}"));
        assertFalse(new File(files, "evil.txt").exists());
        // out2 exists even though unzip failed, so the destination directory is made before the
        // entries are checked.
        assertTrue(new File(files, "out2").isDirectory());
    }

    private void zip(String name, String entry) throws Exception {
        // Writes a one-entry archive whose content is the entry name's bytes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, name)))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(entry.getBytes());
        }
    }
}
