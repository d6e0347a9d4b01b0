/*
 * Handles taps on rows of the structure list. Tapping an archive row (type 4) toggles it:
 * collapsing rebuilds at once, while expanding extracts and lists the nested archive on a
 * background thread, then rebuilds on the UI thread, and resets the flag if extraction fails.
 * Image rows (type 1) become a reading position counted over the top-level archive and are opened
 * through MainActivity.instance. Text rows at level 1 open by name, and other types only show a
 * message.
 */
package my.adbanner;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;

import app.resources.ResourceIds;
import my.adbanner.AppUtils;
import my.adbanner.MainActivity;

class StructureItemClickListener implements AdapterView.OnItemClickListener {
	final StructureActivity activity ;

	StructureItemClickListener(StructureActivity activity) {
		this.activity = activity ;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final StructureActivity.ViewHolder tag = (StructureActivity.ViewHolder)view.getTag() ;
		// The level-0 row for the archive itself does nothing.
		if (tag == null || tag.entry.level == 0) return ;
		final String name = tag.nameView.getText().toString() ; 
		int type = MainActivity.fileType(name);
		StructureActivity.FileEntry entry ;
		if (type == 4) {
			entry = tag.entry ;
			// Only archives directly inside the opened file can be expanded; a deeper one gets a
			// warning, as does an encrypted one.
			if (entry.level == 2) {
				Toast.makeText(activity, ResourceIds.archivewarn, Toast.LENGTH_SHORT).show() ;
				return ;
			}
			if (entry.encrypted) {
				Toast.makeText(activity, ResourceIds.invalidimage5, Toast.LENGTH_SHORT).show() ;
				return ;
			}
			AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
				public void onShow(final DialogInterface dialog) {
					// Toggle: an expanded name collapses, and a missing or false flag expands.
					Boolean b = activity.expandedState.get(name) ;
					if (b != null && b) {
						activity.expandedEntry = null ;
						activity.expandedState.put(name, false) ;
						activity.rebuildVisible() ;
						AppUtils.dismissQuietly(dialog) ;
					}
					else {
						// The flag is set before extraction so that rebuildVisible shows the
						// children; the failure path below resets it.
						activity.expandedState.put(name, true) ;
						activity.expandedEntry = name ;
						AppUtils.runInBackground(new Runnable() {
							public void run() {
								Object obj = activity.entryObjects.get(name) ;
								File file = activity.extractEntry(obj) ;
								if (file != null) {
									activity.cacheChildren(name, file) ;
									activity.runOnUiThread(new Runnable() {
										public void run() {
											activity.rebuildVisible() ;
											AppUtils.dismissQuietly(dialog) ;
										}
									}) ;
								}
								else activity.runOnUiThread(new Runnable() {
									public void run() {
										activity.expandedState.put(name, false) ;
										activity.expandedEntry = null ;
										Toast.makeText(activity, ResourceIds.cannotview, Toast.LENGTH_SHORT).show() ;
										AppUtils.dismissQuietly(dialog) ;
									}
								}) ;
							}
						}, activity) ;
					}
				}
			});

		}
		else if (type == 1) {
			if (MainActivity.instance != null) {
				AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
					public void onShow(final DialogInterface dialog2) {
						AppUtils.runInBackground(new Runnable() {
							public void run() {
								try {
									// position of the tapped image among the viewable images of the archive
									int index = 0 ;
									// Walks the sorted top-level entries, adding one slot for each
									// image and for each nested archive that holds images.
									// Example: with a.jpg, b.zip holding 3 images, and c.jpg,
									// tapping c.jpg gives "\t2", and tapping the second image of
									// b.zip gives "\t1:1", where the part after the colon is the
									// index inside b.zip. If nothing matches, the dialog simply
									// closes.
									for(StructureActivity.FileEntry item : activity.allEntries) {
										int type2 = MainActivity.fileType(item.name) ;
										if (type2 == 1) {
											if (tag.entry.level == 1 && item.name.equals(tag.entry.name)) {
												final String location = "\t" + index ;
												activity.finish() ;
												activity.runOnUiThread(new Runnable() {
													public void run() {
														MainActivity.instance.openWithType(activity.file, location, false, false, 4, 1, false) ;
													}
												});
												return ;
											}
										}
										else {
											if (type2 != 4) continue ;
											// For an image inside a nested archive, each earlier
											// nested archive is extracted and scanned and counts
											// as one slot; an archive without images adds none.
											if (tag.entry.level == 2) {
												Object obj = activity.entryObjects.get(item.name) ;
												Integer result = activity.indexOfImage(obj, tag.entry.name) ;
												if (result == null) {
													activity.runOnUiThread(new Runnable() { public void run() { Toast.makeText(activity, ResourceIds.cannotview, Toast.LENGTH_SHORT).show() ; } }) ;
													return ;
												}
												if (result < 0) continue ;
												if (item.name.equals(tag.entry.parentName)) {
													final String location = "\t" + index + ":" + result ;
													activity.finish() ;
													activity.runOnUiThread(new Runnable() {
														public void run() {
															MainActivity.instance.openWithType(activity.file, location, false, false, 4, 1, false) ;
														}
													});
													return ;
												}
											}
											else {
												// For a top-level image, an earlier nested archive
												// counts as one slot only if it contains images; a
												// null result stops with a message.
												Integer result = activity.indexOfImage(activity.entryObjects.get(item.name), null) ;
												if (result == null) {
													activity.runOnUiThread(new Runnable() { public void run() { Toast.makeText(activity, ResourceIds.cannotview, Toast.LENGTH_SHORT).show() ; } }) ;
													return ;
												}
												if (result <= 0) continue ;
											}
										}
										index ++ ;
									}
								}
								finally {
									AppUtils.dismissQuietly(dialog2) ;
								}
							}
						}, activity);
					}
				} );
			}
		}
		else if (type == 2) {
			if (MainActivity.instance != null) {
				if (tag.entry.level == 1) {
					activity.finish() ;
					// A text row opens by its entry name followed by TextPageView.recordSeparator
					// and ",0"; text inside a nested archive only gets a warning.
					MainActivity.instance.openWithType(activity.file, tag.entry.name + TextPageView.recordSeparator + ",0", false, false, 4, 2, false) ;
				}
				else Toast.makeText(activity, ResourceIds.textwarn, Toast.LENGTH_SHORT).show() ;
			}
		}
		else if (type == 8) {
			Toast.makeText(activity, ResourceIds.pdfwarn, Toast.LENGTH_SHORT).show() ;
		}
		else if (type == 16) {
			Toast.makeText(activity, ResourceIds.epubwarn, Toast.LENGTH_SHORT).show() ;
		}
		else Toast.makeText(activity, ResourceIds.cannotexpress, Toast.LENGTH_SHORT).show() ;
	}

}
