/*
 * Hosts the health-info screen inside the navigation-drawer frame, showing a list fragment for
 * home or search results and a view fragment for a single article. onCreate either starts an
 * article download from an incoming action command or shows the home list, first asking for a
 * language when none is saved. Downloads and searches are queued as background work, and their
 * results come back as local broadcasts. The receivers are registered in onResume and unregistered
 * in onPause. The receivers fill the cache bundles, and listFetchMode decides whether a list
 * result is passed on to the list fragment. The action-bar SearchView adds cursor-backed
 * suggestions and a microphone button for voice input.
 */
package com.lanberel.healthpie.healthinfo;

import android.app.Activity;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.BounceInterpolatorAnim;
import com.lanberel.healthpie.model.ClearActionQueueIS;
import com.lanberel.healthpie.model.InfoHomeDownloadIS;
import com.lanberel.healthpie.model.InfoSearchDownloadIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTInfo;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.MeddbNameDbProxy;
import com.lanberel.healthpie.model.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HealthInfoActivity extends MTNavDrawerActivity 
implements MTDialogFragment.OnDataPassFromFragment {
	private static final String TAG = "MTHEALTHINFOACTIVITY";


	// custom events defined for this activity for onDataRecievedFromFragment
	public static final String SHOW_INFO_HOME = "show_info_home";
	/**
	 * Boolean key inside the SHOW_INFO_HOME event data; when true and a list fragment already
	 * exists, the home list is downloaded again.
	 */
	public static final String REFRESH_INFO_HOME = "refresh_info_home";

	// custom action codes defined for this activity
	public static final String ACTION_CMD_VIEW_ARTICLE = "gart";

	// values of last fetch mode
	public static final String MODE_NONE = "mode_none";
	/**
	 * The list receivers hand a result to the list fragment only when listFetchMode equals the
	 * matching mode, so a home result arriving after a search has started still updates the cache
	 * but is not shown.
	 */
	public static final String MODE_HOME_LIST = "mode_home_list";
	public static final String MODE_SEARCH_LIST = "mode_search_list";
	
	/**
	 * Static and not final: onCreate overwrites it with the localized title, so every instance
	 * shares the last value set.
	 */
	public static String ACTIVITY_TITLE = "News and Health Info";

	/**
	 * Keyword used by the no-argument downloadTOCArticle().
	 */
	public static final String GTOC_KEYWORD_A2Z = "a2z"; 

	public static final String GTOC_HOW_ARTICLE = "article";
	public static final String GTOC_HOW_META = "meta";
	
	
	/**
	 * Starts as MODE_NONE; downloadHomeList and downloadSearchList set it, and
	 * showInfoHomeFragment passes it to each new list fragment.
	 */
	public String listFetchMode = MODE_NONE;
	
	/**
	 * Each download replaces the intent kept here; the previous one is simply dropped.
	 */
	private Intent homeListFetchISIntent = null;
	private Intent searchListFetchISIntent = null;
	private Intent downloadInfoISIntent = null;
	
	
	/**
	 * The menu and search fields stay null until onCreateOptionsMenu runs; submitQuery and
	 * loadHistory use searchItem and searchView, so they depend on that having happened first.
	 */
	private Menu menuActionBar = null;
    /**
     * Matched in onActivityResult to pick out the speech-recognition result.
     */
    private final static int VOICE_RECOGNITION_REQUEST_CODE = 1001;
    private MenuItem searchItem = null;
    private SearchView searchView;
	/**
	 * A null reference means this activity instance has not created that fragment; onResume builds
	 * the home list only when both are null.
	 */
	private HealthInfoListFragment healthInfoListFragment = null;
	private HealthInfoViewFragment healthInfoViewFragment = null;
	/**
	 * Last submitted query, sent as the "phrase" extra of a search download.
	 */
	private String currentSearchQueryString = "";
	/**
	 * Set by setDownloadInfoStart and dismissed by setDownloadInfoStop or onStop.
	 */
	private ProgressDialog progressDialog = null;

	// these are used to cache the last fetch results
	public Bundle cachedInfoHomeListBundle = new Bundle();
	public Bundle cachedInfoSearchListBundle = new Bundle();
	// to indicate which cached version is the current version
	public Boolean cachedInfoListIsHome = null;
	/**
	 * Session maps keyed as "type:id"; type X with id 42 gives the key "X:42". Values set here
	 * take precedence over the pending action queue.
	 */
	private HashMap<String, Boolean> likeArticlesInSession = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> favoriteArticlesInSession = new HashMap<String, Boolean>();
	
	/**
	 * True while the language dialog is showing; it keeps onResume from building the list
	 * underneath the dialog and is cleared only when SHOW_INFO_HOME arrives.
	 */
	private Boolean languageSelectionInProgress = false;
	/**
	 * Set when a suggestion is picked, then sent and reset in downloadSearchList so the next typed
	 * query goes out with "0" and an empty type.
	 */
	private boolean presetSuggestionSelected=false;
	private String presetSuggestionType="";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen name and title are assigned before super.onCreate runs, so they are already
		// in place during the superclass setup.
		activityNameInView = "health_info";
		ACTIVITY_TITLE = getString(R.string.health_info_title);
		setTitle(ACTIVITY_TITLE);
		super.onCreate(savedInstanceState);
		// When Utils.isShowActivity returns false for this screen, all setup is skipped; onResume
		// makes the same check.
		if (Utils.isShowActivity(activityNameInView)) {
			boolean calledFromGA = false;
			ActionBar actionBar = getCommonActionBar();
			FrameLayout fl = (FrameLayout) findViewById(R.id.mt_content_frame);
			LayoutInflater mtInflator = this.getLayoutInflater();
			// The inflated layout holds health_info_activity_container, which every fragment
			// transaction in this class targets.
			fl.addView(mtInflator.inflate(R.layout.health_info_activity, null, false));
			// set the menu to show on the action bar
			super.setmActionBarMenuRes(R.menu.activity_health_info_menu);
			// just enable the title bar for activity action button menu
			super.setmActionBarTitleEnabled();

			// Rebuilds the options menu now that the menu resource is set, so onCreateOptionsMenu
			// can find the search item.
			invalidateOptionsMenu(); 

			// For the article command, the action data is parsed into a meta bundle and the
			// article is fetched directly. The language check and the list are skipped here, but
			// onResume still adds the home list, because both fragment fields stay null until the
			// article result arrives.
			if (actionCmd_arg.equals(ACTION_CMD_VIEW_ARTICLE)) {
				Bundle infoMetaBundle = MTInfo.getInfoMetaBundleFromJson(actionData_arg);
				if (infoMetaBundle != null && infoMetaBundle.size() != 0) {
					MTGcm.commonGCMNotifOnAction(this.getIntent(), activityNameInView);

					calledFromGA = true;
					downloadArticle(infoMetaBundle.getString("svr_info_type"),
							infoMetaBundle.getLong("svr_info_id"),
							infoMetaBundle);

					//write Google analytics 
					Utils.setGATrackerOnButtonPress(currentActivity,
							"info_gart");				
				} else {
					// something went wrong.. so report to server
					MTErrorHandler.reportError(TAG, "could not read action_data=" + actionData_arg);
				}	
			} 
			
			// A null or empty saved language opens the dialog, and the list is deferred until the
			// dialog sends SHOW_INFO_HOME.
			if (!calledFromGA) {
				String selectedInfoLang = MTSettings.getSavedInfoPreferredLanguage();
				if (selectedInfoLang == null || selectedInfoLang.equals("")) {
					showSelectLanguageDialog();
					languageSelectionInProgress = true;
				}
				else {				
					showInfoHomeFragment();
				}
			}
			createActionBarCustomView(actionBar);
		}
	}

	private void createActionBarCustomView(ActionBar actionBar) {
		actionBar.setDisplayUseLogoEnabled(false);
	}



	/**
	 * Only SHOW_INFO_HOME is handled; other event names are ignored. With no list fragment yet,
	 * the container is cleared and the home list added; otherwise only the REFRESH_INFO_HOME flag
	 * is read, so eventData must be non-null in that branch.
	 */
	@Override
	public void onDataRecievedFromFragment (String eventname, Bundle eventData) {
		if (eventname.equals(SHOW_INFO_HOME)) {
			if (healthInfoListFragment == null) {
				removeAllFragments();
				showInfoHomeFragment();
			} else {
				boolean refreshInfoHome = eventData.getBoolean(REFRESH_INFO_HOME, false);
				if (refreshInfoHome) downloadHomeList();
			}
			languageSelectionInProgress = false;
		}
	}

	/**
	 * Removes the list and view fragments by tag, plus the fragment whose tag equals the top
	 * back-stack entry's name; this works because both fragments are pushed with identical tag and
	 * back-stack names. Each removal is its own commit, nothing runs while finishing, and the
	 * fragment fields are left unchanged.
	 */
	private void removeAllFragments() {
		if (!isFinishing()) {
			Fragment fragment1 = getFragmentManager().findFragmentByTag("healthInfoListFragment");
			Fragment fragment2 = getFragmentManager().findFragmentByTag("healthInfoViewFragment");
			if (fragment1 != null) {
				getFragmentManager().beginTransaction().remove(fragment1).commit();
			}
			if (fragment2 != null) {
				getFragmentManager().beginTransaction().remove(fragment2).commit();
			}
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				String backentryName = getFragmentManager().
						getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1).getName();
				Fragment lastentryFragment = getFragmentManager().findFragmentByTag(backentryName);
				if (lastentryFragment != null) getFragmentManager().beginTransaction().remove(lastentryFragment).commit();
			}
		}
	}

	/**
	 * The toc flag only picks the spinner message: the TOC text for TOC downloads, the article
	 * text otherwise.
	 */
	public void setDownloadInfoStart(boolean toc) {
		if (toc == true)
			progressDialog = Utils.showProgressDialog(this, "", 
					R.string.pdlg_fetch_toc_article);
		else
			progressDialog = Utils.showProgressDialog(this, "", 
					R.string.pdlg_fetch_article);

	}

	/**
	 * Status 1 only dismisses the spinner; -1 shows the no-network dialog, and any other value,
	 * for example 0, shows the generic no-full-text dialog.
	 */
	public void setDownloadInfoStop(Integer requestStatus) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (!requestStatus.equals(1)) {
			if (requestStatus.equals(-1)) 
				Utils.showInfoDialog(R.string.dlg_title_no_net,
						R.string.no_internet_error_loading_string, "no_data", this);
			else // otherwise show a generic error
				Utils.showInfoDialog(R.string.errorText,
						R.string.no_article_full_text_available, "no_data", this);			
		}
	}

	public void setLikeArticlesInSession(String svr_info_type, Long svr_info_id, Boolean likeFlag) {
		likeArticlesInSession.put(svr_info_type + ":" + svr_info_id, likeFlag);
	}

	private Boolean getLikeArticlesInSession(String svr_info_type, Long svr_info_id) {
		String keyString = svr_info_type + ":" + svr_info_id;
		if (likeArticlesInSession.containsKey(keyString)) {		
			return likeArticlesInSession.get(keyString);
		} else return null;
	}
	
	/**
	 * Resolution order: a non-null session value wins, otherwise the pending action-queue value is
	 * used. A session value of false beats a queued true, and a key that is absent or holds null
	 * falls back to the queue.
	 */
	public Boolean getIsLikeLocalOrPending(String svr_info_type, Long svr_info_id) {
		Boolean likeFlag = MTInfo.isLikePendingInActionQueue(svr_info_type, svr_info_id);
		if (likeFlag == null) likeFlag = null; //could be false or null
		Boolean likeFlagFromSession = getLikeArticlesInSession(svr_info_type, svr_info_id);
		if (likeFlagFromSession == null) likeFlagFromSession = likeFlag; //use the db values if none in SESSION
		return likeFlagFromSession;
	}


	public void setFavoriteArticlesInSession(String svr_info_type, Long svr_info_id, Boolean favoriteFlag) {
		favoriteArticlesInSession.put(svr_info_type + ":" + svr_info_id, favoriteFlag);
	}

	private Boolean getFavoriteArticlesInSession(String svr_info_type, Long svr_info_id) {
		String keyString = svr_info_type + ":" + svr_info_id;
		if (favoriteArticlesInSession.containsKey(keyString)) {
			return favoriteArticlesInSession.get(keyString);
		} else return null;
	}
	
	/**
	 * Same resolution as the like flag: a session value first, then the pending favorite in the
	 * action queue.
	 */
	public Boolean getIsFavoriteLocalOrPending(String svr_info_type, Long svr_info_id) {
		Boolean favoriteFlag = MTInfo.isFavoritePendingInActionQueue(svr_info_type, svr_info_id);
		if (favoriteFlag == null) favoriteFlag = null; //could be false or null
		Boolean favoriteFlagFromSession = getFavoriteArticlesInSession(svr_info_type, svr_info_id);
		if (favoriteFlagFromSession == null) favoriteFlagFromSession = favoriteFlag; //use the db values if none in SESSION
		return favoriteFlagFromSession;
	}

	/**
	 * Queues the home-list work with the preferred language under "extra_param"; the result
	 * returns through the infohomelist broadcast. The mode is then set to home and the list
	 * fragment is told that a fetch has started.
	 */
	public void downloadHomeList() {
		homeListFetchISIntent = new Intent (currentContext, InfoHomeDownloadIS.class);

		// Put the action data as custom bundle extra.
		Bundle extraData = new Bundle();
		extraData.putString("lang", MTSettings.getInfoPreferredLanguage(this));
		homeListFetchISIntent.putExtra("extra_param", extraData);

		InfoHomeDownloadIS.enqueueWork(currentContext, homeListFetchISIntent);

		listFetchMode = MODE_HOME_LIST;
		// set the global fetch mode to decide what to do with results of home list
		if (healthInfoListFragment != null)
			healthInfoListFragment.setListFetchModeStart(listFetchMode, "");
	}


	/**
	 * Packs the phrase, language, preset flag ("1" after a suggestion pick, otherwise "0") and the
	 * suggestion type into "extra_param". The result comes back through the infosearchlist
	 * broadcast.
	 */
	public void downloadSearchList() {
		searchListFetchISIntent = new Intent (currentContext, InfoSearchDownloadIS.class);

		// Put the action data as custom bundle extra.
		Bundle extraData = new Bundle();
		extraData.putString("phrase", currentSearchQueryString);
		extraData.putString("lang", MTSettings.getInfoPreferredLanguage(this));
		extraData.putString("pre", presetSuggestionSelected?"1":"0");

		extraData.putString("type", presetSuggestionType);

		searchListFetchISIntent.putExtra("extra_param", extraData);

		//reset in case was set and was reused
		presetSuggestionSelected=false;
		presetSuggestionType="";
		InfoSearchDownloadIS.enqueueWork(currentContext, searchListFetchISIntent);

        listFetchMode = MODE_SEARCH_LIST;
		// set the global fetch mode to decide what to do with results of search list
		if (healthInfoListFragment != null)
			healthInfoListFragment.setListFetchModeStart(listFetchMode, currentSearchQueryString);
	}

	// type and id are not used; the article is fetched in the preferred info language
	public void downloadArticle(String svr_info_type, Long svr_info_id, Bundle metaBundle) {
	 	String selectedInfoLang = MTSettings.getInfoPreferredLanguage(this);
		downloadArticle(selectedInfoLang, metaBundle);
	}

	/**
	 * The helper starts the article work and returns its intent; the spinner stays up until the
	 * infoarticlefetch broadcast calls setDownloadInfoStop.
	 */
	public void downloadArticle(String selectedInfoLang, Bundle metaBundle) {
		downloadInfoISIntent = Utils.startDownloadArticleIS(currentContext, metaBundle, selectedInfoLang);

		setDownloadInfoStart(false);			 	
	}
	
	// used to download a TOC article associated with an a2z keyword
	public void downloadTOCArticle() {
		downloadTOCArticle(GTOC_KEYWORD_A2Z, MTSettings.getInfoPreferredLanguage(this));
	}
	
	/**
	 * Same path as an article download, but with the TOC spinner message.
	 */
	public void downloadTOCArticle(String keyword, String selectedInfoLang) {
		downloadInfoISIntent = Utils.startDownloadTOCArticleIS(currentContext, keyword, selectedInfoLang);

		setDownloadInfoStart(true);			 	
	}
	
	/**
	 * The status defaults to 0 when missing. The cache is kept unless the status is 1 and the log
	 * is non-empty, while the list fragment receives every status, failures included, as long as
	 * home is still the active mode.
	 */
	private BroadcastReceiver onInfoHomeFetchMessageReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle svcCallLog = intent.getBundleExtra("request_log");
			// action log included the results
			int requestStatus = intent.getIntExtra("request_status", 0);
			Log.d(TAG,"Got msg from home fetch");


			if (requestStatus == 1 && svcCallLog.size() > 0) {
				// now save the results in cache also
				cachedInfoHomeListBundle = svcCallLog;
				if (listFetchMode.equals(MODE_HOME_LIST)) {
					cachedInfoListIsHome = true;
				}
			}

			if (listFetchMode.equals(MODE_HOME_LIST) && 
					healthInfoListFragment != null)
				healthInfoListFragment.setHomeListResult(requestStatus);

		}
	};

	private BroadcastReceiver onInfoSearchFetchMessageReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle svcCallLog = intent.getBundleExtra("request_log");
			// action log included the results
			int requestStatus = intent.getIntExtra("request_status", 0);
			Log.d(TAG, "Got msg from search fetch");

			// Any status-1 result, even an empty one, replaces the search cache (so the list shows
			// its no-results text); a failed one keeps it. cachedInfoListIsHome flips to false only
			// while search is the active mode.
			if (requestStatus == 1) {
				// now save the results in cache also
				cachedInfoSearchListBundle = svcCallLog;
				if (listFetchMode.equals(MODE_SEARCH_LIST)) {
					cachedInfoListIsHome = false;
				}
			}
			// The fragment is told the status even on failure, so it can end its in-progress
			// state.
			if (listFetchMode.equals(MODE_SEARCH_LIST) && 
					healthInfoListFragment != null)
				healthInfoListFragment.setSearchListResult(requestStatus);

		}
	};

	/**
	 * Success needs status 1 and a non-empty fact bundle. The view fragment then replaces the list
	 * in the container and is pushed on the back stack, so Back returns to the list. On failure,
	 * -1 is passed through and every other status becomes 0, which shows the generic dialog.
	 */
	private BroadcastReceiver onInfoArticleFetchMessageReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// action log included the results
			Bundle svcCallLog = intent.getBundleExtra("request_log");
			Integer requestStatus = intent.getIntExtra("request_status", 0);

			Bundle infoFactBundle = svcCallLog.getBundle("info_fact_bundle");
			Bundle svrInfoItemBundle = svcCallLog.getBundle("svr_info_item_bundle");
			Boolean isToc = svcCallLog.getBoolean("article_type_toc", false);
			Log.d(TAG,"Got msg from info artcile fetch");

			if (requestStatus.equals(1) && infoFactBundle.size() > 0) {
				// replace the list fragment with the view fragment with the article
				if (isFinishing()) return;
				setDownloadInfoStop(requestStatus);
				Bundle viewPassBundle = new Bundle();
				viewPassBundle.putBundle("svr_info_item_bundle", svrInfoItemBundle);
				viewPassBundle.putBundle("info_fact_bundle", infoFactBundle);
				viewPassBundle.putBoolean("is_toc", isToc);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				healthInfoViewFragment = new HealthInfoViewFragment();
				healthInfoViewFragment.setArguments(viewPassBundle);
				healthInfoViewFragment.setInputs(HealthInfoActivity.this);
				// The tag and the back-stack name are the same string, which lets
				// removeAllFragments find this fragment from the top back-stack entry.
				transaction.replace(R.id.health_info_activity_container, healthInfoViewFragment, "healthInfoViewFragment");
				transaction.addToBackStack("healthInfoViewFragment");
				transaction.commit();
			} else {
				if (requestStatus.equals(-1)) {
					setDownloadInfoStop(requestStatus);
				} else {
					setDownloadInfoStop(0);
				}				
			}
		}
	};

	/**
	 * Each filter pairs a broadcast action with the default category. This runs on every resume
	 * and onPause unregisters all three, so results that arrive while paused never reach this
	 * activity.
	 */
	private void registerBroadcastReceiverListener() {
		// Register for local broadcast messages from the service and set the listener
		IntentFilter homeFilter = new IntentFilter("com.lanberel.healthpie.broadcast.infohomelist");
		homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).
		registerReceiver((onInfoHomeFetchMessageReceiver), homeFilter);

		IntentFilter searchFilter = new IntentFilter("com.lanberel.healthpie.broadcast.infosearchlist");
		searchFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).
		registerReceiver((onInfoSearchFetchMessageReceiver), searchFilter);

		IntentFilter articleFilter = new IntentFilter("com.lanberel.healthpie.broadcast.infoarticlefetch");
		articleFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).
		registerReceiver((onInfoArticleFetchMessageReceiver), articleFilter);
	}

	/**
	 * Adds rather than replaces and pushes onto the back stack; the field always points to the
	 * newest list fragment, which gets the current fetch mode.
	 */
	private void showInfoHomeFragment() {
		if (!isFinishing()) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			healthInfoListFragment = new HealthInfoListFragment();
			healthInfoListFragment.setInputs(this, listFetchMode);
			transaction.add(R.id.health_info_activity_container, healthInfoListFragment, "healthInfoListFragment");
			transaction.addToBackStack("healthInfoListFragment");
			transaction.commit();
		}
	}

	/**
	 * Added without a container view under the tag select_lang_dlg; "lang_type" set to "info" is
	 * its only argument.
	 */
	public void showSelectLanguageDialog() {
		SelectLanguageDialog fragment = new SelectLanguageDialog();
		Bundle bundle = new Bundle();
		bundle.putString("lang_type", "info");
		fragment.setArguments(bundle);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(fragment, "select_lang_dlg");
		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Utils.isShowActivity(activityNameInView)) {
			// only show the home list when no fragment exists yet and no language selection is pending
			if (healthInfoListFragment == null && healthInfoViewFragment == null) {
				if (!languageSelectionInProgress) {
					removeAllFragments();
					showInfoHomeFragment();
				}
			} else {
				// re-attach this activity to the existing fragment
				if (healthInfoListFragment != null)
					healthInfoListFragment.setHealthInfoActivity(this);
				else if (healthInfoViewFragment != null)
					healthInfoViewFragment.setInputs(this);
			}
		}
		
		// Registered on every resume so the pairing with onPause stays balanced.
		registerBroadcastReceiverListener();

	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).
		unregisterReceiver(onInfoHomeFetchMessageReceiver);
		LocalBroadcastManager.getInstance(this).
		unregisterReceiver(onInfoSearchFetchMessageReceiver);
		LocalBroadcastManager.getInstance(this).
		unregisterReceiver(onInfoArticleFetchMessageReceiver);

		// After the receivers are removed, action-queue clearing work is queued with the pause
		// trigger.
		Intent clearJobQisIntent = new Intent (currentContext, ClearActionQueueIS.class);
		clearJobQisIntent.putExtra("trigger_event", MTAppLiveSingleton.ACTION_EVENTS.ON_INFO_ACTIVITY_PAUSE);
		ClearActionQueueIS.enqueueWork(currentContext, clearJobQisIntent);

	}


	@Override
	protected void onStop() {
		// Receivers are gone after onPause, so an article result that arrives later never
		// dismisses the spinner; this dismissal covers that case.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		super.onStop();

		Intent clearJobQisIntent = new Intent (currentContext, ClearActionQueueIS.class);
		// Same clearing work as in onPause, tagged with the stop trigger.
		clearJobQisIntent.putExtra("trigger_event", MTAppLiveSingleton.ACTION_EVENTS.ON_INFO_ACTIVITY_STOP);
		ClearActionQueueIS.enqueueWork(currentContext, clearJobQisIntent);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {  
        super.onCreateOptionsMenu(menu);
        
        menuActionBar = menu;
		// Everything below depends on the search item being in the menu; without it, only the menu
		// reference is stored.
		searchItem = menuActionBar.findItem(R.id.health_info_search_menu);

        if (searchItem != null) {

        searchView = (SearchView) searchItem.getActionView();

        
       SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager && null != searchView) {
        	
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }


        ActionBar actionBar = getCommonActionBar();

        // The mic button is two-thirds of the action-bar height on each side; a 96 px bar gives 64
        // by 64. It is added into the SearchView's first child layout, which is centered with 30
        // px of right padding.
        ActionBar.LayoutParams layoutParams = 
                new ActionBar.LayoutParams(actionBar.getHeight()*2/3, actionBar.getHeight()*2/3);
        final ImageView btnmic = new ImageView(this);
            btnmic.setImageResource(getResources().getIdentifier("ic_action_av_mic_light", "drawable", getPackageName()));
                ((LinearLayout)searchView.getChildAt(0)).addView(btnmic,layoutParams); 
                ((LinearLayout)searchView.getChildAt(0)).setGravity(Gravity.CENTER);
                ((LinearLayout)searchView.getChildAt(0)).setPadding(0,0,30,0);

                btnmic.setOnClickListener(new View.OnClickListener() 
                {
                            @Override
                            public void onClick(View v) {
                            	// Plays a bounce on the button, then starts speech input.
                            	new BounceInterpolatorAnim(0.1, 40.0).BounceView(btnmic, getApplicationContext());
                                v_Rec();
                            }
                });
                
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String newText)
					{
						// Every keystroke reloads suggestions from the database.
						loadHistory(newText);
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query)
					{
						Log.v("SEARCH", "submitted query "+query);
						submitQuery(query);
						// Returning false lets the SearchView also run its own submit handling
						// after submitQuery.
						return false;
					}
				});

        }
		return true;
	}

    /**
     * Start the voice recognition activity.
     */
    private void v_Rec()
    {
       // Asks for speech with the web-search model and a "Speak" prompt; the answer returns to
       // onActivityResult under request code 1001.
       Intent intentActionRecognizeSpeech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intentActionRecognizeSpeech.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
            getClass().getPackage().getName());

        intentActionRecognizeSpeech.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak");
        intentActionRecognizeSpeech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, 
        RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH );
        startActivityForResult(intentActionRecognizeSpeech, VOICE_RECOGNITION_REQUEST_CODE);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
          if (requestCode == VOICE_RECOGNITION_REQUEST_CODE )
          {
                if (resultCode == Activity.RESULT_OK)
                {
                    // Only the first recognized phrase is used. It is written into the
                    // SearchView's own text field, found by the identifier search_src_text, which
                    // changes the query text without submitting it.
                    ArrayList<String> thingsYouSaid= data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (!thingsYouSaid.isEmpty())
                    {
                          try
                          {
                        	  int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                        	  EditText searchPlate = (EditText) searchView.findViewById(searchPlateId);
                                searchPlate.setText(thingsYouSaid.get(0).toString());
                          }
                          catch (Exception ex)
                          {
                                showToastMessage("Audio Error\ntry again");

                          }
                    } //thingsYouSaid.isEmpty 
                }
                  
             else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR)
             {
                    showToastMessage("Audio Error");
             }
             else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR)
             {
                    showToastMessage("Client Error");
             }
             else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR)
             {
                    showToastMessage("Network Error");
             }
             else if (resultCode == RecognizerIntent.RESULT_NO_MATCH)
             {
                    showToastMessage("No Match");
             }
             else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR)
             {
                    showToastMessage("Server Error");
             }
          } //requestCode == VOICE_RECOGNITION_REQUEST_CODE

          // Passed on to the superclass for every request code.
          super.onActivityResult(requestCode, resultCode, data);
	}
	
	void showToastMessage(String message) {

		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An empty or null query only shows a toast. Otherwise the query is stored, a foreground
	 * article view is popped so the list underneath receives the result, and the search is queued.
	 * Both paths collapse the search view and record the analytics event.
	 */
	private void submitQuery(String query) {
		if (query == null || query.equals("")) {
			Toast.makeText(currentContext, 
					R.string.tst_no_text_for_search, Toast.LENGTH_SHORT)
			.show();
		} else {
			currentSearchQueryString = query;
			// pop back to the list fragment if the article view is in foreground
			if (healthInfoViewFragment != null && healthInfoViewFragment.inForeGround()) {
				getFragmentManager().popBackStack();
				getFragmentManager().beginTransaction().commit();
			}

			if (healthInfoListFragment != null)
				healthInfoListFragment.setSearchInProgress();
			downloadSearchList();
		}
		
		searchItem.collapseActionView();
		
		//write Google analytics 
		Utils.setGATrackerOnButtonPress(currentActivity,
				"info_search");
	}
	
	
	
	/**
	 * Copies the NAME and SVR_TYPE columns into two parallel lists in cursor order, so a
	 * suggestion position indexes both; position 2 gives items.get(2) and items_type.get(2).
	 */
	private void loadHistory(String query) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //for search suggestions

			Cursor cursor = MeddbNameDbProxy.getInfoSearchCursor(query);

			
			final List<String> items = new ArrayList<String>();
			final List<String> items_type = new ArrayList<String>();
			
			while (cursor.moveToNext()) {
				items.add(cursor.getString(cursor.getColumnIndexOrThrow("NAME")));
				items_type.add(cursor.getString(cursor.getColumnIndexOrThrow("SVR_TYPE")));
			}
			// The copy loop leaves the cursor past its last row; rewinding gives the adapter a
			// cursor back at its first row.
			cursor.moveToFirst();

			final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
			// Searchable info is set again on each reload, before a new adapter replaces the old
			// one.
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

				
			searchView.setSuggestionsAdapter(new SearchCursorAdapter(this, cursor, items));
			
			searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

				// setQuery with submit true goes through onQueryTextSubmit and submitQuery, so
				// downloadSearchList sends "pre" as "1" together with this suggestion's type.
				@Override
				public boolean onSuggestionClick(int position) {
					presetSuggestionSelected=true;
					presetSuggestionType=items_type.get(position);
					searchView.setQuery(items.get(position), true);

					return true;
				}

				@Override
				public boolean onSuggestionSelect(int position) {

					presetSuggestionSelected=true;
					presetSuggestionType=items_type.get(position);

					searchView.setQuery(items.get(position), true);

					return true;
				}
			});
		}
	}



}
