// Stand-in for the YouTube Android Player API (not served): base activity of player screens.
package com.google.android.youtube.player;

import android.app.Activity;

/** Activity that hosts a YouTubePlayerFragment or YouTubePlayerView. */
public class YouTubeBaseActivity extends Activity {
}
