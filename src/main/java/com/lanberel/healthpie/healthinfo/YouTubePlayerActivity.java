/*
 * Plays one YouTube video full screen, taking its id from the "video_id" intent extra. onCreate
 * sets the layout, finds the player fragment and starts initialization with this activity as the
 * listener. On success the video loads unless the player was restored. On a recoverable failure
 * the library's error dialog is shown with request code 3, and the matching result in
 * onActivityResult starts initialization again.
 */
package com.lanberel.healthpie.healthinfo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;
import com.lanberel.healthpie.R;

public class YouTubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener
{
	private YouTubePlayerFragment myYouTubePlayerFragment;
	/**
	 * Null when the starting intent has no "video_id" extra; it is read in onCreate and used only
	 * once the player is ready.
	 */
	private String VIDEO_ID = null;
	private static final String TAG = "YTDPLAYERACTIVITY";
	public static final String VIDEO_ID_STRING = "video_id";
	
	@Override
 	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	
	    VIDEO_ID = getIntent().getStringExtra(VIDEO_ID_STRING);
	    
	    setContentView(R.layout.youtube_player_activity);
	    myYouTubePlayerFragment = (YouTubePlayerFragment)getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
	    myYouTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error)
	{
		if (error.isUserRecoverableError())
		{
			// Request code 3 links this dialog to the retry in onActivityResult.
			error.getErrorDialog(this, 3).show();
		}
		else
		{
			Toast.makeText(this, String.format("There was an error initializing the YouTubePlayer (%1$s)", error.toString()), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
	{
	    // A restored player keeps its earlier state, so it is not sent to full screen or reloaded.
	    if (!wasRestored)
	    {
	    	player.setFullscreen(true);
	        player.loadVideo(VIDEO_ID);
	    }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Only results for request code 3, the code given to getErrorDialog, trigger a retry.
	    if (requestCode == 3) {
	        // Retry initialization if user performed a recovery action
	        getYouTubePlayerProvider().initialize("YOUR_YOUTUBE_API_KEY", this);
	    }
	}
	protected YouTubePlayer.Provider getYouTubePlayerProvider()
	{
	    return (YouTubePlayerView)findViewById(R.id.youtube_player_fragment);
	}
}
