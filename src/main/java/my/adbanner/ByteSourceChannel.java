/*
 * Adapts a ByteSource to the read-only SeekableByteChannel contract: reads, position and size pass
 * straight to the source, which holds the cursor, while write and truncate always throw
 * NonWritableChannelException.
 */
package my.adbanner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * A read-only SeekableByteChannel over a ByteSource, so that commons-compress ZipFile can read
 * the app's own sources.
 */
public class ByteSourceChannel implements SeekableByteChannel {
	private final ByteSource source;
	private boolean open = true;

	public ByteSourceChannel(ByteSource source) {
		this.source = source;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		return source.read(dst);
	}

	@Override
	public int write(ByteBuffer src) {
		throw new NonWritableChannelException();
	}

	@Override
	public long position() throws IOException {
		return source.getPosition();
	}

	@Override
	public SeekableByteChannel position(long newPosition) {
		// Moving the channel moves the source's own cursor, so the next read starts at
		// newPosition.
		source.seekTo(newPosition);
		return this;
	}

	@Override
	public long size() {
		return source.size();
	}

	@Override
	public SeekableByteChannel truncate(long size) {
		throw new NonWritableChannelException();
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		// The flag drops before the source closes, so isOpen reports false even if source.close
		// throws.
		open = false;
		source.close();
	}
}
