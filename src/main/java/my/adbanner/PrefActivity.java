/*
 * Lets the user edit the reader's settings, which live as static, mostly bit-packed int fields of
 * MainActivity and are persisted with MainActivity.savePreferences. onCreate loads those fields
 * from shared preferences, copies them into the preference widgets and registers this activity as
 * the change listener. onPreferenceChange then dispatches on the preference key, rewrites the
 * matching bits, marks any open viewer activity (found through its static instance field and the
 * "class" extra) for relayout or reopen, and saves. Many changes start a chain of follow-up
 * dialogs, where each step's click handler opens the next; on first focus the activity opens the
 * preference named by the "popup" extra and starts the ad banner.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.SettingIds;
import app.resources.ViewIds;
import app.resources.XmlIds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * No field of this class is persisted directly; every setting is read from and written to
 * MainActivity statics, so other activities see a change as soon as a handler assigns it, even
 * before it is saved. Dialogs are created through BackupUtils.newDialogBuilder, and most are
 * preceded by an isFinishing check so nothing is shown for an activity that is on its way out.
 */
@SuppressLint("NewApi")
public class PrefActivity extends PreferenceActivity implements
		OnPreferenceChangeListener {

	/**
	 * When greater than zero, onWindowFocusChanged returns before starting the ad; otherwise that
	 * method sets it to 0 right before calling startAd.
	 */
	int adRetryCount;
	/**
	 * Preference key or key prefix from the "popup" extra; onWindowFocusChanged opens the matching
	 * dialog or sub-activity once, after which popupHandled blocks repeats. Null means there is
	 * nothing to open.
	 */
	String popupTarget;
	/**
	 * Simple class name of the viewer that opened this screen, from the "class" extra. Handlers
	 * compare it with viewer names to decide which viewer to flag, and it is forwarded to the text
	 * and image option activities.
	 */
	String className;
	/**
	 * Shows the home directory path as its summary; onActivityResult updates that summary after
	 * SelectDirActivity returns a new directory.
	 */
	Preference homePref;
	/**
	 * The lock screen switch; onResume re-derives its checked state from MainActivity.lastPath,
	 * because a change here only starts LockScreenActivity and stores nothing itself.
	 */
	Preference lockScreenPref;
	/**
	 * Synced with the window in onWindowFocusChanged when focus returns while flagsRestored is
	 * false; onCreate gives it no change listener.
	 */
	SeekbarPreference brightPref;
	/**
	 * Set after the first focus gain so the popup target is handled once per activity instance,
	 * even if focus is lost and regained later.
	 */
	private boolean popupHandled;
	/**
	 * Last known focus state; onConfigurationChanged restarts the banner only while the window has
	 * focus, since losing focus cancels it.
	 */
	boolean hasWindowFocus;
	/**
	 * Ad container from the layout; onCreate makes it visible when adMode is 1, and startAd uses
	 * it to size the banner.
	 */
	ViewGroup adBox;
	/**
	 * Banner currently attached; it is cancelled and dropped on focus loss, and cancelled before a
	 * new one is fetched and on destroy.
	 */
	AdBanner adBanner;
	/**
	 * Cleared when focus is lost; on the next focus gain a false value triggers a brightness
	 * resync. onResume sets it to true first, so a pause and resume skips that resync and applies
	 * MainActivity.brightness to the window instead.
	 */
	boolean flagsRestored = true;

	/**
	 * Turns textPaging into the value of the "dorvitra_ani" list. It is the inverse of the bit
	 * choice in applyPagingSettings, where each animation owns one bit each for tap, drag, arrow
	 * and volume. Tests run in order and the first match wins, so the scroll flag 0x100000 beats
	 * any animation bit. Example: flags 0x4000 | 0x200 (slide tap and slide volume) return
	 * "slide", while flags 2 | 8 (plain drag and volume) match no group and return "none".
	 */
	static String aniTypeName(int flags) {
		if ((flags & 0x100000) != 0)
			return "scroll";
		// The curl bits serve both curl variants; aniOptions bit 0x100, which applyPagingSettings
		// sets for "curl2", tells them apart.
		if ((flags & 0x2000) != 0 || (flags & 0x10) != 0
				|| (flags & 0x20) != 0
				|| (flags & 0x40) != 0)
			return (MainActivity.aniOptions & 0x100) != 0 ? "curl2"
					: "curl";
		if ((flags & 0x4000) != 0 || (flags & 0x80) != 0
				|| (flags & 0x100) != 0
				|| (flags & 0x200) != 0)
			return "slide";
		if ((flags & 0x8000) != 0
				|| (flags & 0x400) != 0
				|| (flags & 0x800) != 0
				|| (flags & 0x1000) != 0)
			return "push";
		return "none";
	}

	/**
	 * Builds the "|"-joined value of the "dorvitra_paging2" list from textPaging, in the fixed
	 * order arrow, volume, drag, tap. A method is listed if any of its four animation bits is set.
	 * Example: flags 0x4000 | 0x200 build "|volume|tap", and the leading separator is cut to give
	 * "volume|tap"; flags 0 give "".
	 */
	static String pagingPrefValue(int flags, int dragDir) {
		StringBuilder sb = new StringBuilder();
		if ((flags & 4) != 0
				|| (flags & 0x20) != 0
				|| (flags & 0x100) != 0
				|| (flags & 0x800) != 0)
			sb.append("|arrow");
		if ((flags & 8) != 0
				|| (flags & 0x40) != 0
				|| (flags & 0x200) != 0
				|| (flags & 0x1000) != 0)
			sb.append("|volume");
		// && binds tighter than ||, so the scroll flag alone lists drag, while a drag bit counts
		// only if dragDir has bit 1 or 2. Example: flags 2 with dragDir 0 omit drag, and the same
		// flags with dragDir 1 include it.
		if ((flags & 0x100000) != 0
				|| ((flags & 2) != 0
				|| (flags & 0x10) != 0
				|| (flags & 0x80) != 0
				|| (flags & 0x400) != 0)
				&& ((dragDir & 2) != 0
				|| (dragDir & 1) != 0))
			sb.append("|drag");
		if ((flags & 1) != 0
				|| (flags & 0x2000) != 0
				|| (flags & 0x4000) != 0
				|| (flags & 0x8000) != 0)
			sb.append("|tap");
		return sb.length() > 0 ? sb.substring(1) : "";
	}

	/**
	 * Builds the value of the "dorvitra_paging3" list from imagePaging, using the tokens "4",
	 * "11", "8" and "2" for bits 4, 1, 8 and 2. Bit 1 yields "11" only when dragDir has bit 1, 2
	 * or 4, and a nonzero low byte of ani2 adds "11" regardless, so the token can appear twice.
	 * applyPaging3Settings maps every "11" back to bit 1, so a duplicate changes nothing. Example:
	 * flags 7, dragDir 1 and ani2 0 give "4|11|2".
	 */
	final String paging3PrefValue(int flags, int dragDir) {
		StringBuilder sb = new StringBuilder();
		if ((flags & 4) != 0)
			sb.append("|4");
		if ((flags & 1) != 0) {
			if ((dragDir & 2) != 0
					|| (dragDir & 1) != 0
					|| (dragDir & 4) != 0)
				sb.append("|11");
		}
		if ((MainActivity.ani2 & 0xff) > 0)
			sb.append("|11");
		if ((flags & 8) != 0)
			sb.append("|8");
		if ((flags & 2) != 0)
			sb.append("|2");
		return sb.length() > 0 ? sb.substring(1) : "";
	}

	/**
	 * Reads a short text value over HTTP(S). The preference name is appended directly after the
	 * package name, so pref must carry its own path separator.
	 */
	static String fetchRemoteConfig(Activity act, String pref) throws IOException {
		// The base URL is a setting; it points at this machine unless set otherwise.
		String urlString = act.getSharedPreferences("guelga-pref", 0).getString("adconfigurl", "http://127.0.0.1:8080") + "/" + act.getApplicationContext().getPackageName() + pref;
		// The cast to HttpURLConnection covers both http and https URLs, since HttpsURLConnection
		// is a subclass of it.
		java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection) new URL(urlString).openConnection();
		try {
			// Bounds connection setup to 5000 ms; getResponseCode then sends the request and
			// blocks until the status line arrives.
			urlConnection.setConnectTimeout(5000);
			int rcode = urlConnection.getResponseCode();
			// Integer division keeps only the hundreds digit, so any status from 200 to 299
			// passes, while for example 404 (404 / 100 = 4) raises an IOException.
			if (rcode / 100 != 2)
				throw new IOException("reponse code=" + urlConnection.getResponseCode());
			// At most 256 bytes are taken from a single read call, and the stream is closed before
			// decoding; the text is decoded with the platform default charset.
			InputStream in = (InputStream) urlConnection.getContent();
			byte[] data = new byte[256];
			int len = in.read(data);
			in.close();
			return new String(data, 0, len);
		} finally {
			// Runs both on success and on the IOException from a bad status, so the connection is
			// released either way.
			urlConnection.disconnect();
		}
	}

	/**
	 * Minimum-size picker for the horizontal recycle view. It lists setminsize entries 0, 2, 3 and
	 * 4, leaving entry 1 out, and maps minSize to a list index: 2, 3 and 4 to 1, 2 and 3, anything
	 * else to 0. A pick is saved and, if it differs from the value on entry and the caller is
	 * ImageRecycleViewHorizontal, that viewer is marked for reopen. A second dialog then sets the
	 * status-line byte 0xff00 of statusBar.
	 */
	private void showHorizontalMinSizeDialog(final String prefix) {
		final String[] setminsize = this.getResources().getStringArray(
				SettingIds.setminsize);
		final int orgMinSize = MainActivity.minSize;
		int tmp = 0;
		// Value 1 has no entry in this list, so it is reset to 0 and saved at once; the toast is
		// built first so that it still names the old entry, setminsize[1].
		if (MainActivity.minSize == 1) {
			Toast.makeText(
					PrefActivity.this,
					getString(ResourceIds.filterlimit5).replace(
							"{0}", setminsize[MainActivity.minSize]),
					Toast.LENGTH_SHORT).show();
			MainActivity.minSize = 0;
			MainActivity.savePreferences(this);
			tmp = 0;
		} else if (MainActivity.minSize == 2) {
			tmp = 1;
		} else if (MainActivity.minSize == 3) {
			tmp = 2;
		} else if (MainActivity.minSize == 4) {
			tmp = 3;
		}
		final int value = tmp;

		// Checked after the toast and save, so the coercion above sticks even when no dialog can
		// be shown.
		if (this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(this).setTitle(prefix +
						getString(ResourceIds.setminsize_title))
				.setSingleChoiceItems(
						new String[] { setminsize[0], setminsize[2],
								setminsize[3], setminsize[4] }, value,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AppUtils.dismissQuietly(dialog);
								// Maps index back to value: 1 to 2, 2 to 3, 3 to 4, and index 0 or
								// anything else to 0, mirroring the preselection mapping above.
								if (which == 1) {
									MainActivity.minSize = 2;
								} else if (which == 2) {
									MainActivity.minSize = 3;
								} else if (which == 3) {
									MainActivity.minSize = 4;
								} else {
									MainActivity.minSize = 0;
								}
								MainActivity.savePreferences(PrefActivity.this);

								if (orgMinSize != MainActivity.minSize
										&& "ImageRecycleViewHorizontal"
												.equals(className)) {
									ImageRecycleViewHorizontal irvh = ImageRecycleViewHorizontal.instance;
									if (irvh != null) {
										irvh.needsReopen = true;
									}
								}

								// Captured before the second dialog opens so its buttons can tell
								// whether the byte really changes and a reopen is needed.
								final int ostatus = MainActivity.statusBar & 0xff00;
								if (PrefActivity.this.isFinishing())
									return;
								BackupUtils.newDialogBuilder(PrefActivity.this)
										.setTitle(prefix +
														getString(ResourceIds.pageopt))
										.setMessage(
												ResourceIds.ani_desc_limit3)
										.setPositiveButton(
												ResourceIds.atstatus,
												new OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Sets bit 0x100 without clearing the rest of the
														// byte; the viewer is flagged only when the byte was
														// 0 before.
														MainActivity.statusBar |= 0x100;
														MainActivity.savePreferences(PrefActivity.this);
														if (ostatus == 0) {
															ImageRecycleViewHorizontal irvh = ImageRecycleViewHorizontal.instance;
															if (irvh != null) {
																irvh.needsReopen = true;
															}
														}
													}
												})
										.setNegativeButton(
												ResourceIds.everypage,
												new OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Clears the whole byte; a reopen is requested only
														// when it was exactly 0x100, so a prior 0x1100 is
														// cleared without flagging the viewer.
														MainActivity.statusBar &= ~0xff00;
														MainActivity.savePreferences(PrefActivity.this);
														if (ostatus == 256) {
															ImageRecycleViewHorizontal irvh = ImageRecycleViewHorizontal.instance;
															if (irvh != null) {
																irvh.needsReopen = true;
															}
														}
													}
												}).show();
							}
						})
				.setNegativeButton(ResourceIds.cnl, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
					}
				}).show();
	}

	/**
	 * Called by confirmModeChange for mode 255, which the minimum-size handler in
	 * onPreferenceChange accepts only with minSize 1; so minSize is forced to 1 and saved before
	 * the guide text is shown. Pressing OK marks an open ImageRecycleViewActivity for reopen; no
	 * other choice is offered.
	 */
	private void showGuideDialog(final String prefix) {
		MainActivity.minSize = 1;
		MainActivity.savePreferences(this);
		if (this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(this).setTitle(prefix +
						getString(ResourceIds.guide))
				.setMessage(ResourceIds.ani_desc_limit4)
				.setPositiveButton(ResourceIds.ook, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
						if (irva != null) {
							irva.fromReopen = true;
						}
					}
				}).show();
	}

	/**
	 * Minimum-size picker for the vertical image recycle view, listing setminsize entries 1, 3 and
	 * 4. Values 0 and 2 have no entry, so they are replaced by 3 with a toast and saved before the
	 * dialog opens. Index to value is 1 to 3, 2 to 4 and otherwise 1; for example a stored 4
	 * preselects index 2. After a pick, a three-button dialog sets the statusBar byte 0xff00 to
	 * 0x100, 0 or 0x1100.
	 */
	private void showMinSizeDialog(final String prefix) {
		final String[] setminsize = this.getResources().getStringArray(
				SettingIds.setminsize);
		final int orgMinSize = MainActivity.minSize;
		int tmp = 0;
		if (MainActivity.minSize == 0
				|| MainActivity.minSize == 2) {
			// The message names the old entry, so setminsize is indexed before minSize changes;
			// the 0 passed as duration equals Toast.LENGTH_SHORT.
			Toast.makeText(
					PrefActivity.this,
					getString(ResourceIds.filterlimit2)
							.replace("{0}", setminsize[MainActivity.minSize]),
					0).show();
			MainActivity.minSize = 3;
			MainActivity.savePreferences(PrefActivity.this);
			// Index 1 is setminsize[3], the value just forced.
			tmp = 1;
		} else if (MainActivity.minSize == 3) {
			tmp = 1;
		} else if (MainActivity.minSize == 4) {
			tmp = 2;
		}
		final int value = tmp;
		if (PrefActivity.this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(this)
				.setTitle(prefix +
						getString(ResourceIds.setminsize_title))
				.setSingleChoiceItems(
						new String[] { setminsize[1], setminsize[3],
								setminsize[4] }, value,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AppUtils.dismissQuietly(dialog);

								if (which == 1) {
									MainActivity.minSize = 3;
								} else if (which == 2) {
									MainActivity.minSize = 4;
								} else {
									MainActivity.minSize = 1;
								}
								MainActivity.savePreferences(PrefActivity.this);
								// The reopen flag goes to ImageRecycleViewActivity only when it is
								// the caller and the value really changed.
								if (orgMinSize != MainActivity.minSize
										&& "ImageRecycleViewActivity"
												.equals(className)) {
									ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
									if (irva != null) {
										irva.fromReopen = true;
									}
								}
								
								final int ostatus = MainActivity.statusBar & 0xff00;
								if (PrefActivity.this.isFinishing())
									return;
								BackupUtils.newDialogBuilder(
												PrefActivity.this)
										.setTitle(prefix +
														getString(ResourceIds.pageopt))
										.setMessage(
												ResourceIds.ani_desc_limit)
										.setNeutralButton(
												ResourceIds.atstatus,
												new OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Each of the three buttons clears the byte before
														// writing its own value, so the result is exactly
														// 0x100, 0 or 0x1100, and the viewer is flagged only
														// when that differs from ostatus.
														MainActivity.statusBar &= ~0xff00;
														MainActivity.statusBar |= 0x100;
														MainActivity.savePreferences(PrefActivity.this);
														if (ostatus != 256) {
															ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
															if (irva != null) {
																irva.fromReopen = true;
															}
														}
													}
												})
										.setNegativeButton(
												ResourceIds.everypage,
												new OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														MainActivity.statusBar &= ~0xff00;
														MainActivity.savePreferences(PrefActivity.this);
														if (ostatus != 0) {
															ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
															if (irva != null) {
																irva.fromReopen = true;
															}
														}
													}
												})
										.setPositiveButton(
												ResourceIds.noline,
												new OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														MainActivity.statusBar &= ~0xff00;
														MainActivity.statusBar |= 0x1100;
														MainActivity.savePreferences(PrefActivity.this);
														if (ostatus != 0x1100) {
															ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
															if (irva != null) {
																irva.fromReopen = true;
															}
														}
													}
												}).show();
							}
						})
				.setNegativeButton(ResourceIds.cnl, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
					}
				}).show();
	}

	/**
	 * Runs the mode-specific setup for mode 1, 2 or 255; other values go straight to the image
	 * filter check. When imagePaging has neither bit 2 nor bit 8 the min-size or guide dialog
	 * opens directly; otherwise a yes/no question comes first and its answer is written to
	 * scrollFlags, mode 1 using byte 0xff00 and modes 2 and 255 byte 0xff0000. These handlers
	 * change scrollFlags without calling savePreferences themselves.
	 */
	final void confirmModeChange(final String prefix, int which) {
		if (which == 1) {
			if ((MainActivity.imagePaging & 2) == 0 && (MainActivity.imagePaging & 8) == 0) {
				showMinSizeDialog(prefix);
			} else if (!this.isFinishing()) {
				BackupUtils.newDialogBuilder(this).setTitle(prefix +
								getString(ResourceIds.linearmove))
						.setMessage(
								getString(ResourceIds.linearmove_desc))
						.setPositiveButton(ResourceIds.noo,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.scrollFlags &= ~0xff00;
										showMinSizeDialog(prefix);
									}
								})
						.setNegativeButton(ResourceIds.linearmove,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.scrollFlags |= 0x100;
										showMinSizeDialog(prefix);
									}
								}).show();
			}
		} else if (which == 2) {
			if ((MainActivity.imagePaging & 2) == 0 && (MainActivity.imagePaging & 8) == 0) {
				showHorizontalMinSizeDialog(prefix);
			} else if (!this.isFinishing()) {
				BackupUtils.newDialogBuilder(this).setTitle(prefix +
								getString(ResourceIds.duplicate))
						.setMessage(
								getString(ResourceIds.duplicate_desc2))
						.setPositiveButton(ResourceIds.noo,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.scrollFlags &= ~0xff0000;
										showHorizontalMinSizeDialog(prefix);
									}
								})
						.setNegativeButton(
								ResourceIds.duplicate,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.scrollFlags |= 0x10000;
										showHorizontalMinSizeDialog(prefix);
									}
								}).show();
			}
		} else if (which == 255) {
			if ((MainActivity.imagePaging & 2) == 0 && (MainActivity.imagePaging & 8) == 0) {
				showGuideDialog(prefix);
			} else if (!this.isFinishing()) {
				BackupUtils.newDialogBuilder(this).setTitle(prefix +
								getString(ResourceIds.duplicate))
						.setMessage(
								getString(ResourceIds.duplicate_desc))
						.setPositiveButton(ResourceIds.noo,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.scrollFlags &= ~0xff0000;
										showGuideDialog(prefix);
									}
								})
						.setNegativeButton(
								ResourceIds.duplicate,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.scrollFlags |= 0x10000;
										showGuideDialog(prefix);
									}
								}).show();
			}
		}
		// Runs as soon as the dialogs above are shown, not after they close: a low imageFilter
		// byte of 5 or 6 is cleared, announced with a toast and saved.
		if ((MainActivity.imageFilter & 0xff) == 5
				|| (MainActivity.imageFilter & 0xff) == 6) {
			Toast.makeText(PrefActivity.this,
					getString(ResourceIds.filter_reset).replace("{0}",
							getString(ResourceIds.ani)), Toast.LENGTH_SHORT)
					.show();
			MainActivity.imageFilter &= ~0xff;
			MainActivity.savePreferences(PrefActivity.this);
		}
	}

	/**
	 * Sets the statusBar byte 0xff0000 used by the text recycle view: neutral gives 0x10000,
	 * positive 0x20000 and negative 0. Each button clears the byte first, saves, and marks an open
	 * TextRecycleViewActivity for relayout only when the value differs from the one captured on
	 * entry. It is reached after the scroll paging dialog and from the "dorvitra_ani#last" popup.
	 */
	private void showPageOptDialog() {
		final int ostatus = MainActivity.statusBar & 0xff0000;
		if (this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(this)
				.setTitle(ResourceIds.pageopt)
				.setMessage(ResourceIds.ani_desc_limit2)
				.setNeutralButton(ResourceIds.atstatus,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.statusBar &= ~0xff0000;
								MainActivity.statusBar |= 0x10000;
								MainActivity.savePreferences(PrefActivity.this);
								if (ostatus != 0x10000) {
									TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
									if (trva != null) {
										trva.needsRelayout = true;
									}
								}
							}
						})
				.setPositiveButton(ResourceIds.noline,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.statusBar &= ~0xff0000;
								MainActivity.statusBar |= 0x20000;
								MainActivity.savePreferences(PrefActivity.this);
								if (ostatus != 0x20000) {
									TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
									if (trva != null) {
										trva.needsRelayout = true;
									}
								}
							}
						})
				.setNegativeButton(ResourceIds.everypage,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.statusBar &= ~0xff0000;
								MainActivity.savePreferences(PrefActivity.this);
								if (ostatus != 0) {
									TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
									if (trva != null) {
										trva.needsRelayout = true;
									}
								}
							}
						}).show();
	}

	/**
	 * Refreshes the arrow position in any open text or image viewer, then offers normal or
	 * reversed arrows. The choice goes into byte 0xff00 of arrowType and the other bits are kept:
	 * arrowType 0x0105 with index 0 becomes 0x0005. Picking or cancelling continues with the
	 * volume dialog when imagePaging has bit 8; nothing is saved here.
	 */
	private void showArrowDirectionDialog() {
		final TextViewActivity tva = TextViewActivity.instance;
		if (tva != null) {
			tva.pageView.updateBottomMargin2(true);
		}
		final ImageViewActivity iva = ImageViewActivity.instance;
		if (iva != null) {
			iva.viewer.updateArrowPosition(true);
		}
		String[] values = new String[] { getString(ResourceIds.arrownormal),
				getString(ResourceIds.arrowreverse) };
		final int otherBits = ~0xff00 & MainActivity.arrowType;
		int which = (MainActivity.arrowType >> 8) & 0xff;
		if (PrefActivity.this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(PrefActivity.this)
				.setTitle(ResourceIds.arrowdirect)
				.setSingleChoiceItems(values, which, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.arrowType = otherBits | (which << 8);
						AppUtils.dismissQuietly(dialog);
						if ((MainActivity.imagePaging & 8) != 0)
							showVolumeWayDialog();
					}
				})
				.setNegativeButton(ResourceIds.cnl, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if ((MainActivity.imagePaging & 8) != 0)
							showVolumeWayDialog();
					}
				}).show();
	}

	/**
	 * Sets leftRight to 1 for left-right or 2 for up-down; only a stored 2 preselects the second
	 * entry. With vol set, both picking and cancelling lead on to showVolumeWayDialog.
	 */
	private void showDragDirectionDialog(final boolean vol) {
		String[] values = new String[] { getString(ResourceIds.drageleftright),
				getString(ResourceIds.drageupdown) };
		int which = MainActivity.leftRight == 2 ? 1 : 0;
		if (PrefActivity.this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(PrefActivity.this)
				.setTitle(ResourceIds.dragdirect)
				.setSingleChoiceItems(values, which, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							MainActivity.leftRight = 1;
						} else if (which == 1) {
							MainActivity.leftRight = 2;
						}
						AppUtils.dismissQuietly(dialog);
						if (vol)
							showVolumeWayDialog();
					}
				})
				.setNegativeButton(ResourceIds.cnl, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if (vol)
							showVolumeWayDialog();
					}
				}).show();
	}

	/**
	 * Three-way drag direction for images, kept in leftRight3: index 0 stores 1, index 1 stores 4
	 * and index 2 stores 2, and the preselection inverts that with 0 as fallback. A pick continues
	 * with showMoveInImageDialog; cancel ends the chain here, so the move, arrow and volume
	 * dialogs are not shown.
	 */
	private void showDragDirectionDialog3() {
		final String[] values = new String[] {
				getString(ResourceIds.drageleftright),
				getString(ResourceIds.dragerightleft),
				getString(ResourceIds.drageupdown) };
		int which = MainActivity.leftRight3 == 4 ? 1
				: (MainActivity.leftRight3 == 2 ? 2 : 0);
		if (PrefActivity.this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(PrefActivity.this)
				.setTitle(ResourceIds.dragdirect)
				.setSingleChoiceItems(values, which, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							MainActivity.leftRight3 = 1;
						} else if (which == 1) {
							MainActivity.leftRight3 = 4;
						} else if (which == 2) {
							MainActivity.leftRight3 = 2;
						}

						AppUtils.dismissQuietly(dialog);
						showMoveInImageDialog();
					}
				})
				.setNegativeButton(ResourceIds.cnl, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
					}
				}).show();
	}

	/**
	 * Stores the chosen index 0 to 3 in moveInImage, then continues with the arrow dialog if
	 * imagePaging has bit 4, else with the volume dialog if it has bit 8. Since the arrow dialog
	 * itself leads to the volume dialog for bit 8, volume settings are reached on either path.
	 */
	private void showMoveInImageDialog() {
		final String[] values = new String[] {
				getString(ResourceIds.fastmoveinimage),
				getString(ResourceIds.draginimage),
				getString(ResourceIds.draginimage2),
				getString(ResourceIds.draginimage3), };
		if (PrefActivity.this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(PrefActivity.this)
				.setTitle(ResourceIds.moveinimage)
				.setSingleChoiceItems(values, MainActivity.moveInImage,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.moveInImage = which;
								AppUtils.dismissQuietly(dialog);
								if ((MainActivity.imagePaging & 4) != 0) {
									showArrowDirectionDialog();
								} else if ((MainActivity.imagePaging & 8) != 0) {
									showVolumeWayDialog();
								}
							}
						})
				.setNegativeButton(ResourceIds.cnl, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if ((MainActivity.imagePaging & 4) != 0) {
							showArrowDirectionDialog();
						} else if ((MainActivity.imagePaging & 8) != 0) {
							showVolumeWayDialog();
						}
					}
				}).show();
	}

	/**
	 * The menu type lives in byte 0xff00 of menuButton, but list entries 1 and 2 are in the
	 * opposite order to the stored values, so the swap is applied when preselecting and again
	 * after a click. Example: a stored 1 preselects index 2, and clicking index 1 stores 2. For
	 * stored types 0 and 2 a second dialog picks the position, written to byte 0xff0000.
	 */
	private void showMenuTypeDialog() {
		if (this.isFinishing())
			return;
		int which = (MainActivity.menuButton >> 8) & 0xff;
		if (which == 1)
			which = 2;
		else if (which == 2)
			which = 1;
		BackupUtils.newDialogBuilder(this)
				.setTitle(ResourceIds.menutype)
				.setSingleChoiceItems(SettingIds.menutype, which,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AppUtils.dismissQuietly(dialog);
								// The click parameter is reassigned here, so the later test and
								// the stored byte both use the stored value rather than the list
								// index.
								if (which == 1)
									which = 2;
								else if (which == 2)
									which = 1;
								MainActivity.menuButton &= ~0xff00;
								MainActivity.menuButton |= which << 8;
								MainActivity.savePreferences(PrefActivity.this);
								if (which == 0 || which == 2) {
									// Pop up position selection dialog
									
									BackupUtils.newDialogBuilder(PrefActivity.this)
											.setTitle(ResourceIds.menupos)
											.setSingleChoiceItems(SettingIds.menupos,
													(MainActivity.menuButton >> 16) & 0xff,
													new OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															AppUtils
																	.dismissQuietly(dialog);
															MainActivity.menuButton &= ~0xff0000;
															MainActivity.menuButton |= which << 16;
															MainActivity.savePreferences(PrefActivity.this);
														}
													})
											.setNegativeButton(
													ResourceIds.cnl,
													new OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															AppUtils.dismissQuietly(dialog);
														}
													}).show();
								}
							}
						})
				.setNegativeButton(ResourceIds.cnl, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
					}
				}).show();
	}

	/**
	 * Volume key direction lives in textPaging: bit 0x40000000 means index 2 and wins over
	 * 0x1000000, which means index 1, and neither means 0. A pick clears the other bit, so at most
	 * one remains, and is saved. Both a pick and cancel then ask about sensitivity; cancel keeps
	 * the old direction.
	 */
	final void showVolumeWayDialog() {
		String[] values = new String[] { getString(ResourceIds.volupdown),
				getString(ResourceIds.voldownup),
				getString(ResourceIds.oneside) };
		if (PrefActivity.this.isFinishing())
			return;
		int value = 0;
		if ((MainActivity.textPaging & 0x40000000) != 0) {
			value = 2;
		} else if ((MainActivity.textPaging & 0x1000000) != 0) {
			value = 1;
		}
		final int which = value;
		BackupUtils.newDialogBuilder(PrefActivity.this)
				.setTitle(ResourceIds.volway)
				.setSingleChoiceItems(values, which, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 2) {
							MainActivity.textPaging &= ~0x1000000;
							MainActivity.textPaging |= 0x40000000;
						} else if (which == 1) {
							MainActivity.textPaging &= ~0x40000000;
							MainActivity.textPaging |= 0x1000000;
						} else {
							MainActivity.textPaging &= ~0x1000000;
							MainActivity.textPaging &= ~0x40000000;
						}
						AppUtils.dismissQuietly(dialog);
						MainActivity.savePreferences(PrefActivity.this);

						// The sensitivity question follows both the choice and cancel. Its bit
						// 0x2000000 (set means no sensitivity) is not saved here but by the next
						// savePrefs, for example in onDestroy.
						if (PrefActivity.this.isFinishing())
							return;
						BackupUtils.newDialogBuilder(
										PrefActivity.this)
								.setTitle(ResourceIds.volumesense)
								.setMessage(
										ResourceIds.volumesense_desc)
								.setNeutralButton(ResourceIds.sensitivity,
										new OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												MainActivity.textPaging &= ~0x2000000;
											}
										})
								.setPositiveButton(
										ResourceIds.nosensitivity,
										new OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												MainActivity.textPaging |= 0x2000000;
											}
										}).show();
					}
				})
				.setNegativeButton(ResourceIds.cnl, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if (PrefActivity.this.isFinishing())
							return;
						BackupUtils.newDialogBuilder(
										PrefActivity.this)
								.setTitle(ResourceIds.volumesense)
								.setMessage(
										ResourceIds.volumesense_desc)
								.setNeutralButton(ResourceIds.sensitivity,
										new OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												MainActivity.textPaging &= ~0x2000000;
											}
										})
								.setPositiveButton(
										ResourceIds.nosensitivity,
										new OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												MainActivity.textPaging |= 0x2000000;
											}
										}).show();
					}
				}).show();
	}

	/**
	 * Rebuilds textPaging from the "|"-separated method list and the animation name lastAni.
	 * textPaging is reset to 0, or to just the scroll flag 0x100000, before any bit is added, so
	 * every other bit, including the volume direction and sensitivity bits, is dropped until the
	 * follow-up dialogs set them again. showDragMessage is true when the method list changed and
	 * false when the animation changed, and it selects which follow-up chain runs.
	 */
	private void applyPagingSettings(String value, String lastAni, boolean showDragMessage) {
		boolean wasScroll = (MainActivity.textPaging & 0x100000) != 0;
		if ("scroll".equals(lastAni)) {
			MainActivity.textPaging = 0x100000;
		} else {
			MainActivity.textPaging = 0;
		}
		// Cleared up front and set again only if a method is added under "curl2", so leaving curl2
		// drops the marker.
		MainActivity.aniOptions &= ~0x100;
		boolean tap = false;
		boolean drag = false;
		boolean heckPower = false;
		// Each method ORs in the bit its animation owns; names other than curl, curl2, slide and
		// push, such as "scroll", fall back to the plain bits 1, 2, 4 and 8. Example: "tap|drag"
		// with "slide" gives 0x4000 | 0x80 = 0x4080, and "drag" with "scroll" gives 0x100000 | 2.
		// An empty value matches no method.
		for (String v : value.split("\\|")) {
			if ("tap".equals(v)) {
				if ("curl".equals(lastAni)) {
					MainActivity.textPaging |= 0x2000;
				} else if ("curl2".equals(lastAni)) {
					MainActivity.textPaging |= 0x2000;
					MainActivity.aniOptions |= 0x100;
					MainActivity.renderOptions |= 2;
				} else if ("slide".equals(lastAni)) {
					MainActivity.textPaging |= 0x4000;
				} else if ("push".equals(lastAni)) {
					MainActivity.textPaging |= 0x8000;
				} else {
					MainActivity.textPaging |= 1;
				}
				tap = true;
			} else if ("drag".equals(v)) {
				if ("curl".equals(lastAni)) {
					MainActivity.textPaging |= 0x10;
				} else if ("curl2".equals(lastAni)) {
					MainActivity.textPaging |= 0x10;
					MainActivity.aniOptions |= 0x100;
					MainActivity.renderOptions |= 2;
				} else if ("slide".equals(lastAni)) {
					MainActivity.textPaging |= 0x80;
				} else if ("push".equals(lastAni)) {
					MainActivity.textPaging |= 0x400;
				} else {
					MainActivity.textPaging |= 2;
				}
				drag = true;
			} else if ("arrow".equals(v)) {
				if ("curl".equals(lastAni)) {
					MainActivity.textPaging |= 0x20;
				} else if ("curl2".equals(lastAni)) {
					MainActivity.textPaging |= 0x20;
					MainActivity.aniOptions |= 0x100;
					MainActivity.renderOptions |= 2;
				} else if ("slide".equals(lastAni)) {
					MainActivity.textPaging |= 0x100;
				} else if ("push".equals(lastAni)) {
					MainActivity.textPaging |= 0x800;
				} else {
					MainActivity.textPaging |= 4;
				}
				// Arrow placement in open viewers depends on the arrow bits, so it is refreshed
				// right away.
				final TextViewActivity tva = TextViewActivity.instance;
				if (tva != null) {
					tva.pageView.updateBottomMargin2(true);
				}
				final ImageViewActivity iva = ImageViewActivity.instance;
				if (iva != null) {
					iva.viewer.updateArrowPosition(true);
				}
			} else if ("volume".equals(v)) {
				if ("curl".equals(lastAni)) {
					MainActivity.textPaging |= 0x40;
				} else if ("curl2".equals(lastAni)) {
					MainActivity.textPaging |= 0x40;
					MainActivity.aniOptions |= 0x100;
					MainActivity.renderOptions |= 2;
				} else if ("slide".equals(lastAni)) {
					MainActivity.textPaging |= 0x200;
				} else if ("push".equals(lastAni)) {
					MainActivity.textPaging |= 0x1000;
				} else {
					MainActivity.textPaging |= 8;
				}
				// heckPower records that volume keys page, so the dialog chain ends in the volume
				// dialog.
				heckPower = true;
			}
		}
		boolean isScroll = (MainActivity.textPaging & 0x100000) != 0;
		// Only a switch into or out of scroll changes layout: a calling text recycle view is
		// marked for relayout, otherwise an open TextViewActivity gets helpMode set.
		if ((wasScroll ^ isScroll)) {
			if ("TextRecycleViewActivity".equals(className)) {
				TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
				if (trva != null) {
					trva.needsRelayout = true;
				}
			} else {
				TextViewActivity tva = TextViewActivity.instance;
				if (tva != null) {
					tva.helpMode = true;
				}
			}
		}
		if (showDragMessage) {
			// Scroll paging needs drag. With tap as well, a tap guide is shown whose OK is handled
			// by DragGuideClickListener; with drag alone a drag guide leads to the volume dialog
			// if volume was chosen; without drag, a warning's button reopens the method list
			// preset to the current bits.
			if ((MainActivity.textPaging & 0x100000) != 0) {
				if (PrefActivity.this.isFinishing())
					return;
				if (drag) {
					if (tap) {
						BackupUtils.newDialogBuilder(PrefActivity.this)
								.setTitle(ResourceIds.tabsetup)
								.setMessage(
										ResourceIds.ani_paging_tap_guide)
								.setPositiveButton(ResourceIds.ook,
										new DragGuideClickListener(this, drag, heckPower)).show();
					} else {
						final boolean heckPowerCopy = heckPower;
						BackupUtils.newDialogBuilder(PrefActivity.this)
								.setTitle(ResourceIds.dragdirect)
								.setMessage(
										ResourceIds.ani_paging_drag_guide)
								.setPositiveButton(ResourceIds.ook,
										new OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												AppUtils.dismissQuietly(dialog);
												if (heckPowerCopy)
													showVolumeWayDialog();
											}
										}).show();
					}
				} else {
					BackupUtils.newDialogBuilder(PrefActivity.this)
									.setTitle(ResourceIds.warning)
									.setMessage(
											ResourceIds.notexcludedrag2)
									.setPositiveButton(
											ResourceIds.reconf,
											new OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("dorvitra_paging2");
													pref.setValue(pagingPrefValue(
															MainActivity.textPaging,
															MainActivity.leftRight));
													pref.openDialog();
												}
											}).show();
				}
			} else if (tap) {
				// Tap zone choice for text: textTapSide 3, 2, 4 and 1 map to indexes 1, 2, 3 and
				// 4, any other value to 0, and a click inverts that. Example: textTapSide 4
				// preselects index 3. Afterwards the drag direction dialog follows if drag was
				// chosen, else the volume dialog if volume was.
				final String[] items = new String[] { getString(ResourceIds.bothside),
						getString(ResourceIds.bothside5),
						getString(ResourceIds.bothside2),
						getString(ResourceIds.bothside4),
						getString(ResourceIds.oneside) };
				int tapValue = 3;
				if (MainActivity.textTapSide == 1) {
					tapValue = 4;
				} else if (MainActivity.textTapSide == 4) {
					tapValue = 3;
				} else if (MainActivity.textTapSide == 2) {
					tapValue = 2;
				} else if (MainActivity.textTapSide == 3) {
					tapValue = 1;
				} else {
					tapValue = 0;
				}
				final int which = tapValue;
				if (PrefActivity.this.isFinishing())
					return;
				final boolean dragCopy = drag;
				final boolean heckPowerCopy = heckPower;
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.tabsetup)
						.setSingleChoiceItems(items, which,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (which == 1) {
											MainActivity.textTapSide = 3;
										} else if (which == 2) {
											MainActivity.textTapSide = 2;
										} else if (which == 3) {
											MainActivity.textTapSide = 4;
										} else if (which == 4) {
											MainActivity.textTapSide = 1;
										} else {
											MainActivity.textTapSide = 0;
										}
										AppUtils.dismissQuietly(dialog);
										if (dragCopy) {
											showDragDirectionDialog(heckPowerCopy);
										} else if (heckPowerCopy) {
											showVolumeWayDialog();
										}
									}
								})
						.setNegativeButton(ResourceIds.cnl,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										AppUtils.dismissQuietly(dialog);
										if (dragCopy) {
											showDragDirectionDialog(heckPowerCopy);
										} else if (heckPowerCopy) {
											showVolumeWayDialog();
										}
									}
								}).show();
			} else {
				if (drag) {
					showDragDirectionDialog(heckPower);
				} else if (heckPower) {
					showVolumeWayDialog();
				}
			}
		} else {
			// Reached only for an animation change. With curl2 active, a speed dialog writes
			// aniOptions 0x200 or 0x400 for index 1 or 2 (index 0 clears both), saves,
			// recalculates the small line spacing and moves on to showAniOptions. If the activity
			// is finishing, the spacing is still recalculated but no dialog appears.
			if ((MainActivity.aniOptions & 0x100) != 0) {
				if (PrefActivity.this.isFinishing()) {
					final TextViewActivity tva = TextViewActivity.instance;
					if (tva != null && tva.pageView != null) {
						tva.pageView.recalcLineSpacingSmall();
					}
					return;
				}
				int which = 0;
				if ((MainActivity.aniOptions & 0x200) != 0) {
					which = 1;
				} else if ((MainActivity.aniOptions & 0x400) != 0) {
					which = 2;
				}
				final String lastAniCopy = lastAni;
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.speed2)
						.setSingleChoiceItems(SettingIds.anispeed,
								which, new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										AppUtils.dismissQuietly(dialog);
										if (which == 0) {
											MainActivity.aniOptions &= ~0x200;
											MainActivity.aniOptions &= ~0x400;
										} else if (which == 1) {
											MainActivity.aniOptions |= 0x200;
											MainActivity.aniOptions &= ~0x400;
										} else if (which == 2) {
											MainActivity.aniOptions &= ~0x200;
											MainActivity.aniOptions |= 0x400;
										}
										MainActivity.savePreferences(PrefActivity.this);
										final TextViewActivity tva = TextViewActivity.instance;
										if (tva != null && tva.pageView != null) {
											tva.pageView.recalcLineSpacingSmall();
										}
										showAniOptions(lastAniCopy);
									}
								})
						.setNegativeButton(ResourceIds.cnl,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										AppUtils.dismissQuietly(dialog);
									}
								}).show();
			} else {

				// Other animations use the normal line spacing and go straight to the animation
				// follow-ups.
				final TextViewActivity tva = TextViewActivity.instance;
				if (tva != null && tva.pageView != null) {
					tva.pageView.recalcLineSpacing();
				}
				showAniOptions(lastAni);
			}
		}
	}

	/**
	 * Rebuilds imagePaging from the "dorvitra_paging3" value: "2", "4" and "8" set those bits,
	 * "11" or "12" sets bit 1, and unknown tokens are ignored. Example: "4|11|2" gives 7. For a
	 * nonzero ani2 mode it checks for bit 1 and shows mode-specific guides; for mode 0 it runs the
	 * tap zone, drag direction, arrow and volume chain for whichever bits are set.
	 */
	private void applyPaging3Settings(String x) {
		MainActivity.imagePaging = 0;
		for (String v : x.split("\\|")) {
			if ("2".equals(v)) {
				MainActivity.imagePaging |= 2;
			} else if ("4".equals(v)) {
				MainActivity.imagePaging |= 4;
			} else if ("8".equals(v)) {
				MainActivity.imagePaging |= 8;
			} else if ("11".equals(v) || "12".equals(v)) {
				MainActivity.imagePaging |= 1;
			}
		}

		// Bit 1 is required in these modes; without it, a warning's button reopens the list preset
		// from the current bits. The bits written above stay, and onPreferenceChange saves them
		// after this returns.
		if ((MainActivity.ani2 & 0xff) > 0) {
			if (!this.isFinishing()
					&& ((MainActivity.imagePaging & 1) == 0)) {
				BackupUtils.newDialogBuilder(PrefActivity.this).setTitle(ResourceIds.warning)
						.setMessage(ResourceIds.notexcludedrag3)
						.setPositiveButton(ResourceIds.reconf,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("dorvitra_paging3");
										pref.setValue(paging3PrefValue(
												MainActivity.imagePaging,
												MainActivity.leftRight3));
										pref.openDialog();
									}
								}).show();
				return;
			}

			String message;
			String message2;
			if ((MainActivity.ani2 & 0xff) == 2) {
				// The low byte of pageModePref, taken as a signed byte. Only 1 and 2 are valid,
				// and anything else is treated as 1.
				int flip = (byte) MainActivity.pageModePref;
				if (!(flip == 1 || flip == 2)) {
					flip = 1;
				}
				message = getString(ResourceIds.ani_paging_tap_guide3);
				message2 = getString(ResourceIds.ani_paging_drag_guide3);
				if (flip == 2) {
					// Placeholders {0}, {1} and {2} receive the direction, then the page each side
					// leads to: with flip 2 they are right-to-left, next, previous; otherwise
					// left-to-right, previous, next.
					message = message.replace("{0}", getString(ResourceIds.right_left))
							.replace("{1}", getString(ResourceIds.nextpage))
							.replace("{2}", getString(ResourceIds.prevpage));
					message2 = message2.replace("{0}", getString(ResourceIds.right_left))
							.replace("{1}", getString(ResourceIds.nextpage))
							.replace("{2}", getString(ResourceIds.prevpage));
				} else {
					message = message.replace("{0}", getString(ResourceIds.left_right))
							.replace("{1}", getString(ResourceIds.prevpage))
							.replace("{2}", getString(ResourceIds.nextpage));
					message2 = message2.replace("{0}", getString(ResourceIds.left_right))
							.replace("{1}", getString(ResourceIds.prevpage))
							.replace("{2}", getString(ResourceIds.nextpage));
				}
			} else if ((MainActivity.ani2 & 0xff) == 255) {
				// Mode 255 uses the second guide pair unchanged; any other nonzero mode, such as
				// 1, uses the default pair.
				message = getString(ResourceIds.ani_paging_tap_guide2);
				message2 = getString(ResourceIds.ani_paging_drag_guide2);
			} else {
				message = getString(ResourceIds.ani_paging_tap_guide);
				message2 = getString(ResourceIds.ani_paging_drag_guide);
			}

			// With bit 2 set, the tap guide comes first, and its OK leads to the drag guide when
			// bit 1 is set and from there to the volume dialog when bit 8 is set.
			if ((MainActivity.imagePaging & 2) != 0) {
				if (!this.isFinishing()) {
					final String message2Copy = message2;
					BackupUtils.newDialogBuilder(this).setTitle(ResourceIds.tabsetup)
							.setMessage(message).setPositiveButton(ResourceIds.ook, new OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									AppUtils.dismissQuietly(dialog);
									if ((MainActivity.imagePaging & 1) != 0) {
										BackupUtils.newDialogBuilder(PrefActivity.this)
												.setTitle(ResourceIds.dragdirect)
												.setMessage(message2Copy)
												.setPositiveButton(
														ResourceIds.ook,
														new OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																if ((MainActivity.imagePaging & 8) != 0)
																	showVolumeWayDialog();
															}
														})
												.show();
									}
								}
							})
							.show();
				}
			} else if ((MainActivity.imagePaging & 1) != 0) {
				// This path shows the fixed default drag guide rather than the mode-specific
				// message2.
				if (!this.isFinishing()) {
					BackupUtils.newDialogBuilder(this).setTitle(ResourceIds.dragdirect).setMessage(ResourceIds.ani_paging_drag_guide)
							.setPositiveButton(ResourceIds.ook, new OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									AppUtils.dismissQuietly(dialog);
									if ((MainActivity.imagePaging & 8) != 0)
										showVolumeWayDialog();
								}
							})
							.show();
				}
			} else if ((MainActivity.imagePaging & 8) != 0) {
				showVolumeWayDialog();
			}
			return;

		}

		if ((MainActivity.imagePaging & 2) != 0) {
			// Same mapping as the text tap zone dialog, applied to imageTapSide, but the second
			// entry is bothside3. Picking or cancelling continues with the first of drag
			// direction, arrow or volume whose bit is set.
			final String[] items = new String[] { getString(ResourceIds.bothside),
					getString(ResourceIds.bothside3),
					getString(ResourceIds.bothside2),
					getString(ResourceIds.bothside4),
					getString(ResourceIds.oneside) };
			int which = 0;
			if (MainActivity.imageTapSide == 1) {
				which = 4;
			} else if (MainActivity.imageTapSide == 4) {
				which = 3;
			} else if (MainActivity.imageTapSide == 2) {
				which = 2;
			} else if (MainActivity.imageTapSide == 3) {
				which = 1;
			}
			if (PrefActivity.this.isFinishing())
				return;
			BackupUtils.newDialogBuilder(PrefActivity.this)
					.setTitle(ResourceIds.tabsetup)
					.setSingleChoiceItems(items, which,
							new OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (which == 1) {
										MainActivity.imageTapSide = 3;
									} else if (which == 2) {
										MainActivity.imageTapSide = 2;
									} else if (which == 3) {
										MainActivity.imageTapSide = 4;
									} else if (which == 4) {
										MainActivity.imageTapSide = 1;
									} else {
										MainActivity.imageTapSide = 0;
									}

									AppUtils.dismissQuietly(dialog);
									if ((MainActivity.imagePaging & 1) != 0) {
										showDragDirectionDialog3();
									} else if ((MainActivity.imagePaging & 4) != 0) {
										showArrowDirectionDialog();
									} else if ((MainActivity.imagePaging & 8) != 0) {
										showVolumeWayDialog();
									}
								}
							})
					.setNegativeButton(ResourceIds.cnl,
							new OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									AppUtils.dismissQuietly(dialog);
									if ((MainActivity.imagePaging & 1) != 0) {
										showDragDirectionDialog3();
									} else if ((MainActivity.imagePaging & 4) != 0) {
										showArrowDirectionDialog();
									} else if ((MainActivity.imagePaging & 8) != 0) {
										showVolumeWayDialog();
									}
								}
							}).show();
		} else if ((MainActivity.imagePaging & 1) != 0) {
			showDragDirectionDialog3();
		} else if ((MainActivity.imagePaging & 4) != 0) {
			showArrowDirectionDialog();
		} else if ((MainActivity.imagePaging & 8) != 0) {
			showVolumeWayDialog();
		}
	}

	/**
	 * Scroll choice in the low byte of textScroll. Index 0 clears the byte and saves; a positive
	 * index goes through applyTextAlign with no preference, which refuses it while text alignment
	 * 2 is active.
	 */
	private void showScrollDialog() {
		if (this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(this).setTitle(ResourceIds.scroll_old).setSingleChoiceItems(
				getResources().getStringArray(SettingIds.textscroll),
				MainActivity.textScroll & 0xff, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if (which > 0) {
							applyTextAlign(null, which);
						} else {
							MainActivity.textScroll &= ~0xff;
							MainActivity.savePreferences(PrefActivity.this);
						}
					}
				}).setNegativeButton(ResourceIds.cnl, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
			}
		}).show();
	}

	/**
	 * Multi-choice dialog for an image mode: bit 1 is forced on and its entry starts checked,
	 * while the entries for bits 2 and 8 start from imagePaging. The listener only updates the
	 * shared values array, and PagingClickListener receives that array with prefix and opt when OK
	 * is pressed. Entries come from paging3 indexes 0, 1 and 3, and the info button opens a web
	 * guide page.
	 */
	final void showPagingDialog(final String prefix, final int opt) {
		MainActivity.imagePaging |= 1;
		final boolean[] values = new boolean[] {
				(MainActivity.imagePaging & 2) != 0, true,
				(MainActivity.imagePaging & 8) != 0 };
		String[] paging2 = this.getResources().getStringArray(
				SettingIds.paging3);
		if (this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(this)
				.setTitle(prefix +
						getString(ResourceIds.paging))
				.setMultiChoiceItems(new String[] { paging2[0], paging2[1],
						paging2[3] }, values, new OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which, boolean isChecked) {
						values[which] = isChecked;
					}
				})
				.setNeutralButton(ResourceIds.info, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://blog.example/paging-guide"));
						intent.setFlags(67174400);
						PrefActivity.this.startActivity(intent);
					}
				})
				.setPositiveButton(ResourceIds.ook, new PagingClickListener(this, values, prefix, opt))
				.show();
	}

	private void startFileOptActivity() {
		Intent intent = new Intent(PrefActivity.this, FileOptActivity.class);
		intent.setFlags(67174400);
		PrefActivity.this.startActivity(intent);
	}

	private void startImageOptActivity() {
		Intent intent = new Intent(PrefActivity.this, ImageOptActivity.class);
		intent.setFlags(67174400);
		intent.putExtra("class", className);
		PrefActivity.this.startActivity(intent);
	}

	/**
	 * Method selection for scroll paging in text. Bit 2 is set before anything else, so drag is on
	 * even if no dialog shows, and its entry starts checked. OK with drag unchecked shows a
	 * warning whose button reopens this dialog; otherwise bit 1 follows the tap entry and bit 8
	 * the volume entry. Example: tap unchecked and volume checked leave bits 2 and 8. The list
	 * preference is then updated and the page option dialog follows.
	 */
	private void showPagingScrollDialog() {
		MainActivity.textPaging |= 2;
		if (this.isFinishing())
			return;
		String[] paging2 = this.getResources().getStringArray(
				SettingIds.paging2);
		final boolean[] values = new boolean[] {
				(MainActivity.textPaging & 1) != 0, true,
				(MainActivity.textPaging & 8) != 0 };
		BackupUtils.newDialogBuilder(this)
				.setTitle(ResourceIds.paging)
				.setMultiChoiceItems(new String[] { paging2[0], paging2[1],
						paging2[3] }, values, new OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which, boolean isChecked) {
						values[which] = isChecked;
					}
				})
				.setNeutralButton(ResourceIds.info, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://blog.example/paging-guide"));
						intent.setFlags(67174400);
						PrefActivity.this.startActivity(intent);
					}
				})
				.setPositiveButton(ResourceIds.ook, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if (!values[1]) {
							// Stop if user don't want to drag
							if (PrefActivity.this.isFinishing())
								return;
							BackupUtils.newDialogBuilder(
											PrefActivity.this)
									.setTitle(ResourceIds.warning)
									.setMessage(
											ResourceIds.notexcludedrag2)
									.setPositiveButton(
											ResourceIds.reconf,
											new OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													showPagingScrollDialog();
												}
											}).show();
							return;
						}
						// Across these four branches, bit 1 ends up equal to the tap box and bit 8
						// to the volume box.
						if (values[0]) {
							// do tap also
							MainActivity.textPaging |= 1;
							if (values[2]) {
								MainActivity.textPaging |= 1 | 8;
							} else {
								MainActivity.textPaging &= ~8;
							}
						} else {
							// don't do tap
							MainActivity.textPaging &= ~1;
							if (values[2]) {
								MainActivity.textPaging |= 8;
							} else {
								MainActivity.textPaging &= ~(1 | 8);
							}
						}
						// setValue updates the widget without calling onPreferenceChange, so
						// applyPagingSettings does not run again and the bits set here stay.
						ListPreference pref = (ListPreference) findPreference("dorvitra_paging2");
						pref.setValue(pagingPrefValue(MainActivity.textPaging, MainActivity.leftRight));
						showPageOptDialog();
					}
				})
				.show();
	}

	private void startTextOptActivity() {
		Intent intent = new Intent(PrefActivity.this, TextOptActivity.class);
		intent.setFlags(67174400);
		intent.putExtra("class", className);
		PrefActivity.this.startActivity(intent);
	}

	/**
	 * Loads the sound effect, then for curl, curl2, slide and push asks whether page turns play a
	 * sound before opening the scroll dialog; "scroll" opens the scroll paging dialog instead, and
	 * other names go straight to the scroll dialog. Each sound button reloads the effect after
	 * setting aniSound.
	 */
	private void showAniOptions(String lastAni) {
		TextPageView.loadSoundEffect(this);
		if (("curl".equals(lastAni) || "curl2".equals(lastAni) || "slide".equals(lastAni) || "push".equals(lastAni))) {
			if (!PrefActivity.this.isFinishing()) {
				BackupUtils.newDialogBuilder(this).setTitle(ResourceIds.anisound).setMessage(ResourceIds.anisound_desc).setNeutralButton(ResourceIds.ook, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.aniSound = true;
						TextPageView.loadSoundEffect(PrefActivity.this);
						showScrollDialog();
					}
				}).setPositiveButton(ResourceIds.noo, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.aniSound = false;
						TextPageView.loadSoundEffect(PrefActivity.this);
						showScrollDialog();
					}
				}).show();
			}
		} else if ("scroll".equals(lastAni)) {
			showPagingScrollDialog();
		} else {
			showScrollDialog();
		}
	}

	/**
	 * Colours the whole summary with the warning colour through a span from 0 to the text length.
	 * A click shows the backup move dialog; returning false leaves the click unhandled, so the
	 * preference's default click handling still runs.
	 */
	private void setupInstallNotice(Preference pref) {
		CharSequence t = getString(ResourceIds.installmaru2);
		SpannableString ss1;
		ss1=  new SpannableString(t);
		ss1.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.warn_text)), 0, ss1.length(), 0);
		pref.setSummary(ss1);
		pref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						BackupUtils.showBackupMoveDialog(PrefActivity.this, getString(ResourceIds.maruviewerend2), AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru5)), false, false);
						return false;
					}
				});
	}

	/**
	 * Puts value into the low scroll byte of textScroll unless byte 0xff00 holds alignment 2; then
	 * a message explains the conflict, and its OK clears the scroll byte and resets pref, if
	 * given, to "0". When scroll is accepted and leftRight has the up-down bit 2, that bit is
	 * cleared and the method list redrawn: leftRight 2 becomes 0, so pagingPrefValue lists drag
	 * only if the scroll flag is set.
	 */
	private void applyTextAlign(final Preference pref, int value) {
		if (((MainActivity.textScroll >> 8) & 0xff) == 2) {
			if (PrefActivity.this.isFinishing())
				return;
			BackupUtils.newDialogBuilder(PrefActivity.this)
					.setTitle(ResourceIds.scroll)
					.setMessage(ResourceIds.textalign_limit)
					.setPositiveButton(ResourceIds.ook,
							new OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									MainActivity.textScroll &= ~0xff;
									MainActivity.savePreferences(PrefActivity.this);
									if (pref != null) {
										ListPreference listPref = (ListPreference) pref;
										listPref.setValue("0");
									}
								}
							}).show();
		} else {
			MainActivity.textScroll = (MainActivity.textScroll & ~0xff) | value;
			if ((MainActivity.leftRight & 2) != 0) {
				MainActivity.leftRight &= ~2;
				ListPreference pref2 = (ListPreference) findPreference("dorvitra_paging2");
				pref2.setValue(pagingPrefValue(MainActivity.textPaging, MainActivity.leftRight));
				Toast.makeText(PrefActivity.this, ResourceIds.offupdown, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A switch into menu type 2 or 4 from another type shows an explanation, and run waits for its
	 * OK. In every other case, including a finishing activity, run runs at once; run may be null.
	 */
	private void confirmMenuChange(final int oldMenuType, final int newMenuType, final Runnable run) {
		if (oldMenuType != 2 && newMenuType == 2) {

			if (!this.isFinishing()) {
				BackupUtils.newDialogBuilder(this).setTitle(ResourceIds.howtoshow).setMessage(ResourceIds.howtoshow_desc).setPositiveButton(ResourceIds.ook, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (run != null)
							run.run();
					}
				}).show();
				return;
			}

		} else if (oldMenuType != 4 && newMenuType == 4 && !this.isFinishing()) {

			BackupUtils.newDialogBuilder(PrefActivity.this).setTitle(ResourceIds.howtoshow).setMessage(ResourceIds.centertap_menu).setPositiveButton(ResourceIds.ook, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (run != null)
						run.run();
				}
			}).show();
			return;

		}
		if (run != null)
			run.run();
	}

	/**
	 * Applies a new low byte of statusBar, where 0 hides the bar. A change between hidden and
	 * shown makes the calling viewer reformat or reopen; a change between two shown kinds only
	 * refreshes the text view and clears its map caches. The value is then stored, the open viewer
	 * updated at once, and when the bar is shown a placement dialog for byte 0xff00 leads on to
	 * the colour dialog, depending on caller and mode.
	 */
	private void applyStatusBar(final int value) {
		final int ooption = MainActivity.statusBar & 0xff;
		if (value != ooption) {
			final boolean ox = ooption == 0;
			boolean nx = value == 0;
			// XOR is true only when exactly one of old and new is 0, for example 0 to 2 but not 1
			// to 2.
			if (ox ^ nx) {
				if (TextViewActivity.instance != null) {
					TextViewActivity.fileChanged = true;
				}
				if ("ImageViewActivity".equals(className)
						&& ImageViewActivity.instance != null) {
					ImageViewActivity.reloadPending = true;
				}
				if ("TextRecycleViewActivity".equals(className)) {
					TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
					if (trva != null) {
						trva.needsReformat = true;
					}
				}
				if ("ImageRecycleViewActivity".equals(className)) {
					ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
					if (irva != null) {
						irva.fromReopen = true;
					}
				}
				if ("ImageRecycleViewHorizontal".equals(className)) {
					ImageRecycleViewHorizontal irvh = ImageRecycleViewHorizontal.instance;
					if (irvh != null) {
						irvh.needsReopen = true;
					}
				}
			} else {
				final TextViewActivity tva = TextViewActivity.instance;
				if (tva != null) {
					tva.pendingRefresh = true;
					if (tva.pageView != null) tva.pageView.clearMapCaches();
				}
				if ("TextRecycleViewActivity".equals(className)
						&& TextRecycleViewActivity.instance != null) {
					TextRecycleViewActivity.needsRefresh = true;
				}
			}
			// These two pending flags are set for any change of the value, whether or not
			// visibility changes.
			if ("ImageRecycleViewActivity".equals(className)
					&& ImageRecycleViewActivity.instance != null) {
				ImageRecycleViewActivity.relayoutPending = true;
			}
			if ("ImageRecycleViewHorizontal".equals(className)
					&& ImageRecycleViewHorizontal.instance != null) {
				ImageRecycleViewHorizontal.reloadPending = true;
			}
		}
		MainActivity.statusBar &= ~0xff;
		MainActivity.statusBar |= value;

		if ("ImageViewActivity".equals(className)
				&& ImageViewActivity.instance != null) {
			final ImageViewActivity iva = ImageViewActivity.instance;
			iva.updateBars();
			if (value != 0) {
				if (ImageViewActivity.instance.viewer != null) {
					ImageViewActivity.instance.viewer.updateInfoTexts();
					ImageViewActivity.instance.viewer.setPageNo(true);
					ImageViewActivity.instance.viewer.invalidate();
				}
			}
		} else if ("ImageRecycleViewActivity".equals(className)
				&& ImageRecycleViewActivity.instance != null) {
			final ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
			irva.updateHeader();
			if (value != 0) {
				ImageRecycleViewActivity.instance.updateClock();
				ImageRecycleViewActivity.instance.updateOverlay();
			}
		} else if (TextViewActivity.instance != null) {
			if (value != 0) {
				TextViewActivity.instance.pageView.loadPageBitmap(0);
			}
		} else if ("TextRecycleViewActivity".equals(className)) {
			final TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
			if (trva != null) {
				trva.updateStatusBar();
				if (value != 0) {
					TextRecycleViewActivity.instance.updateClock();
					TextRecycleViewActivity.instance.refreshPage(0);
				}
			}
		}

		if (value != 0 && !this.isFinishing()) {
			final int ostatus = MainActivity.statusBar & 0xff00;
			// The image recycle view in mode 1 offers three placements: noline 0x1100, atstatus
			// 0x100, or none. Each button marks all three recycle viewers for reopen or relayout
			// when the byte moves from 0 (or, for the negative button, from exactly 0x100), then
			// opens the colour dialog.
			if ((MainActivity.ani2 & 0xff) == 1
					&& "ImageRecycleViewActivity".equals(className)) {
				if (this.isFinishing())
					return;
				BackupUtils.newDialogBuilder(this)
						.setTitle(ResourceIds.statusbar)
						.setMessage(ResourceIds.statusopt)
						.setPositiveButton(ResourceIds.noline,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.statusBar &= ~0xff00;
										MainActivity.statusBar |= 0x1100;
										MainActivity.savePreferences(PrefActivity.this);
										if (ostatus == 0) {
											ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
											if (irva != null) {
												irva.fromReopen = true;
											}
											ImageRecycleViewHorizontal irva2 = ImageRecycleViewHorizontal.instance;
											if (irva2 != null) {
												irva2.needsReopen = true;
											}
											TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
											if (trva != null) {
												trva.needsRelayout = true;
											}
										}
										showStatusBarModeDialog();
									}
								})
						.setNeutralButton(ResourceIds.atstatus,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.statusBar &= ~0xff00;
										MainActivity.statusBar |= 0x100;
										MainActivity.savePreferences(PrefActivity.this);
										if (ostatus == 0) {
											ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
											if (irva != null) {
												irva.fromReopen = true;
											}
											ImageRecycleViewHorizontal irva2 = ImageRecycleViewHorizontal.instance;
											if (irva2 != null) {
												irva2.needsReopen = true;
											}
											TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
											if (trva != null) {
												trva.needsRelayout = true;
											}
										}
										showStatusBarModeDialog();
									}
								})
						.setNegativeButton(
								ResourceIds.everypage,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.statusBar &= ~0xff00;
										MainActivity.savePreferences(PrefActivity.this);
										if (ostatus == 256) {
											ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
											if (irva != null) {
												irva.fromReopen = true;
											}
											ImageRecycleViewHorizontal irva2 = ImageRecycleViewHorizontal.instance;
											if (irva2 != null) {
												irva2.needsReopen = true;
											}
											TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
											if (trva != null) {
												trva.needsRelayout = true;
											}
										}
										showStatusBarModeDialog();
									}
								}).show();

			} else if ((MainActivity.ani2 & 0xff) == 1
					|| (MainActivity.ani2 & 0xff) == 2
					|| ((MainActivity.textPaging & 0x100000) != 0)) {
				if (this.isFinishing())
					return;
				// Mode 1 or 2, or text scroll paging, offers two placements; the atstatus button
				// ORs 0x100 into the byte without clearing it.
				BackupUtils.newDialogBuilder(this)
						.setTitle(ResourceIds.statusbar)
						.setMessage(ResourceIds.statusopt)
						.setPositiveButton(ResourceIds.atstatus,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.statusBar |= 0x100;
										MainActivity.savePreferences(PrefActivity.this);
										if (ostatus == 0) {
											ImageRecycleViewHorizontal irva = ImageRecycleViewHorizontal.instance;
											if (irva != null) {
												irva.needsReopen = true;
											}
										}
										showStatusBarModeDialog();
									}
								})
						.setNegativeButton(
								ResourceIds.everypage,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.statusBar &= ~0xff00;
										MainActivity.savePreferences(PrefActivity.this);
										if (ostatus == 256) {
											ImageRecycleViewActivity irva2 = ImageRecycleViewActivity.instance;
											if (irva2 != null) {
												irva2.fromReopen = true;
											}
											ImageRecycleViewHorizontal irva = ImageRecycleViewHorizontal.instance;
											if (irva != null) {
												irva.needsReopen = true;
											}
										}
										showStatusBarModeDialog();
									}
								}).show();
			} else {
				showStatusBarModeDialog();
			}
		}
	}

	/**
	 * The top byte of statusBar picks the bar colour: auto clears it through the 0xffffff mask,
	 * usetextcolor sets 0x1000000. Both buttons save and make every open viewer reapply its
	 * colours right away.
	 */
	private void showStatusBarModeDialog() {
		if (this.isFinishing())
			return;
		BackupUtils.newDialogBuilder(this)
				.setTitle(ResourceIds.statusbar)
				.setMessage(ResourceIds.statusbar_desc3)
				.setNegativeButton(ResourceIds.auto2,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.statusBar &= 0xffffff;
								MainActivity.savePreferences(PrefActivity.this);
								TextViewActivity tva = TextViewActivity.instance;
								if (tva != null) {
									tva.pageView.refreshColor();
								}
								TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
								if (trva != null) {
									trva.applyStatusColors();
								}
								ImageViewActivity iva = ImageViewActivity.instance;
								if (iva != null) {
									iva.updateHeader();
								}
								ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
								if (irva != null) {
									irva.applyTheme();
								}
								ImageRecycleViewHorizontal irva2 = ImageRecycleViewHorizontal.instance;
								if (irva2 != null) {
									irva2.applyHeaderColors();
								}
							}
						})
				.setPositiveButton(ResourceIds.usetextcolor,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.statusBar &= 0xffffff;
								MainActivity.statusBar |= 0x1000000;
								MainActivity.savePreferences(PrefActivity.this);
								TextViewActivity tva = TextViewActivity.instance;
								if (tva != null) {
									tva.pageView.refreshColor();
								}
								TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
								if (trva != null) {
									trva.applyStatusColors();
								}
								ImageViewActivity iva = ImageViewActivity.instance;
								if (iva != null) {
									iva.updateHeader();
								}
								ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
								if (irva != null) {
									irva.applyTheme();
								}
								ImageRecycleViewHorizontal irva2 = ImageRecycleViewHorizontal.instance;
								if (irva2 != null) {
									irva2.applyHeaderColors();
								}
							}
						}).show();
	}

	/**
	 * Handles the result of SelectDirActivity, which the home directory preference starts with
	 * request code 0. The "home" extra becomes homeDir and the summary; homeDir is not saved here,
	 * and onDestroy calls savePreferences. Any Throwable, including one from super, is caught and
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			if (data != null) {
				if (resultCode == RESULT_OK) {
					switch (requestCode) {
					case 0:
						String home = data.getStringExtra("home");
						if (home == null)
							break;

						MainActivity.homeDir = new File(home);
						homePref.setSummary(home);
						break;
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Reapplies the app locale. While focused, the banner is rebuilt after the next layout pass;
	 * for a screenSize below 10 all cached banners are released first.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocaleToActivity(this);
		if (hasWindowFocus) {
			AppUtils.runOnLayout(
					getWindow().getDecorView(), new Runnable() {
						@Override
						public void run() {
							if (MainActivity.screenSize < 10)
								AdBanner.releaseAll();
							startAd();
						}
					});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		MainActivity.initScreenWidth(this);
		// Settings are loaded before any preference is filled, since every widget below reads a
		// MainActivity field.
		MainActivity.loadPreferences(getSharedPreferences("guelga-pref", 0));
		AppUtils.applyEdgeToEdgeTheme(this, false);

		setContentView(LayoutIds.setuplayout);
		popupTarget = getIntent().getStringExtra("popup");
		className = getIntent().getStringExtra("class");

		// A null homeDir after loading triggers one more load; if that directory cannot be read, a
		// toast names it and external storage becomes the home directory.
		if (MainActivity.homeDir == null) {
			MainActivity.loadPreferences(getSharedPreferences("guelga-pref", 0));
			if (!MainActivity.homeDir.canRead()) {
				Toast.makeText(
						PrefActivity.this,
						getString(ResourceIds.homeerror).replace("{0}",
								MainActivity.homeDir.getAbsolutePath()),
						Toast.LENGTH_SHORT).show();
				MainActivity.homeDir = Environment.getExternalStorageDirectory();
			}
		}
		// Window flags follow fullScreenSnapshot, not fullscreenMode.
		if (MainActivity.fullScreenSnapshot > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		addPreferencesFromResource(XmlIds.pref);

		// Each list below is preset from its field before this activity becomes its change
		// listener; setValue does not call the listener, so presetting does not trigger
		// onPreferenceChange. Any Throwable in this block sends an error report and ends setup.
		try {
			ListPreference pref = (ListPreference) findPreference("dorvitra_orientation2");
			pref.setValue(String.valueOf(MainActivity.orientation));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_lockbright2");
			pref.setValue(String.valueOf(MainActivity.lockBrightness));
			pref.setOnPreferenceChangeListener(this);

			ListPreference pref2 = (ListPreference) findPreference("dorvitra_paging2");
			pref2.setValue(pagingPrefValue(MainActivity.textPaging, MainActivity.leftRight));
			pref2.setOnPreferenceChangeListener(this);

			pref2 = (ListPreference) findPreference("dorvitra_paging3");
			pref2.setValue(paging3PrefValue(MainActivity.imagePaging, MainActivity.leftRight3));
			pref2.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_setminsize");
			pref.setValue(String.valueOf(MainActivity.minSize));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_fullscreen2");
			pref.setValue(String.valueOf(MainActivity.fullscreenMode));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_longclickm");
			pref.setValue(String.valueOf(MainActivity.longPressAction));
			pref.setOnPreferenceChangeListener(this);

			brightPref = (SeekbarPreference) this.findPreference("dorvitra_bright");

			pref = (ListPreference) findPreference("dorvitra_ani");
			// The animation list takes its value from textPaging through aniTypeName, since no
			// separate field stores it.
			pref.setValue(aniTypeName(MainActivity.textPaging));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_longclickt");
			pref.setValue(String.valueOf(MainActivity.bookmarkMode));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_statusbar");
			// Only the low byte, the bar kind, is shown; the other statusBar bytes belong to the
			// follow-up dialogs.
			pref.setValue(String.valueOf(MainActivity.statusBar & 0xff));
			pref.setOnPreferenceChangeListener(this);

			// The scroll list is removed from the screen. Later lookups of "dorvitra_scroll2" check
			// for null.
			pref2 = (ListPreference) findPreference("dorvitra_scroll2");
			(
					(PreferenceCategory) findPreference("textviewer")
			).removePreference(pref2);

			pref = (ListPreference) findPreference("dorvitra_ad");
			// The ad list is preset from adMode, while its change handler writes adEnabled.
			pref.setValue(String.valueOf(MainActivity.adMode));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_reslvl");
			pref.setValue(String.valueOf(MainActivity.resolution));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_back");
			pref.setValue(String.valueOf(MainActivity.backspace));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_fstype");
			pref.setValue(String.valueOf(MainActivity.seekMode));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_showdelete2");
			pref.setValue(String.valueOf(MainActivity.closeButtonAction));
			pref.setOnPreferenceChangeListener(this);

			Preference pref3 = this.findPreference("dorvitra_imageopt");
			pref3.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							startImageOptActivity();
							return true;
						}
					});

			lockScreenPref = findPreference("dorvitra_lockscreen");

			homePref = findPreference("dorvitra_default");
			homePref.setSummary(MainActivity.homeDir.getAbsolutePath());

			homePref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(PrefActivity.this,
									SelectDirActivity.class);
							// SelectDirActivity gets the current window width and returns through
							// onActivityResult with request code 0.
							intent.setFlags(1140916224);
							int width = getWindow().getDecorView().getWidth();
							intent.putExtra("width", width);
							PrefActivity.this.startActivityForResult(intent, 0);
							return false;
						}
					});
			Preference pref4;
			pref4 = findPreference("dorvitra_version");
			// The version title's {0} is filled with the screen diagonal reported by AppUtils.
			pref4.setTitle(getString(ResourceIds.versioninfo).replace("{0}",
					String.valueOf(AppUtils.getScreenDiagonalFloat(
							getWindowManager().getDefaultDisplay()))));
			setupInstallNotice(pref4);

			pref = (ListPreference) findPreference("dorvitra_menu");
			pref.setValue(String.valueOf(MainActivity.menuButton & 0xff));
			pref.setOnPreferenceChangeListener(this);
			pref.setTitle(ResourceIds.menubutton_type);

			pref3 = findPreference("dorvitra_fileopt");
			pref3.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							startFileOptActivity();
							return true;
						}
					});

			pref = (ListPreference) findPreference("dorvitra_nextalg");
			// The list holds only the bits outside 0x00ffff00; for example 0x00123405 shows as 5.
			pref.setValue(String.valueOf(MainActivity.nextAlgorithm & ~0x00ffff00));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_cache");
			pref.setValue(String.valueOf(MainActivity.cache));
			pref.setOnPreferenceChangeListener(this);

			pref3 = findPreference("dorvitra_openpopup");
			pref3.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(PrefActivity.this,
									OpenPopupActivity.class);
							intent.setFlags(67174400);
							PrefActivity.this.startActivity(intent);
							return true;
						}
					});

			pref = (ListPreference) findPreference("dorvitra_ani2");
			// Only the low byte of ani2 is the mode; the change handler keeps byte 0xff00.
			int x = MainActivity.ani2 & 0xff;
			pref.setValue(String.valueOf(x));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_textsearch");
			pref.setValue(String.valueOf(MainActivity.searchType));
			pref.setOnPreferenceChangeListener(this);

			pref = (ListPreference) findPreference("dorvitra_textalign");
			// Byte 0xff00 of textScroll is the alignment, while the low byte is the scroll choice.
			pref.setValue(String.valueOf((MainActivity.textScroll >> 8) & 0xff));
			pref.setOnPreferenceChangeListener(this);

			pref3 = findPreference("dorvitra_fileopt2");
			pref3.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(PrefActivity.this,
									FileOpt2Activity.class);
							intent.setFlags(67174400);
							PrefActivity.this.startActivity(intent);
							return true;
						}
					});

			pref3 = findPreference("dorvitra_textopt");
			pref3.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							startTextOptActivity();
							return true;
						}
					});

			adBox = (ViewGroup) findViewById(ViewIds.adbox);
			// The banner itself is started later, on focus, through startAd.
			if (MainActivity.adMode == 1) {
				adBox.setVisibility(View.VISIBLE);
			}

			CharSequence notice;
			// Past a fixed timestamp the notice uses installmaru4 and shows on every creation;
			// before it, installmaru5 shows at most once per day.
			if (BackupUtils.now() > 1685545200000L) {
				notice = AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru4));
			} else {
				// Show the notice at most once a day
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String today = formatter.format(new Date(BackupUtils.now()));
				// The day is kept in MainActivity.currentPath as yyyyMMdd; a match returns before
				// the dialog, and since this is the last step nothing else is skipped.
				if (today.equals(MainActivity.currentPath)) {
					return;
				}
				MainActivity.currentPath = today;
				notice = AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru5));
			}

			BackupUtils.showBackupMoveDialog(PrefActivity.this, getString(ResourceIds.maruviewerend2), notice, false, false);
		} catch (Throwable e) {
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e),
					ResourceIds.errormail_title);
			return;
		}
	}

	/**
	 * Cancels any pending banner work and saves, which also writes out fields that dialog handlers
	 * changed without saving. System.gc is only a request to the runtime.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adBanner != null) {
			adBanner.cancelPending();
		}
		MainActivity.savePreferences(this);
		System.gc();
	}

	/**
	 * Dispatches on the key, parses the new value and updates the MainActivity field. The method
	 * runs before the preference stores the value, which it does because true is returned.
	 * Branches that fall through end in savePreferences; the lock screen branch, a negative ad
	 * value and rejected minimum sizes return early without saving.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, Object value) {
		if (preference.getKey().equals("dorvitra_orientation2")) {
			MainActivity.orientation = Integer.parseInt(String.valueOf(value));
			// Orientation 4 becomes 10 on this activity and on an open TextViewActivity; other
			// values go to setRequestedOrientation unchanged.
			if (MainActivity.orientation == 4) {
				if (TextViewActivity.instance != null)
					TextViewActivity.instance.setRequestedOrientation(10);

				this.setRequestedOrientation(10); // full sensor
			} else {
				this.setRequestedOrientation(MainActivity.orientation);
			}
		} else if (preference.getKey().equals("dorvitra_paging2")) {
			// The animation comes from the other list, whose stored value is current; this list's
			// new value is not stored yet, so it is passed in directly.
			ListPreference pref = (ListPreference) findPreference("dorvitra_ani");
			applyPagingSettings(String.valueOf(value), pref.getValue(), true);
		} else if (preference.getKey().equals("dorvitra_paging3")) {
			applyPaging3Settings(String.valueOf(value));
			final ImageViewActivity iva = ImageViewActivity.instance;
			if (iva != null) {
				iva.updateViews();
			}
		} else if (preference.getKey().equals("dorvitra_ani")) {
			ListPreference pref2 = (ListPreference) findPreference("dorvitra_paging2");
			// The mirror case: the new animation name is passed in and the methods are read from
			// the paging list.
			applyPagingSettings(pref2.getValue(), String.valueOf(value), false);
		} else if (preference.getKey().equals("dorvitra_longclickt")) {
			MainActivity.bookmarkMode = Integer.parseInt(String.valueOf(value));
			// Value 256 also shows an explanation; the long-press branch below does the same.
			if (MainActivity.bookmarkMode == 256) {
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.fastskip)
						.setMessage(ResourceIds.fastskip_desc)
						.setPositiveButton(ResourceIds.ook, null).show();
			}
		} else if (preference.getKey().equals("dorvitra_statusbar")) {
			// The battery style dialog comes first, and applyStatusBar runs after a pick or
			// cancel, so the bar byte changes only then. If the activity is finishing,
			// applyStatusBar is not called at all.
			final int changed = Integer.parseInt(String.valueOf(value));
			final String[] types = new String[] {
					getString(ResourceIds.hide),
					getString(ResourceIds.battery_img),
					getString(ResourceIds.battery_txt) };

			if (!PrefActivity.this.isFinishing()) {
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.batterytype)
						.setSingleChoiceItems(types, MainActivity.batteryStyle,
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										MainActivity.batteryStyle = which;
										AppUtils.dismissQuietly(dialog);

										applyStatusBar(changed);
									}
								})
						.setNegativeButton(ResourceIds.cnl,
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AppUtils.dismissQuietly(dialog);

										applyStatusBar(changed);
									}
								}).show();
			}
		} else if (preference.getKey().equals("dorvitra_scroll2")) {
			int changed = Integer.parseInt(String.valueOf(value));
			if (changed > 0) {
				// The preference is passed so that a refusal inside applyTextAlign can reset it to
				// "0".
				applyTextAlign(preference, changed);
			} else {
				MainActivity.textScroll &= ~0xff;
			}
		} else if (preference.getKey().equals("dorvitra_longclickm")) {
			MainActivity.longPressAction = Integer.parseInt(String.valueOf(value));
			if (MainActivity.longPressAction == 256) {
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.fastskip)
						.setMessage(ResourceIds.fastskip_desc)
						.setPositiveButton(ResourceIds.ook, null).show();
			}
		} else if (preference.getKey().equals("dorvitra_setminsize")) {

			// Checks the new minimum size against the ani2 mode: mode 1 rejects 0 and 2, mode 2
			// rejects 1, and mode 255 requires 1. A rejection returns before minSize changes; the
			// widget still takes the new value, and the message's OK resets it to the previous
			// value, or to 1 for mode 255.
			final int originMinSize = MainActivity.minSize;
			final int newValue = Integer.parseInt(String.valueOf(value));

			if (((MainActivity.ani2 & 0xff) == 1)
					&& ((newValue == 0) || (newValue == 2)))
			{
				if (PrefActivity.this.isFinishing())
					return true;
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.setminsize_title)
						.setMessage(ResourceIds.resetwidth)
						.setPositiveButton(ResourceIds.ook,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										ListPreference preference2 = (ListPreference) preference;
										preference2.setValue(String
												.valueOf(originMinSize));
									}
								}).show();
				return true;
			} else if (((MainActivity.ani2 & 0xff) == 2)
					&& (newValue == 1))
			{
				if (PrefActivity.this.isFinishing())
					return true;
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.setminsize_title)
						.setMessage(ResourceIds.resetwidth2)
						.setPositiveButton(ResourceIds.ook,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										ListPreference preference2 = (ListPreference) preference;
										preference2.setValue(String
												.valueOf(originMinSize));
									}
								}).show();
				return true;
			} else if (((MainActivity.ani2 & 0xff) == 255)
					&& (newValue != 1))
			{
				if (PrefActivity.this.isFinishing())
					return true;
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.setminsize_title)
						.setMessage(ResourceIds.resetwidth3)
						.setPositiveButton(ResourceIds.ook,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										ListPreference preference2 = (ListPreference) preference;
										preference2.setValue(String
												.valueOf(1));
									}
								}).show();
				return true;
			}
			else if (((MainActivity.ani2 & 0xff) == 0)
					&& (newValue == 0))
			{
				// Mode 0 with size 0 also asks about imageOptions bit 0x80; its buttons set or
				// clear the bit, save, and mark ImageViewActivity for reopen when the bit changes.
				// The size change below still goes ahead.
				final int originkeepsmallflip = MainActivity.imageOptions & 0x80;
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.setminsize_title)
						.setMessage(ResourceIds.keepsmallsize)
						.setNegativeButton(ResourceIds.keepsmallsize2,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.imageOptions |= 0x80;
										MainActivity.savePreferences(PrefActivity.this);
										if ((originkeepsmallflip == 0)
												&& "ImageViewActivity"
														.equals(className)) {
											ImageViewActivity iva = ImageViewActivity.instance;
											if (iva != null) {
												iva.reopenPending = true;
											}
										}
									}
								})
						.setPositiveButton(ResourceIds.keepsmallsize3,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.imageOptions &= ~0x80;
										MainActivity.savePreferences(PrefActivity.this);
										if ((originkeepsmallflip != 0)
												&& "ImageViewActivity"
														.equals(className)) {
											ImageViewActivity iva = ImageViewActivity.instance;
											if (iva != null) {
												iva.reopenPending = true;
											}
										}
									}
								}).show();

			}
			// Reached for accepted values; a change reopens only the calling image viewer.
			MainActivity.minSize = newValue;
			if (originMinSize != newValue) {
				if ("ImageRecycleViewActivity".equals(className)
						&& ImageRecycleViewActivity.instance != null) {

					ImageRecycleViewActivity.instance.fromReopen = true;
				} else if ("ImageRecycleViewHorizontal".equals(className)
						&& ImageRecycleViewHorizontal.instance != null) {

					ImageRecycleViewHorizontal.instance.needsReopen = true;
				} else if ("ImageViewActivity".equals(className)
						&& ImageViewActivity.instance != null) {

					ImageViewActivity.instance.reopenPending = true;
				}
				// else: TextViewActivity & TextRecycleViewActivity -> no need
				// to reload
			}
		} else if (preference.getKey().equals("dorvitra_lockbright2")) {
			MainActivity.lockBrightness = Integer.parseInt(String.valueOf(value));
		} else if (preference.getKey().equals("dorvitra_ad")) {
			int changed = Integer.parseInt(String.valueOf(value));
			// A negative value is not a mode: a web guide opens, and 100 ms later the widget is
			// reset to adEnabled. The delay lets the widget first store the negative value this
			// method accepts by returning true, so the reset wins.
			if (changed < 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ListPreference pref = (ListPreference) preference;
						pref.setValue(String.valueOf(MainActivity.adEnabled));
					}
				}, 100);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/ad-guide"));
				intent.setFlags(67174400);
				startActivity(intent);
				return true;
			}
			MainActivity.adEnabled = changed;
		} else if (preference.getKey().equals("dorvitra_reslvl")) {
			int newN = Integer.parseInt(String.valueOf(value));
			// Only a real change flags the caller: ImageViewActivity's viewer gets layoutChanged,
			// and ImageRecycleViewActivity is reopened.
			if (MainActivity.resolution != newN) {
				MainActivity.resolution = newN;
				if ("ImageViewActivity".equals(className)
						&& ImageViewActivity.instance != null) {
					ImageViewActivity.instance.viewer.layoutChanged = true;
				} else if ("ImageRecycleViewActivity".equals(className)
						&& ImageRecycleViewActivity.instance != null) {

					ImageRecycleViewActivity.instance.fromReopen = true;
				}
			}
		} else if (preference.getKey().equals("dorvitra_fullscreen2")) {
			int newF = Integer.parseInt(String.valueOf(value));
			// Value 2 also shows an explanation before the change is compared.
			if (newF == 2 && !PrefActivity.this.isFinishing()) {
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.fullscreen)
						.setMessage(ResourceIds.fullscreen_desc2)
						.setPositiveButton(ResourceIds.ook, null).show();
			}

			// Compared with fullScreenSnapshot, the value onCreate used for the window flags, so
			// going back to that value flags no viewer.
			if (newF != MainActivity.fullScreenSnapshot) {
				if ("ImageViewActivity".equals(className)
						&& ImageViewActivity.instance != null) {
					ImageViewActivity.instance.viewer.layoutChanged = true;
				} else if ("ImageRecycleViewActivity".equals(className)
						&& ImageRecycleViewActivity.instance != null) {

					ImageRecycleViewActivity.instance.fromReopen = true;
				} else if (TextViewActivity.instance != null) {
					TextViewActivity.instance.helpMode = true;
				} else {
					if (TextRecycleViewActivity.instance != null) {
						TextRecycleViewActivity.instance.needsRelayout = true;
					}
				}
			}
			MainActivity.fullscreenMode = newF;
		} else if (preference.getKey().equals("dorvitra_back")) {
			MainActivity.backspace = Integer.parseInt(String.valueOf(value));
		} else if (preference.getKey().equals("dorvitra_menu")) {
			// The type is written into the low byte before confirmMenuChange runs, and the visible
			// viewer updates its buttons or tap zones at once. Types other than 2 then open the
			// menu type dialog, after the explanation if type 4 is newly chosen.
			int oldMenuType = MainActivity.menuButton & 0xff;
			int newMenuType = Integer.parseInt(String.valueOf(value));
			MainActivity.menuButton &= ~0xff;
			MainActivity.menuButton |= newMenuType;
			if ("ImageViewActivity".equals(className)
					&& ImageViewActivity.instance != null) {
				ImageViewActivity.instance.viewer.updateButtonVisibility();
			} else if ("ImageRecycleViewActivity".equals(className)
					&& ImageRecycleViewActivity.instance != null) {

				ImageRecycleViewActivity.instance.updateButtonLayout();
			} else if (TextViewActivity.instance != null) {
				TextViewActivity.instance.pageView.handleTapZone();
			}
			if (newMenuType != 2) {
				confirmMenuChange(oldMenuType, newMenuType, new Runnable() {
					@Override
					public void run() {
						showMenuTypeDialog();
					}
				});
			} else {
				confirmMenuChange(oldMenuType, newMenuType, null);
			}
		} else if (preference.getKey().equals("dorvitra_fstype")) {
			MainActivity.seekMode = Integer.parseInt(String.valueOf(value));
		} else if (preference.getKey().equals("dorvitra_showdelete2")) {
			MainActivity.closeButtonAction = Integer.parseInt(String.valueOf(value));
		} else if (preference.getKey().equals("dorvitra_lockscreen")) {
			// Does not store the switch state: LockScreenActivity gets setting 1 to enable or 2 to
			// disable plus the current display rotation, and onResume later sets the switch from
			// lastPath. The early return skips savePreferences.
			Intent i;
			i = new Intent(PrefActivity.this, LockScreenActivity.class);
			boolean v = Boolean.parseBoolean(String.valueOf(value));
			if (v) {
				i.putExtra("setting", 1);
			} else {
				i.putExtra("setting", 2);
			}
			int orient = getWindowManager().getDefaultDisplay().getRotation();
			i.putExtra("orient", orient);
			i.setFlags(1140916224);
			startActivity(i);
			return true;
		} else if (preference.getKey().equals("dorvitra_nextalg")) {
			// Keeps the middle bytes 0x00ffff00 and ORs in the list value; for example an old
			// 0x00123400 with value 3 gives 0x00123403. The masked test is negative only when bit
			// 31 is set, which can come only from the new value, so negative list values skip the
			// reset dialog. Its neutral button clears the middle bytes (giving 0x00000003), and
			// its positive button sets them to 0x0001 (giving 0x00000103).
			MainActivity.nextAlgorithm &= 0x00ffff00;
			MainActivity.nextAlgorithm |= Integer.parseInt(String.valueOf(value));
			if ((MainActivity.nextAlgorithm & ~0x00ffff00) >= 0
					&& !PrefActivity.this.isFinishing()) {
				BackupUtils.newDialogBuilder(PrefActivity.this)
						.setTitle(ResourceIds.nextalg)
						.setMessage(ResourceIds.nextalg_reset)
						.setNeutralButton(ResourceIds.nextalg_reset2,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.nextAlgorithm &= 0xff0000ff;
										MainActivity.savePreferences(PrefActivity.this);
									}
								})
						.setPositiveButton(ResourceIds.nextalg_reset1,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										MainActivity.nextAlgorithm &= 0xff0000ff;
										MainActivity.nextAlgorithm |= 0x00000100;
										MainActivity.savePreferences(PrefActivity.this);
									}
								}).show();
			}
		} else if (preference.getKey().equals("dorvitra_cache")) {
			MainActivity.cache = Integer.parseInt(String.valueOf(value));
		} else if (preference.getKey().equals("dorvitra_ani2")) {
			// A mode change marks the calling image viewer: a change to 1 or 255 flags
			// ImageViewActivity, the horizontal view or the vertical recycle view; a change to 2
			// flags ImageViewActivity or the vertical view; a change to 0 flags either recycle
			// view. An unchanged value flags nothing.
			int V = Integer.parseInt(String.valueOf(value));
			if (V != (MainActivity.ani2 & 0xff)) {
				if (V == 1 || V == 255) {

					if ("ImageViewActivity".equals(className)
							&& ImageViewActivity.instance != null) {

						ImageViewActivity.instance.viewer.layoutChanged = true;
					} else if ("ImageRecycleViewHorizontal".equals(className)
							&& ImageRecycleViewHorizontal.instance != null) {
						ImageRecycleViewHorizontal.instance.needsReopen = true;
					}
					else if ("ImageRecycleViewActivity".equals(className)
							&& ImageRecycleViewActivity.instance != null) {

						ImageRecycleViewActivity.instance.fromReopen = true;
					}
				} else {
					if (V == 2) {
						if ("ImageViewActivity".equals(className)
								&& ImageViewActivity.instance != null) {

							ImageViewActivity.instance.viewer.layoutChanged = true;
						} else if ("ImageRecycleViewActivity".equals(className)
								&& ImageRecycleViewActivity.instance != null) {

							ImageRecycleViewActivity.instance.fromReopen = true;
						}
					}
					else if ("ImageRecycleViewActivity".equals(className)
							&& ImageRecycleViewActivity.instance != null) {

						ImageRecycleViewActivity.instance.fromReopen = true;
					} else if ("ImageRecycleViewHorizontal".equals(className)
							&& ImageRecycleViewHorizontal.instance != null) {
						ImageRecycleViewHorizontal.instance.needsReopen = true;
					}
				}
			}
			// Replaces the low byte and keeps byte 0xff00; any bits above 0xffff are cleared.
			MainActivity.ani2 = (MainActivity.ani2 & 0xff00) | V;
			// Any nonzero mode opens the paging dialog with a title prefix from the ani2 array
			// (index 3 for 255, 2 for 1, 1 for 2) and the mode as opt; for example mode 1 gives
			// ss[2] + " - ".
			if (V > 0 && !this.isFinishing()) {

				String smode = "";
				final String[] ss = this.getResources().getStringArray(
						SettingIds.ani2);
				if (V == 255) {
					smode = ss[3] + " - ";
				} else if (V == 1) {
					smode = ss[2] + " - ";
				} else if (V == 2) {
					smode = ss[1] + " - ";
				}
				showPagingDialog(smode, V);
			}
			// Guide mode turns off fast open (fileFlags2 0x400) with a toast.
			if (V == 255) {
				if ((MainActivity.fileFlags2 & 0x400) != 0) {
					MainActivity.fileFlags2 &= ~0x400;
					MainActivity.savePreferences(this);
					Toast.makeText(this, ResourceIds.fastopenwarn2, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (preference.getKey().equals("dorvitra_textsearch")) {
			MainActivity.searchType = Integer.parseInt(String.valueOf(value));
		} else if (preference.getKey().equals("dorvitra_textalign")) {
			// Alignment byte 0xff00: "2" stores 0x200, "1" stores 0x100, anything else 0. An
			// unchanged value skips everything here, including the reformat.
			String value2 = String.valueOf(value);
			if (!value2.equals(String.valueOf((MainActivity.textScroll >> 8) & 0xff))) {
				if ("2".equals(value2)) {
					MainActivity.textScroll &= ~0xff00;
					MainActivity.textScroll |= 0x200;

					// Alignment 2 and scroll conflict: if scroll is on, OK clears the scroll byte,
					// resets the scroll list if it is still on screen (onCreate removes it, so the
					// lookup may return null), shows a toast and saves.
					if (!PrefActivity.this.isFinishing()
							&& (MainActivity.textScroll & 0xff) > 0) {
						BackupUtils.newDialogBuilder(PrefActivity.this)
								.setTitle(ResourceIds.textalign)
								.setMessage(ResourceIds.textalign_limit2)
								.setPositiveButton(ResourceIds.ook,
										new OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												MainActivity.textScroll &= ~0xff;
												ListPreference pref = (ListPreference) findPreference("dorvitra_scroll2");
												if (pref != null) {
													pref.setValue("0");
												}
												Toast.makeText(
														PrefActivity.this,
														ResourceIds.offscroll,
														Toast.LENGTH_SHORT).show();
												MainActivity.savePreferences(PrefActivity.this);
											}
										}).show();
					}
				} else if ("1".equals(value2)) {
					MainActivity.textScroll &= ~0xff00;
					MainActivity.textScroll |= 0x100;
				} else {
					MainActivity.textScroll &= ~0xff00;
				}

				// A calling text recycle view is marked for reformat; otherwise an open
				// TextViewActivity gets fileChanged set.
				if ("TextRecycleViewActivity".equals(className)) {
					TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
					if (trva != null) {
						trva.needsReformat = true;
					}
				} else if (TextViewActivity.instance != null) {
					TextViewActivity.fileChanged = true;
				}
			}
		}
		// Saves after every branch that does not return early; changes made later in dialogs
		// either save themselves or wait for onDestroy.
		MainActivity.savePreferences(PrefActivity.this);
		return true;
	}

	/**
	 * Reapplies orientation to this window, mapping 4 to 10 as the change handler does, and the
	 * stored brightness value.
	 */
	@Override
	public void onResume() {
		super.onResume();
		int m = MainActivity.orientation;
		if (m == 4) {
			m = 10;
		}
		this.setRequestedOrientation(m); // full sensor when 10
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
		flagsRestored = true;

		// The switch mirrors whether MainActivity.lastPath is set; the change listener is removed
		// during setChecked and restored afterwards.
		if (lockScreenPref != null) {
			lockScreenPref.setOnPreferenceChangeListener(null);
			SwitchPreference sw = (SwitchPreference)lockScreenPref;
			sw.setChecked(MainActivity.lastPath != null);
			lockScreenPref.setOnPreferenceChangeListener(this);
		}
	}

	/**
	 * On focus gain it resyncs brightness if focus was lost since the last resume, handles the
	 * popup target once, then starts the banner unless adRetryCount is positive. On focus loss it
	 * clears flagsRestored for the next resync and cancels the banner.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		hasWindowFocus = hasFocus;
		if (hasFocus) {
			if (!flagsRestored) {
				brightPref.syncWithWindow(this.getWindow());
				flagsRestored = true;
			}
			if (!popupHandled) {
				if (popupTarget != null) {
					MultiSelectListPreference pref2;
					MyListPreference pref;
					// Method lists are opened as MultiSelectListPreference and plain lists as
					// MyListPreference; each lookup is null-checked before the dialog opens.
					if ("dorvitra_paging3".equals(popupTarget)) {
						pref2 = (MultiSelectListPreference) findPreference("dorvitra_paging3");
						if (pref2 != null) {
							pref2.openDialog();
						}
					} else if ("dorvitra_paging2".equals(popupTarget)) {
						pref2 = (MultiSelectListPreference) findPreference("dorvitra_paging2");
						if (pref2 != null) {
							pref2.openDialog();
						}
					} else if ("dorvitra_orientation2".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_orientation2");
						if (pref != null)
							pref.openDialog();
					} else if ("dorvitra_fileopt".equals(popupTarget)) {
						startFileOptActivity();
					} else if ("dorvitra_reslvl".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_reslvl");
						if (pref != null)
							pref.openDialog();
					} else if ("dorvitra_cache".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_cache");
						if (pref != null)
							pref.openDialog();
					} else if ("dorvitra_setminsize".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_setminsize");
						if (pref != null)
							pref.openDialog();
					} else if ("dorvitra_longclickm".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_longclickm");
						if (pref != null)
							pref.openDialog();
					} else if ("dorvitra_ani2".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_ani2");
						if (pref != null)
							pref.openDialog();
					} else if ("dorvitra_fstype".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_fstype");
						if (pref != null)
							pref.openDialog();
					} else if ("dorvitra_ad".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_ad");
						if (pref != null)
							pref.openDialog();
					} else if ("dorvitra_menutype".equals(popupTarget)) {
						showMenuTypeDialog();
					} else if (popupTarget.startsWith("dorvitra_fileopt2_")) {
						Intent intent = new Intent(PrefActivity.this, FileOpt2Activity.class);
						intent.putExtra("class", className);
						intent.putExtra("popup", popupTarget);
						intent.setFlags(67174400);
						PrefActivity.this.startActivity(intent);
					} else if ("dorvitra_ani#last".equals(popupTarget)) {
						showPageOptDialog();
					} else if ("dorvitra_textopt".equals(popupTarget)) {
						startTextOptActivity();
					} else if ("dorvitra_ani".equals(popupTarget)) {
						pref = (MyListPreference) findPreference("dorvitra_ani");
						if (pref != null)
							pref.openDialog();
					} else if (popupTarget.startsWith("dorvitra_imageopt_")) {
						Intent intent = new Intent(PrefActivity.this, ImageOptActivity.class);
						intent.putExtra("class", className);
						intent.putExtra("popup", popupTarget);
						intent.setFlags(67174400);
						PrefActivity.this.startActivity(intent);
					}
				}
				// Set even when no target was given, so later focus changes skip this block.
				popupHandled = true;
			}

			if (adRetryCount > 0) {
				return;
			}
			adRetryCount = 0;
			startAd();
		} else {
			flagsRestored = false;

			if (adBanner != null) {
				adBanner.cancelPending();
				adBanner = null;
			}
		}
	}

	/**
	 * Cancels any pending banner work before fetching a new banner; outside ad mode 1 the old
	 * reference is kept but nothing new is started.
	 */
	public void startAd() {
		if (adBanner != null) adBanner.cancelPending();
		if (MainActivity.adMode == 1) {
			adBanner = AdBanner.getInstanceForHeight(adBox, this);
			adBanner.refreshAndRun();
		}
	}
}
