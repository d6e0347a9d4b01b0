/*
 * Confirmation dialog that deletes the files chosen in BookmarkManager.deleteItems and reports the
 * ones actually deleted. The positive button deletes every item, on a background thread behind a
 * waiting dialog when needsUsbConfirm is set. The neutral button, active only when archived is
 * set, deletes the items found in MainActivity.lastFiles together with the related files of
 * images. Both paths end in performDelete, which picks a deletion route for each file from kinds
 * and uris. It then passes the deleted files to callback.onSaveState and shows a toast if any
 * deletion failed.
 */
package my.adbanner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.resources.ResourceIds;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

class DeleteDialog extends MessageDialog {

  /**
   * Kind of each file as set by deleteItems, indexed like items; 2 means the file is deleted
   * through the document-tree URI in uris.
   */
  final int[] kinds;
  final Activity activity;
  /**
   * Tree URI of each kind-2 file; the slots for other kinds may be null.
   */
  final Uri[] uris;
  final Callback callback;
  final SharedPreferences prefs;
  /**
   * When true, the positive button's deletion runs on a background thread.
   */
  final boolean needsUsbConfirm;
  /**
   * The files in the order that kinds and uris follow; performDelete finds each file's index here.
   */
  final List items;
  /**
   * Enables the neutral-button deletion in onDismissed.
   */
  final boolean archived;

  /** 선택한 파일들을 삭제하고 결과를 목록에 반영 */
  final void performDelete(List files, HashMap childFiles) {
    // kinds and uris line up with items, so each file's entry is looked up there. Kind 2 deletes through the document tree.
    // Otherwise a path deletes through the cloud when its type is above FLAG_BIT16_B, and through
    // the local file system in all other cases.
    final List deletedFiles = new ArrayList();
    for(int index3 = 0; index3 < files.size(); ++index3) {
      File file3 = (File) files.get(index3);
      // Each file passed in must be one of items, because its index selects the kind and URI.
      int item3 = items.indexOf(file3);
      if (kinds[item3] == 2) {
        DocumentFile file5 = UsbStorageHelper.findDocumentFile(activity, uris[item3], UsbStorageHelper.uriToPath(uris[item3]), file3.getAbsolutePath());
        if (file5 != null && file5.delete()) {
          AppUtils.deleteFileAndBookmarks(file3, activity);
          deletedFiles.add(file3);
          // childFiles is non-null only on the neutral path. There the deleted file's related
          // files are taken out of the map and deleted as well, and for an image the parent folder
          // is deleted once it is empty.
          if (childFiles != null) {
            List items = (List)childFiles.remove(file3);
            if (items != null) {
              for (Object o : items) {
                File file4 = (File) o;
                // Related files are found through a tree URI built from their own parent folder,
                // not through this file's granted URI.
                DocumentFile file2 = UsbStorageHelper.findDocumentFile(activity, UsbStorageHelper.buildTreeUriFromPath(file4.getParent()), file4.getParent(), file4.getAbsolutePath());
                if (file2 != null)
                  file2.delete();
              }
            }
            file5 = file5.getParentFile();
            String file1Extension = AppUtils.getFileExtension(file3.getName());
            if (AppUtils.isImageExtension(file1Extension) && file5 != null) {
              DocumentFile[] files0 = file5.listFiles();
              if (files0 == null || files0.length == 0)
                file5.delete();
            }
          }
        }
      } else {
        CloudFile file6 = PathUtil.toCloudFile(activity, file3.getAbsolutePath(), false);
        // A null cloud file falls through to local deletion.
        if (file6 != null && file6.type() > DavConstants.FLAG_BIT16_B) {
          if (file6.delete()) {
            deletedFiles.add(file3);
            if (childFiles != null) {
              List items = (List)childFiles.remove(file3);
              if (items != null) {
                for (Object o : items) {
                  File file4 = (File) o;
                  PathUtil.toCloudFile(activity, file4.getAbsolutePath(), false).delete();
                }
              }
              CloudFile cloudFile = file6.parent();
              String file1Extension = AppUtils.getFileExtension(file3.getName());
              // When an image's cloud parent ends up empty, that parent is deleted along with the
              // local parent folder of the path.
              if (AppUtils.isImageExtension(file1Extension) && cloudFile != null && cloudFile
                  .listFiltered(null).size() == 0) {
                cloudFile.delete();
                File dir = file3.getParentFile();
                if (dir != null)
                  AppUtils.deleteRecursively(dir);
              }
            }
          }
        } else if (AppUtils.deleteRecursively(file3)) {
          deletedFiles.add(file3);
          if (childFiles != null) {
            List items = (List)childFiles.remove(file3);
            if (items != null) {
              for (final Object o3 : items)
                ((File)o3).delete();
            }
            File dir = file3.getParentFile();
            String file1Extension = AppUtils.getFileExtension(file3.getName());
            if (AppUtils.isImageExtension(file1Extension) && dir != null) {
              File[] files0 = dir.listFiles();
              if (files0 == null || files0.length == 0)
                dir.delete();
            }
          }
        }
      }
    }

    if (deletedFiles.size() > 0) {
      MainActivity.listChanged = true;
      MainActivity.listChanged = true;
    }

    // Only the files actually deleted are reported, on whatever thread performDelete runs.
    callback.onSaveState(deletedFiles, null, prefs);
    // The check is against the requested files, so one or more failures produce a single toast.
    if (!deletedFiles.containsAll(files))
      // requires main thread
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, ResourceIds.delete13, Toast.LENGTH_SHORT).show();
        }
      });
  }

  @Override
  public void onDismissed() {
    // Runs only when the neutral button was used and archived is set; any other dismissal does
    // nothing.
    if (neutralClicked && archived) {
      StringTokenizer tokens = new StringTokenizer(MainActivity.lastFiles, "\n");

      List deleteItems = new ArrayList();
      boolean afterOpen2 = false;
      HashMap map0 = new HashMap();
      while (tokens.hasMoreTokens()) {
        String[] historyParams;
        String historyLine = tokens.nextToken();
        boolean isImage = false;
        // Lines starting with 'v3:' or 'v2:' lose that prefix, and 'v2:' lines also go through
        // resolveRemotePath. Unprefixed lines are never treated as images. The first tab-separated
        // field is the path.
        if (historyLine.startsWith("v3:")) {
          historyParams = historyLine.substring(3).split("\t");
          isImage = AppUtils.isImageExtension(AppUtils.getFileExtension(historyParams[0]));
        } else if (historyLine.startsWith("v2:")) {
          historyParams = historyLine.substring(3).split("\t");
          MainActivity.resolveRemotePath(historyParams);
          isImage = AppUtils.isImageExtension(AppUtils.getFileExtension(historyParams[0]));
        } else
          historyParams = historyLine.split("\t");

        File file8 = new File(historyParams[0]);
        if (items.contains(file8)) {
          if (isImage) {
            // The second field is split on '/' and its second and third parts are parsed as ints,
            // e.g. 'x/4/9' gives 4 and 9. Any failure, including a field that is too short, leaves
            // the image without related files, but the image is still deleted.
            String[] image_location = historyParams[1].split("/");
            try {
              List arch_names = BitmapDocument.listRelatedFiles(activity, file8, Integer.parseInt(image_location[1]), Integer.parseInt(image_location[2]));
              if (arch_names != null)
                map0.put(file8, arch_names);
            } catch (Exception ignored) {
            }
          }
          deleteItems.add(file8);
          // If any matched history path is a server path, the deletion moves to a background
          // thread.
          afterOpen2 |= PathUtil.isServerPath(activity, historyParams[0]);
        }
      }

      if (afterOpen2)
        AppUtils.showWaitingDialog(activity, new DeleteWithMapOnShow(this, deleteItems, map0));
      else
        performDelete(deleteItems, map0);
    }
  }

  @Override
  public void onConfirmed() {
    // The positive button deletes the whole item list with no related-file map.
    if(needsUsbConfirm)
      AppUtils.showWaitingDialog(activity, new DeleteOnShow(this));
    else
      performDelete(items, null);
  }

  /**
   * aActivity builds the dialog and aActivity0 is kept for file access and UI posts; deleteItems
   * passes the same activity for both.
   */
  DeleteDialog(Activity aActivity, CharSequence aText, CharSequence aMessage, CharSequence aTitle, CharSequence aCancel, int[] aKinds, Activity aActivity0, Uri[] aUris, Callback aCallback, SharedPreferences aPrefs, boolean aUsb, final List aSelected, boolean aAfterOpen) {
    super(aActivity, aText, aMessage, aTitle, aCancel);
    kinds = aKinds;
    activity = aActivity0;
    uris = aUris;
    callback = aCallback;
    prefs = aPrefs;
    needsUsbConfirm = aUsb;
    items = aSelected;
    archived = aAfterOpen;
  }
}
