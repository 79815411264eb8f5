/*
 * Decodes image files and byte arrays into bitmaps that fit requested bounds, and checks whether a
 * file holds a decodable image. Both decoders make two passes. The first reads only the header to
 * learn the raw size. Utils helpers then pick a target size and a sample size, the second pass
 * decodes the pixels, and the result is rescaled if it is still too large. Every public method is
 * static synchronized, so calls into this class run one at a time across threads.
 */
package com.lanberel.healthpie.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

public class MTImageOperations
{
    private static final String TAG = "MTIMAGEOPERATIONS";

    private MTImageOperations()
    {
    }

    /**
     * Delegates with the main-thread check switched on.
     */
    synchronized public static Bitmap getBitmapFromFile(String mImgPath, int disRequestedWidth, int disRequestedHeight)
    {
        return getBitmapFromFile( mImgPath,   disRequestedWidth,  disRequestedHeight, true);
    }

    synchronized public static Bitmap getBitmapFromFile(String mImgPath, int disRequestedWidth, int disRequestedHeight,  boolean notAllowedOnMainThread) {

        Bitmap bitmap = null;

        try {
            // When the caller is on the main thread, the thrown MTException is caught and reported
            // through MTErrorHandler, and decoding still goes on.
            if (notAllowedOnMainThread) {
                notAllowedOnMainThread();
            }
        }
        catch (MTException e)
        {
            MTErrorHandler.reportError(TAG, "", e);
        }

        File f = new File(mImgPath);
        // A path that does not exist returns null without any decoding.
        if (f.exists()) {

            BitmapFactory.Options options = new BitmapFactory.Options();

            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
            // returns no bitmap, so learning the raw size costs no pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mImgPath, options);

            int rawWidth = options.outWidth;
            int rawHeight = options.outHeight;

            int desiredHeight = 0;
            int desiredWidth = 0;

            desiredWidth = Utils.getResizedDimension(disRequestedWidth, disRequestedHeight, rawWidth, rawHeight, ImageView.ScaleType.FIT_CENTER);
            // The height comes from the same helper with the width and height arguments swapped,
            // so each dimension is sized against the other.
            desiredHeight = Utils.getResizedDimension(disRequestedHeight, disRequestedWidth, rawHeight, rawWidth, ImageView.ScaleType.FIT_CENTER);

            // On Lollipop and later the width is capped at 600 and the height kept in proportion.
            // For example, a target of 1200x900 becomes 600 wide and 900*600/1200 = 450 high.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (desiredWidth > 600)) {
                desiredHeight = (int) (((float) desiredHeight * 600.0f) / ((float) desiredWidth));
                desiredWidth = 600;
            }

            // The same options object is reused for the full decode, now with a sample size chosen
            // from the raw and target sizes.
            options.inJustDecodeBounds = false;
            options.inSampleSize = Utils.findBestSampleSize(rawWidth, rawHeight, desiredWidth, desiredHeight);
            options.inDither = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            bitmap = BitmapFactory.decodeFile(mImgPath, options);
            // A 20-pixel tolerance skips rescaling for small overshoots. With a target of 600x450,
            // a 620x465 decode is kept, while a width of 621 is scaled to exactly 600x450. After
            // scaling, the first bitmap is recycled so that only one pixel buffer stays live.
            if (bitmap != null && (bitmap.getWidth() > (desiredWidth + 20) || bitmap.getHeight() > (desiredHeight + 20))) {
                Bitmap bnBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
                bitmap.recycle();
                bitmap = bnBitmap;
            }

        } else {
            bitmap = null;
        }
        return bitmap;

    }

    /**
     * Throws only when the calling thread's looper is the main looper. A thread without a looper
     * gets null from myLooper() and passes.
     */
    private static void notAllowedOnMainThread()
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
        //It is the main thread
            throw new MTException("Image operations should not be run on UI thread as it may block");
        }

    }

    synchronized public static boolean isImage(
            File file) {
        if(file == null || !file.exists()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // A failed header decode leaves outWidth and outHeight at -1, so any file that
        // BitmapFactory cannot parse returns false.
        return options != null && options.outWidth != -1 && options.outHeight != -1;

    }

    /**
     * Uses the same two-pass decode as the file version, but from memory, with no main-thread
     * check, no 600 cap and no tolerance. Any result larger than the target in either dimension is
     * rescaled. A null array throws NullPointerException at data.length.
     */
    synchronized public static Bitmap getBitmapFromData(byte[] data, int disRequestedWidth, int disRequestedHeight)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = false;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int rawWidth = options.outWidth;
        int rawHeight = options.outHeight;

        Log.v("MTCAMERA", "Bitmap actual width=" + rawWidth);

        Log.v("MTCAMERA", "Bitmap actual height=" + rawHeight);

        int desiredHeight = 0;
        int desiredWidth = 0;

        desiredWidth = Utils.getResizedDimension(disRequestedWidth, disRequestedHeight, rawWidth, rawHeight, ImageView.ScaleType.FIT_CENTER);
        desiredHeight = Utils.getResizedDimension(disRequestedHeight, disRequestedWidth, rawHeight, rawWidth, ImageView.ScaleType.FIT_CENTER);

        options.inJustDecodeBounds = false;
        options.inSampleSize = Utils.findBestSampleSize(rawWidth, rawHeight, desiredWidth, desiredHeight);
        options.inDither = false;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        if (bitmap != null && ((bitmap.getWidth() > desiredWidth) || (bitmap.getHeight() > desiredHeight))) {
            Bitmap bnBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            bitmap.recycle();
            bitmap = bnBitmap;
        }

        return bitmap;
    }

}
