package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import my.adbanner.BookmarkList.ListLoadListener;
import app.resources.ResourceIds;

import java.io.File;

class TextPageView {
	class PageFileActionDialog extends FileActionDialog {
		private final TextPageView self;
		private final File file;
		private final Uri uri;

		/**
		 * Remembers the page, target URI and file so each action callback can act on the owning
		 * page; every callback below also clears autoScroll2.
		 */
		PageFileActionDialog(TextPageView page, Activity activity, File target, boolean reverse, Uri uri, File file) {
			super(activity, target, reverse);
			
			self = page;
			this.uri = uri;
			this.file = file;
		}
		
		@Override
		public void onSettingsClosed(boolean reopenOptions) {
			if (reopenOptions) FileActionDialog.showOptionsDialog(self.activity,false);
			self.autoScroll2 = false;
		}

		@Override
		public void onDelete() {
			self.finishWithResult(uri, true);
			self.autoScroll2 = false;
		}

		@Override
		public void onCancel() {
			// Deletion runs under a waiting dialog; DeleteTask finishes the page itself once
			// removal has been attempted.
			AppUtils.runWithWaitingDialog(self.activity, new DeleteTask(this));
			self.autoScroll2 = false;
		}

		@Override
		public void onRewind() {
			// Position is reset to the start before finishing, so the result carries a rewound
			// page.
			self.firstLine = 0;
			self.pageIndex = 0;
			self.finishWithResult(uri, false);
			self.autoScroll2 = false;
		}

		/** 파일 즉시 삭제 루틴을 실행시키는 태스크 클래스 */
		class DeleteTask implements Runnable {
			final PageFileActionDialog dlg;
		
			DeleteTask(PageFileActionDialog dlg) {
				this.dlg = dlg;
			}

			@Override
			public void run() {
				// On success the focus flag and the shared file-list flag are set; on failure only
				// a toast is posted to the UI thread. Either way the page finishes with a delete
				// result.
				if (AppUtils.removeBookmarksFor(dlg.file, dlg.self.activity)) {
					dlg.self.hasFocusFlag = true;
					MainActivity.fileListChanged = true;
				} else {
					// 삭제 실패시 메시지 표시
					dlg.self.activity.runOnUiThread(new NotDeletedToast(this));
				}
				dlg.self.finishWithResult(dlg.uri, true);
			}
			
			/** 파일 삭제 실패시 팝업 메시지를 구현한 태스크 클래스 */
			class NotDeletedToast implements Runnable {
				final DeleteTask task; 
				NotDeletedToast(DeleteTask task) {
					this.task = task;
				}
				public void run() {
					Toast.makeText(task.dlg.self.activity, self.activity.getString(ResourceIds.notdeleted), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/** TTS 엔진을 생성하는 태스크 클래스 */
	class TtsSetup implements Runnable {
		TextToSpeech tts;
		final TextPageView self;
		final Activity activity;
		final ListLoadListener listener;
		final Runnable callback;
	
		/**
		 * TTS 생성 및 언어 목록 설정을 하는 태스크 클래스
		 * @param activity    액티비티 객체
		 * @param listener    TTS 완료 시 호출할 리스너
		 * @param callback    TTS 초기화 실패 시 실행할 작업
		 */
		TtsSetup(TextPageView page, Activity activity, ListLoadListener listener, Runnable callback)
		{
			this.self = page;
			this.activity = activity;
			this.listener = listener;
			this.callback = callback;
		}
	
		@Override
		public void run() {
			// The TTS engine is built on the application context; the init listener reports back
			// through this setup object.
			audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
			tts = new TextToSpeech(activity.getApplicationContext(), new TtsInitListener(this));
		}
	
		/** 실제 TTS 초기화 과정을 담당하는 클래스 */
		class TtsInitListener implements TextToSpeech.OnInitListener {
			final TtsSetup setup;
	
			TtsInitListener(TtsSetup setup) {
				this.setup = setup;
			}
	
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					try {
						// onInit can arrive before the constructor's result is stored in tts, so
						// this polls at most 2000/100 = 20 times, 100 ms apart (about 2 s). It
						// goes on even if tts is still null then.
						if (setup.tts == null) {
							final int TIMEOUT = 2000;
							final int INTERVAL = 100;
							final int LIMIT = TIMEOUT/INTERVAL;
							for (int i=0; i < LIMIT; i++) {
								try {
									Thread.sleep(INTERVAL);
								} catch (Exception ignored) { }
								// read changes if tts not yet set
								if (setup.tts != null) break;
							}
						}
						setup.self.collectLanguages(setup.tts);
					} catch (Exception e) {
						// A failure while collecting languages stops here: the listener is not
						// called and sharedTts keeps its old value.
						setup.activity.runOnUiThread(new TtsInitErrorToast(this, e));
						return;
					}
					if (setup.listener!=null) {
						setup.activity.runOnUiThread(new TtsReadyCallback(this));
					}
					// sharedTts is published only after languages were collected without error.
					TextPageView.sharedTts = setup.tts;
				} else {
					// TTS init failed, toast it
					setup.activity.runOnUiThread(new TtsFailCallback(this));
				}
			}
	
			class TtsInitErrorToast implements Runnable {
				final TtsInitListener listener;
				final Exception error;

				TtsInitErrorToast(TtsInitListener listener, Exception error) {
					this.listener = listener;
					this.error = error;
				}
				@Override public void run() {
					Toast.makeText(listener.setup.activity, ResourceIds.tts_initerror, Toast.LENGTH_SHORT).show();
					AppUtils.sendErrorReport(listener.setup.activity, 
							"tts=" + listener.setup.tts + "\n" +
							AppUtils.stackTraceToString(error), ResourceIds.errormail_title);
				}
			}

			class TtsReadyCallback implements Runnable {
				final TtsInitListener listener;

				TtsReadyCallback(TtsInitListener listener) {
					this.listener = listener;
				}
				
				@Override public void run() {
					listener.setup.listener.onLoaded(listener.setup.self.bookmarks);
				}
			}

			class TtsFailCallback implements Runnable {
				final TtsInitListener listener;

				TtsFailCallback(TtsInitListener listener) {
					this.listener = listener;
				}

				@Override
				public void run() {
					if (listener.setup.callback != null) {
						// The caller's fallback runs before the shared error message is shown.
						listener.setup.callback.run();
					}
					BackupUtils.showTtsInitError(listener.setup.activity);
				}
			}
		}
	}
	class InitOnShowListener implements DialogInterface.OnShowListener {
		final TextPageView self;
		final int kind, index;
		final String name;

		InitOnShowListener(TextPageView self, int kind, int index, String name) {
			this.self = self;
			this.kind = kind;
			this.index = index;
			this.name = name;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			self.handleTapZone();
			AppUtils.runInBackground(new DialogInitTask(this, dialog), self.activity);
		}

		class DialogInitTask implements Runnable {
			final InitOnShowListener listener;
			final DialogInterface dialog;

			DialogInitTask(InitOnShowListener listener, DialogInterface dialog) {
				this.listener = listener;
				this.dialog = dialog;
			}

			@Override
			public void run() {
				try {
					// If init throws, the task ends here: no fonts or content are loaded and the
					// dialog stays shown.
					listener.self.book.init();
				} catch (Exception ignored) { return; }
				listener.self.activity.loadEmbeddedFonts(true,listener.self.activity.isEmbeddedFontActive());
				// The kind value is used directly as the character offset.
				listener.self.charOffset = listener.kind;
				listener.self.loadContent(listener.index, listener.name);
				// The dialog is dismissed only after loadContent returns.
				AppUtils.dismissQuietly(dialog);
			}
		}
	}
	class ToggleOnShowListener implements DialogInterface.OnShowListener {
		final TextPageView self;
		final boolean reverse;

		ToggleOnShowListener(TextPageView self, boolean reverse) {
			this.self = self;
			this.reverse = reverse;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			self.handleTapZone();
			AppUtils.runInBackground(new ToggleDialogTask(this, dialog), self.activity);
		}

		class ToggleDialogTask implements Runnable {
			final ToggleOnShowListener listener;
			final DialogInterface dialog;

			ToggleDialogTask(ToggleOnShowListener listener, DialogInterface dialog) {
				this.listener = listener;
				this.dialog = dialog;
			}

			@Override
			public void run() {
				try {
					listener.self.book.init();
				} catch (Exception ignored) { return; }
				listener.self.activity.loadEmbeddedFonts(true,listener.self.activity.isEmbeddedFontActive());
				// In reverse mode the offset and position are 0 and TTS mode is turned off;
				// otherwise both are -1.
				listener.self.charOffset = listener.reverse ? 0 : -1;
				if (listener.reverse) listener.self.activity.ttsMode = false;
				listener.self.loadContent(listener.reverse ? 0 : -1, null);
				AppUtils.dismissQuietly(dialog);
			}
		}
	}
}
