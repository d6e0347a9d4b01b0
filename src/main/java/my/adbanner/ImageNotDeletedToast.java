/*
 * A runnable that DeleteRunnable posts to the UI thread when bookmark removal fails. It reaches
 * the activity through DeleteRunnable, ImageDeleteTask and the image view, then shows a long toast
 * with the not-deleted text.
 */
package my.adbanner;

import android.content.Context;
import android.widget.Toast;
import app.resources.ResourceIds;

class ImageNotDeletedToast implements Runnable {
    private final DeleteRunnable owner;

    ImageNotDeletedToast(DeleteRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Context ctx = owner.owner.imageView.activity;
        Toast.makeText(ctx, ctx.getString(ResourceIds.notdeleted), Toast.LENGTH_LONG).show();
    }
}
