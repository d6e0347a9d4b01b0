package my.dorvitra.z7;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import app.jaltetia.DocumentEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.IOUtils;

import my.adbanner.FileSource;
import my.adbanner.AppUtils;

public class Zip7Archive implements FileSource{
	
	/**
	 * Non-null only when opened through a DocumentEntry; reads then go through its descriptor,
	 * otherwise 0 and the path.
	 */
	ParcelFileDescriptor fd;
	
	private List<Zip7Entry> _list=new ArrayList<Zip7Entry>();

	private String _file;
	
	public Zip7Archive(File file, DocumentEntry d) {
		_file = file.getAbsolutePath();
		// Without a DocumentEntry the path itself must be readable.
		if(d==null && !file.canRead()) throw new RuntimeException();
        Zip7Entry[] list=null;
        if(d!=null) {
			try {
				fd=d.openDescriptor();
				list = list7z(_file, fd.getFd());
			} catch (IOException e) {
				// listing stays empty when the descriptor can't be opened
			}
        } else {
        	list = list7z(_file, 0L);
        }
        // The list stays empty if listing failed; Arrays.asList gives a fixed-size list.
        if(list!=null) _list = Arrays.asList(list);  
	}

	public void extractAll(Context ctx, List<Zip7Entry> sel, Zip7Callback cb) {
		File destDir = AppUtils.getCacheDirForPath(_file, ctx);
		if(!destDir.exists()) destDir.mkdirs();
		extractAll(destDir.getAbsolutePath(), sel, cb);
	}

	public File getFile(Zip7Entry e, Context ctx) {
		return AppUtils.getCacheFileForPath(_file, e.getName(), ctx);
	}

	public void extractAll(String destDir, List<Zip7Entry> sel, Zip7Callback cb) {
		// For example, with 3 selected and 1 already on disk at the same size, native extraction
		// gets 2 indices. With none left, cb is never called.
		int size1 = sel.size();
        int[] idx = new int [size1];
        int j=0;
		for(int i=0; i<size1; ++i) {
			Zip7Entry e1 = sel.get(i);
			File f1 = new File(destDir, AppUtils.sanitizeFileName(e1.getName()));
			// already extracted files with the same size are skipped
			boolean skip = f1.canRead() && f1.length()==e1.getSize();
			if(!skip) idx[j++] = e1.getIndex();
		}
        if(j>0) {
            if(fd!=null) extractAll(_file, fd.getFd(), destDir, Arrays.copyOf(idx, j), cb); else extractAll(_file, 0L, destDir, Arrays.copyOf(idx, j), cb);
        }
	}

    @Override
    public String getFile() {
        return _file;
    }

	/**
	 * Writes the entries at the given archive indices into destDir, each under its name with
	 * separators replaced. A failure reports the entry to cb and stops.
	 */
	private void extractAll(String file, long fd, String destDir, int idx[], Zip7Callback cb) {
		if(cb!=null) cb.onStart();
		SevenZFile archive = null;
		int index = -1;
		String name = null;
		try {
			archive = open(file, fd);
			Arrays.sort(idx);
			int i = 0;
			for (SevenZArchiveEntry entry = archive.getNextEntry(); entry != null; entry = archive.getNextEntry()) {
				index++;
				if (Arrays.binarySearch(idx, index) < 0) continue;
				name = entry.getName();
				File out = new File(destDir, AppUtils.sanitizeFileName(name));
				OutputStream os = new FileOutputStream(out);
				try {
					IOUtils.copy(archive.getInputStream(entry), os);
				} finally {
					os.close();
				}
				if(cb!=null) cb.onProgress(name, entry.getSize());
				if (++i == idx.length) break;
			}
			if(cb!=null) cb.onSucceed();
		} catch (IOException e) {
			if(cb!=null) cb.onError(index, name);
		} finally {
			try { if (archive != null) archive.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Lists the files of the archive (folders left out) with their archive indices, or returns
	 * null when it cannot be read.
	 */
	private Zip7Entry[] list7z(String file, long fd) {
		SevenZFile archive = null;
		try {
			archive = open(file, fd);
			List<Zip7Entry> list = new ArrayList<Zip7Entry>();
			int index = 0;
			for (SevenZArchiveEntry entry : archive.getEntries()) {
				if (!entry.isDirectory()) list.add(new Zip7Entry(entry.getName(), index, entry.getSize(), 0));
				index++;
			}
			return list.toArray(new Zip7Entry[0]);
		} catch (IOException e) {
			return null;
		} finally {
			try { if (archive != null) archive.close(); } catch (IOException e) { }
		}
	}

	// Reads through the open document when fd is not 0, else from the path.
	private SevenZFile open(String file, long fd) throws IOException {
		if (fd != 0) return SevenZFile.builder().setSeekableByteChannel(new ParcelFileDescriptor.AutoCloseInputStream(this.fd.dup()).getChannel().position(0)).get();
		return SevenZFile.builder().setFile(new File(file)).get();
	}

    @Override
    public void close() {
		if(fd!=null) {
        	try {
				fd.close();
			} catch (Exception e) {
			}
        	// Cleared so a repeated close does nothing and later extraction passes 0 with the
        	// path.
        	fd=null;
		}
    }

    public List<Zip7Entry> getList() { return _list; }

}
