package com.ralderio.android.lazyimagedownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ralderio.android.amartools.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the server into image views, through the memory and file caches. A
 * picture's key is "pro_" or "thmb_" (thumbnail) followed by the file name, the text between the
 * first "=" and the first "&" of its address.
 */
public class ImageLoader {

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final MemoryCache memoryCache = new MemoryCache();
    private final FileCache fileCache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    static String keyOf(String url) {
        String prefix = url.startsWith(AppManager.USER_PRO_PIC_T_URL) ? "thmb_" : "pro_";
        int start = url.indexOf("=") + 1, end = url.indexOf("&");
        return prefix + (end > start ? url.substring(start, end) : url.substring(start));
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        final String key = keyOf(url);
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (AppManager.defaultImage != null)
            imageView.setImageBitmap(AppManager.defaultImage);
        imageView.setTag(key);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = getBitmap(url);
                if (bmp == null)
                    return;
                memoryCache.put(key, bmp);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row may show another picture by now.
                        if (key.equals(imageView.getTag()))
                            imageView.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    /** Blocking: the picture from the file cache, else from the server; null when there is none. */
    public Bitmap getBitmap(String url) {
        File file = fileCache.getFile(keyOf(url));
        Bitmap cached = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (cached != null)
            return cached;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            InputStream is = conn.getInputStream();
            // Written beside the cache file and renamed once whole, so a reader finds all or none.
            File part = new File(file.getPath() + "." + Thread.currentThread().getId());
            OutputStream os = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1)
                os.write(buffer, 0, n);
            os.close();
            is.close();
            part.renameTo(file);
            conn.disconnect();
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void removeId(String key) {
        memoryCache.remove(key);
    }
}
