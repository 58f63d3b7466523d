// Stands in for the download library's DownloadService: runs the downloads that MyDownloadManager
// commands ("type" 6 add, 3 pause, 4 cancel, 5 continue, 7 stop all) and broadcasts their state.
package com.galdetec.download.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.galdetec.download.http.AndroidHttpClient;
import com.galdetec.download.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DownloadService extends Service {

    /** Latest task per URL; static, as the host may build a new service for each command. */
    private static final Map<String, Task> TASKS = new HashMap<String, Task>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        int type = intent.getIntExtra("type", -1);
        String url = intent.getStringExtra("url");
        synchronized (TASKS) {
            if (type == 7) {
                for (Task t : TASKS.values()) {
                    t.halt(false);
                }
                return START_NOT_STICKY;
            }
            if (url == null) {
                return START_NOT_STICKY;
            }
            Task task = TASKS.get(url);
            boolean active = task != null && task.isAlive() && !task.stopped;
            switch (type) {
                case 6:
                case 5:
                    if (!active) {
                        // the new run waits for the previous one to end before it touches the file
                        Task next = new Task(getApplicationContext(), url, task);
                        TASKS.put(url, next);
                        if (type == 6) {
                            next.send(6, null, null);
                        }
                        next.start();
                    }
                    break;
                case 3:
                    if (task != null) {
                        task.halt(false);
                    }
                    break;
                case 4:
                    if (task != null) {
                        task.halt(true);
                    }
                    new File(StorageUtils.FILE_ROOT, fileName(url) + ".download").delete();
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /** Local file name of a URL: its last path segment, as the app's DownloadList.toFileName. */
    static String fileName(String url) {
        try {
            return new File(new URL(url).getFile()).getName();
        } catch (MalformedURLException e) {
            return url.substring(url.lastIndexOf('/') + 1);
        }
    }

    /** One run of one download on its own thread. */
    static class Task extends Thread {
        final Context ctx;
        final String url;
        final Task previous;
        volatile boolean stopped;
        volatile boolean cancelled;
        volatile HttpGet request;

        Task(Context ctx, String url, Task previous) {
            this.ctx = ctx;
            this.url = url;
            this.previous = previous;
        }

        void halt(boolean cancel) {
            cancelled |= cancel;
            stopped = true;
            HttpGet get = request;
            if (get != null) {
                get.abort();
            }
        }

        @Override
        public void run() {
            try {
                if (previous != null) {
                    previous.join();
                }
                if (!stopped && transfer()) {
                    send(1, null, null);
                }
            } catch (Exception e) {
                if (!stopped) {
                    send(9, null, null);
                }
            } finally {
                if (cancelled) {
                    new File(StorageUtils.FILE_ROOT, fileName(url) + ".download").delete();
                }
            }
        }

        /**
         * GETs the URL into name.download (continuing it with a Range request) and renames it to
         * name when complete. Returns false when halted first.
         */
        boolean transfer() throws IOException {
            String name = fileName(url);
            File part = new File(StorageUtils.FILE_ROOT, name + ".download");
            AndroidHttpClient client = AndroidHttpClient.newInstance("DownloadTask");
            try {
                long have = part.length();
                HttpGet get = new HttpGet(url);
                if (have > 0) {
                    get.addHeader("Range", "bytes=" + have + "-");
                }
                request = get;
                if (stopped) {
                    return false;
                }
                HttpResponse response = client.execute(get);
                int code = response.getStatusLine().getStatusCode();
                if (code == 416 && have > 0) {
                    // the partial file may already hold the whole resource ("bytes */size")
                    Header range = response.getFirstHeader("Content-Range");
                    if (range == null || !range.getValue().endsWith("/" + have)) {
                        part.delete();
                        throw new IOException("Partial file does not match " + url);
                    }
                } else {
                    if (code != 200 && code != 206) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    boolean append = code == 206;
                    long done = append ? have : 0;
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    long total = length < 0 ? -1 : done + length;
                    InputStream in = entity.getContent();
                    OutputStream out = new FileOutputStream(part, append);
                    try {
                        byte[] buf = new byte[16384];
                        int lastPercent = -1;
                        long mark = System.currentTimeMillis();
                        long markBytes = done;
                        int n;
                        while (!stopped && (n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (total > 0 && percent != lastPercent) {
                                long now = System.currentTimeMillis();
                                long kbps = (done - markBytes) * 1000 / 1024 / Math.max(1, now - mark);
                                send(0, String.valueOf(percent), kbps + "kbps");
                                lastPercent = percent;
                                mark = now;
                                markBytes = done;
                            }
                        }
                    } finally {
                        out.close();
                        try {
                            in.close();
                        } catch (IOException e) {
                            // aborted stream
                        }
                    }
                    if (stopped) {
                        return false;
                    }
                    if (total >= 0 && done != total) {
                        throw new IOException("Incomplete download of " + url);
                    }
                }
                File file = new File(StorageUtils.FILE_ROOT, name);
                file.delete();
                if (!part.renameTo(file)) {
                    throw new IOException("Cannot rename " + part);
                }
                return true;
            } finally {
                client.close();
            }
        }

        void send(int type, String progress, String speed) {
            Intent intent = new Intent(DownloadManager.ACTION_FILTER);
            intent.putExtra("type", type);
            intent.putExtra("url", url);
            if (type == 6) {
                intent.putExtra("is_paused", false);
            }
            if (progress != null) {
                intent.putExtra("process_progress", progress);
                intent.putExtra("process_speed", speed);
            }
            ctx.sendBroadcast(intent);
        }
    }
}
