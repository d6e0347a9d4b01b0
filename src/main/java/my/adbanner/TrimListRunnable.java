/*
 * Posted to the UI thread by BookmarkManager.trimList. It carries the owner activity, the prepared
 * message, the missing files and the callback, and shows a TrimListDialog built from them.
 */
package my.adbanner;

import app.resources.ResourceIds;

import java.util.List;

class TrimListRunnable implements Runnable {

  final MainActivity owner;
  final String message;
  final List items;
  final Callback callback;

  TrimListRunnable(MainActivity aOwner, String aMessage, List aItems, Callback aCallback) {
    owner = aOwner;
    message = aMessage;
    items = aItems;
    callback = aCallback;
  }

  @Override
  public void run() {
    TrimListDialog dialog = new TrimListDialog(this, owner, owner.getString(ResourceIds.trimlist), AppUtils.formatDoubleNewline(message));
    dialog.resizeDialog();
  }

}
