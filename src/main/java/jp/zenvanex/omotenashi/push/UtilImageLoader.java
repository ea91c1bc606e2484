/*
 * Downloads an image over HTTP on one background thread and passes the decoded Bitmap to a
 * callback on the main thread. loadAsync wraps a LoadCallable in a FutureTask whose done hook
 * reads the result and posts the callback through a main-looper Handler. Each instance serves a
 * single load, because its executor is shut down right after the first submission.
 */
package jp.zenvanex.omotenashi.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * 画像をURLから非同期で取得するためのクラス
 *
 */
class UtilImageLoader {
    public interface CyPushImageLoaderCallback {
        void callback(Bitmap bitmap);
    }

    final CyPushImageLoaderCallback _callback;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Blocking call. It returns null when the URL cannot be opened or read, and also when the
     * stream is not a decodable image, since decodeStream returns null then.
     */
    static public Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            try {
                con.setDoInput(true);
                con.connect();
                try (InputStream input = con.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            OmoteLog.w("Invalid image URL: %s", src);
        }
        return bitmap;
    }


    /**
     * コンストラクタ
     * @param callback Callback
     */
    public UtilImageLoader(CyPushImageLoaderCallback callback) {
        this._callback = callback;
    }

    /**
     * load bitmap from URL (Asynchronous)
     * @param args image URL (only the first one is used)
     */
    public void loadAsync(String... args) {
        // At least one URL is required; with none, LoadCallable's constructor throws on the
        // caller's thread.
        final Callable<Bitmap> loadTask = new LoadCallable(args);

        FutureTask<Bitmap> futureTask = new FutureTask<Bitmap>(loadTask) {
            @Override
            public void done() {
                if (_callback != null) {
                    try {
                        // done runs after call has finished, so get does not block here. A null
                        // bitmap from a failed load is still passed to the callback, but an
                        // exception thrown during the load ends up in ExecutionException and the
                        // callback is skipped.
                        final Bitmap bitmap = get();
                        new Handler(Looper.getMainLooper()).post(() -> _callback.callback(bitmap));

                    } catch (ExecutionException e) {
                        OmoteLog.w("load bitmap(ASync) has unknown exception: %s", e.getMessage());
                    } catch (InterruptedException e) {
                        OmoteLog.w(" load bitmap(ASync) was interrupted: %s", e.getMessage());
                    }
                }
            }
        };

        executorService.execute(futureTask);
        // shutdown still lets the submitted task finish, but any later loadAsync on this instance
        // is rejected.
        executorService.shutdown();
    }

    private static class LoadCallable implements Callable<Bitmap> {
        final String imageUrl;

        LoadCallable(String... args) {
            this.imageUrl = args[0];
        }

        @Override
        public Bitmap call() {
            return getBitmapFromURL(imageUrl);
        }
    }
}
