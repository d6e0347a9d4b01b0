/*
 * Posted by FileOpenTask when no file resolved and no pending index is set; it shows the nonext
 * toast.
 */
package my.adbanner;

import android.widget.Toast;

import app.resources.ResourceIds;

// NoNextToastTask: 다음 항목 없음 토스트
class NoNextToastTask implements Runnable {

    @Override
    public void run() {
        Toast.makeText(owner.activity, ResourceIds.nonext, Toast.LENGTH_SHORT).show();
    }

    NoNextToastTask(FileOpenTask owner) {
        this.owner = owner;
    }

    final FileOpenTask owner;
}
