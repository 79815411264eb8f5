/*
 * Drives the Health info screen through Robolectric against the test server, with one test per
 * user journey and each test signing in its own user first. The static helpers open the screen
 * from the same intent the main menu uses and read what it shows: visible card titles, TextView
 * texts, and the HTML last loaded into the article WebView. They also read back the form of the
 * last request the app sent to a server path. Work the screen enqueues runs only when a test calls
 * Host.runJobs, so every step that needs fetched data is followed by that call, while Host.idleFor
 * just lets the main looper settle after UI steps. offline changes a static base URL shared by
 * every screen, so a test that turns it on must turn it off before expecting server data.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lanberel.healthpie.healthinfo.HealthInfoActivity;
import com.lanberel.healthpie.healthinfo.YouTubePlayerActivity;
import com.lanberel.healthpie.model.InfoNNewsDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTInfo;
import com.lanberel.healthpie.model.MTKeyValuePreferences;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.MeddbNameDbProxy;
import com.lanberel.healthpie.model.greenadogen.MeddbName;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Health info as a signed-in user meets it: the home list, search, articles, likes and favourites, language, videos. */
public class HealthInfoTest extends ServerTest {

    /**
     * Home titles in English in display order; tests compare whole lists, so both order and count
     * matter.
     */
    static final List<String> HOME = Arrays.asList("Managing diabetes: a short video", "Dengue", "Malaria");

    /** Opens Health info as the main menu's tile does. */
    static ActivityController<HealthInfoActivity> start() throws Exception {
        // setup() runs create, start and resume, and the short idle afterwards lets posted UI work
        // such as the language dialog appear. It does not run enqueued jobs, so callers must call
        // Host.runJobs before reading server data.
        ActivityController<HealthInfoActivity> controller = Robolectric.buildActivity(HealthInfoActivity.class,
                MTGcm.getActivityIntentFreshOpen(RuntimeEnvironment.getApplication(), "health_info")).setup();
        Host.idleFor(100);
        return controller;
    }

    /**
     * Same as start, for tests that never need to pause or finish the screen through its
     * controller.
     */
    static HealthInfoActivity open() throws Exception {
        return start().get();
    }

    /** Picks a row of the language dialog and presses SET. */
    static void pickLanguage(HealthInfoActivity activity, int row) throws Exception {
        // The cast and calls are unchecked, so calling this when no fragment tagged
        // select_lang_dlg exists fails with a NullPointerException on getDialog.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("select_lang_dlg")).getDialog();
        ListView list = dialog.findViewById(R.id.info_lang_select_listview);
        // A null view still selects the row by position; h1 expects row 0 to save eng and h5
        // expects row 1 to save hin.
        list.performItemClick(null, row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
    }

    /** Titles of the cards shown, top first. */
    static List<String> titles(Activity activity) {
        ViewGroup cards = activity.findViewById(R.id.health_info_list_container);
        List<String> titles = new ArrayList<>();
        // A missing container gives an empty list rather than an exception; hidden cards are
        // skipped so only what the user sees is compared.
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (card.getVisibility() == View.VISIBLE) {
                titles.add(((TextView) card.findViewById(R.id.health_info_item_header)).getText().toString());
            }
        }
        return titles;
    }

    /** The card shown for a title. */
    static View card(Activity activity, String title) {
        ViewGroup cards = activity.findViewById(R.id.health_info_list_container);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (card.getVisibility() == View.VISIBLE
                    && ((TextView) card.findViewById(R.id.health_info_item_header)).getText().toString().equals(title)) return card;
        }
        // The failure message lists the visible titles, so a mismatch shows what the screen
        // actually held.
        throw new AssertionError("no card " + title + " in " + titles(activity));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first view of a class in the tree. */
    static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first and pre-order: the view itself is checked before its children, the first
        // match in child order wins, and null means nothing matched.
        if (cls.isInstance(view)) return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    /** The page shown in the article view. */
    static String page(Activity activity) {
        // Reads the HTML most recently passed to loadDataWithBaseURL, so it reflects the last
        // article or contents page rendered.
        return shadowOf((WebView) activity.findViewById(R.id.health_info_view_webview)).getLastLoadDataWithBaseURL().data;
    }

    /** The form of the last request the app made to a path. */
    static Map<String, String> last(String path) {
        List<Map<String, String>> all = server.requests(path);
        // Takes the last element, so this throws IndexOutOfBoundsException if the app never called
        // that path; each map holds one request's form fields.
        return all.get(all.size() - 1);
    }

    /** Takes the device off the network (and the server out of reach), or back on. */
    static void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off) {
            // A null active network is what ConnectivityManager reports with no connection. The
            // base URL is also pointed where nothing listens, so any request that still goes out
            // fails instead of reaching the server.
            shadowOf(cm).setActiveNetworkInfo(null);
            MTAppLiveSingleton.MT_BASE_URL = "http://127.0.0.1:1/pie/hpapp1";
        } else {
            shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
            // Restoring the shared static URL is what lets the next request from any screen reach
            // the server again.
            MTAppLiveSingleton.MT_BASE_URL = server.baseUrl();
        }
    }

    @Test
    public void h1BrowseTheHomeList() throws Exception {
        String uuid = signedInUser("h1@example.com");
        // Marks article 16 (High blood pressure in the contents page) as a favourite on the server
        // before the screen opens.
        post("/info/fave", "type", "df", "id", "16", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword());
        // no info language saved (one is saved with the app language only when none is)
        MTKeyValuePreferences.saveSettingPreferenceString(RuntimeEnvironment.getApplication(), MTSettings.HEALTH_INFO_PREFERRED_LANGUAGE, "");

        // first visit, offline: the language is asked first, then the error page; its retry loads the list
        offline(true);
        // With no saved info language, the screen asks for one before loading anything.
        HealthInfoActivity activity = open();
        pickLanguage(activity, 0);
        // The choice is saved as soon as SET is pressed, before any background work runs.
        assertEquals("eng", MTSettings.getSavedInfoPreferredLanguage());
        Host.runJobs();
        // The offline fetch fails and the error page replaces the list, showing the no-internet
        // text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mt_error_page_container).getVisibility());
        assertEquals(activity.getString(R.string.no_internet_error_loading_string), text(activity, R.id.mt_error_tv));
        // Retrying while still offline keeps the error page showing.
        activity.findViewById(R.id.mt_error_retry_button).performClick();
        Host.runJobs();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mt_error_page_container).getVisibility());
        offline(false);
        activity.findViewById(R.id.mt_error_retry_button).performClick();
        Host.runJobs();
        // The favourite is not one of the home articles, so it shows as a fourth card after the
        // three home cards.
        List<String> homeAndFavourite = new ArrayList<>(HOME);
        homeAndFavourite.add("High blood pressure");
        assertEquals(homeAndFavourite, titles(activity));
        // The home request carries the language picked in the dialog.
        assertEquals("eng", last("/info/home").get("lang"));

        // next visit: the favourite cached from the last list at once, then the fresh list
        activity.finish();
        Host.runJobs();
        activity = open();
        // Before any job runs, only the favourite from the cached list shows and the header says
        // it is fetching.
        assertEquals(Arrays.asList("High blood pressure"), titles(activity));
        assertEquals(activity.getString(R.string.fetchingdotdotText), text(activity, R.id.health_info_list_main_header_tv));
        Host.runJobs();
        // After the jobs run, the fresh home list plus the favourite replaces it and the header
        // changes to the news title.
        assertEquals(homeAndFavourite, titles(activity));
        assertEquals(activity.getString(R.string.info_news_and_articles), text(activity, R.id.health_info_list_main_header_tv));
    }

    @Test
    public void h2SearchByTextWithSuggestionsAndVoice() throws Exception {
        signedInUser("h2@example.com");
        // a disease keyword of the medicine-name list, as MeddbNameListDownloadIS seeds it
        MeddbNameDbProxy.insertOrReplace(new MeddbName(null, "dengue fever", "dkey", 7L, true, ""));
        HealthInfoActivity activity = open();
        Host.runJobs();
        // The first SearchView anywhere in the window's view tree.
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);

        // Submit false only types the text, which filters the suggestions; "deng" matches the
        // seeded name.
        search.setQuery("deng", false);
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        assertEquals(1, suggestions.getCount());
        View row = suggestions.getView(0, null, search);
        assertEquals("dengue fever", text(row, android.R.id.text1));
        // The SearchView's text box has a framework id, looked up by name at run time.
        AutoCompleteTextView box = search.findViewById(activity.getResources().getIdentifier("android:id/search_src_text", null, null));
        // Calling the box's item listener takes the same path as tapping the first suggestion.
        box.getOnItemClickListener().onItemClick(null, row, 0, 0);
        Host.runJobs();
        assertEquals(Arrays.asList("Dengue"), titles(activity));
        // The header joins the hit count, a label and the phrase in quotes, here 1 and "dengue
        // fever".
        assertEquals("1 " + activity.getString(R.string.info_list_header_search_result) + " \"dengue fever\"",
                text(activity, R.id.health_info_list_main_header_tv));
        Map<String, String> asked = last("/info/search");
        // A picked suggestion is sent with pre=1, its key as type, and the saved language.
        assertEquals(Arrays.asList("dengue fever", "1", "dkey", "eng"), Arrays.asList(asked.get("phrase"), asked.get("pre"), asked.get("type"), asked.get("lang")));

        // Submitted typed text is sent with pre=0; the server matches "mosquito" in two articles.
        search.setQuery("mosquito", true);
        Host.runJobs();
        assertEquals(Arrays.asList("Dengue", "Malaria"), titles(activity));
        assertEquals("0", last("/info/search").get("pre"));
        // a search that finds nothing says so, not the earlier count
        search.setQuery("zika", true);
        Host.runJobs();
        // With no hits, the header shows the no-search label and the phrase without a count.
        assertEquals(activity.getString(R.string.info_list_header_no_search) + " \"zika\"", text(activity, R.id.health_info_list_main_header_tv));

        // the mic asks the recognizer, and what it heard goes into the search box
        ViewGroup plate = (ViewGroup) search.getChildAt(0);
        // The voice button is the last child of the SearchView's first child layout; clicking it
        // starts the recognizer for a result.
        plate.getChildAt(plate.getChildCount() - 1).performClick();
        Intent asr = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asr.getAction());
        // Of several results returned, only the first goes into the search box.
        shadowOf(activity).receiveResult(asr, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("malaria", "maleria"))));
        assertEquals("malaria", search.getQuery().toString());
    }

    @Test
    public void h3ReadAnArticleFollowALinkAndOpenTheContents() throws Exception {
        signedInUser("h3@example.com");
        HealthInfoActivity activity = open();
        Host.runJobs();
        // Tapping a card's content area opens that article in the WebView.
        card(activity, "Dengue").findViewById(R.id.health_info_item_content_container).performClick();
        Host.runJobs();
        assertTrue(page(activity).contains("Dengue is a viral fever"));
        assertTrue(page(activity).contains("<h4>Prevention</h4>"));

        WebView web = activity.findViewById(R.id.health_info_view_webview);
        // True means the app handles the article link itself rather than letting the WebView load
        // it; the path gives type df, id 14 and language eng.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.healthapp.example/gart/df/14/eng"));
        Host.runJobs();
        assertTrue(page(activity).contains("Malaria is a fever"));
        assertEquals("14", last("/info/gmeta").get("id"));

        // Back steps through the articles read, newest first, and then returns to the list.
        activity.onBackPressed();
        Host.idleFor(100);
        assertTrue(page(activity).contains("Dengue is a viral fever"));
        activity.onBackPressed();
        Host.idleFor(100);
        assertEquals(HOME, titles(activity));
        // The contents toggle renders an A to Z page of links sorted by title, including an
        // article of type wp alongside the df ones.
        activity.findViewById(R.id.toc_cb).performClick();
        Host.runJobs();
        String contents = page(activity);
        assertTrue(contents.contains("<h3>A to Z</h3>"));
        assertTrue(contents.indexOf("/gart/df/12/eng\">Dengue<") < contents.indexOf("/gart/df/16/eng\">High blood pressure<"));
        assertTrue(contents.contains("/gart/wp/32/eng\">How to set medicine reminders<"));
    }

    @Test
    public void h4LikeAndFavouriteAnArticle() throws Exception {
        signedInUser("h4@example.com");
        // The controller is kept so the test can pause the screen, which is when queued actions
        // are sent.
        ActivityController<HealthInfoActivity> screen = start();
        HealthInfoActivity activity = screen.get();
        Host.runJobs();
        View dengue = card(activity, "Dengue");
        dengue.findViewById(R.id.health_info_like_iv).performClick();
        dengue.findViewById(R.id.health_info_favorite_iv).performClick();
        // The like count and the favourite tag change on the card at once, before any request is
        // sent.
        assertEquals("1", text(dengue, R.id.health_info_like_count_tv));
        assertEquals(true, dengue.findViewById(R.id.health_info_favorite_iv).getTag(R.id.svr_info_is_positive));
        // The like waits in the action queue while the article is stored locally.
        assertEquals(true, MTInfo.isLikePendingInActionQueue("df", 12L));
        assertEquals(1, InfoNNewsDbProxy.getInfoItemForSvrInfoTypeNInfoId("df", 12L).size());
        // Records the like requests sent so far, so the check after the pause counts exactly one
        // new one.
        int sent = server.requests("/info/like").size();

        // Pausing sends the queued like and favourite once runJobs runs; afterwards the queue
        // lookup for df 12 returns null.
        screen.pause();
        Host.runJobs();
        assertEquals(sent + 1, server.requests("/info/like").size());
        assertEquals("12", last("/info/like").get("id"));
        assertEquals("df", last("/info/fave").get("type"));
        assertNull(MTInfo.isLikePendingInActionQueue("df", 12L));

        // the server keeps them: a new visit shows them from its list
        activity = open();
        Host.runJobs();
        dengue = card(activity, "Dengue");
        assertEquals("1", text(dengue, R.id.health_info_like_count_tv));
        assertEquals(true, dengue.findViewById(R.id.health_info_like_iv).getTag(R.id.svr_info_is_positive));
        assertEquals(true, dengue.findViewById(R.id.health_info_favorite_iv).getTag(R.id.svr_info_is_positive));
    }

    @Test
    public void h5ChangeTheArticlesLanguage() throws Exception {
        signedInUser("h5@example.com");
        ActivityController<HealthInfoActivity> screen = start();
        HealthInfoActivity activity = screen.get();
        Host.runJobs();
        // an article read in English first: its translation is another article, not the kept English text
        card(activity, "Malaria").findViewById(R.id.health_info_item_content_container).performClick();
        Host.runJobs();
        activity.onBackPressed();
        Host.idleFor(100);
        activity.findViewById(R.id.settings_lang_cb).performClick();
        Host.idleFor(100);
        pickLanguage(activity, 1);
        // The language change reloads the home list, which comes back in Hindi.
        Host.runJobs();
        assertEquals("hin", MTSettings.getSavedInfoPreferredLanguage());
        assertEquals(Arrays.asList("मधुमेह: एक छोटा वीडियो", "डेंगू", "मलेरिया"), titles(activity));
        assertEquals("hin", last("/info/home").get("lang"));
        card(activity, "मलेरिया").findViewById(R.id.health_info_item_content_container).performClick();
        Host.runJobs();
        assertTrue(page(activity).contains("एनोफ़िलीज़ मच्छर"));

        // The language choice reaches the server only on pause, through the slang request.
        screen.pause();
        Host.runJobs();
        assertEquals("hin", last("/info/slang").get("lang"));
    }

    @Test
    public void h6WatchAVideo() throws Exception {
        signedInUser("h6@example.com");
        HealthInfoActivity activity = open();
        Host.runJobs();
        Host.idleFor(100);
        View video = card(activity, "Managing diabetes: a short video");
        assertEquals(View.VISIBLE, video.findViewById(R.id.health_info_video_container).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.health_info_video_play_overlay_iv).getVisibility());
        // Tapping the thumbnail starts the player activity.
        video.findViewById(R.id.health_info_video_thumnailview).performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), play.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the player from it.
        Activity player = Robolectric.buildActivity(YouTubePlayerActivity.class, play).setup().get();
        ViewGroup view = (ViewGroup) player.getFragmentManager().findFragmentById(R.id.youtube_player_fragment).getView();
        // The player fragment's first child shows the video id that was passed through the intent.
        assertEquals("hP1eDiab3t5", ((TextView) view.getChildAt(0)).getText().toString());
    }
}
