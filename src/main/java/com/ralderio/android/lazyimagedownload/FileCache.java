package com.ralderio.android.lazyimagedownload;

import android.content.Context;

import java.io.File;

/**
 * Downloaded pictures kept as files in the app's cache folder, one file per key.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public File getFile(String key) {
        return new File(cacheDir, key);
    }

    public void removeFile(String key) {
        getFile(key).delete();
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }
}
