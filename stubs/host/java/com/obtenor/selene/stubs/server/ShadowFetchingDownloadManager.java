// Stand-in for the system download service behind android.app.DownloadManager (Robolectric's own
// shadow records requests and downloads nothing). Fetches each enqueued URL over HTTP into the
// request's destination on its own thread, keeps the row's status and byte counts for query(),
// and broadcasts ACTION_DOWNLOAD_COMPLETE with the download id when done, failed or not.
package com.obtenor.selene.stubs.server;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowFetchingDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest row = Shadow.extract(request);
        row.setStatus(DownloadManager.STATUS_PENDING);
        row.setTotalSize(-1);
        Context context = RuntimeEnvironment.getApplication();
        new Thread(() -> {
            int status = fetch(id, row) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED;
            // The broadcast is queued before the row shows its end, so the app's receiver has handled
            // the download before a status poll that sees the end reaches the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getRequest(id) != null) {
                    context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                            .setPackage(context.getPackageName())
                            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                }
                row.setStatus(status);
            });
        }, "download-" + id).start();
        return id;
    }

    /** Cancels the downloads and deletes their files, partial or complete. */
    @Implementation
    @Override
    protected int remove(long... ids) {
        for (long id : ids) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath()).delete();
        }
        return super.remove(ids);
    }

    private boolean fetch(long id, ShadowRequest row) {
        File destination = new File(row.getDestination().getPath());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(row.getUri().toString()).openConnection();
            if (connection.getResponseCode() / 100 != 2) return false;
            row.setStatus(DownloadManager.STATUS_RUNNING);
            row.setTotalSize(connection.getContentLengthLong());
            destination.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (getRequest(id) == null) break;
                    out.write(buffer, 0, n);
                    row.setBytesSoFar(done += n);
                }
            }
            if (getRequest(id) == null) destination.delete();
            return true;
        } catch (IOException e) {
            destination.delete();
            return false;
        }
    }
}
