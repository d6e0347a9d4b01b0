/*
 * Wraps a local path as a CloudFile, optionally backed by a Storage Access Framework tree granted
 * for removable storage. When documentFile is set, rootPath is the filesystem path the tree maps
 * to, and content operations look up the target's DocumentFile with
 * UsbStorageHelper.findDocumentFile from that root. Otherwise plain java.io calls are used.
 * fromFile picks the granted tree that covers a path, and parent and child pass the same tree,
 * root and context on. A read keeps its open stream in a field so close can release it.
 */
package app.jaltetia;

import static app.jaltetia.DavConstants.ONE;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import my.adbanner.AppUtils;
import my.adbanner.UsbStorageHelper;

public class StorageFile extends File implements CloudFile {

  public StorageFile(File f) {
    super(f.getAbsolutePath());
  }

  /**
   * Null for files built without a tree, and rootPath and context are then unset as well.
   */
  DocumentFile documentFile;
  String rootPath;
  Context context;
  /**
   * Last stream opened by openInputStream2; close closes it and clears the field.
   */
  InputStream stream;

  /**
   * For SAF files, walks each path piece below rootPath from the tree root, reusing existing
   * folders and creating missing ones; root /mnt/u and path /mnt/u/a/b give pieces a and b.
   * Returns false as soon as one cannot be created.
   */
  public static synchronized boolean ensureDirs(StorageFile parent) {
    if (parent == null) return false;
    if (parent.exists()) return true;
    if (parent.documentFile == null) return parent.mkdirs();
    // A path no longer than the root leaves nothing to create.
    String s = parent.getAbsolutePath().length() > parent.rootPath.length() ?
      parent.getAbsolutePath().substring(parent.rootPath.length()) : "";
    String[] parts = null;
    if (s.length() > 0) {
      if (s.startsWith("/")) s = s.substring(1);
      parts = s.split("/");
    }
    if (parts != null) {
      DocumentFile d = parent.documentFile;
      for (int i = 0; i < parts.length; ++i) {
        DocumentFile d2 = d.findFile(parts[i]);
        d = d2 != null ? d2 :
          d.createDirectory(parts[i]);
        if (d == null) return false;
      }
    }
    return true;
  }

  public static StorageFile fromFile(File f, Context ac) {
    String path = f.getAbsolutePath();
    for (Uri u: (Set<Uri>) UsbStorageHelper.grantedUris.keySet()) {
      String s = UsbStorageHelper.uriToPath(u);
      // A granted path ending in "/" matches the path without that slash or anything below it;
      // otherwise "/" is added before the prefix test, so /mnt/u does not match /mnt/u2. No
      // covering grant gives null.
      if (s.endsWith("/")) {
        if (path.equals(s.substring(0, s.length() - 1)) ||
          path.startsWith(s)) return new StorageFile(path, 
            DocumentFile.fromTreeUri(ac, u), s, ac);
      } else if (path.equals(s) ||
          path.startsWith(s + "/"))
        return new StorageFile(path, 
          DocumentFile.fromTreeUri(ac, u), s, ac);
    }
    return null;
  }

  @Override
  public int getKind() {
    return 0;
  }

  public StorageFile(String p) {
    super(p);
  }

  public StorageFile(String p, DocumentFile f, String rp, Context ac) {
    super(p);
    documentFile = f;
    rootPath = rp;
    context = ac;
  }

  @Override
  public String getValue2() {
    return getName();
  }

  @Override
  public File getLocalFile(Context ac) {
    return this;
  }

  @Override
  public void close() {
    if (stream != null) {
      try {
        stream.close();
      } catch (Exception e) {}
    }
    stream = null;
  }

  @Override
  public boolean writeFrom(InputStream is) {
    return true;
  }

  @Override
  public boolean delete() {
    // SAF deletion looks up the document for this path, and a missing document counts as failure,
    // while a plain file that already does not exist counts as success.
    if (documentFile != null) {
      DocumentFile child = UsbStorageHelper.findDocumentFile(context,
        documentFile.getUri(), rootPath, getAbsolutePath());
      if (child == null) return false;
      return child.delete();
    } else if (!exists()) return true;
    else return super.delete();
  }

  @Override
  public CloudFile parent() {
    // The parent keeps the same tree and root; the filesystem root has no parent and yields null.
    File p = getParentFile(); 
    if (p != null) {
      if (documentFile != null)
        return new StorageFile(p.getAbsolutePath(), 
          documentFile, rootPath, context);
      else return new StorageFile(p.getAbsolutePath());
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Equal when the class is exactly the same and the absolute paths match; the SAF backing is
    // not compared.
    if (o == null || getClass() != o.getClass()) return false;
    StorageFile f2 = (StorageFile) o;
    return getAbsolutePath().equals(f2.getAbsolutePath());
  }

  @Override
  public void setSize(long s) {
    throw new RuntimeException();
  }

  @Override
  public long getLastModified() {
    return super.lastModified();
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public InputStream openInputStream2(long p, long size) {
    try {
      if (documentFile != null) {
        DocumentFile child = UsbStorageHelper.findDocumentFile(context,
          documentFile.getUri(), rootPath,getAbsolutePath());
        if (child == null) return null;
        // Kept in the field so close() can release it later.
        stream = context.getContentResolver().openInputStream(child.getUri());
      } else stream = new FileInputStream(this);
      // Starts the stream at offset p, and a p of 0 or less reads from the beginning.
      if (p > 0) stream.skip(p);
      return stream;
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public String getMimeType() {
    return null;
  }

  @Override
  public List listFiltered(final EntryFilter ef) {
    final EntryFilter filter = ef;
    // A null filter keeps every entry; the third argument is true for regular files and false
    // otherwise.
    File[] l2 = listFiles(new FileFilter() {
        @Override
        public boolean accept(File p1) {
          return filter == null ? true :
            filter.accept(p1.getName(), p1.canRead(), p1.isFile());
        }
      });
    // listFiles returns null when this is not a readable directory, and that becomes an empty
    // list.
    if (l2 == null) return Collections.emptyList();
    List result = new ArrayList();
    for (File f2: l2) {
      // Children are built from the path alone, so they carry no SAF tree.
      result.add(new StorageFile(f2.getAbsolutePath()));
    }
    return result;
  }

  @Override
  public boolean isFolder() {
    return isDirectory();
  }

  @Override
  public void setLastModifiedTime(long d) {
    setLastModified(d);
  }

  /**
   * Returns the new folder as a plain File, or null when the parent document is missing or
   * creation fails.
   */
  public File mkdirIn(String name) {
    if (documentFile != null) {
      DocumentFile child = UsbStorageHelper.findDocumentFile(context,
        documentFile.getUri(), rootPath, getAbsolutePath());
      if (child != null) {
        DocumentFile newChild;
        newChild = child.createDirectory(name);
        if (newChild != null) return new File(getAbsolutePath(), name);
      }
    } else {
      File newChild = new File(getAbsolutePath(), name);
      if (newChild.mkdir()) return newChild;
    }
    return null;
  }

  public File createFileIn(String name) {
    if (documentFile == null) {
      try {
        File f = new File(getAbsolutePath(), name);
        // Opening and closing an output stream creates the file empty, or truncates an existing
        // one.
        new FileOutputStream(f).close();
        return f;
      } catch (IOException ex) {
        return null;
      }
    } else {
      DocumentFile child = UsbStorageHelper.findDocumentFile(context,
        documentFile.getUri(), rootPath, getAbsolutePath());
      if (child != null) {
        DocumentFile newChild;
        newChild = child.createFile("text/plain", name);
        if (newChild != null) return new File(getAbsolutePath(), name);
      }
    }
    return null;
  }

  /**
   * Joins the name with "/" and keeps the SAF backing, so the child resolves from the same tree.
   */
  public StorageFile child(String name) {
    if (documentFile != null)
      return new StorageFile(getAbsolutePath() + "/" + name, 
        documentFile, rootPath, context);
    else return new StorageFile(getAbsolutePath() + "/" + name);
  }

  public OutputStream openOutputStream2() {
    try {
      if (documentFile != null) {
        // Looks up the parent folder's document, creates a new document inside it and opens that
        // for writing.
        DocumentFile child = UsbStorageHelper.findDocumentFile(context,
          documentFile.getUri(), rootPath, getParent());
        if (child == null) return null;
        String name = getValue2();
        String mime = "text/plain";
        // The extension picks the mime type and is cut from the name, so "Notes.TXT" gives the
        // type for "txt" and the name "Notes"; a name without a dot keeps text/plain.
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex >= 0) {
          mime = AppUtils.getMimeType(
            name.substring(dotIndex + 1).toLowerCase());
          name = name.substring(0, dotIndex);
        }
        DocumentFile d = child.createFile(mime, name);
        if (d == null) return null;
        return context.getContentResolver().openOutputStream(
          d.getUri());
      } else 
        return new FileOutputStream(this);
    } catch (Exception e) {
      return null;
    }
  }

  public String getRootPath() {
    // Files without a tree fall back to the external storage root.
    return rootPath == null ? Environment.getExternalStorageDirectory().getAbsolutePath() :
    rootPath;
  }

  public boolean isSaf() {
    return documentFile != null;
  }

  @Override
  public long size() {
    return length();
  }

  @Override
  public int type() {
    return ONE;
  }

  public boolean renameFile(String name) {
    if (documentFile != null) {
      DocumentFile child = UsbStorageHelper.findDocumentFile(context,
        documentFile.getUri(), rootPath, getAbsolutePath());
      if (child == null) return false;
      if (child.renameTo(name)) return true;
      // When renameTo reports failure, the result is judged by whether a document with the new
      // name exists in the same folder, after a 100 ms wait unless on the main thread.
      if (Looper.getMainLooper() != Looper.myLooper()) {
        try {
          Thread.sleep(100);
        } catch (Exception ex) {}
      }
      String s = getAbsolutePath();
      // Replaces the last path segment, so /mnt/u/a/old.txt with name new.txt becomes
      // /mnt/u/a/new.txt.
      s = s.substring(0, s.lastIndexOf('/') + 1) + name;
      return UsbStorageHelper.findDocumentFile(context,
        documentFile.getUri(), rootPath, s) != null;
    } else return renameTo(new File(getParent(), name));
  }
}
