/*
 * Static helpers behind the file list's long-press actions and bookmark lists: they parse, sort,
 * open, rename and delete bookmarks, and confirm excluding, trimming or deleting files. Bookmarks
 * are stored in the "guelga-pref" preferences as tab-separated lists under "bm-img-<path>" and
 * "bm-txt-<path>". In each entry an optional prefix ending in TextPageView.recordSeparator is
 * followed by a name, a comma and a position. Each action opens a dialog and does its work in that
 * dialog's confirm or dismiss callback, then reports back through Callback and refreshes
 * MainActivity. Deleting and trimming are handed to DeleteDialog and TrimListRunnable, which may
 * do the work on a background thread.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.resources.ResourceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BookmarkManager {
  /**
   * Orders entries with compareItems in ascending order (factor 1), so named bookmarks of types 2
   * and 4 come first, sorted by the text after the first space of their titles.
   */
  static final Comparator defaultComparator = new Comparator() {
    @Override
    public int compare(Object a, Object b) {
      return compareItems((FileEntry)a, (FileEntry)b, 1);
    }
  };

  /**
   * Only the first argument's type picks the rule: types 1 and 2 compare by the page and line in
   * their keys, and every other type by prefix and then by the numbers at the start of the title.
   */
  static final Comparator bookmarkComparator = new Comparator() {
    @Override
    public int compare(Object a, Object b) {
      FileEntry item0 = (FileEntry)a;
      FileEntry item1 = (FileEntry)b;
      int type0 = item0.getType();
      if (type0 != 1 && type0 != 2)
        return compareBookmarks((FileEntry.DefaultEntry)item0, (FileEntry.DefaultEntry)item1);
      return compareLines(item0, item1);
    }
  };

  /**
   * Builds and shows the DeleteDialog for the selected entries. Entries with an empty title are
   * skipped and the rest are gathered into files; at least one such entry is needed because the
   * message reads files.get(0). afterOpen turns true if any file has an image extension and
   * enables the dialog's second action. usb turns true if any path is a server path and makes the
   * dialog delete on a background thread.
   */
  static void deleteItems(final Callback callback, Activity activity, List selected) {
    boolean usb = false;
    boolean afterOpen = false;

    List files = new ArrayList();

    for(int index6 = 0; index6 < selected.size(); ++index6) {
      FileEntry.ObjectEntry item = (FileEntry.ObjectEntry)selected.get(index6);
      if (item.getTitle().length() <= 0) continue;
      File file0 = item.get();
      files.add(file0);
      String file0Name = file0.getName();
      final String file1Extension = AppUtils.getFileExtension(file0Name);
      boolean flag9;
      flag9 = AppUtils.isImageExtension(file1Extension);
      afterOpen |= flag9;
      flag9 = PathUtil.isServerPath(activity, file0.getAbsolutePath());
      usb |= flag9;
    }

    // kinds and uris are indexed in the order of files, and DeleteDialog looks them up by that
    // position: kind 0 is a file outside the USB storage list, 1 a USB file on SDK 30 and later, 2
    // a USB file reached through a granted document-tree URI.
    int[] kinds = new int[files.size()];
    Uri[] uris = new Uri[files.size()];
    int anInt = 0;
    for(Object aFile : files) {
      int osVersion = Build.VERSION.SDK_INT;
      final File file0 = (File) aFile;
      if (UsbStorageHelper.isInStorageList(file0)) {
        final String path = file0.getParentFile().getAbsolutePath();
        String[] parts0 = path.split("/");
        // Up to SDK 29, walks up from the parent folder until a tree URI accepts a persistable
        // permission. For /storage/ABCD/dir the split gives four parts, so a SecurityException
        // climbs to /storage/ABCD; a second failure there, with three parts, shows the permission
        // dialog and abandons the whole deletion.
        if (osVersion <= 29) {
          // Android 10-
          String checkPath = path;
          while(true) {
            Uri uri = UsbStorageHelper.buildTreeUriFromPath(checkPath);
            // A null URI ends the walk and leaves this file with kind 0 and a null URI.
            if (uri == null)
              break;
            try {
              activity.getContentResolver().takePersistableUriPermission(uri, 3);
              // The granted URI goes into the shared UsbStorageHelper.grantedUris map as well as
              // into uris.
              UsbStorageHelper.grantedUris.put(uri, true);
              uris[anInt] = uri;
              kinds[anInt] = 2;
              break;
            } catch(SecurityException e) {
              if (parts0.length < 4) {
                PermissionDialog dialog = new PermissionDialog(activity, ResourceIds.info) {
                  @Override
                  public void onConfirmed() {
                    callback.onResume2();

                    // With a single file, a pending action for it is stored on MainActivity before
                    // access is requested.
                    if(files.size() == 1)
                      MainActivity.pendingAction = new MainActivity.PendingAction(file0, -1, 0);

                    // Access is requested for the file's own parent folder, not for the higher
                    // folder where the walk stopped.
                    UsbStorageHelper.requestTreeAccess(activity, UsbStorageHelper.buildTreeUriFromPath(path), 42);
                  }

                  @Override
                  public void onCancelled() {
                    if(!enabled) return;
                    UsbStorageHelper.openHelpLink(activity);
                  }
                };
                dialog.resizeDialog();
                // Returns without building the delete dialog; nothing is deleted on this path.
                return;
              }
              else {
                checkPath = new File(checkPath).getParent();
                parts0 = checkPath.split("/");
              }
            }
          }
        }
        else {
          // Android 11+
          if (parts0.length < 3 || (parts0.length > 3 && parts0[3].equals("Android"))) {
            // From SDK 30 on, a path with fewer than three parts is refused with an explanation
            // and a help link, and so is anything under the volume's Android folder. For example,
            // /storage/ABCD/Android/data splits into five parts, with Android as the fourth.
            MessageDialog dialog = new MessageDialog(activity,
                activity.getString(ResourceIds.writeperm),
                AppUtils.highlightHashTextPlain(activity.getString(ResourceIds.notrequestperm)),
                activity.getString(ResourceIds.info)) {
              @Override
              public void onConfirmed () {
                UsbStorageHelper.openHelpLink(activity);
              }
            };
            dialog.resizeDialog();
            return;
          }
          // Other USB files get kind 1 and no URI, so DeleteDialog removes them through the cloud
          // or local route.
          kinds[anInt] = 1;
        }
      }
      else
        kinds[anInt] = 0;

      // anInt advances only after a file's kind is settled, which keeps kinds and uris aligned
      // with files.
      anInt++;
    }
    // One of two description strings is picked by afterOpen, and the willdeleteinserver line is
    // added when usb is set.
    String text = activity.getString(afterOpen ? ResourceIds.deleteall2_desc : ResourceIds.deleteall3_desc);
    if (usb)
      text = text + "\n" + activity.getString(ResourceIds.willdeleteinserver);
    text += "\n\n";
    // One file shows its name; several use the file_etc template, e.g. a.jpg, b.jpg and c.jpg give
    // {0}=a.jpg and {1}=2.
    if (files.size() == 1)
      text += ((File)files.get(0)).getName();
    else
      text += activity.getString(ResourceIds.file_etc)
          .replace("{0}", ((File)files.get(0)).getName())
          .replace("{1}", String.valueOf(files.size() - 1));

    final List aSelected = files;
    final boolean usb0 = usb;
    final boolean afterOpen0 = afterOpen;
    // The same preferences file holds every bookmark list that this class reads and writes.
    final SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    // kinds, uris and files go to the dialog together so each file keeps its kind and URI; the
    // second action text is passed only when afterOpen is true.
    DeleteDialog deleteDialog = new DeleteDialog(activity, activity.getString(ResourceIds.deletefile3), AppUtils.formatDoubleNewline(text),
        activity.getString(ResourceIds.deleteall), afterOpen ? activity.getString(ResourceIds.deleteall2) : null,
        kinds, activity, uris, callback, prefs, usb0, aSelected, afterOpen0);
    // onReady runs only for the form that has the second action.
    if(afterOpen0) deleteDialog.onReady();
    deleteDialog.animateDescription();
    deleteDialog.resizeDialog();
  }

  /**
   * Confirms removing the selected entries from the list and, where they have any, their
   * bookmarks. Entries with a non-empty title go to trimmable; those that also have an image or
   * text bookmark go to bookmarkTrimmable, as does every entry with an empty title. Example: A
   * (titled, no bookmark), B (titled, bookmarked) and C (empty title) give trimmable [A, B] and
   * bookmarkTrimmable [B, C].
   */
  static void excludeItems(final Callback callback, final MainActivity activity, final List items) {
    if(items.size() == 0) {
      Toast.makeText(activity, ResourceIds.selectfile3, Toast.LENGTH_SHORT).show();
      return;
    }

    final List trimmable = new ArrayList();
    final List bookmarkTrimmable = new ArrayList();
    final SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    for(Object o4 : items) {
      FileEntry.ObjectEntry entry = (FileEntry.ObjectEntry)o4;
      int kind = entry.getTitle().length();
      File file = entry.get();
      if(kind != 0) {
        trimmable.add(file);
        String path = file.getAbsolutePath();
        if(prefs.getString("bm-img-" + path, null) == null
            && prefs.getString("bm-txt-" + path, null) == null)
          continue;
      }
      bookmarkTrimmable.add(file);
    }

    // When nothing is left to exclude, only the bookmark-removal dialog is offered, and only if
    // some entry has bookmarks; otherwise the method just returns.
    if(trimmable.size() == 0) {
      if(bookmarkTrimmable.size() > 0) {
        MessageDialog dialog = new MessageDialog(activity, activity.getString(ResourceIds.bookmark), activity.getString(ResourceIds.delbookmark2)
            .replace("{0}", String.valueOf(bookmarkTrimmable.size()))) {
          @Override
          public void onConfirmed() {
            SharedPreferences.Editor editor = prefs.edit();
            for(Object o2 : bookmarkTrimmable) {
              File f = (File)o2;
              String p = f.getAbsolutePath();
              editor.remove("bm-img-" + p);
              editor.remove("bm-txt-" + p);
            }
            editor.apply();
            // Only bookmark keys change here, so onSaveState gets no list of excluded files.
            callback.onSaveState(null, null, prefs);
            activity.refreshCurrentPage();
          }
        };
        dialog.resizeDialog();
      }
      return;
    }

    String title = activity.getString(ResourceIds.excludeall);
    String message;

    if(trimmable.size() == 1)
      message = activity.getString(ResourceIds.exclude) + "\n\n" + ((File)trimmable.get(0)).getName();
    else
      message = activity.getString(ResourceIds.excludeall2).replace("{0}", String.valueOf(trimmable.size()));

    // When no bookmark is involved, a plain confirmation only excludes the files.
    if(!hasBookmarks(trimmable, prefs) && bookmarkTrimmable.size() <= 0) {
      MessageDialog dialog = new MessageDialog(activity, title, AppUtils.formatDoubleNewline(message)) {
        @Override
        public void onConfirmed() {
          callback.onSaveState(trimmable, null, prefs);
          activity.refreshCurrentPage();
        }
      };
      dialog.resizeDialog();
    }
    else {
      // Confirming removes the bookmarks in both lists and excludes trimmable. The onlyrecent
      // button, seen through neutralClicked when the dialog closes, excludes without touching
      // bookmarks. The count in the message is the number of selected items, not of bookmarked
      // ones.
      MessageDialog dialog = new MessageDialog(activity, activity.getString(ResourceIds.excludefile), activity.getString(ResourceIds.havebookmark).replace("{0}", String.valueOf(items.size())),
          activity.getString(ResourceIds.deleteboth), false, true, false, activity.getString(ResourceIds.onlyrecent), false) {
        @Override
        public void onConfirmed() {
          SharedPreferences.Editor editor = prefs.edit();
          for(Object o2 : trimmable) {
            File f = (File)o2;
            String p = f.getAbsolutePath();
            editor.remove("bm-img-" + p);
            editor.remove("bm-txt-" + p);
          }
          for(Object o2 : bookmarkTrimmable) {
            File f = (File)o2;
            String p = f.getAbsolutePath();
            editor.remove("bm-img-" + p);
            editor.remove("bm-txt-" + p);
          }
          editor.apply();
          callback.onSaveState(trimmable, null, prefs);
          activity.refreshCurrentPage();
        }

        @Override
        public void onDismissed() {
          // Closing the dialog any other way does nothing.
          if(!neutralClicked)
            return;
          callback.onSaveState(trimmable, null, prefs);
          activity.refreshCurrentPage();
        }
      };
      dialog.onReady();
      dialog.resizeDialog();
    }
  }

  /**
   * Orders two entries and multiplies the result by order (1 ascending, -1 descending). Types 2
   * and 4 sort before all other types. Between two of them the text after the first space is
   * compared, and compareBookmarks breaks ties; e.g. titles '3 intro' and '12 body' compare
   * 'intro' with 'body'. Otherwise a type-1 first entry compares key positions with compareLines,
   * and any other type uses compareBookmarks.
   */
  static int compareItems(FileEntry a, FileEntry b, int order) {
    int result = 0;
    int typeA = a.getType();
    int typeB = b.getType();
    if((typeA == 2 || typeA == 4) && (typeB == 2 || typeB == 4)) {
      String nameA = a.getTitle().toString();
      String nameB = b.getTitle().toString();
      nameA = BookmarkManager.afterFirstSpace(nameA);
      nameB = BookmarkManager.afterFirstSpace(nameB);
      result = AppUtils.compareNames(nameA, nameB) * order;
      if(result == 0)
        result = BookmarkManager.compareBookmarks((FileEntry.DefaultEntry)a, (FileEntry.DefaultEntry)b) * order;
    }
    else if(typeA == 2 || typeA == 4)
      return -1 * order;
    else if(typeB == 2 || typeB == 4)
      return order;
    else if(typeA == 1)
      result = BookmarkManager.compareLines(a, b) * order;
    else
      result = BookmarkManager.compareBookmarks((FileEntry.DefaultEntry)a, (FileEntry.DefaultEntry)b) * order;
    return result;
  }

  /**
   * Returns true at the first file with either an image or a text bookmark key; an empty list
   * gives false.
   */
  static boolean hasBookmarks(List files, SharedPreferences prefs) {
    for(Object o : files) {
      File file = (File)o;
      String path = file.getAbsolutePath();
      if(prefs.contains("bm-img-" + path))
        return true;
      if(prefs.contains("bm-txt-" + path))
        return true;
    }
    return false;
  }

  /**
   * Asks whether to delete one bookmark entry. On confirmation it removes file.getKey() from the
   * list stored for file0 and then runs runnable. param is the entry type: 1 and 2 use the image
   * list and all others the text list. Every type but 1 splits the title at its first space, so
   * those titles must contain a space or substring throws.
   */
  static void confirmRemoveBookmark(final Activity activity, final FileEntry file, final File file0, final int param, final Runnable runnable) {
    String name = file.getTitle().toString();

    String message;
    final String key;
    if(param == 1 || param == 2) {
      key = "bm-img-" + file0.getAbsolutePath();
      if(param == 1)
        message = activity.getString(ResourceIds.delbookmark) + "\n\n" + activity.getString(ResourceIds.lineno) + " " + name;
      else {
        int i = name.indexOf(' ');
        message = activity.getString(ResourceIds.delbookmark) + "\n\n" + activity.getString(ResourceIds.lineno) + " " + name.substring(0, i)
            + "\n" + activity.getString(ResourceIds.bookmarkn) + ":" + name.substring(i + 1);
      }
    }
    else {
      key = "bm-txt-" + file0.getAbsolutePath();
      int i = name.indexOf(' ');
      // Type 4 shows the part after the space as a bookmark name; other text types show it as
      // content.
      if(param != 4)
        message = activity.getString(ResourceIds.delbookmark) + "\n\n" + activity.getString(ResourceIds.lineno) + " " + name.substring(0, i)
            + "\n" + activity.getString(ResourceIds.content) + " " + name.substring(i + 1);
      else {
        message = activity.getString(ResourceIds.delbookmark);
        message += "\n\n" + activity.getString(ResourceIds.lineno) + " " + name.substring(0, i);
        message += "\n" + activity.getString(ResourceIds.bookmarkn) + ":" + name.substring(i + 1);
      }
    }

    MessageDialog dialog = new MessageDialog(activity, activity.getString(ResourceIds.bookmark), AppUtils.formatDoubleNewline(message)) {
      @Override
      public void onConfirmed() {
        SharedPreferences prefs0 = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        AppUtils.removePreferenceListValue(prefs0, key, file.getKey());
        runnable.run();
      }
    };
    dialog.resizeDialog();
  }

  /**
   * Returns the text after the first space, or an empty string when there is no space or the text
   * starts with one. For example, '7 notes' gives 'notes' and 'notes' gives ''.
   */
  static String afterFirstSpace(String text) {
    int index = text.indexOf(' ');
    if(index > 0)
      return text.substring(index + 1);
    return "";
  }

  /**
   * Opens the file behind a list entry at the position the entry records. For types 1 and 2 the
   * position after the key's first comma is made zero-based in its first number: 'ch,12:3' opens
   * at '11:3' and 'ch,12' at '11'; that number must parse as an int. Types 3 and 4 pass the whole
   * key with mode 2. Other entries open with no position, using mode 2 when the key is 'T' and
   * mode 1 otherwise.
   */
  static void openBookmark(MainActivity activity, FileEntry select, File file) {
    int type = select.getType();
    if(type == 1 || type == 2 || type == 3 || type == 4) {
      if(type == 1 || type == 2) {
        String key = select.getKey();
        key = key.substring(key.indexOf(',') + 1);
        String[] progress = key.split(":");
        if(progress.length > 1) {
          progress[0] = String.valueOf(Integer.parseInt(progress[0]) - 1);
          key = progress[0] + ":" + progress[1];
          activity.openWithType(file, key, false, false, MainActivity.fileType(file.getName()), 1, false);
          return;
        }

        String num = String.valueOf(Integer.parseInt(progress[0]) - 1);
        activity.openWithType(file, num, false, false, MainActivity.fileType(file.getName()), 1, false);
        return;
      }

      activity.openWithType(file, select.getKey(), true, false, MainActivity.fileType(file.getName()), 2, false);
      return;
    }

    boolean openOne = true;
    if("T".equals(select.getKey())) {
      activity.openWithType(file, null, true, false, MainActivity.fileType(file.getName()), 2, openOne);
      return;
    }

    activity.openWithType(file, null, true, false, MainActivity.fileType(file.getName()), 1, openOne);
  }

  /**
   * Long-press handler that shows the action menu for an entry and returns whether it did. The
   * current folder and its parent get no menu and return false. A set MainActivity.deleted flag is
   * cleared and onResume2 is run first. Bookmark entries (types 1 to 4) get a naming action and a
   * delete action; anything else gets five file actions.
   */
  static boolean showItemMenu(final Callback callback, final Activity activity, final FileEntry aSelect, final File file, final int index) {
    File currentDir = MainActivity.currentFile;

    if(file.equals(currentDir))
      return false;

    if(currentDir != null && file.equals(currentDir.getParentFile()))
      return false;

    AppUtils.vibrateShort(activity);

    if(MainActivity.deleted) {
      MainActivity.deleted = false;
      callback.onResume2();
    }

    ListMenuDialog menuDialog = null;

    int kind = aSelect.getType();
    if(kind != 1 && kind != 2 && kind != 3 && kind != 4) {
      // The first four options (indices 0 to 3) are passed to onFileSelected with their index;
      // only the fifth, moveto, is handled here.
      int count = 4;
      String[] options = new String[]{activity.getString(ResourceIds.rewindall), activity.getString(ResourceIds.excludeall),
        activity.getString(ResourceIds.trimlist), activity.getString(ResourceIds.deletefile2), activity.getString(ResourceIds.moveto)};
      menuDialog = new ListMenuDialog(activity, activity.getString(ResourceIds.selectact), options, -1) {
        @Override
        public void onItemSelected() {
          if(selectedIndex < count)
            callback.onFileSelected(file, index, aSelect, selectedIndex);
          else {
            // moveto switches the pager to its first page and opens the file's folder, with the
            // file's name queued in pendingSelectName. Cloud paths list their parent on a
            // background thread; local paths just set the directory.
            MainActivity.pager.setCurrentItem(0);
            CloudFile cloudFile = PathUtil.toCloudFile(activity, file.getAbsolutePath(), false);
            if(cloudFile.type() > DavConstants.FLAG_BIT16_B) {
              AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                  FilesystemFragmentV21.pendingSelectName = cloudFile.getValue2();
                  MainActivity.fileListFragment.showOptions(cloudFile.parent(), true, false, true);
                }
              }, null);
            }
            else {
              FilesystemFragmentV21.pendingSelectName = file.getName();
              MainActivity.fileListFragment.setCurrentDir(file.getParentFile());
            }
          }
        }
      };
    }
    else {
      String[] options;
      // Types 1 and 3 get the add-name action and types 2 and 4 the rename action; parseBookmarks
      // builds types 2 and 4 only for entries that have a name.
      if(kind == 1 || kind == 3)
        options = new String[]{activity.getString(ResourceIds.addname2bm), activity.getString(ResourceIds.deletebm)};
      else
        options = new String[]{activity.getString(ResourceIds.rename2bm), activity.getString(ResourceIds.deletebm)};
      menuDialog = new ListMenuDialog(activity, activity.getString(ResourceIds.selectact), options, -1) {
        @Override
        public void onItemSelected() {
          // Index 1 deletes and index 0 opens the naming dialog; either way the list refreshes
          // through onListsChanged(null, null) after the change is saved.
          if(selectedIndex == 1) {
            // 책갈피 삭제
            confirmRemoveBookmark(activity, aSelect, file, kind, new Runnable() {
              @Override
              public void run() {
                callback.onListsChanged(null, null);
              }
            });
          }
          else {
            NameInputCallback nameCallback = new NameInputCallback() {
              @Override
              public void onNameEntered(String name) {
                callback.onListsChanged(null, null);
              }
            };
            int title = ResourceIds.rename2bm;
            if(kind == 1 || kind == 3)
              // 책갈피 이름 추가
              title = ResourceIds.addname2bm;

            showNameDialog(activity, aSelect, file, kind, activity.getString(title), nameCallback);
          }
        }
      };
    }
    menuDialog.show();
    return true;
  }

  /**
   * Asks for a new bookmark name and rewrites the stored entry. key is the image list for types 1
   * and 2 and the text list for the rest, and the message is built as in confirmRemoveBookmark.
   * existing is read once, before the dialog opens, and the validator checks names against it.
   */
  static void showNameDialog(final Activity activity, final FileEntry select, final File file, final int param, final String title, final NameInputCallback callback) {
    final String key;
    String message;
    String name = select.getTitle().toString();
    if(param == 1 || param == 2) {
      key = "bm-img-" + file.getAbsolutePath();
      if(param == 1)
        message = activity.getString(ResourceIds.addname2bm_desc) + "\n\n" + activity.getString(ResourceIds.lineno) + " " + name;
      else {
        int idx = name.indexOf(' ');
        String line = name.substring(0, idx);
        message = activity.getString(ResourceIds.addname2bm_desc) + "\n\n" + activity.getString(ResourceIds.lineno) + " " + line
            + "\n" + activity.getString(ResourceIds.bookmarkn) + ":" + name.substring(idx + 1);
      }
    }
    else {
      key = "bm-txt-" + file.getAbsolutePath();
      int idx = name.indexOf(' ');
      if(param != 4)
        message = activity.getString(ResourceIds.addname2bm_desc) + "\n\n" + activity.getString(ResourceIds.lineno) + " " + name.substring(0, idx)
            + "\n" + activity.getString(ResourceIds.content) + " " + name.substring(idx + 1);
      else {
        String line0 = name.substring(0, idx);
        message = activity.getString(ResourceIds.addname2bm_desc) + "\n\n" + activity.getString(ResourceIds.lineno) + " " + line0
            + "\n" + activity.getString(ResourceIds.bookmarkn) + ":" + name.substring(idx + 1);
      }
    }

    final SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    final String existing = prefs.getString(key, null);

    // lineExtra fills the box with the current name. For type 2 it is the key up to its first
    // comma. For type 4 it is the text between the record separator and the next comma, or the
    // text up to the first comma when there is no separator. Types 1 and 3 start with no text.
    String lineExtra = null;
    String page = select.getKey();
    if(param == 2)
      lineExtra = page.substring(0, page.indexOf(','));
    else if(param == 4) {
      int index = page.indexOf(TextPageView.recordSeparator);
      if(index > 0)
        lineExtra = page.substring(index + 1, page.indexOf(',', index));
      else
        lineExtra = page.substring(0, page.indexOf(','));
    }

    RenameDialog dialog = new RenameDialog(activity, title, AppUtils.formatDoubleNewline(message), null) {
      @Override
      public void onNameConfirmed(String newName) {
        // The new entry keeps any prefix through the record separator and everything from the
        // name's comma on, and replaces only the name. For example, 'old,12:1' renamed to 'new'
        // becomes 'new,12:1', and 'P<sep>old,12:1' becomes 'P<sep>new,12:1'.
        String entry;
        if(param == 1 || param == 2) {
          int index = page.indexOf(TextPageView.recordSeparator);
          entry = (index > 0 ? page.substring(0, index + 1) : "") + newName + page.substring(page.indexOf(',', Math.max(index, 0)));
        }
        else {
          int index = page.indexOf(TextPageView.recordSeparator);
          if(index > 0)
            entry = page.substring(0, index + 1) + newName + page.substring(page.indexOf(',', index));
          else
            entry = newName + page.substring(page.indexOf(','));
        }
        // The old entry is found by select.getKey() in the list under key and replaced with entry.
        AppUtils.updatePreferenceListValues(prefs, key, select.getKey(), entry);
        callback.onNameEntered(newName);
      }
    };
    dialog.showNameBox(lineExtra);
    dialog.setValidator(new RenameDialog.NameValidator() {
      @Override
      public boolean validate(TextView box, String newName) {
        // Any name passes when no list is stored or the name is null. Names containing a space are
        // refused. A name equal to any stored entry's name, once its prefix is removed, is refused
        // too, and that includes the entry's own current name.
        if(existing == null || newName == null) return true;
        if(newName.indexOf(' ') >= 0) {
          box.setText(ResourceIds.invalidname5);
          return false;
        }
        for(String s : existing.split("\t")) {
          String n = s.substring(0, s.indexOf(','));
          int index = n.indexOf(TextPageView.recordSeparator);
          if(index > 0)
            n = n.substring(index + 1);
          if(newName.equals(n)) {
            box.setText(ResourceIds.invalidname2);
            return false;
          }
        }
        return true;
      }
    });
    dialog.resizeDialog();
  }

  /**
   * An entry without a prefix (extra null) sorts before one that has a prefix. The two numbers
   * come from parseLineNumbers on the titles, and a number that fails to parse counts as 0. For
   * example, '12,3 x' against '12,5 y' gives 3 - 5 = -2.
   */
  static int compareBookmarks(FileEntry.DefaultEntry a, FileEntry.DefaultEntry b) {
    // 접두어(이름순) > 첫 번째 번호(낮은 순) > 두 번째 번호(낮은 순)
    if(a.extra == null && b.extra != null) return -1;
    if(a.extra != null && b.extra == null) return 1;
    if(a.extra != null && b.extra != null) {
      int result = AppUtils.compareNames(a.extra, b.extra);
      if(result != 0) return result;
    }
    int[] acd = new int[2];
    int[] bcd = new int[2];
    String name1 = a.getTitle().toString();
    String name2 = b.getTitle().toString();
    parseLineNumbers(name1, acd);
    parseLineNumbers(name2, bcd);
    if(acd[0] > bcd[0])
      return 1;
    else if(acd[0] < bcd[0])
      return -1;
    else {
      if(acd[1] == bcd[1])
        return 0;
      return acd[1] - bcd[1];
    }
  }

  /**
   * Compares entries by the position after the first comma of each key, once any prefix up to the
   * record separator is removed. A position is a page and an optional line joined by ':', and a
   * missing line counts as 0. For example, 'a,5:2' against 'b,5' gives page 5 on both sides, then
   * 2 - 0 = 2. Both numbers must be integers or parseInt throws.
   */
  static int compareLines(FileEntry a, FileEntry b) {
    String page_string0 = a.getKey();
    int index = page_string0.indexOf(TextPageView.recordSeparator);
    if(index > 0)
      page_string0 = page_string0.substring(index + 1);
    page_string0 = page_string0.substring(page_string0.indexOf(',') + 1);
    String[] split0 = page_string0.split(":");
    int page0 = Integer.parseInt(split0[0]);
    int line0 = (split0.length > 1) ? Integer.parseInt(split0[1]) : 0;
    String page_string1 = b.getKey();
    index = page_string1.indexOf(TextPageView.recordSeparator);
    if(index > 0)
      page_string1 = page_string1.substring(index + 1);
    page_string1 = page_string1.substring(page_string1.indexOf(',') + 1);
    String[] split1 = page_string1.split(":");
    int page1 = Integer.parseInt(split1[0]);
    int line1 = (split1.length > 1) ? Integer.parseInt(split1[1]) : 0;
    if(page0 > page1)
      return 1;
    if(page0 < page1)
      return -1;
    return line0 - line1;
  }

  /**
   * Called by showNameDialog after the renamed entry has been saved.
   */
  interface NameInputCallback {
    void onNameEntered(String name);
  }

  /**
   * param picks the action, and values other than 0 to 3 return without showing anything. For 3
   * the entry itself is passed to deleteItems, which casts it, so it must be a
   * FileEntry.ObjectEntry.
   */
  static void showReturnDialog(Callback callback, MainActivity activity, File file, FileEntry read, int param) {
    if(param == 2) {
      // 목록 정리
      AppUtils.showWaitingDialog(activity, new TrimSingleOnShow(callback, read, activity));
      return;
    } else if(param == 3) {
      // 파일 삭제
      deleteItems(callback, activity, Collections.singletonList(read));
      return;
    }

    MessageDialog dialog;

    if(param == 0) {
      // 처음으로 되돌리기
      String message = activity.getString(ResourceIds.returnfirst_desc) + "\n\n" + file.getName();
      // ReturnFileDialog does its work in the background after confirmation.
      dialog = new ReturnFileDialog(activity, activity.getString(ResourceIds.returnfirst), AppUtils.formatDoubleNewline(message), activity, callback, file);
    }
    else if(param == 1) {
      // 목록에서 제외
      String path = file.getAbsolutePath();
      final SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
      // When the file has a bookmark, confirming excludes the file and removes its bookmarks,
      // while the onlyrecent button only excludes it. These paths set MainActivity.listChanged
      // instead of refreshing the page.
      if(prefs.contains("bm-img-" + path) || prefs.contains("bm-txt-" + path)) {
        String message = activity.getString(ResourceIds.havebookmark2) + "\n\n" + file.getName();
        dialog = new MessageDialog(activity, activity.getString(ResourceIds.excludefile), AppUtils.formatDoubleNewline(message),
            activity.getString(ResourceIds.deleteboth), false, true, false, activity.getString(ResourceIds.onlyrecent), false) {
          @Override
          public void onConfirmed() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("bm-img-" + path);
            editor.remove("bm-txt-" + path);
            editor.apply();
            callback.onSaveState(Collections.singletonList(file), null, prefs);
            MainActivity.listChanged = true;
          }

          @Override
          public void onDismissed() {
            if(!neutralClicked) return;
            callback.onSaveState(Collections.singletonList(file), null, prefs);
            MainActivity.listChanged = true;
          }
        };
        dialog.onReady();
        dialog.resizeDialog();
        return;
      }
      String message = activity.getString(ResourceIds.exclude) + "\n\n" + file.getName();
      dialog = new MessageDialog(activity, activity.getString(ResourceIds.excludefile), AppUtils.formatDoubleNewline(message)) {
        @Override
        public void onConfirmed() {
          callback.onSaveState(Collections.singletonList(file), null, prefs);
          MainActivity.listChanged = true;
        }
      };
    }
    else
      return;

    dialog.resizeDialog();
  }

  /**
   * Bits 16 to 23 of showProgress pick the comparator. For example, 0x0001_0003 picks
   * bookmarkComparator and 0x0002_0000 picks defaultComparator. Any other value leaves the list as
   * it is.
   */
  static void sortItems(List selected) {
    Comparator comparator;
    switch(MainActivity.showProgress & 0x00FF_0000) {
    case 0x0001_0000:
      comparator = bookmarkComparator;
      break;
    case 0x0002_0000:
      comparator = BookmarkManager.defaultComparator;
      break;
    default: return;
    }
    Collections.sort(selected, comparator);
  }

  /**
   * Turns a tab-separated bookmark list into entries for rawFile. An item may start with a prefix
   * ending in the record separator, which is kept as extra, followed by an optional name, a comma
   * and the position. An image item such as 'ch,12:1' gets the ordinal label of 12, the side label
   * of 1 and ' ch', with type 2. Unnamed image items use the three-argument constructor. Unnamed
   * text items are type 3 and are kept only if their position text contains a space; named ones
   * are type 4.
   */
  static List parseBookmarks(Activity activity, File rawFile, String bookmarks, boolean image) {
    List selected = new ArrayList();
    String[] names = bookmarks.split("\t");
    for(String item : names) {
      String extra = null;
      String parsed = null;
      String title = item;
      int separator = title.indexOf(TextPageView.recordSeparator);
      if(separator > 0) {
        extra = title.substring(0, separator);
        title = title.substring(separator + 1);
      }
      // Without a comma, or with the comma first, parsed stays null. separator++ then gives 0 or
      // 1, so 'abc' keeps its whole title and ',5' keeps '5'.
      separator = title.indexOf(',');
      if(separator > 0)
        parsed = title.substring(0, separator);
      separator++;   // ','
      title = title.substring(separator);
      FileEntry.DefaultEntry add;
      if(image) {
        String[] number = title.split(":");
        // The page number must parse, or the whole call fails with NumberFormatException.
        int page = Integer.parseInt(number[0]);
        if(parsed == null) {
          if(number.length > 1) {
            String pageSide = ImageViewView.sideLabel(Integer.parseInt(number[1]));
            add = new FileEntry.DefaultEntry(rawFile, AppUtils.getOrdinalLabel(activity, page) + pageSide, item);
          }
          else {
            add = new FileEntry.DefaultEntry(rawFile, AppUtils.getOrdinalLabel(activity, page), item);
          }
        }
        else {
          if(number.length > 1) {
            String pageSide = ImageViewView.sideLabel(Integer.parseInt(number[1]));
            add = new FileEntry.DefaultEntry(rawFile, AppUtils.getOrdinalLabel(activity, page) + pageSide + " " + parsed, item,
                2, extra);
          }
          else {
            add = new FileEntry.DefaultEntry(rawFile, AppUtils.getOrdinalLabel(activity, page) + " " + parsed, item,
                2, extra);
          }
        }
      }
      else {
        if(parsed == null) {
          separator = title.indexOf(' ');
          if(separator > 0)
            add = new FileEntry.DefaultEntry(rawFile, title, item,
                3, extra);
          else
            continue;
        }
        else {
          separator = title.indexOf(' ');
          // A named text item whose position has no space puts its whole position text before the
          // name.
          if(separator < 0)
            separator = title.length();
          add = new FileEntry.DefaultEntry(rawFile, title.substring(0, separator) + " " + parsed, item,
              4, extra);
        }
      }
      selected.add(add);
    }
    return selected;
  }

  /**
   * Reads up to two comma-separated integers from the part of input before its first space into
   * output[0] and output[1]. '12,3 intro' gives 12 and 3. 'x,3' fails on the first number and
   * leaves both slots unchanged, because any parse error is swallowed.
   */
  static void parseLineNumbers(String input, int[] output) {
    int firstSpace = input.indexOf(' ');
    String[] splitComma;
    if(firstSpace > 0)
      splitComma = input.substring(0, firstSpace).split(",");
    else
      splitComma = input.split(",");
    try {
      output[0] = Integer.parseInt(splitComma[0].trim());
      if(splitComma.length > 1)
        output[1] = Integer.parseInt(splitComma[1].trim());
    }
    catch(Exception e) {}
  }

  /**
   * Offers to drop entries whose files are gone, together with their bookmarks. TrimSingleRunnable
   * calls it off the UI thread, so every UI step goes through runOnUiThread.
   */
  static void trimList(final Callback callback, List items, final MainActivity activity) {
    if(items.size() == 0) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, ResourceIds.selectfile3, Toast.LENGTH_SHORT).show();
        }
      });
      return;
    }

    int totalCount = 0;
    final List items0 = new ArrayList();
    for(Object o : items) {
      FileEntry.ObjectEntry obj = (FileEntry.ObjectEntry)o;
      totalCount++;
      File file = obj.get();
      // Entries without a file still count toward totalCount but are never removed.
      if(file == null)
        continue;
      CloudFile cloudFile = PathUtil.toCloudFile(activity, file.getAbsolutePath(), false);
      boolean remove;
      // A cloud file counts as gone when its size is 0 and its kind has the FLAG_ENCODE bit set; a
      // local file counts as gone when it does not exist.
      if(cloudFile.type() > DavConstants.FLAG_BIT16_B) {
        remove = cloudFile.size() == 0 && (cloudFile.getKind() & DavConstants.FLAG_ENCODE) != 0;
      }
      else
        remove = !file.exists();
      if(remove)
        items0.add(file);
    }

    if(items0.size() == 0) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          MessageDialog dialog = new MessageDialog(activity, activity.getString(ResourceIds.trimlist),
              activity.getString(ResourceIds.trimlist_desc3), false, false);
          dialog.resizeDialog();
        }
      });
      return;
    }

    // For example, 5 selected entries with 2 gone give {0}=5 and {1}=2.
    String message = activity.getString(ResourceIds.trimlist_desc2)
        .replace("{0}", String.valueOf(totalCount))
        .replace("{1}", String.valueOf(items0.size()));
    // TrimListRunnable shows the confirmation, and TrimListDialog then removes the bookmarks and
    // reports the files.
    activity.runOnUiThread(new TrimListRunnable(activity, message, items0, callback));
  }

}
