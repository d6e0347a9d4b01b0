package crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream whose bytes were combined (xor) with the bytes of a key, giving the plain bytes.
 */
public class DecryptingStream extends FilterInputStream {
	private final XorKeyReader key;

	public DecryptingStream(InputStream in, XorKeyReader key) {
		super(in);
		this.key = key;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		return b < 0 ? b : (b ^ key.next()) & 0xff;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int n = in.read(buf, off, len);
		for (int i = 0; i < n; i++) buf[off + i] = (byte) (buf[off + i] ^ key.next());
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long done = 0;
		while (done < n && read() >= 0) done++;
		return done;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
