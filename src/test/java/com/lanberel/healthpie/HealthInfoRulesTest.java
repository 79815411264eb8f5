/*
 * Checks three behaviours of the health info screen: which articles are served from local storage
 * and which are fetched again, how locally queued likes override the server's, and how links
 * inside an article are handled. Each test signs a user in, opens HealthInfoActivity and reads the
 * per-path request lists the server keeps. Taking a count before an action and comparing it
 * afterwards shows whether that action caused a fetch. The tap and back helpers pair each UI
 * action with job running or idling, so asynchronous loads have finished before anything is
 * asserted.
 */
package com.lanberel.healthpie;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lanberel.healthpie.healthinfo.HealthInfoActivity;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.lanberel.healthpie.HealthInfoTest.card;
import static com.lanberel.healthpie.HealthInfoTest.last;
import static com.lanberel.healthpie.HealthInfoTest.open;
import static com.lanberel.healthpie.HealthInfoTest.page;
import static com.lanberel.healthpie.HealthInfoTest.text;
import static com.lanberel.healthpie.HealthInfoTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the health info jobs rest on: cache or fetch, pending likes over the server's, links between articles. */
public class HealthInfoRulesTest extends ServerTest {

    /**
     * Clicks the header of the card with this title, then runs the queued jobs so the article load
     * has completed before the caller reads the page.
     */
    static void tap(HealthInfoActivity activity, String title) throws Exception {
        card(activity, title).findViewById(R.id.health_info_item_header_container).performClick();
        Host.runJobs();
    }

    /**
     * Presses back and then idles for 100 ms on the main looper, so the list is showing again
     * before the next tap looks up a card.
     */
    static void back(HealthInfoActivity activity) throws Exception {
        activity.onBackPressed();
        Host.idleFor(100);
    }

    @Test
    public void aFavouritesArticleIsFetchedOnceOthersEachTimeAndTheListIsKeptForTheVisit() throws Exception {
        // Favourites article df/16 on the server for this user before the screen opens, so it
        // starts out as a favourite.
        String uuid = signedInUser("r1@example.com");
        post("/info/fave", "type", "df", "id", "16", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword());
        HealthInfoActivity activity = open();
        Host.runJobs();
        // The counts are taken after the first load, so the later comparisons cover only the
        // requests caused by the taps.
        int homes = server.requests("/info/home").size();
        int articles = server.requests("/info/gart").size();
        // Two rounds that each open both articles, four article opens in all.
        for (int i = 0; i < 2; i++) {
            tap(activity, "High blood pressure");
            assertTrue(page(activity).contains("High blood pressure rarely shows signs"));
            back(activity);
            tap(activity, "Malaria");
            back(activity);
        }
        // Four opens cause three fetches. The favourite is fetched once and then read from
        // storage; Malaria is fetched on each of its two opens: 1 + 2 = 3.
        assertEquals(articles + 3, server.requests("/info/gart").size());
        // Going back never asks for the home list again, because the list already loaded is kept
        // for the visit.
        assertEquals(homes, server.requests("/info/home").size());
        assertEquals(4, titles(activity).size());

        // an article notification opens the stored article straight away
        Intent notification = MTGcm.getActivityIntentFreshOpen(RuntimeEnvironment.getApplication(), "health_info")
                .putExtra(MTGcm.ACTION_STRING, "gart").putExtra(MTGcm.DATA_STRING, "{\"type\":\"df\",\"id\":\"16\",\"title\":\"High blood pressure\"}");
        // A fresh activity is built from a notification intent whose gart action and JSON data
        // name article df/16.
        activity = Robolectric.buildActivity(HealthInfoActivity.class, notification).setup().get();
        Host.runJobs();
        assertTrue(page(activity).contains("<h3>High blood pressure</h3>"));
        // The article count has not changed, so the notification showed the stored copy without
        // fetching it.
        assertEquals(articles + 3, server.requests("/info/gart").size());
    }

    @Test
    public void aCachedArticleKeepsItsStoredCounts() {
        // Puts an article with 3 likes and 7 views straight into the database, then reads it back
        // through the top cached items.
        Bundle article = new Bundle();
        article.putLong(MTInfo.SVR_INFO_ID_KEY, 16L);
        article.putString(MTInfo.SVR_INFO_TYPE_KEY, "df");
        article.putLong(MTInfo.NUM_LIKES_KEY, 3L);
        article.putLong(MTInfo.NUM_VIEWS_KEY, 7L);
        MTInfo.insertInfoItemInDb(article);
        Bundle cached = MTInfo.getTopCachedInfoItems();
        // Takes the first entry of the returned bundle; a Bundle's key order is not defined.
        Bundle item = cached.getBundle(cached.keySet().iterator().next());
        // The stored id and both counts come back unchanged: 16, 3 and 7.
        assertEquals(Arrays.asList(16L, 3L, 7L), Arrays.asList(item.getLong(MTInfo.SVR_INFO_ID_KEY), item.getLong(MTInfo.NUM_LIKES_KEY), item.getLong(MTInfo.NUM_VIEWS_KEY)));
    }

    @Test
    public void pendingLikesShowOverTheServersUntilSent() throws Exception {
        String uuid = signedInUser("r2@example.com");
        // The server already holds a like from this user for df/14.
        post("/info/like", "type", "df", "id", "14", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword());
        // left queued by an earlier visit that could not send them
        MTInfo.setInfoItemLikeActionQueue("df", 12L, true);
        MTInfo.setInfoItemLikeActionQueue("df", 14L, false);
        // Likes sent before the screen opens; later counts are measured from this number.
        int sent = server.requests("/info/like").size();

        ActivityController<HealthInfoActivity> screen = HealthInfoTest.start();
        HealthInfoActivity activity = screen.get();
        Host.runJobs();
        View dengue = card(activity, "Dengue");
        View malaria = card(activity, "Malaria");
        // The cards show the queued values rather than the server's. One card shows a like with
        // count 1, and the other shows no like with count 0 even though the server holds a like.
        assertEquals("1", text(dengue, R.id.health_info_like_count_tv));
        assertEquals(true, dengue.findViewById(R.id.health_info_like_iv).getTag(R.id.svr_info_is_positive));
        assertEquals("0", text(malaria, R.id.health_info_like_count_tv));
        assertEquals(false, malaria.findViewById(R.id.health_info_like_iv).getTag(R.id.svr_info_is_positive));
        // Opening the screen sends none of the queued likes.
        assertEquals(sent, server.requests("/info/like").size());

        // a tap in this visit wins over the queued value
        malaria.findViewById(R.id.health_info_like_iv).performClick();
        // The count rises from 0 to 1 as soon as the tap happens, before anything is sent.
        assertEquals("1", text(malaria, R.id.health_info_like_count_tv));
        // Pausing the screen flushes the queue, and the jobs run here send it.
        screen.pause();
        Host.runJobs();
        List<String> liked = new ArrayList<>();
        // Collects the ids of the like requests made after the sent mark; sorting fixes their
        // order for the comparison.
        for (Map<String, String> like : server.requests("/info/like").subList(sent, server.requests("/info/like").size())) liked.add(like.get("id"));
        Collections.sort(liked);
        // Two likes and no unlike show that the tap replaced the queued unlike for 14, and that
        // the queued like for 12 went out as queued.
        assertEquals(Arrays.asList("12", "14"), liked);
        assertEquals(0, server.requests("/info/ulike").size());
    }

    @Test
    public void linksInAnArticleOpenArticlesAndContentsOnAnyHostOthersGoToTheBrowser() throws Exception {
        signedInUser("r3@example.com");
        HealthInfoActivity activity = open();
        Host.runJobs();
        tap(activity, "Dengue");
        WebView web = activity.findViewById(R.id.health_info_view_webview);
        assertTrue(page(activity).contains("/gtoc/fever/-/eng"));
        // Returning true means the app handles the link itself. The path /gtoc/fever/-/eng is read
        // into the keyword and the language of a contents request.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.healthapp.example/gtoc/fever/-/eng"));
        Host.runJobs();
        assertEquals(Arrays.asList("fever", "eng"), Arrays.asList(last("/info/gtoc").get("keyword"), last("/info/gtoc").get("lang")));
        assertTrue(page(activity).contains("<h3>fever</h3>"));
        // The contents page lists the articles found for the keyword and leaves out those that do
        // not match.
        assertTrue(page(activity).contains(">Dengue<") && page(activity).contains(">Malaria<"));
        assertFalse(page(activity).contains(">High blood pressure<"));

        web = activity.findViewById(R.id.health_info_view_webview);
        // An article link on another host, over plain http, still opens inside the app. Its path
        // gives type df, id 16 and the language.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mirror.example/gart/df/16/eng");
        Host.runJobs();
        // The article opened from a link is loaded through a metadata request for its id.
        assertEquals("16", last("/info/gmeta").get("id"));
        assertTrue(page(activity).contains("High blood pressure rarely shows signs"));

        web = activity.findViewById(R.id.health_info_view_webview);
        // A gart path that lacks the id and language, and a page on another site, are each handed
        // to the browser as an ACTION_VIEW intent carrying the same URI.
        for (String url : new String[]{"https://www.healthapp.example/gart/df", "https://www.who.int/news"}) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(url), browser.getData());
        }
    }
}
