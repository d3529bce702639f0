/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (from android-image-cropper, not
 * served on any registry). Written from Tab_Profile's calls only: it shows a picture loaded from a
 * Uri and gives back a crop of it (a centred square when the aspect ratio is fixed).
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    private boolean mFixedAspectRatio;
    private volatile Bitmap mBitmap;
    private volatile Thread mLoader;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
    }

    /** Decodes the picture at uri on a background thread, then shows it. */
    public void setImageUriAsync(final Uri uri) {
        mBitmap = null;
        setImageDrawable(null);
        mLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = decode(uri);
                mBitmap = bmp;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(bmp);
                    }
                });
            }
        });
        mLoader.start();
    }

    /** The crop of the shown picture; waits for a load still running. Null without a picture. */
    public Bitmap getCroppedImage() {
        Thread loader = mLoader;
        if (loader != null) {
            try {
                loader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Bitmap bmp = mBitmap;
        if (bmp == null || !mFixedAspectRatio) return bmp;
        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        return Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);
    }

    private Bitmap decode(Uri uri) {
        try {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("CropImageView", "cannot load " + uri, e);
            return null;
        }
    }
}
