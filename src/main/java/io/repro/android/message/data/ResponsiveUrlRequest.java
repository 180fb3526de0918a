/*
 * Performs an HTTP request on a helper thread while the calling thread waits on a latch, so the
 * caller can give up after a timeout or be woken by cancel from another thread. Results and errors
 * return through fields that the helper writes and the caller reads after the wait. Cancellation
 * is a flag under lock that is never reset, and while a wait is in progress it also interrupts
 * both threads. getResponseCode exposes the status code seen when a request failed.
 */
package io.repro.android.message.data;

import io.repro.android.Logger;
import io.repro.android.network.PinnedSslSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class ResponsiveUrlRequest {

    /**
     * Set only when a request fails after its connection opened; it is 0 until then and is not
     * reset between calls.
     */
    private int responseCode;
    private byte[] responseBody = null;
    private IOException ioError = null;
    private IllegalStateException stateError = null;
    private final Object lock = new Object();
    private boolean cancelled = false;
    /**
     * True only from the helper's start to the end of the wait, so interruptThreads can't hit a
     * thread that has already left it.
     */
    private boolean waiting = false;
    private Thread callerThread;
    private Thread requestThread;

    private HttpURLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        return (HttpURLConnection) url.openConnection();
    }

    private byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while (true) {
            length = in.read(buffer, 0, buffer.length);
            if (length == -1) {
                break;
            }
            // Checked after each chunk of up to 8192 bytes; a cancel returns null and drops the
            // bytes read so far.
            if (isCancelled()) {
                return null;
            }
            out.write(buffer, 0, length);
        }

        out.flush();
        return out.toByteArray();
    }

    private byte[] performRequest(String fetchUrl, String method) throws IOException {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        PinnedSslSocketFactory factory = PinnedSslSocketFactory.getInstance();

        try {
            urlConnection = openConnection(fetchUrl);
            if (method != null) {
                // GET and null both keep the connection's default method; any other name enables
                // output and sets that method, for example PUT.
                if (!"GET".equals(method)) {
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod(method);
                }
            }

            // The pinned factory is used only for HTTPS connections, and only when getInstance
            // returns one; otherwise the default socket factory stays.
            if (factory != null) {
                if (urlConnection instanceof HttpsURLConnection) {
                    HttpsURLConnection https = (HttpsURLConnection) urlConnection;
                    https.setSSLSocketFactory(factory);
                }
            }

            // HttpURLConnection throws here for statuses of 400 and up, which leads to the catch
            // that records responseCode.
            inputStream = urlConnection.getInputStream();
            if (isCancelled()) { return null; }

            byte[] data = readFully(inputStream);
            inputStream.close();
            inputStream = null;

            return data;

        } catch (IOException |IllegalStateException e) {
            if (urlConnection != null) {
                try {
                    // Stores the status so callers such as ForwarderApi can classify the failure;
                    // if reading it fails, the previous value stays.
                    responseCode = urlConnection.getResponseCode();
                } catch (IOException ioe) {
                    Logger.info("An error occurred connecting to the server.", ioe);
                }
            }
            // The finally block below closes the stream and disconnects on success and failure
            // alike.
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException | IllegalStateException ioe) {
                    Logger.info("Problem closing input stream", ioe);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Extends IOException, so callers must catch it before any IOException clause.
     */
    public static class RequestTimeoutException extends IOException {
        public RequestTimeoutException(String msg) {
            super(msg);
        }
    }

    private void interruptThreads() {
        synchronized (lock) {
            // Outside a wait there is no thread to wake, so nothing is interrupted.
            if (!waiting) return;
            try {
                if (callerThread != null) {
                    callerThread.interrupt();
                }
                if (requestThread != null) {
                    requestThread.interrupt();
                }
            } catch (SecurityException e) {
                Logger.info("security exception caught during interrupt", e);
            }
        }
    }

    void cancel() {
        synchronized (lock) {
            cancelled = true;
            // The flag is set before the interrupts, so a caller woken by them sees cancelled and
            // does not treat the interrupt as its own.
            interruptThreads();
        }
    }

    // Runs the request on its own thread so the caller can stop waiting once the timeout has passed.
    byte[] requestWithTimeout(String fetchUrl, long timeoutInMilis, String method) throws IOException {
        // A fresh latch per call; the helper counts it down in its finally block, so it opens on
        // success and on error alike.
        final CountDownLatch finished = new CountDownLatch(1);

        synchronized (lock) {
            // Once cancelled, every call returns null without starting a thread.
            if (isCancelled()) return null;
            requestThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        responseBody = performRequest(fetchUrl, method);
                    } catch (IOException e) {
                        ioError = e;
                    } catch (IllegalStateException e) {
                        stateError = e;
                    } finally {
                        finished.countDown();
                    }
                }
            }, "io.repro.android.message.data.ResponsiveURLRequest");
            requestThread.start();

            callerThread = Thread.currentThread();
            waiting = true;
        }

        boolean countedDown = false;
        try {
            // False on timeout; the helper thread keeps running and may still write responseBody
            // or an error later.
            countedDown = finished.await(timeoutInMilis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.info("Latch waiting for performRequestSynced has been interrupted", e);
            // An interrupt that cancel() did not send is the owner's: it stays set and is reported.
            if (!isCancelled()) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("performRequestSynced has been interrupted");
            }
        } finally {
            synchronized (lock) {
                // Clears the interrupt that cancel sent, so a cancel never leaves the caller's
                // thread marked interrupted.
                if (cancelled) { Thread.interrupted(); }
                waiting = false;
                callerThread = null;
                requestThread = null;
            }
        }

        // The checks run in this order: cancelled gives null, then a timeout, then any stored
        // error, then the body. So a cancel that arrives after the download finished still yields
        // null.
        if (isCancelled()) { return null; }
        if (!countedDown) {
            throw new RequestTimeoutException("performRequestSynced has exceeded the timeout");
        }
        // These fields survive across calls on the same instance, so an error from an earlier call
        // is thrown again here.
        if (this.ioError != null) { throw this.ioError; }
        if (this.stateError != null) { throw this.stateError; }
        return this.responseBody;
    }

    boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }
}
