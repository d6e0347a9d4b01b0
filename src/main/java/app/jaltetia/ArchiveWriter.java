/*
 * Copies a ZIP archive from a CloudFile into a local file on a background thread and serves reads
 * from the part already copied. The constructor first reads the archive's tail and finds the
 * end-of-central-directory record, so callers can parse the directory through getCentralDirectory
 * before any entry data arrives. readBytes and seekTo only accept ranges below written, and the
 * file lock keeps their seek-and-read apart from the copy loop's seek-and-write. Callbacks given
 * to addPending are posted to the UI thread once their entry's data is fully on disk.
 */
package app.jaltetia;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import my.adbanner.ByteSource;
import my.adbanner.AppUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipShort;
import org.apache.commons.compress.utils.IOUtils;

public class ArchiveWriter implements ByteSource {
    CloudFile source;
    InputStream input;
    RandomAccessFile file;
    long size;
    long position;
    long written;
    boolean closed;
    boolean finished;
    CentralDirectory directory;

    /**
     * Maps each waiting entry to its UI-thread callback; it has its own lock because addPending
     * runs on other threads while the copy loop iterates it.
     */
    private HashMap<ZipArchiveEntry, Runnable> pending = new HashMap();

    /**
     * Reads from the in-memory tail of the archive; base is the archive offset of data[0], so an
     * archive position maps to an array index by subtracting base.
     */
    public class CentralDirectory implements ByteSource {
        long base;
        int cursor;
        int eocdOffset;
        byte[] data;

        public CentralDirectory(byte[] data, int offset, long start) {
            this.data = data;
            this.base = start;
            this.eocdOffset = offset;
            this.cursor = offset;
        }

        @Override
        public int readBytes(byte[] buf, int len) {
            try {
                if (cursor + len > data.length) {
                    throw new IOException();
                }
                System.arraycopy(data, cursor, buf, 0, len);
                cursor += len;
                return len;
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        @Override
        public void seekTo(long pos) {
            try {
                int p0 = (int)(pos - base);
                if (p0 >= 0 && p0 < data.length) {
                    cursor = p0;
                } else {
                    throw new IOException();
                }
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        @Override
        public long size() {
            return ArchiveWriter.this.size;
        }

        @Override
        public int type() {
            return 3;
        }

        @Override
        public long getPosition() {
            return base + cursor;
        }

        @Override
        public void close() throws IOException {
            throw new IOException();
        }

        @Override
        public int read(ByteBuffer bb) throws IOException {
            throw new IOException();
        }
    }

    public ArchiveWriter(final CloudFile source, final File dest, final Activity context) throws IOException {
        this.source = source;
        size = source.size();
        // Read synchronously, so a missing end record fails the constructor before any copy
        // starts.
        directory = readCentralDirectory(source);
        // Copy the source into dest in the background, resuming after what dest already holds
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                byte[] ssz = new byte[4];
                try {
                    dest.getParentFile().mkdirs();
                    file = new RandomAccessFile(dest, "rw");
                    long skip;
                    // Opening dest in rw mode creates it, so a new file shows length zero here and
                    // takes the else branch, reading the source from its start.
                    if (dest.exists() && (skip = dest.length()) > 0L) {
                        written = skip;
                        input = source.openInputStream2(skip, size - skip);
                    } else {
                        input = source.openInputStream2(-1L, 0L);
                    }
                    byte[] bb = new byte[32768];

                    int len;
                    // Stops once close sets closed, leaving the rest uncopied; a read of zero or
                    // -1 also ends the loop.
                    while (!closed && (len = input.read(bb)) > 0) {
                        synchronized(file) {
                            file.seek(written);
                            file.write(bb, 0, len);
                            written += len;
                            // Run the callbacks of entries whose data is now completely on disk
                            synchronized(pending) {
                                if (pending.size() > 0) {
                                    Iterator it = pending.entrySet().iterator();

                                    while(it.hasNext() && !closed) {
                                        Map.Entry en = (Map.Entry)it.next();
                                        ZipArchiveEntry entry = (ZipArchiveEntry)en.getKey();
                                        long offset = entry.getLocalHeaderOffset();
                                        // A ZIP local file header has 30 fixed bytes, with the
                                        // name and extra-field lengths as little-endian shorts at
                                        // offsets 26 and 28, so they can only be read once those
                                        // bytes are on disk.
                                        if (written >= offset + 30L) {
                                            file.seek(offset + 26L);
                                            file.readFully(ssz);
                                            int namelen = ZipShort.getValue(ssz, 0);
                                            int extraLen = ZipShort.getValue(ssz, 2);
                                            // Example: an entry at offset 100 with a 10-byte name,
                                            // no extra field and 500 compressed bytes fires once
                                            // written reaches 640.
                                            if (written >= offset + 30L + (long)namelen + (long)extraLen + entry.getCompressedSize()) {
                                                context.runOnUiThread((Runnable)en.getValue());
                                                it.remove();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        if (file != null) {
                            synchronized(file) {
                                // Tells close that the loop has ended; if close ran while the loop
                                // was still busy, the file is closed here instead.
                                finished = true;
                                if (closed) {
                                    file.close();
                                }
                            }
                        }
                    } catch (IOException ignored) {
                    }
                    closeAll();
                }

            }
        }, null);
    }

    /**
     * Closes the source stream and releases the source; both close and the copy task reach it, and
     * any failure is swallowed.
     */
    private void closeAll() {
        try {
            input.close();
            source.writeFrom(input);
            source.close();
        } catch (Exception ignored) {
        }

    }

    // ZipArchiveOutputStream keeps its copy of this signature package-private.
    private static final byte[] EOCD_SIG = {0x50, 0x4b, 0x05, 0x06};

    private CentralDirectory readCentralDirectory(CloudFile source) throws IOException {
        // End-of-central-directory record (22 bytes) plus the longest possible comment
        int LEN = 65557;
        // Example: a 1000-byte archive gives pos 0 and l 1000, and the scan starts at index 978,
        // the last place a 22-byte record fits; larger archives read only their final 65557 bytes.
        long pos = Math.max(0L, size - LEN);
        int l = (int)(size - pos);
        InputStream is = source.openInputStream2(pos, l);
        byte[] bb = new byte[l];
        try {
            IOUtils.readFully(is, bb);
        } finally {
            is.close();
        }
        source.writeFrom(is);

        for(int i = l - 22; i >= 0; --i) {
            if (bb[i] == EOCD_SIG[0] && bb[i + 1] == EOCD_SIG[1] && bb[i + 2] == EOCD_SIG[2] && bb[i + 3] == EOCD_SIG[3]) {
                return new CentralDirectory(bb, i, pos);
            }
        }

        throw new IOException();
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public int type() {
        return 2;
    }

    @Override
    public int read(ByteBuffer bb) {
        // Asks for exactly bb.remaining() bytes; when that many are not yet copied it returns -1
        // and leaves bb untouched.
        byte[] bb2 = new byte[bb.remaining()];
        int n = readBytes(bb2, bb2.length);
        if (n > 0) {
            bb.put(bb2);
        }
        return n;
    }

    @Override
    public int readBytes(byte[] buf, int len) {
        try {
            // Example: with position 0 and written 100, a 200-byte request returns -1 rather than
            // the 100 bytes available.
            if (position + (long)len > written) {
                return -1;
            } else {
                synchronized(file) {
                    file.seek(position);
                    file.readFully(buf, 0, len);
                    position += len;
                    return len;
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void seekTo(long pos) {
        try {
            if (pos > written) {
                throw new IOException();
            } else {
                position = pos;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void close() {
        // Set before taking the lock, so the copy loop stops at its next chunk.
        closed = true;
        try {
            synchronized(file) {
                // Closed here once fully copied or once the copy has ended. Otherwise the copy
                // loop closes it after seeing closed.
                if (finished || size == file.length()) {
                    file.close();
                }
            }
        } catch (Exception ignored) {
        }

        closeAll();
    }

    public void addPending(ZipArchiveEntry e, Runnable inv) {
        synchronized(pending) {
            if (!pending.containsKey(e)) {
                pending.put(e, inv);
            }
        }
    }

    @Override
    public long getPosition() {
        return position;
    }

    public CentralDirectory getCentralDirectory() {
        // There is one shared instance; resetting its cursor makes each caller start at the end
        // record.
        directory.cursor = directory.eocdOffset;
        return directory;
    }

    public long getWrittenLength() {
        return written;
    }

    // Throws a checked exception from methods that do not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
