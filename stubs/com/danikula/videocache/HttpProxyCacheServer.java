// Stand-in for AndroidVideoCache's HttpProxyCacheServer (the library, com.danikula:videocache, is
// not served by any registry). As the library does, it runs a small HTTP proxy on 127.0.0.1: a
// video URL handed to getProxyUrl() becomes a local URL; the proxy
// fetches the video once into the cache folder and serves the player from the file as it grows
// (with Range requests), telling the listeners how much is cached. A fully cached video is handed
// back as its file's URL. The folder is kept under its size limit, oldest files first.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final long maxCacheSize;
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "video-cache");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Fetch> fetches = new HashMap<String, Fetch>();
    private final Map<String, List<CacheListener>> listeners = new HashMap<String, List<CacheListener>>();

    public HttpProxyCacheServer(Context context) {
        this(new File(context.getCacheDir(), "video-cache"), 512L * 1024 * 1024);
    }

    private HttpProxyCacheServer(File cacheDir, long maxCacheSize) {
        this.cacheDir = cacheDir;
        this.maxCacheSize = maxCacheSize;
        cacheDir.mkdirs();
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            final ServerSocket server = socket;
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(server);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverSocket = socket;
    }

    /**
     * Only the cache folder and the total size can be set here; the library's Builder also takes a
     * file-count limit and a file name generator, which this one lacks.
     */
    public static class Builder {
        private File cacheDir;
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            cacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File dir) {
            cacheDir = dir;
            return this;
        }

        public Builder maxCacheSize(long bytes) {
            maxCacheSize = bytes;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheDir, maxCacheSize);
        }
    }

    /** The cached file's URL, else the proxy's URL for it (the fetch starts now). */
    public String getProxyUrl(String url) {
        File done = cacheFile(url);
        if (done.exists()) {
            done.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(done).toString();
        }
        // Falls back to the source URL only when the socket could not be opened, whereas the
        // library pings its proxy on each call and falls back when that ping fails.
        if (serverSocket == null) {
            return url;
        }
        // Starts the download here, before any player connects; the library starts fetching only
        // when a request reaches the proxy URL.
        fetch(url);
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    public void registerCacheListener(CacheListener listener, String url) {
        synchronized (listeners) {
            List<CacheListener> list = listeners.get(url);
            if (list == null) {
                list = new CopyOnWriteArrayList<CacheListener>();
                listeners.put(url, list);
            }
            list.add(listener);
        }
    }

    /** From every URL. */
    public void unregisterCacheListener(CacheListener listener) {
        synchronized (listeners) {
            for (List<CacheListener> list : listeners.values()) {
                list.remove(listener);
            }
        }
    }

    public void shutdown() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (fetches) {
            for (Fetch fetch : fetches.values()) {
                fetch.stopped = true;
            }
        }
        executor.shutdownNow();
    }

    private File cacheFile(String url) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder name = new StringBuilder();
            for (byte b : md5.digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            String path = Uri.parse(url).getLastPathSegment();
            int dot = path == null ? -1 : path.lastIndexOf('.');
            if (dot >= 0 && path.length() - dot <= 5) {
                name.append(path.substring(dot));
            }
            return new File(cacheDir, name.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Fetch fetch(String url) {
        synchronized (fetches) {
            Fetch fetch = fetches.get(url);
            if (fetch == null || fetch.failed || (fetch.finished && !fetch.done.exists())) {
                fetch = new Fetch(url);
                fetches.put(url, fetch);
                executor.submit(fetch);
            }
            return fetch;
        }
    }

    private void notifyListeners(final String url, final File file, final int percents) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<CacheListener> list;
                synchronized (listeners) {
                    list = listeners.get(url);
                }
                if (list != null) {
                    for (CacheListener listener : list) {
                        listener.onCacheAvailable(file, url, percents);
                    }
                }
            }
        });
    }

    /** Fetches one video into "<name>.download", renamed to "<name>" when complete. */
    private class Fetch implements Runnable {
        final String url;
        final File done;
        final File partial;
        volatile long length = -1;
        volatile long available;
        volatile boolean connected;
        volatile boolean stopped;
        volatile boolean finished;
        volatile boolean failed;
        String mime = "video/mp4";

        Fetch(String url) {
            this.url = url;
            done = cacheFile(url);
            partial = new File(done.getPath() + ".download");
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                if (conn.getContentType() != null) {
                    mime = conn.getContentType();
                }
                synchronized (this) {
                    length = conn.getContentLength();
                    connected = true;
                    notifyAll();
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new java.io.FileOutputStream(partial);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    int lastPercents = -1;
                    while (!stopped && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        out.flush();
                        synchronized (this) {
                            available += n;
                            notifyAll();
                        }
                        int percents = length > 0 ? (int) (available * 100 / length) : 0;
                        if (percents != lastPercents) {
                            lastPercents = percents;
                            notifyListeners(url, partial, percents);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!stopped && partial.renameTo(done)) {
                    synchronized (this) {
                        length = available;
                        finished = true;
                        notifyAll();
                    }
                    notifyListeners(url, done, 100);
                    trimCache();
                }
            } catch (IOException e) {
                e.printStackTrace();
                synchronized (this) {
                    failed = true;
                    notifyAll();
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /** Waits until the byte at offset is cached; false when it never will be. */
        synchronized boolean waitFor(long offset) throws InterruptedException {
            while (available <= offset && !finished && !failed && !stopped && (length < 0 || offset < length)) {
                wait(1000);
            }
            return available > offset;
        }
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                // closed by shutdown
            } catch (RuntimeException e) {
                // executor shut down
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String request = reader.readLine();
            long offset = 0;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("range:")) {
                    String range = line.substring(6).trim();
                    int eq = range.indexOf('=');
                    int dash = range.indexOf('-');
                    if (eq >= 0 && dash > eq + 1) {
                        offset = Long.parseLong(range.substring(eq + 1, dash).trim());
                    }
                }
            }
            if (request == null || request.split(" ").length < 2) {
                return;
            }
            String url = URLDecoder.decode(request.split(" ")[1].substring(1), "UTF-8");
            Fetch fetch = fetch(url);
            synchronized (fetch) {
                while (!fetch.connected && !fetch.failed && !fetch.stopped) {
                    fetch.wait(1000);
                }
            }
            OutputStream out = socket.getOutputStream();
            if (fetch.failed || fetch.stopped) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            StringBuilder head = new StringBuilder();
            head.append(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Accept-Ranges: bytes\r\nContent-Type: ").append(fetch.mime).append("\r\n");
            if (fetch.length >= 0) {
                head.append("Content-Length: ").append(fetch.length - offset).append("\r\n");
                if (offset > 0) {
                    head.append("Content-Range: bytes ").append(offset).append('-').append(fetch.length - 1)
                            .append('/').append(fetch.length).append("\r\n");
                }
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            byte[] buf = new byte[8192];
            while (fetch.waitFor(offset)) {
                File file = fetch.partial.exists() ? fetch.partial : fetch.done;
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    raf.seek(offset);
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, Math.max(0, raf.length() - offset)));
                    if (n > 0) {
                        out.write(buf, 0, n);
                        offset += n;
                    }
                } finally {
                    raf.close();
                }
            }
            out.flush();
        } catch (Exception e) {
            // the player closed the connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /** Deletes the least recently used complete files while the folder is over its limit. */
    private void trimCache() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        List<File> complete = new ArrayList<File>();
        long total = 0;
        for (File file : files) {
            if (file.isFile() && !file.getName().endsWith(".download")) {
                complete.add(file);
                total += file.length();
            }
        }
        java.util.Collections.sort(complete, new java.util.Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < complete.size() - 1 && total > maxCacheSize; i++) {
            total -= complete.get(i).length();
            complete.get(i).delete();
        }
    }
}
