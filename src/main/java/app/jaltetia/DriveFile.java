/*
 * Represents a remote entry by one path string made of fields joined by SEPARATOR_RS, where the
 * fourth field holds a slash-separated location. The name, the parent and the local cache file are
 * all derived by splitting that path, and equality and hashing use the path alone. The full
 * constructor also records size, modification time and the directory flag, which the getters unbox
 * with 0 as the fallback.
 */
package app.jaltetia;

import static app.jaltetia.DavConstants.FLAG_BIT16384;
import static app.jaltetia.DavConstants.FLAG_BIT256;
import static app.jaltetia.DavConstants.SEPARATOR_RS;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import my.adbanner.PathUtil;

public class DriveFile implements CloudFile {

  String path;
  boolean initialized;
  Long modified;
  Long size;
  Boolean directory;
  Activity activity;

  @Override
  public int getKind() {
    return FLAG_BIT256;
  }

  public DriveFile(String p, boolean isDir, long s, long m, Activity ac) {
    path = p; directory = isDir; modified = m; size = s; initialized = true;
    activity = ac;
  }

  @Override
  public String getValue2() {
    // Takes the text after the last slash of the fourth field, so a fourth field of "/docs/a.txt"
    // yields "a.txt"; a path with fewer than four fields has no name and yields null.
    String[] parts = path.split(SEPARATOR_RS);
    if (parts.length < 4) return null;
    String s = parts[3];
    int i2 = s.lastIndexOf('/');
    return s.substring(i2 + 1);
  }

  @Override
  public File getLocalFile(Context ac) {
    String[] parts1 = path.split(SEPARATOR_RS);
    // The second field is set to "-" before PathUtil.localFile sees the parts, so paths that
    // differ only in that field give it the same input.
    parts1[1] = "-";
    return PathUtil.localFile(ac, parts1);
  }

  @Override
  public void close() {}

  @Override
  public boolean writeFrom(java.io.InputStream is) {
    return true;
  }

  @Override
  public boolean delete() {
    return false;
  }

  @Override
  public CloudFile parent() {
    String[] parts = path.split(SEPARATOR_RS);
    // A path without a fourth field is treated as a root and is its own parent.
    if (parts.length < 4) return this;
    int i2 = parts[3].lastIndexOf('/');
    // When the only slash is at index 0, as in "/a.txt", the parent is the first three fields
    // joined, with the second field kept unchanged.
    if (i2 == 0) return new DriveFile(parts[0] + SEPARATOR_RS + parts[1] + 
        SEPARATOR_RS + parts[2], true, activity);
    // Otherwise the fourth field is cut at its last slash, so "/docs/a.txt" becomes "/docs", and
    // the second field is replaced by "-".
    return new DriveFile(parts[0] + SEPARATOR_RS + "-" + 
        SEPARATOR_RS + parts[2] + SEPARATOR_RS + parts[3].substring(0, i2), 
      true, activity);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof DriveFile)) return false;
    return path.equals(((DriveFile) obj).path);
  }

  @Override
  public void setSize(long s) {
  }

  @Override
  public long getLastModified() {
    return modified != null ? modified : 0L;
  }

  @Override
  public String getAbsolutePath() {
    return path;
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public InputStream openInputStream2(long p, long size) {
    return null;
  }

  @Override
  public String getMimeType() {
    return null;
  }

  @Override
  public List listFiltered(EntryFilter ef) {
    return new ArrayList();
  }

  @Override
  public boolean isFolder() {
    // Both constructors set directory, so unboxing it here has a value to read.
    return directory;
  }

  @Override
  public void setLastModifiedTime(long d) {
  }

  @Override
  public long size() {
    return size != null ? size : 0L;
  }

  @Override
  public int type() {
    return FLAG_BIT16384;
  }

  /**
   * Only the full constructor sets size and modified. getLastModified and size read a missing value as 0.
   */
  public DriveFile(String p, boolean isDir, Activity ac) {
    path = p; activity = ac; directory = isDir;
  }
}
