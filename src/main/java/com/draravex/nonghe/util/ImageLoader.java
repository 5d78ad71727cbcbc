/*
 * Loads local image files into ImageViews through one shared instance. loadImage tags the view
 * with the path and sets a cached bitmap at once; otherwise it queues a task on a fixed pool whose
 * queue hands out the newest task first. The task decodes the file at a power-of-two subsample
 * near the view's size, caches the bitmap, and posts back to the main thread. There the bitmap is
 * set only if the view's tag still equals the path, so a view reused for another path keeps its
 * newer image.
 */
package com.draravex.nonghe.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads local images into ImageViews on a small thread pool, newest request first, each read at
 * about the view's size and kept in an LRU memory cache.
 */
public class ImageLoader {

    public enum Type {
        LIFO
    }

    private static ImageLoader instance;

    private final LruCache<String, Bitmap> mCache;
    private final ExecutorService mPool;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(int threads) {
        // The budget is one eighth of the heap limit, and sizeOf counts each bitmap by its bytes,
        // so a 256 MB heap allows about 32 MB of bitmaps before the least recently used ones are
        // evicted.
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // The pool takes from the head of the deque, and new tasks are put at the head.
        mPool = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>() {
                    @Override
                    public boolean offer(Runnable runnable) {
                        // The executor queues work through offer, so sending it to offerFirst is
                        // what lets the most recent request run next once all threads are busy.
                        return offerFirst(runnable);
                    }
                });
    }

    public static ImageLoader getInstance() {
        return getInstance(1, Type.LIFO);
    }

    /**
     * Only the first call builds the loader, so its threads value fixes the pool size; later calls
     * return that same instance.
     */
    public static synchronized ImageLoader getInstance(int threads, Type type) {
        if (instance == null) {
            instance = new ImageLoader(threads);
        }
        return instance;
    }

    public void loadImage(final String path, final ImageView imageView) {
        // The tag is set before the cache check so that an older task still running for this view
        // sees a different path and leaves the view alone.
        imageView.setTag(path);
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        DisplayMetrics metrics = imageView.getContext().getResources().getDisplayMetrics();
        // Before layout a view reports 0 for its size, so the screen size is used as the target
        // instead.
        final int width = imageView.getWidth() > 0 ? imageView.getWidth() : metrics.widthPixels;
        final int height = imageView.getHeight() > 0 ? imageView.getHeight() : metrics.heightPixels;
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, width, height);
                // An unreadable file gives null: nothing is cached and the view keeps whatever it
                // showed.
                if (bitmap == null) {
                    return;
                }
                mCache.put(path, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while both halved sides stay at least the target. For a 4000x3000
        // file and a 500x400 view, 2 and 4 pass, and 8 fails because 375 < 400, so the file is
        // read at 1000x750.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
