package my.dorvitra.z7;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import app.jaltetia.DocumentEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.adbanner.FileSource;
import my.adbanner.AppUtils;

public class Zip7Archive implements FileSource{
	
	static {
		// Loaded once at class initialisation; the native methods below need it.
		System.loadLibrary("dorvitra_mod2"); //$NON-NLS-1$
	}
	
	/**
	 * Non-null only when opened through a DocumentEntry; native calls then get its descriptor,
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

	private native void extractAll(String file, long fd, String destDir, int idx[], Zip7Callback cb);
	private native Zip7Entry[] list7z(String file, long fd);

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
