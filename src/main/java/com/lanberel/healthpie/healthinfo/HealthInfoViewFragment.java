/*
 * Builds HTML from the fact bundle in the arguments and shows it in a WebView whose client routes
 * link clicks. Links whose command is MTInfo.MTINFOURL_CMD_GTOC and other article links go back to
 * HealthInfoActivity. Links handled by Utils.parseWebViewURLAndOpenInternalAd stop there, and the
 * rest go to an external viewer. An article link first starts a meta download; the receiver,
 * registered from onResume to onPause, gets that meta and asks the activity to download the
 * article. On pause the page is blanked, and the next resume loads the kept HTML again.
 */
package com.lanberel.healthpie.healthinfo;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.MTInfo;
import com.lanberel.healthpie.model.Utils;

/**
 * Shows one health info article, or the A-Z table of contents, in a WebView. Links to other
 * articles are fetched through HealthInfoActivity, which then replaces this fragment.
 */
public class HealthInfoViewFragment extends MTBaseFragment {

    private static final String BASE_URL = "https://www.healthapp.example";

    /**
     * Set by the owner through setInputs before any link is clicked or meta arrives; both of those
     * paths use it without a null check.
     */
    private HealthInfoActivity healthInfoActivity;
    private Bundle infoItemBundle;
    private Bundle infoFactsBundle;
    private boolean isToc;
    private View contentWindow;
    private WebView webView = null;
    /**
     * Kept so that onResume can reload the page after onPause has blanked it.
     */
    private String loadedWebViewHtml = "";
    /**
     * Set in onPause and cleared at the end of onResume, so the first resume after onCreateView
     * does not load the page a second time.
     */
    private boolean resumingAfterPause = false;
    private ProgressDialog progressDialog = null;

    public void setInputs(HealthInfoActivity healthInfoActivity) {
        this.healthInfoActivity = healthInfoActivity;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of going on.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The current article's type and id go with the URL; the id is made a string by
            // concatenation, giving "0" when the bundle has none.
            String[] linkSplitArray = Utils.parseWebViewURLForInternalArticleOpen(currentContext, url,
                    infoItemBundle.getString("svr_info_type", ""), "" + infoItemBundle.getLong("svr_info_id"));
            // Only a result of four or more parts is an internal article link: part 0 is the
            // command, and parts 1 to 3 are passed on.
            if (linkSplitArray != null && linkSplitArray.length >= 4) {
                if (linkSplitArray[0].equals(MTInfo.MTINFOURL_CMD_GTOC)) {
                    // Table-of-contents links pass parts 1 and 3 only.
                    healthInfoActivity.downloadTOCArticle(linkSplitArray[1], linkSplitArray[3]);
                } else {
                    // The meta of the linked article comes first; its receiver starts the article fetch.
                    progressDialog = Utils.showProgressDialog(baseActivity, "", R.string.pdlg_fetch_article);
                    Utils.startInfoArticleMetaDownloadIs(currentContext, linkSplitArray[1], linkSplitArray[2], linkSplitArray[3]);
                }
                return true;
            }
            // Three outcomes: null means the link could not be handled and an error is shown, true
            // means it was already handled, and false falls through to an external viewer.
            Boolean retVal = Utils.parseWebViewURLAndOpenInternalAd(baseActivity, currentContext, url);
            if (retVal == null) {
                Toast.makeText(currentContext, R.string.toast_error_loading, Toast.LENGTH_LONG).show();
                return true;
            }
            if (retVal) {
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the viewer start in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                baseActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(currentContext, R.string.errorText, Toast.LENGTH_SHORT).show();
            }
            // Every path returns true, so the WebView itself never navigates away from the loaded
            // HTML.
            return true;
        }
    };

    /**
     * Only the meta of a linked article is received here; the article itself is received by the
     * activity, which is also the only listener for it.
     */
    private BroadcastReceiver onArticleMetaFetchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog opened when the link was clicked is closed first, whatever the result.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Bundle requestLog = intent.getBundleExtra("request_log");
            Bundle infoItemsBundle = requestLog.getBundle("info_items_bundle");
            int requestStatus = intent.getIntExtra("request_status", 0);
            // Status 1 with at least one item passes the first key's item, with the language from
            // the request log, to the activity; status -1 reports no connection, and any other
            // result gets a generic error.
            if (requestStatus == 1 && infoItemsBundle != null && infoItemsBundle.size() > 0) {
                String firstkey = infoItemsBundle.keySet().iterator().next();
                healthInfoActivity.downloadArticle(requestLog.getString("lang"), infoItemsBundle.getBundle(firstkey));
            } else if (requestStatus == -1) {
                Toast.makeText(baseActivity, R.string.no_internet_error_loading_string, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(baseActivity, R.string.toast_error_loading, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle fragArgs = getArguments();
        infoItemBundle = fragArgs.getBundle("svr_info_item_bundle");
        // A TOC fetch may come without an item bundle.
        if (infoItemBundle == null) infoItemBundle = new Bundle();
        infoFactsBundle = fragArgs.getBundle("info_fact_bundle");
        // Without is_toc the content is treated as an article.
        isToc = fragArgs.getBoolean("is_toc", false);
    }

    /**
     * The facts are shown in the server order kept in "keys": an article under its title with
     * one heading per block, the TOC as its single block under its heading.
     */
    private String getArticleHtml() {
        // With no key order, an article shows only its title and the TOC stays empty.
        String[] keys = infoFactsBundle.getStringArray(MTInfo.INFO_VIEW_BUNDLE_KEY_SEQUENCE_KEY);
        if (keys == null) keys = new String[0];
        StringBuilder html = new StringBuilder();
        if (isToc) {
            // The TOC uses only the first key, both as its heading and to look up its fact.
            if (keys.length > 0 && keys[0] != null) {
                html.append("<h3>").append(keys[0]).append("</h3>").append(infoFactsBundle.getString(keys[0], ""));
            }
        } else {
            html.append("<h3>").append(infoItemBundle.getString(MTInfo.TITLE_KEY, "")).append("</h3>");
            for (String key : keys) {
                // Null entries in the key order are skipped.
                if (key == null) continue;
                html.append("<h4>").append(key).append("</h4>").append(infoFactsBundle.getString(key, ""));
            }
        }
        // The trailing breaks add space after the last block before the body is passed to
        // MTInfo.htmlPadHeadTail.
        return MTInfo.htmlPadHeadTail(html.append("<br/><br/><br/>").toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentWindow = inflater.inflate(R.layout.health_info_view_fragment, container, false);

        // The HTML is built once here and reused by onResume.
        loadedWebViewHtml = getArticleHtml();
        webView = (WebView) contentWindow.findViewById(R.id.health_info_view_webview);
        WebSettings ws = webView.getSettings();
        ws.setDefaultTextEncodingName("utf-8");
        ws.setDomStorageEnabled(true);
        // JavaScript is needed only to play embedded videos.
        if (loadedWebViewHtml.contains("youtube.com") || loadedWebViewHtml.contains("youtu.be")) {
            ws.setJavaScriptEnabled(true);
        }
        webView.setWebViewClient(webViewClient);
        // The base URL gives the page an origin for relative links and DOM storage; the same URL
        // is also given as the history URL.
        webView.loadDataWithBaseURL(BASE_URL, loadedWebViewHtml, "text/html", "UTF-8", BASE_URL);

        Utils.setGATrackerOnFragEnter(baseActivity, "info_view_frag");
        return contentWindow;
    }

    @Override
    public void onResume() {
        // Only a resume that follows a pause reloads, since onPause replaced the page with an
        // empty one.
        if (webView != null && resumingAfterPause) {
            webView.loadDataWithBaseURL(BASE_URL, loadedWebViewHtml, "text/html", "UTF-8", BASE_URL);
        }
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver listens only while the
        // fragment is resumed.
        IntentFilter metaFilter = new IntentFilter("com.lanberel.healthpie.broadcast.infoarticlemeta");
        metaFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(baseActivity).registerReceiver(onArticleMetaFetchMessageReceiver, metaFilter);
        resumingAfterPause = false;
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(onArticleMetaFetchMessageReceiver);
        super.onPause();
        // Blanking the page stops any playing video while in the background.
        if (webView != null) {
            webView.loadDataWithBaseURL(BASE_URL, "", "text/html", "UTF-8", BASE_URL);
        }
        // Tells the next onResume that the page was blanked and must be loaded again.
        resumingAfterPause = true;
    }
}
