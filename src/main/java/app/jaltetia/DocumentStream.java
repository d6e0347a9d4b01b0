/*
 * Reads a document through its own descriptor with a FileChannel, keeping the read position in a
 * field. The length is taken from the entry when the stream is created.
 */
package app.jaltetia;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import my.adbanner.ByteSource;

public class DocumentStream implements ByteSource {
    private long length;
    private long position;
    private FileInputStream stream;
    private android.os.ParcelFileDescriptor descriptor;

    public DocumentStream(DocumentEntry entry) throws FileNotFoundException {
        descriptor = entry.openDescriptor();
        stream = new FileInputStream(descriptor.getFileDescriptor());
        length = entry.size;
    }

    @Override
    public long size() {
        return length;
    }

    @Override
    public int type() {
        return 1;
    }

    @Override
    public int read(ByteBuffer bb) {
        try {
            FileChannel ch = stream.getChannel();
            // Sets the channel position before each read, so seekTo only needs to store the new
            // position.
            ch.position(position);
            int count = ch.read(bb);
            position = ch.position();
            return count;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int readBytes(byte[] buf, int len) {
        // Reads through a temporary buffer of len bytes and copies only the bytes actually read.
        ByteBuffer bb = ByteBuffer.allocate(len);
        len = read(bb);
        if (len > 0) {
            System.arraycopy(bb.array(), 0, buf, 0, len);
        }
        return len;
    }

    @Override
    public void seekTo(long pos) {
        position = pos;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public void close() throws IOException {
        stream.close();
        descriptor.close();
    }
}
