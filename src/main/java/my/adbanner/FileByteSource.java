/*
 * Exposes a file opened read-only as a ByteSource by extending RandomAccessFile, so position, seek
 * and read all act on the one file pointer it inherits. Checked IOExceptions from reads and seeks
 * are rethrown unchecked through sneakyThrow. The size is the file length taken when the object is
 * built.
 */
package my.adbanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class FileByteSource extends RandomAccessFile implements ByteSource {
	
	long length;
	
	public FileByteSource(File file) throws FileNotFoundException {
		super(file, "r");
		// The length is captured once here, and size() returns this value without asking the file
		// again.
		length = file.length();
	}

	@Override
	public long getPosition() throws IOException {
		return getFilePointer();
	}

	@Override
	public int readBytes(byte[] b, int length) {
		try {			
			// readFully either fills exactly length bytes or throws, so the method always returns
			// the requested count, and end of file surfaces as an EOFException.
			readFully(b, 0, length);				
			return length;
		} catch(Throwable e){
			throw sneakyThrow(e);
		}
	}

	@Override
	public void seekTo(long position) {
		try {
			seek(position);
		} catch(Throwable e){
			throw sneakyThrow(e);
		}		
	}

	@Override
	public long size() {
		return length;
	}

	@Override
	public int type() {
		return 0;
	}
	
	@Override
    public int read(ByteBuffer bb) {
        // Asks for exactly bb.remaining() bytes, so the buffer ends up full or the read throws; it
        // never returns a short count.
        byte dst[] = new byte[bb.remaining()];
        int rl = readBytes(dst, dst.length);
        bb.put(dst);
        return rl;
    }

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
