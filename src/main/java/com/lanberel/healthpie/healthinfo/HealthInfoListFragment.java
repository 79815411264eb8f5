/*
 * Builds the health-info list screen: it turns item bundles from the hosting activity into cards
 * and switches between content, progress and error panels. The activity drives it in two steps:
 * setListFetchModeStart marks a home or search fetch as started, then setHomeListResult or
 * setSearchListResult shows the cached bundle or an error. onCreateView wires up all the views and
 * shows the top cached items at once, or replays a finished result. Clicks on cards, like and
 * favourite icons and video thumbnails read the ids they need from view tags set while each card
 * is built. A scroll listener swaps between two copies of the header, which updateHeaderTV and
 * updateHeaderPB keep in step.
 */
package com.lanberel.healthpie.healthinfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.customviews.CircleButton;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.BounceInterpolatorAnim;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTInfo;
import com.lanberel.healthpie.model.Utils;

import java.util.Iterator;
import java.util.TreeSet;

public class HealthInfoListFragment extends MTBaseFragment implements
YouTubeThumbnailView.OnInitializedListener {
	private static final String TAG = "MTINFOLISTFRAG";
	private static final String ITEM_LIST_TAG_PREFIX = "item_card_view_";
	private static final int MAIN_HEADER_HOME_DISPLAY_STRING = R.string.info_news_and_articles;
	private static final int MAIN_HEADER_HOME_FETCHING_STRING = R.string.fetchingdotdotText;
	private static final int MAIN_HEADER_SEARCH_FETCHING_STRING = R.string.searchingdotdotText;
	private static final int PROGRESSBAR_HOME_FETCHING_STRING = R.string.loadingText;
	private static final int PROGRESSBAR_SEARCH_FETCHING_STRING = R.string.searchingText;
	private View contentWindow;
	/**
	 * Number of cards added since the list was last cleared. Zero means no list is shown yet, so
	 * fetch states use the full-screen progress or error panel instead of the header.
	 */
	private Integer current_display_count = 0;
	private LinearLayout contentLL;
	private LinearLayout progressLL;
	private LinearLayout errorLL;
	private ProgressBar mainHeaderPB;
	private ProgressBar cardViewPB;
	private TextView mainHeaderTV;
	private TextView cardViewTV;
	private TextView progressTV;
	private TextView errorTV;
	private ScrollView scrollView;
	/**
	 * Whether the compact card-view header is currently showing in place of the main header.
	 */
	private boolean isScrolled = false;
	/**
	 * These starting values are replaced in setScrollViewListener with pixel values for 15dp and
	 * 5dp.
	 */
	private Integer intoScrollDp = 10;
	private Integer outofScrollDp = 3;
	private CardView cardView;
	private FrameLayout mainHeaderFL;
	/**
	 * Which fetch is running or was last started. The retry button uses it to choose between the
	 * search and home download.
	 */
	private String listFetchMode = "mode_none";
	/**
	 * Mode of the list last drawn. "mode_none" means only the top cached items are shown, and the
	 * next home list may be merged into them.
	 */
	private String listDisplayMode = "mode_none";
	private String currentSearchQueryString = "";
	private HealthInfoActivity healthInfoActivity = null;
	/**
	 * Set when a search starts before the views exist; onCreateView then replays the fetch-start
	 * state once the views are ready.
	 */
	private Boolean searchInProgress = false;

	public HealthInfoListFragment() {}

	/**
	 * Must be called before the fragment is shown: onCreateView finishes the activity when no
	 * HealthInfoActivity has been set.
	 */
	public void setInputs(HealthInfoActivity healthInfoActivity, String mode) {
		this.healthInfoActivity = healthInfoActivity;
		this.listFetchMode = mode;
	}

	public void setHealthInfoActivity(HealthInfoActivity healthInfoActivity) {
		this.healthInfoActivity = healthInfoActivity;
	}

	public void setSearchInProgress() {
		this.searchInProgress = true;
	}

	/**
	 * Only changes the status text. If cards are already shown, the header gets a fetching text
	 * and spinner; otherwise only the progress panel's text changes. It reads progressTV, so it
	 * needs onCreateView to have run first.
	 */
	public void setListFetchModeStart(String mode, String searchQueryText) {
		this.listFetchMode = mode;
		if (listFetchMode.equals("mode_home_list")) {
			if (current_display_count > 0){
				updateHeaderTV(MAIN_HEADER_HOME_FETCHING_STRING);
				updateHeaderPB(true);
			}
			else{
				progressTV.setText(PROGRESSBAR_HOME_FETCHING_STRING);
			}
		}
		else if (listFetchMode.equals("mode_search_list")) {
			// Kept so the result header can quote the query, as in 5 results "flu".
			currentSearchQueryString = searchQueryText;
			if (current_display_count > 0){
				updateHeaderTV(MAIN_HEADER_SEARCH_FETCHING_STRING);
				updateHeaderPB(true);
			}
			else{
				progressTV.setText(PROGRESSBAR_SEARCH_FETCHING_STRING);
			}

		}
	}

	/**
	 * resultCode 1 means success, -1 means no internet, and any other value is a general error.
	 */
	public void setHomeListResult(Integer resultCode) {
		updateHeaderPB(false);
		if (resultCode.equals(1)) {
			// On success the cards come from the activity's cached home bundle, not from an
			// argument.
			if (healthInfoActivity.cachedInfoHomeListBundle.size() > 0) {
				setContentContainer(healthInfoActivity.cachedInfoHomeListBundle,
						getString(MAIN_HEADER_HOME_DISPLAY_STRING),
						false, 
						"mode_home_list");
			} else {
				// should in theory never get here
				updateHeaderTV(getString(R.string.info_list_header_no_article));
				MTErrorHandler.reportError(TAG, "Got no news and articles condition at home.. why?");
			}
		} 
		else {
			// With cards already shown, a failure only restores the header and shows a toast, so
			// the old list stays readable; with no cards, the error panel with its retry button
			// takes the screen.
			if (current_display_count > 0){
				updateHeaderTV(MAIN_HEADER_HOME_DISPLAY_STRING);
				if (resultCode.equals(-1)) 
					Toast.makeText(baseActivity, R.string.no_internet_error_loading_string, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(baseActivity, R.string.error_loading_retry_string, Toast.LENGTH_LONG).show();
			}
			else{	
				if (resultCode.equals(-1)) 
					setErrorContainer(R.string.no_internet_error_loading_string);
				else
					setErrorContainer(R.string.error_loading_retry_string);
			}
		}
		Utils.setGATrackerOnCodePoint(baseActivity, "info_home_finish");
	}

	/**
	 * Same result handling as setHomeListResult, but it also clears the pending-search flag and
	 * uses the search bundle and headers.
	 */
	public void setSearchListResult(Integer resultCode) {
		searchInProgress = false;
		updateHeaderPB(false);
		if (resultCode.equals(1)) {
			// An empty successful search keeps the cards already shown and only changes the header
			// to the no-result text with the query.
			if (healthInfoActivity.cachedInfoSearchListBundle.size() == 0){
				updateHeaderTV(getString(R.string.info_list_header_no_search) + " \"" + currentSearchQueryString + "\"");
				Utils.setGATrackerOnCodePoint(baseActivity, "info_search_no_result");
			}
			else {
				String headerTV = "" + healthInfoActivity.cachedInfoSearchListBundle.size() 
				+ " " + getString(R.string.info_list_header_search_result) 
				+ " \"" + currentSearchQueryString + "\"";
				// Search results are drawn with "mode_home_list". Because the display mode is then
				// no longer "mode_none", updateHealthInfoList clears the old cards first.
				setContentContainer(healthInfoActivity.cachedInfoSearchListBundle,
						headerTV,
						false, 
						"mode_home_list");
			}
		} 
		else {
			if (current_display_count > 0){
				updateHeaderTV(MAIN_HEADER_HOME_DISPLAY_STRING);
				if (resultCode.equals(-1)) 
					Toast.makeText(baseActivity, R.string.no_internet_error_loading_string, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(baseActivity, R.string.error_loading_retry_string, Toast.LENGTH_LONG).show();
			}
			else{	
				if (resultCode.equals(-1)) 
					setErrorContainer(R.string.no_internet_error_loading_string);
				else
					setErrorContainer(R.string.error_loading_retry_string);
			}
		}
		Utils.setGATrackerOnCodePoint(baseActivity, "info_search_finish");
	}

	/**
	 * Shows only the content panel and rebuilds the cards. Header text and spinner are set after
	 * the cards are built.
	 */
	private void setContentContainer(Bundle bundle, String headerText, Boolean showProgress, String listDisplayMode) {
		this.contentLL.setVisibility(View.VISIBLE);
		progressLL.setVisibility(View.GONE);
		errorLL.setVisibility(View.GONE);
		updateHealthInfoList(bundle, listDisplayMode);
		this.updateHeaderTV(headerText);
		this.updateHeaderPB(showProgress);
	}

	private void setProgressContainer(int progressStringId) {
		this.contentLL.setVisibility(View.GONE);
		this.progressLL.setVisibility(View.VISIBLE);
		this.errorLL.setVisibility(View.GONE);
		this.progressTV.setText(progressStringId);
	}

	/**
	 * The parameter holds a string resource id for the error text. The retry listener is attached
	 * again each time the panel is shown.
	 */
	private void setErrorContainer(Integer resultCode) {
		this.contentLL.setVisibility(View.GONE);
		this.progressLL.setVisibility(View.GONE);
		this.errorLL.setVisibility(View.VISIBLE);
		this.errorTV.setText(resultCode);
		retryOnClick();
	}

	/**
	 * Writes the same text to the main header and to the compact card-view header, so they match
	 * whichever one the scroll listener shows.
	 */
	private void updateHeaderTV(String text) {
		this.mainHeaderTV.setText(text);
		this.cardViewTV.setText(text);
	}

	private void updateHeaderTV(int stringResourceId) {
		this.mainHeaderTV.setText(stringResourceId);
		this.cardViewTV.setText(stringResourceId);
	}

	/**
	 * Both spinners are shown or hidden together. GONE also removes them from the layout.
	 */
	private void updateHeaderPB(Boolean showProgress) {
		this.mainHeaderPB.setIndeterminate(showProgress);
		if (showProgress){
			this.mainHeaderPB.setVisibility(View.VISIBLE); 
			this.cardViewPB.setVisibility(View.VISIBLE);
		}
		else {
			this.mainHeaderPB.setVisibility(View.GONE);
			this.cardViewPB.setVisibility(View.GONE);
		}
	}

	/**
	 * Retry switches to the progress panel before the download starts. The download is skipped if
	 * no activity is attached.
	 */
	private void retryOnClick(){
		Button button = (Button)this.contentWindow.findViewById(R.id.mt_error_retry_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listFetchMode.equals("mode_search_list")){
					setProgressContainer(R.string.searchingText);
					if (healthInfoActivity != null) {
						healthInfoActivity.downloadSearchList();
					}
				}
				else{
					setProgressContainer(R.string.loadingText);
					if (healthInfoActivity != null) {
						healthInfoActivity.downloadHomeList();
					}
				}
			}
		});
	}

	/**
	 * Builds one card per numeric key in the bundle, in ascending key order. Each card carries
	 * view tags that the click listeners read later.
	 */
	private void updateHealthInfoList(Bundle bundle, String mode){
		LinearLayout rootLL = (LinearLayout) this.contentWindow.findViewById(R.id.health_info_list_container);
		LinearLayout contentLL;
		Bundle contentBundle = new Bundle();
		// Cards are kept only when the old list is the top cached items ("mode_none") and the new
		// one is "mode_home_list". In every other case the count is reset and all cards are
		// removed.
		if ((!listDisplayMode.equals("mode_none")) 
				|| (!mode.equals("mode_home_list"))){
			// start a fresh list, except when the home list replaces the cached cards (duplicates get hidden below)
			current_display_count = 0;
			if (rootLL.getChildCount() > 0) {
				rootLL.removeAllViews();
			}
		}
		// sort the keys numerically, the bundle does not keep them ordered
		TreeSet<Integer> ts = new TreeSet<Integer>();
		// Keys that fail to parse as integers are reported and skipped. Keys that parse to the
		// same integer collapse into one entry of the set.
		for (String key: bundle.keySet()) {
			try{
				ts.add(Utils.getStringtoInteger(key));
			}
			catch(Exception e){
				MTErrorHandler.reportError(TAG, "Could not convert string to int for ordering. string=" + key);
			}
		}
		// New cards are inserted at the top in sorted order. When cached cards are kept, the fresh
		// cards come before them.
		int insertPos = 0;
		for (Iterator<Integer> iterator = ts.iterator(); iterator.hasNext();) { 
			String key = ""+iterator.next();
			// Once the count is past 200, the remaining keys are skipped rather than ending the
			// loop.
			if (current_display_count > 200) {
				//max show 200 items
				continue;
			}
			Bundle itemBundle = bundle.getBundle(key);
			String headerString = itemBundle.getString("title", "").replace("\n", "").replace("\r", "").trim();
			String subheaderString = itemBundle.getString("subheader", "");
			String contentString = itemBundle.getString("hint_text", "");;
			Long numLikes = itemBundle.getLong("num_likes");
			Boolean isLiked = itemBundle.getBoolean("is_liked");
			Boolean isFavorite = itemBundle.getBoolean("is_favorite");
			String svrInfoType = itemBundle.getString("svr_info_type");
			Long svrInfoId = itemBundle.getLong("svr_info_id");
			String youTubeUrl = itemBundle.getString("youtube");

			// A local or still-pending like overrides the server state, and the count moves with
			// it. For example, server not liked with 10 likes plus a local like gives 11 and
			// liked; a null result means no local state.
			Boolean localOrPendingisLiked = healthInfoActivity.getIsLikeLocalOrPending(svrInfoType, svrInfoId);
			if (localOrPendingisLiked != null){
				if (!isLiked.equals(localOrPendingisLiked)) {
					numLikes = numLikes + ((localOrPendingisLiked)?(1):(-1));
				}
				isLiked = localOrPendingisLiked;
			}

			// A local or pending favourite replaces the server flag. The favourite has no count to
			// adjust.
			Boolean localOrPendingisFavorite = healthInfoActivity.getIsFavoriteLocalOrPending(svrInfoType, svrInfoId);
			if (localOrPendingisFavorite != null){
				isFavorite = localOrPendingisFavorite;
			}

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			CardView cardContainer = (CardView) layoutInflater.inflate(R.layout.health_info_item_layout, null);
			// tags set here are read in setShowInfoViewListener, toggleFavoriteIVListener and toggleLikeIVListener
			cardContainer.setTag(R.id.full_info_item_bundle, itemBundle);
			// The tag is prefix, type, colon and id, for example item_card_view_article:42, so the
			// same item always gets the same tag.
			String cardTag = getInfoItemTag(itemBundle.getString("svr_info_type"), itemBundle.getLong("svr_info_id"));
			// hide a card already showing this item
			View oldCardView = rootLL.findViewWithTag(cardTag);
			// findViewWithTag returns only the first match. Retagging the old card to "null" as
			// well as hiding it keeps later lookups from finding it again.
			if (oldCardView != null){
				oldCardView.setTag("null");
				oldCardView.setVisibility(View.GONE);
			}
			cardContainer.setTag(cardTag);

			TextView headerTV = (TextView) cardContainer.findViewById(R.id.health_info_item_header);
			headerTV.setText(headerString);

			TextView subheaderTV = (TextView) cardContainer.findViewById(R.id.health_info_item_subheader);
			// INVISIBLE rather than GONE keeps the subheader's space, so cards keep the same
			// layout.
			if (subheaderString.equals("")){
				subheaderTV.setVisibility(View.INVISIBLE);
			}
			else{
				subheaderTV.setText(subheaderString);
			}
			String videoId = null;
			// A card shows either the HTML hint text or a YouTube thumbnail, never both. The
			// thumbnail is used only when a non-empty video id can be pulled from the link.
			if ((youTubeUrl != null) && (!youTubeUrl.equals(""))){
				videoId = Utils.extractYoutubeVideoId(youTubeUrl);
			}
			if ((videoId == null) || (videoId.equals(""))){
				cardContainer.findViewById(R.id.health_info_item_content_tv).setVisibility(View.VISIBLE);
				cardContainer.findViewById(R.id.health_info_video_container).setVisibility(View.GONE);
				TextView contentTV = (TextView) cardContainer.findViewById(R.id.health_info_item_content_tv);
				contentTV.setText(Html.fromHtml(contentString));
			}
			else {
				cardContainer.findViewById(R.id.health_info_item_content_tv).setVisibility(View.GONE);
				cardContainer.findViewById(R.id.health_info_video_container).setVisibility(View.VISIBLE);
				YouTubeThumbnailView youTubeTV = (YouTubeThumbnailView) cardContainer.findViewById(R.id.health_info_video_thumnailview);
				// The thumbnail view holds its card and video id as tags; onInitializationSuccess
				// and the click listener read them there.
				youTubeTV.setTag(R.id.health_info_list_card_container, cardContainer);
				youTubeTV.initialize("YOUR_YOUTUBE_API_KEY", this);
				youTubeTV.setTag(R.id.video_id, videoId);
				setYouTubeThumnailViewListener(youTubeTV);
				TextView descriptionTV = (TextView) cardContainer.findViewById(R.id.health_info_video_tv);
				descriptionTV.setText(Html.fromHtml(contentString));
			}
			TextView numLikesTV = (TextView) cardContainer.findViewById(R.id.health_info_like_count_tv);
			numLikesTV.setText(Utils.convertCountToGEZDisplayCount(numLikes));

			ImageView likeCB = (ImageView) cardContainer.findViewById(R.id.health_info_like_iv);
			// The like icon carries its own state, ids, count and count view. Its listener updates
			// these tags on each toggle, so it never needs to rebuild the card.
			likeCB.setTag(R.id.svr_info_is_positive, isLiked);
			likeCB.setTag(R.id.svr_info_id, itemBundle.getLong("svr_info_id"));
			likeCB.setTag(R.id.svr_info_type, itemBundle.getString("svr_info_type"));
			likeCB.setTag(R.id.info_item_content_container, cardContainer);
			likeCB.setTag(R.id.info_num_likes, numLikes);
			likeCB.setTag(R.id.info_num_like_tv, numLikesTV);
			toggleLikeIVListener(likeCB);
			if (isLiked) {
				likeCB.setImageResource(R.drawable.ic_action_like_darkgrey_small);
			}
			else{
				likeCB.setImageResource(R.drawable.ic_action_like_lightgrey_small);
			}

			ImageView favCB = (ImageView) cardContainer.findViewById(R.id.health_info_favorite_iv);
			// The favourite icon holds its card so its listener can reach the full item bundle
			// stored on the card.
			favCB.setTag(R.id.svr_info_is_positive, isFavorite);
			favCB.setTag(R.id.svr_info_id, itemBundle.getLong("svr_info_id"));
			favCB.setTag(R.id.svr_info_type, itemBundle.getString("svr_info_type"));
			favCB.setTag(R.id.info_item_content_container, cardContainer);
			toggleFavoriteIVListener(favCB);
			if (isFavorite) {
				favCB.setImageResource(R.drawable.ic_action_star_filled_dark_yellow);
			}
			else {
				favCB.setImageResource(R.drawable.ic_action_star_unfilled_dark);
			}
			rootLL.addView(cardContainer, insertPos++);

			// The content area and the header area both open the article. Each carries the ids and
			// the card whose tag holds the full item bundle.
			contentLL = (LinearLayout) cardContainer.findViewById(R.id.health_info_item_content_container);
			contentLL.setTag(R.id.svr_info_id, itemBundle.getLong("svr_info_id"));
			contentLL.setTag(R.id.svr_info_type, itemBundle.getString("svr_info_type"));
			contentLL.setTag(R.id.info_item_content_container, cardContainer);
			setShowInfoViewListener(contentLL);

			LinearLayout headerLL = (LinearLayout) cardContainer.findViewById(R.id.health_info_item_header_container);
			headerLL.setTag(R.id.svr_info_id, itemBundle.getLong("svr_info_id"));
			headerLL.setTag(R.id.svr_info_type, itemBundle.getString("svr_info_type"));
			headerLL.setTag(R.id.info_item_content_container, cardContainer);
			setShowInfoViewListener(headerLL);

			current_display_count = current_display_count + 1;
		}
		// The list is scrolled back to the top after every rebuild.
		this.listDisplayMode = mode;
		this.scrollView.smoothScrollTo(0, 0);
	}

	private String getInfoItemTag(String svrInfoType, Long svrInfoId){
		return ITEM_LIST_TAG_PREFIX + svrInfoType + ":" + svrInfoId;
	}

	/**
	 * Opens the article through the activity, passing the full bundle stored on the card. An empty
	 * bundle is reported instead of opened.
	 */
	private void setShowInfoViewListener(LinearLayout container) {
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Long svInfoId = (Long)v.getTag(R.id.svr_info_id);
				String svInfoType = (String)v.getTag(R.id.svr_info_type);
				CardView cardView = (CardView)v.getTag(R.id.info_item_content_container);
				if (cardView != null){
					Bundle bundle = (Bundle)cardView.getTag(R.id.full_info_item_bundle);
					if (bundle.size() > 0){
						if (healthInfoActivity != null)
							healthInfoActivity.downloadArticle(svInfoType, svInfoId, bundle);
					}
					else{
						MTErrorHandler.reportError(TAG, "No item bundle found for info item click");
					}
				}
			}
		});
	}

	private void setShowTOCListener() {
		CircleButton circleButton = (CircleButton)this.contentWindow.findViewById(R.id.toc_cb);
		circleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (healthInfoActivity != null) {
					healthInfoActivity.downloadTOCArticle();
				}
			}
		});
	}

	private void setShowLangListener() {
		CircleButton circleButton = (CircleButton)this.contentWindow.findViewById(R.id.settings_lang_cb);
		circleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (healthInfoActivity != null) {
					healthInfoActivity.showSelectLanguageDialog();
				}
			}
		});
	}

	/**
	 * Flips the favourite only if MTInfo accepts the action into its queue. Then the session, the
	 * stored bundle, the icon and the state tag all change together. An error is reported when the
	 * action is not queued or the card is missing.
	 */
	private void toggleFavoriteIVListener(ImageView button){
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean isFav = (Boolean)v.getTag(R.id.svr_info_is_positive);
				Long svInfoId = (Long)v.getTag(R.id.svr_info_id);
				String svInfoType = (String)v.getTag(R.id.svr_info_type);
				CardView cardView = (CardView)v.getTag(R.id.info_item_content_container);
				Boolean setQueue = MTInfo.setInfoItemFavoriteActionQueue(svInfoType, svInfoId, !isFav);
				if (setQueue && (cardView != null)){
					healthInfoActivity.setFavoriteArticlesInSession(svInfoType, svInfoId, !isFav);
					Bundle bundle = (Bundle)cardView.getTag(R.id.full_info_item_bundle);
					if (bundle.size() > 0){
						MTInfo.setInfoItemFavorite(svInfoType, svInfoId, !isFav, bundle);
					}
					else{
						MTErrorHandler.reportError(TAG, "Got empty item_bundle");
					}
				}
				else{
					MTErrorHandler.reportError(TAG, "got null in item container");
				}
				// The icon and state tag change only when the action was queued, so a refused
				// toggle leaves the display unchanged.
				if (setQueue){
					if (isFav){
						((ImageView) v).setImageResource(R.drawable.ic_action_star_unfilled_dark);
						v.setTag(R.id.svr_info_is_positive, false);
					}
					else {
						new BounceInterpolatorAnim(0.09, 40.0).BounceView(v, getActivity());
						((ImageView) v).setImageResource(R.drawable.ic_action_star_filled_dark_yellow);
						v.setTag(R.id.svr_info_is_positive, true);
					}
				}
			}
		});
	}

	/**
	 * The like toggle is also queued through MTInfo first. On success the stored count tag is
	 * adjusted along with the text, so liking and then unliking from 10 shows 11 and then 10
	 * again.
	 */
	private void toggleLikeIVListener(ImageView button){
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean isLike = (Boolean)v.getTag(R.id.svr_info_is_positive);
				Long svInfoId = (Long)v.getTag(R.id.svr_info_id);
				String svInfoType = (String)v.getTag(R.id.svr_info_type);
				Boolean setQueue = MTInfo.setInfoItemLikeActionQueue(svInfoType, svInfoId, !isLike);
				if (setQueue){
					healthInfoActivity.setLikeArticlesInSession(svInfoType, svInfoId, !isLike);
					Long count = (Long)v.getTag(R.id.info_num_likes);
					TextView tv = (TextView)v.getTag(R.id.info_num_like_tv);
					if (isLike){
						((ImageView) v).setImageResource(R.drawable.ic_action_like_lightgrey_small);
						v.setTag(R.id.svr_info_is_positive, false);
						tv.setText(Utils.convertCountToGEZDisplayCount(count - 1L));
						v.setTag(R.id.info_num_likes, count - 1L);
					}
					else{
						new BounceInterpolatorAnim(0.09, 40.0).BounceView(v, getActivity());
						((ImageView) v).setImageResource(R.drawable.ic_action_like_darkgrey_small);
						v.setTag(R.id.svr_info_is_positive, true);
						tv.setText(Utils.convertCountToGEZDisplayCount(count + 1L));
						v.setTag(R.id.info_num_likes, count + 1L);
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// baseActivity is set here, before any result handler that uses it for toasts or tracking
		// can run from this method.
		baseActivity = getActivity();
		current_display_count = 0;
		contentWindow = inflater.inflate(R.layout.health_info_list_fragment, container, false);
		this.mainHeaderTV = (TextView) contentWindow.findViewById(R.id.health_info_list_main_header_tv);
		this.cardViewTV = (TextView) contentWindow.findViewById(R.id.health_info_list_main_header_cardview_tv);
		this.progressTV = (TextView) contentWindow.findViewById(R.id.health_info_progress_tv);
		this.errorTV = (TextView) contentWindow.findViewById(R.id.mt_error_tv);
		this.mainHeaderPB = (ProgressBar) contentWindow.findViewById(R.id.health_info_list_main_header_pb);
		this.cardViewPB = (ProgressBar) contentWindow.findViewById(R.id.health_info_list_main_header_cardview_pb);
		this.contentLL = (LinearLayout) contentWindow.findViewById(R.id.health_info_list_content_container);
		this.progressLL = (LinearLayout) contentWindow.findViewById(R.id.health_info_progress_container);
		this.errorLL = (LinearLayout) contentWindow.findViewById(R.id.mt_error_page_container);
		scrollView = (ScrollView) contentWindow.findViewById(R.id.health_info_list_scrollview_container);
		cardView = (CardView) contentWindow.findViewById(R.id.health_info_list_main_header_cardview);
		mainHeaderFL = (FrameLayout) contentWindow.findViewById(R.id.health_info_list_main_header_container);
		Bundle bundle = MTInfo.getTopCachedInfoItems();
		// Without the hosting activity the fragment cannot get its data, so it removes itself,
		// finishes the activity and opens the login screen.
		if (this.healthInfoActivity == null){
			// without the activity this fragment cannot work, so leave and go back to the login screen
			getFragmentManager().beginTransaction().remove(this).commit();
			baseActivity.finish();
			OnLoginMainActivity.startThisActivity(currentContext);
		}
		else {
			// A null cachedInfoListIsHome means no list result is cached yet. The top cached items
			// are shown at once with a fetching header and spinner, under "mode_none", so the home
			// download can merge into them.
			if (healthInfoActivity.cachedInfoListIsHome == null){
				if (bundle.size() > 0 ) {
					setContentContainer(bundle, getString(MAIN_HEADER_HOME_FETCHING_STRING), true, "mode_none");
				}
				else {
					setProgressContainer(R.string.loadingText);
				}
				if (healthInfoActivity != null) {
					healthInfoActivity.downloadHomeList();
				}
			}
			else {
				// Otherwise the last cached result is drawn again through the usual result
				// handler, as home or search.
				if (healthInfoActivity.cachedInfoListIsHome){
					setHomeListResult(1);
				}
				else {
					setSearchListResult(1);
				}
			}
			
			// Replays a fetch-start that arrived before the views existed, now that progressTV and
			// the headers are bound.
			if (searchInProgress) {
				setListFetchModeStart(listFetchMode, currentSearchQueryString);
				searchInProgress = false;
			}
			
			setShowTOCListener();
			setShowLangListener();
			setScrollViewListener();
			baseActivity.setTitle(HealthInfoActivity.ACTIVITY_TITLE);
		}
		Utils.setGATrackerOnFragEnter(baseActivity, "info_list_fr");	

		return contentWindow;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Switching headers uses two thresholds as a buffer: the compact card header appears past 15dp
	 * of scroll and the main header returns only below 5dp. A scroll between them, such as 10dp,
	 * keeps whichever header is showing.
	 */
	private void setScrollViewListener() {
		intoScrollDp = Utils.dpToPx(currentContext, 15);
		outofScrollDp = Utils.dpToPx(currentContext, 5);
		mainHeaderTV.setVisibility(View.VISIBLE);
		cardView.setVisibility(View.GONE);

		// isScrolled makes each switch happen only once per crossing, not on every scroll event.
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {        

			@Override
			public void onScrollChanged() {
				int scrollY = scrollView.getScrollY(); 
				if ((scrollY > intoScrollDp) && (isScrolled == false)) {
					mainHeaderFL.setVisibility(View.GONE);
					cardView.setVisibility(View.VISIBLE);
					isScrolled = true;
				} else if ((scrollY < outofScrollDp) && (isScrolled == true)) {
					mainHeaderFL.setVisibility(View.VISIBLE);
					cardView.setVisibility(View.GONE);
					isScrolled = false;

				}
			}
		});
	}

	@Override
	public void onInitializationFailure(YouTubeThumbnailView thumbnailView,
			YouTubeInitializationResult initializationResult) {

	}

	/**
	 * When the fragment is not in the foreground, no video is set and the loader is not used.
	 */
	@Override
	public void onInitializationSuccess(YouTubeThumbnailView thumbnailView, final YouTubeThumbnailLoader thumbnailLoader) {
		if (!inForeGround){
			return;
		}
		// The video id comes from the tag set in updateHealthInfoList.
		thumbnailLoader.setVideo((String)thumbnailView.getTag(R.id.video_id));
		thumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener(){
			@Override
			public void onThumbnailError(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
				// Network and internal-error failures are not reported; every error path releases
				// the loader.
				if (!(errorReason.toString().matches("^.*NETWORK.*$")) 
						&& !(errorReason.toString().contains("INTERNAL_ERROR"))){
					MTErrorHandler.reportError(TAG, "Thumbnail failed. error-reason=" + errorReason.toString());
				}
				thumbnailLoader.release();
			}

			@Override
			public void onThumbnailLoaded(YouTubeThumbnailView thumbnailView, String videoId) {
				// The fragment may have left the foreground while the thumbnail loaded; the loader
				// is still released before returning.
				if (!inForeGround){
					thumbnailLoader.release();
					return;
				}
				thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
				// The play overlay is shown only after a thumbnail loads, through the card stored
				// as a tag on the thumbnail view.
				CardView cardContainer = (CardView)thumbnailView.getTag(R.id.health_info_list_card_container);
				if (cardContainer != null){
					ImageView overlay = (ImageView)cardContainer.findViewById(R.id.health_info_video_play_overlay_iv);
					if (overlay != null){
						overlay.setVisibility(View.VISIBLE);
					}
				}
				thumbnailLoader.release();
			}
		});
	}

	/**
	 * Opens the player screen with the video id read from the thumbnail's tag. A failure to start
	 * it is reported and does not crash the fragment.
	 */
	private void setYouTubeThumnailViewListener(YouTubeThumbnailView youTubeTV){
		youTubeTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String videoId = (String) view.getTag(R.id.video_id);
				try{
					Intent intent = new Intent(currentContext, YouTubePlayerActivity.class);
					intent.putExtra("video_id", videoId);
					startActivity(intent);
				}
				catch(Exception e){
					MTErrorHandler.reportError(TAG, "Could not start youtube", e);
				}
			}
		});
	}

}
