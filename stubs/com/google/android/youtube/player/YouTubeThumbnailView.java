// Stand-in for the YouTube Android Player API (not served): shows a plain placeholder with the video id, no network.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Image view whose loader draws the video id on a grey picture; callbacks come later on the main thread. */
public class YouTubeThumbnailView extends ImageView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Only the layout-inflation constructor exists here; the real YouTubeThumbnailView can also be
     * built in code from a Context alone.
     */
    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The developer key is ignored and onInitializationFailure is never called, whereas the real
     * view checks the key with the YouTube service and can fail.
     */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubeThumbnailView.this, new Loader());
            }
        });
    }

    /** Told when the view has a loader or could not get one. */
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult error);
    }

    private class Loader implements YouTubeThumbnailLoader {
        private OnThumbnailLoadedListener mListener;
        private boolean mReleased;

        @Override
        public void setVideo(final String videoId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(videoId);
                }
            });
        }

        @Override
        public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
            mListener = listener;
        }

        @Override
        public void release() {
            mReleased = true;
        }

        private void show(String videoId) {
            if (mReleased) return;
            if (videoId == null || videoId.equals("")) {
                if (mListener != null) mListener.onThumbnailError(YouTubeThumbnailView.this, ErrorReason.INTERNAL_ERROR);
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.DKGRAY);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(40);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(videoId, 240, 195, paint);
            setImageBitmap(bitmap);
            if (mListener != null) mListener.onThumbnailLoaded(YouTubeThumbnailView.this, videoId);
        }
    }
}
