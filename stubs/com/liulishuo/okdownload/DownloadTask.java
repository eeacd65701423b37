package com.liulishuo.okdownload;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the download library's task and its builder, under the names the host app's build gave them. */
public class DownloadTask extends c {
    final String url;
    final File file;
    final boolean passIfCompleted;
    final int intervalMillis;

    private DownloadTask(Builder builder) {
        url = builder.url;
        file = builder.file;
        passIfCompleted = builder.passIfCompleted;
        intervalMillis = builder.intervalMillis;
    }

    @Override
    public int ʽ() {
        return (url + File.pathSeparator + file.getAbsolutePath()).hashCode();
    }

    @Override
    public String ʾ() {
        return file.getName();
    }

    public static class Builder {
        private final String url;
        private final File file;
        private boolean passIfCompleted;
        private int intervalMillis;
        /** The settings that this stand-in keeps but does not act on, by setter. */
        private final Map<String, Object> kept = new HashMap<>();

        public Builder(String url, File file) {
            this.url = url;
            this.file = file;
        }

        /** When set and the file is there, the task completes at once and fetches nothing. */
        public Builder ʽ(boolean passIfCompleted) {
            this.passIfCompleted = passIfCompleted;
            return this;
        }

        /** The least time between two progress reports. */
        public Builder ʼ(int intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Builder setFilenameFromResponse(Boolean value) {
            return keep("setFilenameFromResponse", value);
        }

        public Builder ʻ(int value) {
            return keep("ʻ(int)", value);
        }

        public Builder ʻ(boolean value) {
            return keep("ʻ(boolean)", value);
        }

        public Builder ʼ(boolean value) {
            return keep("ʼ(boolean)", value);
        }

        public Builder ʽ(int value) {
            return keep("ʽ(int)", value);
        }

        public Builder ʾ(boolean value) {
            return keep("ʾ(boolean)", value);
        }

        public Builder ʾ(int value) {
            return keep("ʾ(int)", value);
        }

        public Builder ʿ(int value) {
            return keep("ʿ(int)", value);
        }

        public Builder ˆ(int value) {
            return keep("ˆ(int)", value);
        }

        public Builder ˈ(int value) {
            return keep("ˈ(int)", value);
        }

        public DownloadTask ʻ() {
            return new DownloadTask(this);
        }

        private Builder keep(String setter, Object value) {
            kept.put(setter, value);
            return this;
        }
    }
}
