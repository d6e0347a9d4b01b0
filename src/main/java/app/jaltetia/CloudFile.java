/*
 * Common contract for a file kept on local storage or on a remote service: naming, parent lookup,
 * metadata, filtered listing, whole-content writes and reads that start at an offset.
 */
package app.jaltetia;

import android.content.Context;

import java.util.List;

public interface CloudFile extends Item {
  int getKind();
  java.io.File getLocalFile(Context ac);
  void close();
  boolean writeFrom(java.io.InputStream is) throws java.io.IOException;
  boolean delete();
  CloudFile parent();
  void setSize(long s);
  long getLastModified();
  String getAbsolutePath();
  java.io.InputStream openInputStream2(long p, long size) throws java.io.IOException;
  String getMimeType();
  List listFiltered(EntryFilter ef);
  boolean isFolder();
  void setLastModifiedTime(long d);
  long size();
}
