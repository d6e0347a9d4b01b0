/*
 * Declares a positioned, random-access byte source with bulk reads into arrays or NIO buffers, a
 * size and a type code.
 */
package my.adbanner;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ByteSource {
	
	public void close() throws IOException;
	
	long getPosition() throws IOException;
	
	int readBytes(byte[] buffer, int length);
	
	public int read(ByteBuffer buffer) throws IOException;
	
	void seekTo(long position);
	
	long size();
	
	int type();

}
