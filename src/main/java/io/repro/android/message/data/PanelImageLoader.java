/*
 * Loads panel images through a two-level cache, with decoded bitmaps in a memory LRU and raw bytes
 * in a disk cache, behind one process-wide instance. fetchPanelImage checks the panel's URL and
 * status, tries both caches, then submits an ImageFetchTask to a priority TaskQueue; the task
 * tries the panel's URLs in order until one downloads. HIGHEST loads wait at most one fetch
 * timeout, decode the full bitmap and fill both caches. LOWEST loads wait with no limit, check
 * only the image bounds and fill only the disk cache. Panel status changes as a side effect under
 * the instance lock, and removeUnusedImages prunes disk entries that the given messages no longer
 * use.
 */
package io.repro.android.message.data;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.util.LruCache;
import android.util.Pair;

import io.repro.android.ErrorLogger;
import io.repro.android.ImageMetrics;
import io.repro.android.Logger;
import io.repro.android.message.model.Panel;
import io.repro.android.message.model.PushMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Bitmap.getByteCount and android.util.LruCache, both used below, arrived in API level 12, the
 * level named here.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class PanelImageLoader {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PanelImageLoader instance;
    private final BitmapCache memoryCache;
    private final DiskCache diskCache;
    /**
     * Every download, whether immediate or deferred, goes through this one queue with the caller's
     * priority.
     */
    private final TaskQueue<ImageData> fetcher = new TaskQueue<>();

    /**
     * Read and written only through the class-synchronized accessors. It bounds each URL's
     * download and the wait of a HIGHEST load.
     */
    private static long fetchTimeoutMillis = 3000L;

    static synchronized long getFetchTimeout() {
        return fetchTimeoutMillis;
    }

    private PanelImageLoader(Context context, String cacheName) {
        diskCache = DiskCache.create(context, cacheName);
        // The limit is in bytes because sizeOf reports getByteCount. 36,000,000 bytes holds about
        // nine 1000×1000 ARGB_8888 bitmaps at 4,000,000 bytes each.
        memoryCache = new BitmapCache(context, 36 * 1000 * 1000);
    }

    private static Point decodeBounds(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes only the header, so the size comes back without allocating any pixel memory.
        opts.inJustDecodeBounds = true;

        String errorMessage = "Downloaded data could not be interpreted as a bitmap due to out of memory error";
        try {
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (OutOfMemoryError oom) {
            Logger.error(errorMessage);
            return null;
        }

        if (opts.outWidth == 0 || opts.outHeight == 0) {
            errorMessage = "Downloaded data could not be interpreted as a bitmap";
            Logger.error(errorMessage);
            return null;
        }

        return new Point(opts.outWidth, opts.outHeight);
    }

    private static Bitmap decodeBitmap(byte[] data) {
        // Starts as the out-of-memory text and changes only when decoding returns null without
        // throwing, so the log tells the two failures apart.
        String errorMessage = "Downloaded data could not be interpreted as a bitmap due to out of memory error";
        Bitmap ret = null;
        try {
            ret = BitmapFactory.decodeByteArray(data, 0, data.length, null);
            if (ret != null) {
                return ret;
            }
            errorMessage = "Downloaded data could not be interpreted as a bitmap";
        } catch (OutOfMemoryError oom) {
        }
        Logger.error(errorMessage);
        return null;
    }

    /**
     * An LRU whose capacity counts bitmap bytes rather than entries.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> {
        BitmapCache(Context context, int cacheSize) {
            super(cacheSize);
            // Only logs the heap size; getMemoryClass is in megabytes, hence ×1024×1024, and it
            // has no effect on the capacity.
            Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
            if (service != null) {
                ActivityManager manager = (ActivityManager) service;
                Logger.verbose("BitmapCache: max cache size = " + cacheSize + ", max heap size = " + manager.getMemoryClass() * 1024 * 1024);
            }
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }

        protected int sizeOfBitmap(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    /**
     * Downloads one panel image by trying its URL list in order and returning the first body that
     * arrives. cancel can come from another thread, so every read or swap of request happens under
     * lock.
     */
    private class ImageFetchTask implements TaskQueue.Task {

        private final Object lock = new Object();
        private final List<String> urls = new ArrayList<String>();
        private ResponsiveUrlRequest request;

        ImageFetchTask(String[] urls) {
            this.urls.addAll(Arrays.asList(urls));
            this.request = new ResponsiveUrlRequest();
        }

        public ImageData execute() {
            synchronized (lock) {
                // A cancel that came before execute started; the cancelled request is replaced so
                // that a later run of this task starts uncancelled.
                if (request.isCancelled()) {
                    Logger.verbose("ImageFetchTask#execute: cancelled before loop");
                    this.request = new ResponsiveUrlRequest();
                    return null;
                }
            }

            int i = 0;
            for (String url : urls) {
                i++;
                long startAt = SystemClock.uptimeMillis();
                byte[] data = null;
                boolean isTimeout = false;
                try {
                    Logger.verbose("ImageFetchTask#execute: mRequest = " + this.request);
                    // Each URL gets the full fetch timeout, so with three URLs and the default
                    // 3000 ms, one execute can last about 9000 ms.
                    data = request.requestWithTimeout(url, getFetchTimeout(), "GET");
                } catch (ResponsiveUrlRequest.RequestTimeoutException e) {
                    Logger.info("ImageFetchTask#execute: exception, url = " + url, e);
                    isTimeout = true;
                } catch (IOException | IllegalStateException e) {
                    Logger.info("ImageFetchTask#execute: exception, url = " + url, e);
                }

                synchronized (lock) {
                    // Checked after the download, because a cancel during the request makes
                    // requestWithTimeout return null, and that must count as Cancelled, not
                    // Failed.
                    if (this.request.isCancelled()) {
                        Logger.verbose("ImageFetchTask#execute: cancelled, url = " + url);
                        this.request = new ResponsiveUrlRequest();
                        ImageMetrics.recordFetchResult(ImageMetrics.FetchResult.Cancelled);
                        return null;
                    }
                    if (data == null) {
                        Logger.verbose("ImageFetchTask#execute: zero bytes, url = " + url);
                        // Each URL gets a fresh request because ResponsiveUrlRequest never clears
                        // its stored ioError or stateError, and a timed-out helper thread may
                        // still write into the old one.
                        this.request = new ResponsiveUrlRequest();
                        ImageMetrics.recordFetchResult(isTimeout?
                            ImageMetrics.FetchResult.Timeout : ImageMetrics.FetchResult.Failed);
                        continue;
                    }
                }

                Logger.verbose("ImageFetchTask#execute: success, url = " + url + " bytes = " + data.length);
                ImageMetrics.recordDownloadDuration(SystemClock.uptimeMillis() - startAt);
                // i counts the URLs tried. With [a, b], a fails and records Failed, then b
                // succeeds at i = 2 and records its duration, a retry and OK.
                if (1 < i) {
                    ImageMetrics.recordRetry();
                }
                ImageMetrics.recordFetchResult(ImageMetrics.FetchResult.OK);
                return new ImageData(url, data);
            }
            // Reached when every URL failed or the list was empty.
            return null;
        }

        @Override
        public boolean isSameAs(TaskQueue.Task other) {
            if (!(other instanceof ImageFetchTask)) {
                return false;
            }
            ImageFetchTask that = (ImageFetchTask) other;
            return this.urls.equals(that.urls);
        }

        @Override
        public void cancel() {
            // Cancels only the current request; the flag it sets stays until execute sees it and
            // swaps in a new request.
            synchronized (lock) {
                if (this.request != null) {
                    this.request.cancel();
                }
            }
        }

        @Override
        public Object call() {
            return execute();
        }

        @Override
        public int hashCode() {
            return urls.hashCode();
        }

        @Override
        public String toString() {
            return this.urls.toString();
        }
    }

    /**
     * The URL that succeeded, together with its bytes; that URL becomes the key in both caches.
     */
    private class ImageData {
        String url;
        byte[] data;

        ImageData(String url, byte[] data) {
            this.url = url;
            this.data = data;
        }
    }

    /**
     * The outcome of one fetchPanelImage call, mapped one to one onto ImageMetrics.LoadResult by
     * toStatsStatus.
     */
    enum FetchStatus {
        FailedBeforeDownload, Cached, DownloadSuccess, DownloadFailure
    }

    private static ImageMetrics.LoadResult toStatsStatus(FetchStatus status) {
        switch (status) {
            case FailedBeforeDownload: return ImageMetrics.LoadResult.FailedBeforeDownload;
            case Cached: return ImageMetrics.LoadResult.Cached;
            case DownloadSuccess: return ImageMetrics.LoadResult.DownloadSuccess;
            case DownloadFailure: return ImageMetrics.LoadResult.DownloadFailure;
        }
        ErrorLogger.log("should not reach here");
        return null;
    }

    /**
     * @param panel passing it implicity updates the panel's {@link io.repro.android.message.model.Panel.Status}
     */
    private FetchStatus fetchPanelImage(Panel panel, TaskQueue.Priority priority) {

        synchronized (this) {
            // A null or empty URL fails before any network access and leaves the status unchanged.
            if (panel.getImageUrl() == null || panel.getImageUrl().length() == 0) {
                Logger.verbose("fetchPanelImage: no valid image url");
                return FetchStatus.FailedBeforeDownload;
            }

            // Only a failed HIGHEST load sets LOADED_FAILED, and after that this panel never
            // downloads again through this method.
            if (panel.getStatus() == Panel.Status.LOADED_FAILED) {
                Logger.verbose("fetchPanelImage: panel image status is already LOADED_FAILED");
                return FetchStatus.FailedBeforeDownload;
            }

            Pair<String, Bitmap> cached = findCachedBitmap(panel);
            if (cached != null) {
                // findCachedBitmap has already put disk hits into memory; putting the hit again
                // for HIGHEST marks it most recently used in the LRU.
                if (priority == TaskQueue.Priority.HIGHEST) {
                    memoryCache.put(cached.first, cached.second);
                }
                panel.setStatus(Panel.Status.LOADED_OK);
                return FetchStatus.Cached;
            }

            // The status says loaded, but no URL is in either cache, for example after eviction or
            // pruning, so it is reset to let the download below set it again.
            if (panel.getStatus() == Panel.Status.LOADED_OK) {
                ErrorLogger.log("fetchPanelImage: panel image status is OK but panel images do not exist. reset status to NOT_LOADED");
                panel.setStatus(Panel.Status.NOT_LOADED);
            }
        }

        // The lock is released before the wait, so other calls, such as those for other panels,
        // can proceed during the download.
        ImageFetchTask fetchTask = new ImageFetchTask(panel.getImageUrls());
        Future<ImageData> future = fetcher.submit(fetchTask, priority);
        ImageData data = null;
        String errorFormat = "fetchPanelImage: exception: ";
        try {
            // HIGHEST waits one fetch timeout, although the task may sit in the queue or try
            // several URLs, each with that timeout; on a timeout data stays null. LOWEST blocks
            // until the task ends, and the generic catch also covers interruption and execution
            // failures.
            data = priority == TaskQueue.Priority.HIGHEST ?
                    future.get(getFetchTimeout(), TimeUnit.MILLISECONDS) : future.get();
        } catch (TimeoutException e) {
            errorFormat = "fetchPanelImage: timeout: ";
            Logger.info(errorFormat, e);
        } catch (Exception e) {
            Logger.info(errorFormat, e);
        }

        synchronized (this) {
            // Another call for this panel may have settled its status during the wait, and that
            // status takes precedence over this call's download.
            Panel.Status status = panel.getStatus();
            if (status == Panel.Status.LOADED_OK) {
                return FetchStatus.DownloadSuccess;
            }
            if (status == Panel.Status.LOADED_FAILED) {
                return FetchStatus.DownloadFailure;
            }

            if (data != null) {

                // HIGHEST decodes the whole bitmap so it can go straight into memory, and a bad
                // image marks the panel LOADED_FAILED for good.
                if (priority == TaskQueue.Priority.HIGHEST) {
                    Bitmap bitmap = decodeBitmap(data.data);
                    if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                        Logger.verbose("fetchPanelImage: saveBitmap " + fetchTask);
                        diskCache.write(data.url, data.data);
                        memoryCache.put(data.url, bitmap);
                        panel.setStatus(Panel.Status.LOADED_OK);
                        return FetchStatus.DownloadSuccess;
                    } else {
                        Logger.verbose("fetchPanelImage: failed " + fetchTask);
                        panel.setStatus(Panel.Status.LOADED_FAILED);
                        return FetchStatus.DownloadFailure;
                    }
                } else {
                    // LOWEST decodes only the bounds and leaves the memory cache alone, so no
                    // pixel memory is allocated; a bad image leaves the status as it was.
                    Point decoded = decodeBounds(data.data);
                    if (decoded != null && decoded.x != 0 && decoded.y != 0) {
                        Logger.verbose("fetchPanelImage: saveBitmap " + fetchTask);
                        diskCache.write(data.url, data.data);
                        panel.setStatus(Panel.Status.LOADED_OK);
                        return FetchStatus.DownloadSuccess;
                    } else {
                        Logger.verbose("fetchPanelImage: failed " + fetchTask);
                        return FetchStatus.DownloadFailure;
                    }
                }

            } else {
                Logger.verbose("fetchPanelImage: failed " + fetchTask);
                // Only immediate loads record a failure on the panel, so a failed deferred load
                // leaves it free to try again.
                if (priority == TaskQueue.Priority.HIGHEST) {
                    panel.setStatus(Panel.Status.LOADED_FAILED);
                }
                return FetchStatus.DownloadFailure;
            }
        }
    }

    /**
     * A null context returns null even when an instance exists. The first non-null context creates
     * the instance with a fixed cache name, and later contexts are ignored.
     */
    static public synchronized PanelImageLoader getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new PanelImageLoader(context, "Repro.Images.DecideChecker");
        }
        return instance;
    }

    public static synchronized void setFetchTimeout(long timeoutMillis) {
        // Out-of-range values fall back to 3000: 0 becomes 3000 and 60000 becomes 3000, while
        // 59999 is kept.
        if (timeoutMillis <= 0 || 60000 <= timeoutMillis) {
            fetchTimeoutMillis = 3000;
        } else {
            fetchTimeoutMillis = timeoutMillis;
        }
    }

    /**
     * URLs are checked in panel order, each in memory and then on disk, so the first URL cached
     * anywhere wins over a later one held in memory. A disk hit is decoded and put into memory.
     */
    public Pair<String, Bitmap> findCachedBitmap(Panel panel) {
        if (!panel.hasImages()) {
            return null;
        }
        for (String url : panel.getImageUrls()) {
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                return new Pair<>(url, bitmap);
            }
            bitmap = diskCache.readBitmap(url);
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
                return new Pair<>(url, bitmap);
            }
        }
        Logger.verbose("Bitmap on disk can't be opened or was corrupt");
        return null;
    }

    /**
     * Starts from every disk entry, strikes out each entry that some panel of the given messages
     * references, and deletes the rest; with an empty list every entry from getEntries is deleted.
     * Holding the diskCache lock keeps the lookups and deletes from interleaving with other code
     * that locks it.
     */
    public void removeUnusedImages(List<PushMessage> messages) {

        synchronized (diskCache) {
            Set<DiskCache.Entry> deleted = diskCache.getEntries();

            for (PushMessage message : messages) {
                for (Panel panel : message.getServices()) {
                    for (String url : panel.getImageUrls()) {
                        DiskCache.Entry entry = diskCache.findEntry(url);
                        if (entry != null) {
                            deleted.remove(entry);
                        }
                    }
                }
            }

            for (DiskCache.Entry entry : deleted) {
                diskCache.delete(entry);
            }
        }
        // Counted after the lock is released, from a fresh getEntries call.
        ImageMetrics.recordCachedCount(diskCache.getEntries().size());
    }

    /**
     * A disk hit reads only the size and is not put into memory, unlike in findCachedBitmap.
     */
    public Pair<String, Point> findCachedSize(Panel panel) {
        if (!panel.hasImages()) {
            return null;
        }
        for (String url : panel.getImageUrls()) {
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                return new Pair<>(url, new Point(bitmap.getWidth(), bitmap.getHeight()));
            }
            Point decoded = diskCache.readSize(url);
            if (decoded.x != 0 && decoded.y != 0) {
                return new Pair<>(url, decoded);
            }
        }
        Logger.verbose("Bitmap on disk can't be opened or was corrupt");
        return null;
    }

    /**
     * Only this immediate path records load duration and result metrics.
     */
    public void fetchPanelImageNow(Panel panel) {
        long start = SystemClock.uptimeMillis();
        FetchStatus status = fetchPanelImage(panel, TaskQueue.Priority.HIGHEST);
        long dt = SystemClock.uptimeMillis() - start;
        ImageMetrics.recordLoadDuration(dt);
        ImageMetrics.recordLoadResult(toStatsStatus(status));
    }

    /**
     * Discards the result, yet it still blocks the calling thread until the task ends, because
     * LOWEST waits with no timeout.
     */
    public void fetchPanelImageLater(Panel panel) {
        fetchPanelImage(panel, TaskQueue.Priority.LOWEST);
    }
}
