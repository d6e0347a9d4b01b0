/*
 * Represents one Storage Access Framework document below a tree URI as a CloudFile. Entries come
 * from provider queries over DOCUMENT_COLUMNS, read by column index, and keep a path relative to
 * the USB root that getAbsolutePath prefixes with MainActivity.usbPath. openInputStream2 stores
 * the descriptor it opens, and close releases it. delete and rename refuse to act when BookContent
 * reports a non-FAT volume.
 */
package app.jaltetia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import my.adbanner.MainActivity;
import my.adbanner.UsbStorageHelper;

public class DocumentEntry implements CloudFile {
    public static final String[] DOCUMENT_COLUMNS = new String[]{"document_id", "_display_name", "_size", "last_modified", "mime_type", "flags"};
    Context context;
    int errorCode;
    boolean directory;
    String documentId;
    String path;
    long size;
    long lastModified;
    Uri uri;
    ParcelFileDescriptor descriptor;

    /**
     * Builds the tree root: it is always a folder with path /, and its ID is the tree's document
     * ID.
     */
    DocumentEntry(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        documentId = DocumentsContract.getTreeDocumentId(uri);
        directory = true;
        path = "/";
    }

    DocumentEntry(Context context, Uri uri, String documentId, String path, long size, long lastModified, boolean directory) {
        this.context = context;
        this.uri = uri;
        this.documentId = documentId;
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
        this.directory = directory;
    }

    /**
     * Queries a single row and returns null on a null cursor, an empty result, a blank display
     * name or any exception; the cursor is closed on each path.
     */
    static DocumentEntry findDocument(Context ctx, Uri root, String childDocId, String path) {
        try {
            ContentResolver resolver = ctx.getContentResolver();
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(root, childDocId);
            Cursor c = resolver.query(documentUri, DOCUMENT_COLUMNS, null, null, null);
            if (c != null) {
                DocumentEntry entry = null;
                try {
                    if (c.moveToNext()) {
                        // Column indexes follow DOCUMENT_COLUMNS: 1 is the display name, 2 the
                        // size, 3 the last-modified time and 4 the MIME type.
                        String dname = c.getString(1);
                        if (dname != null && dname.length() > 0) {
                            long size = c.getLong(2);
                            long lastModified = c.getLong(3);
                            boolean directory = "vnd.android.document/directory".equals(c.getString(4));
                            entry = new DocumentEntry(ctx, documentUri, childDocId, path, size, lastModified, directory);
                        }
                    }
                } catch (Throwable e) {
                    try {
                        c.close();
                    } catch (Exception ignored) {
                    }

                    throw e;
                }

                if (entry == null) {
                    c.close();
                    return null;
                }

                try {
                    c.close();
                } catch (Exception ignored) {
                }

                return entry;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    public List listFiltered(EntryFilter filter) {
        List<CloudFile> list = new ArrayList();
        // Without a root, this reports an error through getKind and returns an empty list.
        if (BookContent.getRoot() == null) {
            errorCode = DavConstants.FLAG_ENCODE;
            return list;
        } else {
            try {
                Cursor c = context.getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId), DOCUMENT_COLUMNS, null, null, null);
                if (c == null) {
                    return list;
                }

                try {
                    while (c.moveToNext()) {
                        String name = c.getString(1);
                        if (name != null && name.length() > 0) {
                            String dname = c.getString(1);
                            boolean directory = "vnd.android.document/directory".equals(c.getString(4));
                            // The third argument tells the filter whether the child is a file
                            // rather than a folder.
                            if (filter == null || filter.accept(dname, true, !directory)) {
                                // Example: path /books and name a.epub give /books/a.epub, while
                                // the root path / gives /a.epub.
                                String base = path.equals("/") ? "/" + dname : path + "/" + dname;
                                String did = c.getString(0);
                                list.add(new DocumentEntry(context, DocumentsContract.buildDocumentUriUsingTree(uri, did), did, base, c.getLong(2), c.getLong(3), directory));
                            }
                        }
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ignored) {
                    }

                }

                return list;
            } catch (IllegalArgumentException e) {
                errorCode = DavConstants.FLAG_ENCODE;
                return list;
            } catch (Exception e) {
                return list;
            }
        }
    }

    @Override
    public InputStream openInputStream2(long pos, long size) throws IOException {
        // Each call opens a new read-only descriptor and stores it for close.
        descriptor = openDescriptor();
        InputStream is = new FileInputStream(descriptor.getFileDescriptor());
        // Skips only when pos is at least zero and size is positive; size never limits the stream,
        // so (-1, 0) reads from the start.
        if (pos >= 0L && size > 0L) {
            is.skip(pos);
        }

        return is;
    }

    @Override
    public boolean writeFrom(InputStream in) throws IOException {
        // Only closes the given stream and always reports success.
        if (in != null) {
            in.close();
        }

        return true;
    }

    @Override
    public String getValue2() {
        // Returns the text after the last character 47 in path, or the whole path when there is
        // none.
        int i = path.lastIndexOf(47);
        return i >= 0 ? path.substring(i + 1) : path;
    }

    @Override
    public String getAbsolutePath() {
        return MainActivity.usbPath + path;
    }

    @Override
    public CloudFile parent() {
        // When the first character 58 is the ID's last character, this entry is a volume root and
        // is its own parent.
        int p = documentId.indexOf(58);
        if (p == documentId.length() - 1) {
            return this;
        } else {
            int entry = documentId.lastIndexOf(47);
            String volume = documentId.substring(0, p);
            String id;
            Uri uri;
            String docpath = "/";
            // A character 47 after the start makes the parent the ID prefix before it, with
            // docpath taken from after the first character 58; otherwise the parent is the volume
            // root.
            if (entry > 0) {
                id = documentId.substring(0, entry);
                docpath = "/" + id.substring(id.indexOf(58) + 1);
                uri = DocumentsContract.buildDocumentUriUsingTree(UsbStorageHelper.buildTreeUri(volume), id);
            } else {
                id = volume + ":";
                uri = UsbStorageHelper.buildTreeUri(volume);
            }

            return new DocumentEntry(context, uri, id, docpath, 0L, 0L, true);
        }
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public boolean isFolder() {
        return directory;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public int type() {
        return DavConstants.FLAG_BIT32_B;
    }

    @Override
    public File getLocalFile(Context context) {
        return new File(getAbsolutePath());
    }

    @Override
    public void close() {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }

            descriptor = null;
        }

    }

    @Override
    public int getKind() {
        // Reports the error code that listFiltered sets.
        return errorCode;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public void setLastModifiedTime(long time) {
        lastModified = time;
    }

    @Override
    public boolean delete() {
        if (BookContent.isNotFat()) {
            return false;
        } else {
            try {
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public ParcelFileDescriptor openDescriptor() throws FileNotFoundException {
        // Read-only; every call opens a new descriptor, which the caller must close.
        return context.getContentResolver().openFileDescriptor(uri, "r");
    }

    public String getDocumentId() {
        return documentId;
    }

    public boolean rename(String displayName) {
        if (BookContent.isNotFat()) {
            return false;
        } else {
            try {
                return DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName) != null;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public boolean hasPermission() {
        try {
            DocumentFile da = DocumentFile.fromTreeUri(context, uri);
            if (da != null) {
                // False when no DocumentFile can be built or the check throws.
                return da.canWrite();
            }
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else {
            // Equality and hashCode depend only on path, so entries with different URIs but the
            // same path are equal.
            return obj instanceof DocumentEntry ? path.equals(((DocumentEntry)obj).path) : false;
        }
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
