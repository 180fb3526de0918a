package io.repro.android.message.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import io.repro.android.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Downloaded images kept as files in a folder under the app's cache dir, one file per URL, named
 * by a UUID made from the URL.
 */
class DiskCache {

    /**
     * One file of the cache; entries for the same file are equal.
     */
    static class Entry {
        private final File file;

        Entry(File file) {
            this.file = file;
        }

        @Override
        public boolean equals(Object other) {
            // Compares files by path, so two entries made for the same URL are equal.
            return other instanceof Entry && file.equals(((Entry) other).file);
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }
    }

    private final File dir;

    private DiskCache(File dir) {
        this.dir = dir;
    }

    static DiskCache create(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // A failure is only logged. Later writes then fail and log there.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.error("DiskCache: could not create " + dir);
        }
        return new DiskCache(dir);
    }

    private File fileFor(String url) {
        // nameUUIDFromBytes is deterministic, so the same URL always finds the same file.
        return new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    synchronized void write(String url, byte[] data) {
        File file = fileFor(url);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Logger.error("DiskCache: could not write " + url, e);
            // A partly written file is deleted so a later read won't decode a truncated image.
            file.delete();
        }
    }

    private byte[] read(String url) {
        try (RandomAccessFile file = new RandomAccessFile(fileFor(url), "r")) {
            // Reads the whole file into memory.
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return data;
        } catch (IOException e) {
            // A missing or unreadable file gives an empty array. That decodes to null in
            // readBitmap and 0 x 0 in readSize.
            return new byte[0];
        }
    }

    /**
     * The cached image, or null when it is missing or is no image.
     */
    synchronized Bitmap readBitmap(String url) {
        byte[] data = read(url);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Reads only the image header; 0 x 0 when the file is missing or is no image.
     */
    synchronized Point readSize(String url) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only outWidth and outHeight are set; no pixels are decoded.
        opts.inJustDecodeBounds = true;
        byte[] data = read(url);
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        // The decoder leaves the sizes at -1 when the data is no image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return new Point(0, 0);
        }
        return new Point(opts.outWidth, opts.outHeight);
    }

    /**
     * A new set on each call, so the caller may change it.
     */
    synchronized Set<Entry> getEntries() {
        Set<Entry> entries = new HashSet<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                entries.add(new Entry(file));
            }
        }
        return entries;
    }

    synchronized Entry findEntry(String url) {
        File file = fileFor(url);
        // Only a regular file counts as an entry.
        return file.isFile() ? new Entry(file) : null;
    }

    synchronized void delete(Entry entry) {
        // A failed delete is only logged, and the file stays in the cache.
        if (!entry.file.delete()) {
            Logger.warn("DiskCache: could not delete " + entry.file);
        }
    }
}
