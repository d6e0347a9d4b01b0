/*
 * Loads a whole text stream into memory, sniffs its charset and skip offset from the header, then
 * serves it line by line through a BufferedReader. The constructor reads and sniffs; init must be
 * called before readLine to build the reader, and readLine closes it at end of input.
 * setLinkTarget overrides or re-sniffs the charset, which takes effect at the next init, and
 * status records how the charset was chosen.
 */
package my.adbanner;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import encoding.HeaderSniffer;

public class TextDocument implements ReadableSource {


    private Uri uri;
    private String name;
    private BufferedReader reader;
    private int lineCount;
    /**
     * -1 when the default charset was used, 0 when sniffed, 1 when set through setLinkTarget;
     * getProgressTotal returns it.
     */
    int status;
    byte[] raw;


	public TextDocument(String name, Uri uri, InputStream is) throws IOException {
		this.name = name;
		this.uri = uri;
        // The whole stream is read until read returns -1, whatever available() reports.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int c;
        while ((c = is.read(buf, 0, buf.length)) != -1)
            bos.write(buf, 0, c);
        is.close();
        this.raw = bos.toByteArray();
        this.length = raw.length;
        parseHeader();
	}

    /**
     * On an unknown charset or a read error the app default charset is used and status is -1;
     * offset is only updated when a charset is found.
     */
    private void parseHeader() {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(raw);
            HeaderSniffer info = FileTextSource.sniffHeader(bis);
            if ((charset = info.getCharset()) == null) {
                status = - 1;
                charset = AppUtils.getDefaultCharset();
            } else {
                status = 0;
                offset = info.getSkipOffset();
            }
            // data comes from the sniffer rather than raw, and getRawData returns it.
            data = info.getData();
            bis.close();
        } catch (IOException e) {
            status = - 1;
            charset = AppUtils.getDefaultCharset();
        }
    }

    @Override
    public void init() throws UnsupportedEncodingException {
        lineCount = 0;
        ByteArrayInputStream bis = new ByteArrayInputStream(raw);
        // Skips the header bytes the sniffer reported so they are not decoded as text.
        if (offset > 0)
            bis.skip(offset);
        reader = new BufferedReader(new InputStreamReader(bis, charset));
    }

	@Override
	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// ignore
			}
			reader = null;
		}
	}

    @Override
    public List getContents() {
        return null;
    }

    @Override
    public boolean gotoChapterByTitle(String pagename) {
        return false;
    }

    int offset;
    byte[] data;
    int length=0;

    @Override
    public float getProgress(float offset) {
        return offset;
    }

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public boolean previous() {
        return false;
    }

    @Override
    public List getChapterIndices() {
        return Collections.singletonList(getName());
    }

    @Override
    public boolean gotoChapterIndex(String pageNumberRaw) {
        return true;
    }

    /**
     * A non-null argument is taken as a charset name; null restores the sniffed charset by running
     * parseHeader again.
     */
    @Override
    public void setLinkTarget(String link) {
        if (null != link) {
            this.charset = link;
            status = 1;
        } else {
            parseHeader();
        }
    }

    @Override
    public ContentSource.ImageItem render() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * lineCount counts lines returned, so this is -1 before any read and 0 after the first line.
     */
    @Override
    public int getLineNumber() {
		return lineCount - 1;
	}

    String charset;

    @Override
    public String getCurrentChapter() {
        return null;
    }

    @Override
    public int getProgressTotal() {
        return status;
    }

    @Override
    public byte[] getRawData() {
        return data;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public int getMode() {
        return 2;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String readLine() throws IOException {
        String data = reader.readLine();

		// At end of input the reader is closed and cleared, so init must run again before reading
		// more.
		if (data == null)
			close();
		else
			lineCount++;
		return data;
	}
}
