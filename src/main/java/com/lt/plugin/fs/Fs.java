/*
 * Exposes file operations to JavaScript callers: existence, directory creation, listing, size,
 * hashing, delete, copy, text and Base64 reads and writes, URI conversion, sharing and opening
 * through intents, HTTP downloads and zip extraction. Most calls turn a path from the JSON data
 * (key s, with d for a destination) into a File through PluginUtils.resolvePath, and report
 * through CallbackHelper with code 0 for success and 1 for failure plus a text result. Many
 * methods collect an exception message in e and choose the code by whether it is empty. Downloads
 * pass through one process-wide listener manager, with one DownloadNotifier per Fs instance
 * holding each task's callbacks.
 */
package com.lt.plugin.fs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.UnifiedListenerManager;
import com.lt.plugin.ActivityBase;
import com.lt.plugin.CallbackHelper;
import com.lt.plugin.FsPlugin;
import com.lt.plugin.JsCallback;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.ResultCallback;
import com.lt.plugin.fs.model.FileOpenModel;
import com.lt.plugin.fs.model.ResultModel;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class Fs implements FsPlugin {

    public void exist(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        // 0 means something exists at the path, whether file or directory, and 1 that nothing
        // does.
        CallbackHelper.sendResult(file.exists() ? 0 : 1, null, callback);
    }

    public void mkdir(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        // mkdirs returns false when the directory already exists, so an existing directory reports
        // 1.
        CallbackHelper.sendResult(file.mkdirs() ? 0 : 1, null, callback);
    }

    public void list(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, null);// do not callback e_path
        try {
            if (file == null) {
                JSONObject json = new JSONObject();
                // This error is sent as JSON with a msg field, unlike the plain-text path error
                // other methods send through resolveFile.
                json.put("msg", base.getString(AppResources.Strings.plugin_fs_e_path));
                CallbackHelper.sendResult(1, json.toString(), callback);
                return;
            }
            List<String> result = new ArrayList<String>();
            if (file.exists()) {
                // listFiles returns null for a regular file or an unreadable directory; the path
                // itself is then formatted as the single entry.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File item: files) {
                        // Entries that PluginUtils.formatFile turns into an empty string are left
                        // out.
                        String fileStr = PluginUtils.formatFile(base, item);
                        if (!TextUtils.isEmpty(fileStr)) {
                            result.add(fileStr);
                        }
                    }
                } else {
                    String fileStr = PluginUtils.formatFile(base, file);
                    if (!TextUtils.isEmpty(fileStr)) {
                        result.add(fileStr);
                    }
                }
                // Sorted by the formatted string. A missing path yields an empty list rather than
                // an error.
                Collections.sort(result);
            }
            CallbackHelper.sendResult(result, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void size(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        long size = 0;
        // Directories and missing paths report size 0, sent as a decimal string such as "1024".
        if (file.exists() && file.isFile()) {
            size = file.length();
        }
        CallbackHelper.sendResult(0, "" + size, callback);
    }

    public void md5(JSONObject data, ActivityBase base, JsCallback callback) {
        computeDigest(data, base, callback, "MD5");
    }

    public void sha1(JSONObject data, ActivityBase base, JsCallback callback) {
        computeDigest(data, base, callback, "SHA-1");
    }

    public void sha256(JSONObject data, ActivityBase base, JsCallback callback) {
        computeDigest(data, base, callback, "SHA-256");
    }

    public void delete(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        // The result is 0 whatever deleteFile does; the true flag is passed straight through.
        PluginUtils.deleteFile(file, true);
        CallbackHelper.sendResult(0, "", callback);
    }

    public void copy(JSONObject data, ActivityBase base, JsCallback callback) {
        File sFile = resolveFile(base, data, callback);
        if (sFile == null) {
            return;
        }
        if (!sFile.exists() || !sFile.isFile()) {
            CallbackHelper.sendResult(1, "source file not exist", callback);
            return;
        }
        // The destination path comes from key d, and an existing destination is never overwritten.
        File dFile = resolveFile(base, data, callback, "d");
        if (dFile == null) {
            return;
        }
        if (dFile.exists()) {
            CallbackHelper.sendResult(1, "destination file is exist", callback);
            return;
        }

        // Missing parent directories are created first; if that fails, opening the output stream
        // throws and the message is reported.
        File p = dFile.getParentFile();
        if (p != null && !p.exists()) {
            p.mkdirs();
        }

        String e = "";
        try (InputStream iStream = new FileInputStream(sFile);
             OutputStream oStream = new FileOutputStream(dFile)) {
            // Copies in 512 KiB chunks (524288 bytes) until read signals end of stream.
            byte[] bytes = new byte[524288];
            int read;
            while ((read = iStream.read(bytes)) > 0) {
                oStream.write(bytes, 0, read);
            }
            iStream.close();
            oStream.close();
        } catch (Exception e2) {
            e = e2.getMessage();
            e2.printStackTrace();
        }
        // On failure the code is 1 with the exception message; on success it is 0 with an empty
        // string.
        CallbackHelper.sendResult(!TextUtils.isEmpty(e) ? 1 : 0, e, callback);
    }

    public void writeText(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        // Text from key a replaces the file contents; appendText passes true to add to the end
        // instead.
        writeFile(file, data.optString("a"), false, callback, false);
    }

    public void appendText(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        writeFile(file, data.optString("a"), false, callback, true);
    }

    public void readText(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        if (!file.exists() || !file.isFile()) {
            CallbackHelper.sendResult(1, "file not exist", callback);
            return;
        }
        String e = "";
        StringBuilder text = new StringBuilder();
        try (FileReader fr = new FileReader(file)) {
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            // Lines are rejoined with \n, so CRLF endings come back as LF. Any non-empty file's
            // result ends with a newline.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
            br.close();
        } catch (Exception e2) {
            e = e2.getMessage();
            e2.printStackTrace();
        }
        CallbackHelper.sendResult(!TextUtils.isEmpty(e) ? 1 : 0, TextUtils.isEmpty(e) ? text.toString() : e, callback);
    }

    public void writeBinary(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        writeFile(file, data.optString("a"), true, callback, false);
    }

    public void appendBinary(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        writeFile(file, data.optString("a"), true, callback, true);
    }

    public void readBinary(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        if (!file.exists() || !file.isFile()) {
            CallbackHelper.sendResult(1, "file not exist", callback);
            return;
        }
        String e = "";
        String base64Str = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized to the file length and only the count returned by read is
            // encoded; an empty file reads 0 bytes and yields an empty string.
            byte[] fileBytes = new byte[(int)file.length()];
            int read = fis.read(fileBytes);
            fis.close();
            // Base64.DEFAULT output wraps long lines with newline characters.
            base64Str = Base64.encodeToString(fileBytes, 0, read, Base64.DEFAULT);
        } catch (Exception e2) {
            e = e2.getMessage();
            e2.printStackTrace();
        }
        CallbackHelper.sendResult(!TextUtils.isEmpty(e) ? 1 : 0, TextUtils.isEmpty(e) ? base64Str : e, callback);
    }

    public void toUri(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        CallbackHelper.sendResult(0, Uri.fromFile(file).toString(), callback);
    }

    public void toAbsolute(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        // Returns the path as resolved by PluginUtils.resolvePath, in File.toString form.
        CallbackHelper.sendResult(0, file.toString(), callback);
    }

    public void share(JSONObject data, ActivityBase base, JsCallback callback) {
        File file = resolveFile(base, data, callback);
        if (file == null) {
            return;
        }
        if (!file.exists() || !file.isFile()) {
            CallbackHelper.sendResult(1, "file not exist", callback);
            return;
        }
        // Files with no extension, or one MimeTypeMap does not know, are shared as text/plain.
        String type = getMimeType(file.toString());
        if (TextUtils.isEmpty(type)) {
            type = "text/plain";
        }
        // PluginUtils.getFileUri supplies the URI sent as EXTRA_STREAM, and the send intent goes
        // through a chooser titled with a localized string.
        Uri uri = PluginUtils.getFileUri(base, file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent .putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(type);
        String e = "";
        try {
            base.startActivity(Intent.createChooser(intent, base.getString(AppResources.Strings.plugin_fs_share)));
        } catch (Exception e2) {
            e = e2.getMessage();
            e2.printStackTrace();
        }
        // 0 means the chooser was launched, not that anything was shared.
        CallbackHelper.sendResult(!TextUtils.isEmpty(e) ? 1 : 0, e, callback);
    }

    public void open(JSONObject data, ActivityBase base, JsCallback callback) {
        // The path is read from the s field of the parsed ResultModel. If parsing yields null, no
        // result is sent.
        ResultModel model = PluginUtils.parseJson(data.toString(), ResultModel.class);
        if (model == null) {
            return;
        }
        String e = openFile(base, model.s, callback);
        // A null return means openFile already sent its own error; otherwise the code is chosen
        // from the returned message.
        if (e != null) {
            CallbackHelper.sendResult(!TextUtils.isEmpty(e) ? 1 : 0, e, callback);
        }
    }

    /**
     * Returns null after sending a path or existence error itself, otherwise the launch exception
     * message or an empty string. resolveFile sends nothing when callback is null, as on the
     * download auto-open path.
     */
    private String openFile(ActivityBase base, String path, JsCallback callback) {
        File file = resolveFile(base, path, callback);
        if (file == null) {
            return null;
        }
        if (!file.exists() || !file.isFile()) {
            CallbackHelper.sendResult(1, "file not exist", callback);
            return null;
        }
        String type = getMimeType(file.toString());
        if (TextUtils.isEmpty(type)) {
            type = "text/plain";
        }
        Uri uri = PluginUtils.getFileUri(base, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from a context outside an activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, type);
        String e = "";
        try {
            // Granting and launching share one try block, so a failure in either is returned as
            // the message.
            PluginUtils.grantUriPermission(base, uri, intent);
            base.startActivity(intent);
        } catch (Exception e2) {
            e = e2.getMessage();
            e2.printStackTrace();
        }
        return e;
    }

    /**
     * Created on the first download and then reused. It is the listener for every task this
     * instance enqueues, and it stores the per-task JS and result callbacks.
     */
    private DownloadNotifier downloadNotifier;

    /**
     * synchronized keeps the lazy creation of downloadNotifier to a single instance per Fs object.
     */
    public synchronized void download(JSONObject data, final ActivityBase base, final JsCallback callback) {
        final FileOpenModel model = PluginUtils.parseJson(data.toString(), FileOpenModel.class);
        if (model == null) {
            return;
        }
        if (TextUtils.isEmpty(model.url)) {
            CallbackHelper.sendResult(1, "missing url", callback);
            return;
        }
        // Only http and https URLs are accepted; other schemes get code 1 before any file work.
        boolean isHttp = (URLUtil.isHttpUrl(model.url) || URLUtil.isHttpsUrl(model.url));
        if (!isHttp) {
            CallbackHelper.sendResult(1, "must be a http or https url", callback);
            return;
        }
        File file = resolveFile(base, model.path, callback);
        if (file == null) {
            return;
        }
        // An existing regular file is allowed at the target; whether it is fetched again is set by
        // force below.
        if (file.exists()) {
            if (file.isDirectory()) {
                CallbackHelper.sendResult(1, "path is a directory and exist", callback);
                return;
            }
        }
        File p = file.getParentFile();
        if (p != null && !p.exists()) {
            p.mkdirs();
        }

        // The file keeps the given name. An already completed download is skipped unless force is
        // set. The task uses one connection and no pre-allocation, with progress callbacks at most
        // every 800 ms on the UI thread.
        DownloadTask task = new DownloadTask.Builder(model.url, file)
                .setFilenameFromResponse(false)
                .setPassIfAlreadyCompleted(!model.force)
                .setConnectionCount(1)
                .setPreAllocateLength(false)
                .setMinIntervalMillisCallbackProcess(800)
                .setWifiRequired(false)
                .setAutoCallbackToUIThread(true)
                .setPriority(0)
                .setReadBufferSize(DownloadTask.Builder.DEFAULT_READ_BUFFER_SIZE)
                .setFlushBufferSize(DownloadTask.Builder.DEFAULT_FLUSH_BUFFER_SIZE)
                .setSyncBufferSize(DownloadTask.Builder.DEFAULT_SYNC_BUFFER_SIZE)
                .setSyncBufferIntervalMillis(DownloadTask.Builder.DEFAULT_SYNC_BUFFER_INTERVAL_MILLIS)
                .build();
        // 下载通知
        if (downloadNotifier == null) {
            downloadNotifier = new DownloadNotifier(base);
            downloadNotifier.initNotification();
        }
        // Callbacks are keyed by task, so the notifier can route this task's events to this JS
        // callback.
        downloadNotifier.putJsCallback(task, callback);
        if (model.autoOpen) {
            // With autoOpen, a true result opens the downloaded path through openFile with no JS
            // callback, so that open sends nothing to JavaScript.
            downloadNotifier.putResultCallback(task, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean input) {
                    if (input) {
                        openFile(base, model.path, null);
                    }
                }
            });
        }
        // Enqueued on the process-wide manager, with the notifier acting as the unified listener
        // for the task.
        DownloadManager.getInstance().enqueue(task, downloadNotifier);
    }

    public void unzip(JSONObject data, ActivityBase base, JsCallback callback) {
        File sFile = resolveFile(base, data, callback);
        if (sFile == null) {
            return;
        }
        if (!sFile.exists() || !sFile.isFile()) {
            CallbackHelper.sendResult(1, "zip file not exist", callback);
            return;
        }

        File dFile = resolveFile(base, data, callback, "d");
        if (dFile == null) {
            return;
        }
        // An existing directory is reused as the target, and extracted entries replace files of
        // the same name inside it.
        if (dFile.exists() && dFile.isFile()) {
            CallbackHelper.sendResult(1, "destination file is exist", callback);
            return;
        }
        if (!dFile.exists()) {
            dFile.mkdirs();// 创建文件夹
        }

        String e = "";
        try (ZipFile zip = new ZipFile(sFile)) {
            Enumeration entries = zip.entries();
            if (entries != null) {
                BufferedOutputStream outputStream = null;
                InputStream inputStream = null;
                byte[] buffer = new byte[65536];
                int len;
                // The canonical form resolves .. and symbolic links so the containment check
                // compares real paths. Example: destination /x/out with entry ../a.txt resolves to
                // /x/a.txt, which fails the check and stops the extraction. Entries written before
                // it remain.
                String destPath = dFile.getCanonicalPath();
                while(entries.hasMoreElements()){
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String zipEntryName = entry.getName();
                    File unzipFile = new File(dFile, zipEntryName);
                    // reject entries that would be written outside the destination directory
                    String unzipPath = unzipFile.getCanonicalPath();
                    if (!unzipPath.equals(destPath) && !unzipPath.startsWith(destPath + File.separator)) {
                        throw new IOException("invalid zip entry: " + zipEntryName);
                    }
                    // Directory entries only create folders. Parents of file entries are also
                    // created, since a file entry can come before or without its directory entry.
                    if(entry.isDirectory()){
                        unzipFile.mkdirs();
                        continue;
                    }
                    File parent = unzipFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    outputStream = new BufferedOutputStream(new FileOutputStream(unzipFile));
                    inputStream = zip.getInputStream(entry);
                    // Copies each entry in 64 KiB reads until the stream returns -1.
                    while((len= inputStream.read(buffer, 0, 65536))>=0){
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    inputStream.close();
                    outputStream.close();
                }
            }
        } catch (Exception e2) {
            e = e2.getMessage();
            e2.printStackTrace();
        }
        // Code 1 with the message if any entry or the archive itself fails, otherwise 0 with an
        // empty string.
        CallbackHelper.sendResult(!TextUtils.isEmpty(e) ? 1 : 0, e, callback);
    }

    private void computeDigest(JSONObject data, ActivityBase base, JsCallback callback, String algorithm) {
        File sFile = resolveFile(base, data, callback);
        if (sFile == null) {
            return;
        }
        if (!sFile.exists() || !sFile.isFile()) {
            CallbackHelper.sendResult(1, "file not exist", callback);
            return;
        }
        // Empty files are rejected with code 1 before any hashing.
        if (sFile.length() == 0) {
            CallbackHelper.sendResult(1, "file is empty", callback);
            return;
        }
        try (FileInputStream fis = new FileInputStream(sFile)) {
            // An unknown algorithm name throws NoSuchAlgorithmException, which is reported by the
            // catch below with code 1.
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            byte[] bytes = new byte[65536];
            int len = 0;
            while ((len = fis.read(bytes)) > 0) {
                messageDigest.update(bytes, 0, len);
            }
            fis.close();
            byte[] dBytes = messageDigest.digest();
            StringBuilder hashText = new StringBuilder();
            // Each byte becomes two lowercase hex digits; for example, 0x0a gives "a", which is
            // padded to "0a". MD5 yields 32 characters, SHA-1 40 and SHA-256 64.
            for (int i = 0; i < dBytes.length; i++) {
                String tmpText = Integer.toHexString(0xFF & dBytes[i]);
                if (tmpText.length() < 2) {
                    hashText.append(0);
                }
                hashText.append(tmpText);
            }
            CallbackHelper.sendResult(0, hashText.toString(), callback);
        } catch (Exception e) {
            e.printStackTrace();
            CallbackHelper.sendResult(1, e.getMessage(), callback);
        }
    }

    private String getMimeType(String url) {
        String type = "";
        // The extension is taken from the path string by MimeTypeMap. No extension leaves type
        // empty, and an unknown one makes getMimeTypeFromExtension return null; callers treat both
        // as missing.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null && !extension.equals("")) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }

    /**
     * When base64 is true, the data is Base64-decoded and written as bytes. Otherwise it is written
     * as text. Append chooses between extending the file and truncating it.
     */
    private void writeFile(File file, String data, boolean base64, JsCallback callback, boolean append) {
        if (file == null) {
            return;
        }
        String e = "";
        File p = file.getParentFile();
        // Missing parent directories are created so that writing to a new nested path can succeed.
        if (p != null && !p.exists()) {
            p.mkdirs();
        }
        try {
            if (base64) {
                // Input that is not valid Base64 throws IllegalArgumentException, which the catch
                // reports as code 1 with its message.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                FileOutputStream fos = new FileOutputStream(file, append);
                fos.write(bytes);
                fos.flush();
                fos.close();
            } else {
                // FileWriter uses the platform default charset; with append false, the file is
                // truncated first.
                FileWriter fw = new FileWriter(file, append);
                fw.write(data);
                fw.flush();
                fw.close();
            }
        } catch (IOException | IllegalArgumentException e2) {
            e = e2.getMessage();
            e2.printStackTrace();
        }
        CallbackHelper.sendResult(!TextUtils.isEmpty(e) ? 1 : 0, e, callback);
    }

    private File resolveFile(Context context, JSONObject data, JsCallback callback) {
        // Key s holds the primary path for every operation.
        return resolveFile(context, data, callback, "s");
    }

    private File resolveFile(Context context, JSONObject data, JsCallback callback, String key) {
        // A missing key gives optString's empty string, which PluginUtils.resolvePath then
        // handles.
        return resolveFile(context, data.optString(key), callback);
    }

    private File resolveFile(Context context, String path, JsCallback callback) {
        File file = PluginUtils.resolvePath(context, path);
        // A null result from PluginUtils.resolvePath sends the localized path error, but only when
        // a callback is given; callers then return without sending anything further.
        if (file == null && callback != null) {
            CallbackHelper.sendResult(1, context.getString(AppResources.Strings.plugin_fs_e_path), callback);
        }
        return file;
    }

    /**
     * Lazy singleton using the holder class: INSTANCE is created on the first getInstance call
     * through class initialization. One UnifiedListenerManager is then shared by all Fs instances.
     */
    private static class DownloadManager {
        private final UnifiedListenerManager listenerManager;
        private static class Holder {
            private static final DownloadManager INSTANCE = new DownloadManager();
        }
        private DownloadManager() {
            listenerManager = new UnifiedListenerManager();
        }
        static DownloadManager getInstance() {
            return Holder.INSTANCE;
        }

        void enqueue(DownloadTask task, DownloadListener listener) {
            // The listener is bound to the task as it is enqueued, so its events reach the
            // DownloadNotifier passed in.
            listenerManager.enqueueTaskWithUnifiedListener(task, listener);
        }
    }
}
