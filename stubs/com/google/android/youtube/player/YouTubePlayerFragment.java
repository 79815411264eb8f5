// Stand-in for the YouTube Android Player API (not served): a fragment whose view shows the id of its video, no network.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Fragment holding a YouTubePlayerView; a listener given before the view exists is answered once it does. */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayerView mPlayerView;
    private YouTubePlayer.OnInitializedListener mPendingListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayerView = new YouTubePlayerView(getActivity());
        if (mPendingListener != null) {
            mPendingListener.onInitializationSuccess(this, mPlayerView.getPlayer(), false);
            mPendingListener = null;
        }
        return mPlayerView;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (mPlayerView == null) mPendingListener = listener;
        else listener.onInitializationSuccess(this, mPlayerView.getPlayer(), false);
    }
}
