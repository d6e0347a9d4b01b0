/*
 * Resolves a file with MainActivity.resolveFile and decides how to open it. With
 * MainActivity.pendingIndex at 0 or more, it closes the progress dialogs, asks the nextopen
 * question and flags a reopen; otherwise it may set openMode and posts OpenFileTask to the UI
 * thread. If nothing resolves, it flags a reopen or clears the file list's directory, and without
 * a pending index it posts NoNextToastTask and stops text-to-speech.
 */
package my.adbanner;

import java.io.File;

import app.resources.ResourceIds;

// FileOpenTask: 백그라운드에서 파일을 열고 UI 스레드에서 실제 열기
class FileOpenTask implements Runnable {

    final MainActivity activity;
    final File source;
    final String extension;
    final String category;
    final boolean useViewer;
    final int mode;

    @Override
    public void run() {
        File target = activity.resolveFile(source, extension, category, false, useViewer);
        // Checked after resolveFile returns, so a destroyed activity gets no dialogs or tasks.
        if (activity.isDestroyed()) return;
        if (target != null) {
            // "다음 항목" 로딩 중인 경우
            if (MainActivity.pendingIndex >= 0) {
                ProgressDialogs.dismissAll();
                try {
                    activity.openQuestion(target, null, activity.getString(ResourceIds.nextopen), true);
                } catch (NullPointerException e) {
                }
                MainActivity.reopenRequested = true;
                return;
            }
            // 확장자에 따라 열기 모드 결정
            String ext3 = AppUtils.getFileExtension(target.getName());
            boolean isTxt = AppUtils.isTextExtension(ext3);
            // openMode changes only when its rule holds. Modes 2 and 6 need a text category or
            // text extension plus a target with a text or epub extension; mode 4 needs neither
            // extension to be text. Mode 2 with category text and an epub target sets openMode to
            // 2; mode 4 with a text target leaves openMode unchanged.
            if (mode == 2) {
                if ("text".equals(category) || AppUtils.isTextExtension(extension)) {
                    if (isTxt || "epub".equals(ext3))
                        activity.openMode = 2;
                }
            } else if (mode == 6) {
                if ("text".equals(category) || AppUtils.isTextExtension(extension)) {
                    if (isTxt || "epub".equals(ext3))
                        activity.openMode = 6;
                }
            } else if (mode == 4) {
                if (!AppUtils.isTextExtension(extension) && !isTxt)
                    activity.openMode = 4;
            }
            // UI 스레드에서 파일 열기
            activity.runOnUiThread(new OpenFileTask(this, target));
        } else {
            // 파일 없음
            if ((MainActivity.pager.getCurrentItem() != 0) ||
                (MainActivity.fileListFragment == null)) {
                MainActivity.reopenRequested = true;
                ProgressDialogs.dismissAll();
            } else {
                MainActivity.fileListFragment.setCurrentDir(null);
            }
            if (MainActivity.pendingIndex < 0) {
                activity.runOnUiThread(new NoNextToastTask(this));
                TextPageView.shutdownTts();
            }
        }
    }

    FileOpenTask(MainActivity activity, File source, String extension,
                 String category, boolean useViewer, int mode) {
        this.activity = activity;
        this.source = source;
        this.extension = extension;
        this.category = category;
        this.useViewer = useViewer;
        this.mode = mode;
    }
}
