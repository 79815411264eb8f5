// Stand-in for the YouTube Android Player API (not served): a player view that shows the id of its video, no network.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Black box with a text showing the id of the video it was asked to play. */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final TextView mVideoText;
    private final YouTubePlayer mPlayer = new YouTubePlayer() {
        @Override
        public void setFullscreen(boolean fullscreen) {
            if (!(getContext() instanceof Activity)) return;
            if (fullscreen) ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void loadVideo(String videoId) {
            mVideoText.setText(videoId);
        }
    };

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mVideoText = new TextView(context);
        mVideoText.setTextColor(Color.WHITE);
        mVideoText.setGravity(Gravity.CENTER);
        addView(mVideoText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, mPlayer, false);
    }

    YouTubePlayer getPlayer() {
        return mPlayer;
    }
}
