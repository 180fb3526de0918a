/*
 * Counts the outcomes of image loads and message fetches, plus the number and total time of
 * downloads and loads, in static state that lives for the process. Every record method is
 * synchronized on the class, so counters updated from different threads stay consistent. Each call
 * logs its new value through Logger.verbose. Nothing here reads the totals back or resets them, so
 * the log is the only output.
 */
package io.repro.android;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts how in-app message images and message requests turn out, and how long they take; each
 * record is written to the log with the running totals.
 */
public final class ImageMetrics {

    public enum FetchResult {
        OK, Failed, Timeout, Cancelled
    }

    public enum LoadResult {
        FailedBeforeDownload, Cached, DownloadSuccess, DownloadFailure
    }

    private static final Map<FetchResult, Integer> fetchResults = new EnumMap<>(FetchResult.class);
    private static final Map<LoadResult, Integer> loadResults = new EnumMap<>(LoadResult.class);
    private static int retries = 0;
    private static int messageTimeouts = 0;
    private static int downloads = 0;
    private static long downloadMillis = 0L;
    private static int loads = 0;
    private static long loadMillis = 0L;

    private ImageMetrics() {
    }

    /**
     * Adds one to the key's count and returns the new value; a missing key starts at 1, so the
     * first Timeout logs "x 1" and the next "x 2". EnumMap is not thread-safe, so only the
     * synchronized record methods may call this.
     */
    private static <K> int count(Map<K, Integer> counts, K key) {
        Integer count = counts.get(key);
        count = count == null ? 1 : count + 1;
        counts.put(key, count);
        return count;
    }

    public static synchronized void recordFetchResult(FetchResult result) {
        Logger.verbose("ImageMetrics: fetch " + result + " x " + count(fetchResults, result));
    }

    public static synchronized void recordLoadResult(LoadResult result) {
        Logger.verbose("ImageMetrics: load " + result + " x " + count(loadResults, result));
    }

    public static synchronized void recordRetry() {
        retries++;
        Logger.verbose("ImageMetrics: retries " + retries);
    }

    /**
     * The id is only written to the log; the count does not depend on it.
     */
    public static synchronized void recordMessageTimeout(String encodedId) {
        messageTimeouts++;
        Logger.verbose("ImageMetrics: message timeout " + encodedId + ", timeouts " + messageTimeouts);
    }

    /**
     * Keeps a running count and sum, so two downloads of 120 and 80 ms log "2 in 200 ms", an
     * average of 100 ms.
     */
    public static synchronized void recordDownloadDuration(long millis) {
        downloads++;
        downloadMillis += millis;
        Logger.verbose("ImageMetrics: download " + millis + " ms, " + downloads + " in " + downloadMillis + " ms");
    }

    public static synchronized void recordLoadDuration(long millis) {
        loads++;
        loadMillis += millis;
        Logger.verbose("ImageMetrics: load " + millis + " ms, " + loads + " in " + loadMillis + " ms");
    }

    /**
     * Only logs the count given; nothing is stored.
     */
    public static synchronized void recordCachedCount(int count) {
        Logger.verbose("ImageMetrics: cached images " + count);
    }
}
