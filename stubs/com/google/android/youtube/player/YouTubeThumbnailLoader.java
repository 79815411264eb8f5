// Stand-in for the YouTube Android Player API (not served): loads a video's thumbnail into a YouTubeThumbnailView.
package com.google.android.youtube.player;

/** Puts the thumbnail of a video into its view and reports the outcome. */
public interface YouTubeThumbnailLoader {
    void setVideo(String videoId);

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void release();

    /** Told when a thumbnail is shown or could not be. */
    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    enum ErrorReason {
        NETWORK_ERROR, INTERNAL_ERROR
    }
}
