/*
 * Shows one how-to article as HTML in a WebView, built from the item and fact bundles passed in as
 * fragment arguments. Link taps inside the page either start an internal article download, are
 * handled as an in-app ad, or are sent to an outside app. For an internal link, a meta-fetch
 * receiver turns the first returned item into an article download. An article-fetch receiver then
 * asks the host activity to open a new view fragment with the result. onPause blanks the WebView
 * and onResume reloads the saved HTML, and the two buttons share the article's web url or return
 * to the list.
 */
package com.lanberel.healthpie;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.customviews.CircleButton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTInfo;
import com.lanberel.healthpie.model.Utils;

public class HowToViewFragment extends MTBaseFragment {

    /**
     * Id and type of the article being shown. They are passed to the link parser so links in the
     * page can be resolved relative to this article.
     */
    private Long svrInfoId;
    private String svrInfoType;
    private Bundle infoItemBundle;
    /**
     * Argument key also used by HowToListFragment and the receivers when building this fragment's
     * arguments.
     */
    public static final String SVR_INFO_ITEM_BUNDLE_STRING = "svr_info_item_bundle";
    private Bundle infoFactsBundle;
    public static final String INFO_FACTS_BUNDLE_STRING = "info_fact_bundle";
    private View contentWindow;
    private static final String TAG = "MTHOWTOVIEWFRAG";

    private ProgressDialog progressDialog = null;

    private WebView webView = null;
    /**
     * The last HTML put into the WebView, kept so onResume can restore it after onPause has
     * blanked the page.
     */
    private String loadedWebViewHtml = "";
    /**
     * True only between onPause and the next onResume. It stops onResume from reloading right
     * after onCreateView has already loaded the page.
     */
    private boolean resumingAfterPause = false;

    /**
     * Decides what happens to every link the page tries to open instead of letting the WebView
     * navigate itself.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse to load pages with certificate errors
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A non-null result with at least four parts marks an internal article link. Part 0
            // picks the kind, and parts 1 to 3 carry the values passed to the download calls
            // below.
            String[] linkSplitArray = Utils.parseWebViewURLForInternalArticleOpen(currentContext, url, svrInfoType, ""+svrInfoId );

            if (linkSplitArray != null && linkSplitArray.length >= 4) {

                // "gtoc" links start the table-of-contents download without a progress dialog.
                // Every other internal link shows the dialog and starts a meta download, and the
                // meta receiver continues from there.
                if (linkSplitArray[0].equals("gtoc")) {
                    Utils.startDownloadTOCArticleIS(currentContext, linkSplitArray[1], linkSplitArray[3]);
                } else {
                    progressDialog = Utils.showProgressDialog(baseActivity, "", R.string.pdlg_fetch_article);
                    Utils.startInfoArticleMetaDownloadIs(currentContext, linkSplitArray[1], linkSplitArray[2], linkSplitArray[3]);
                }
                return true;
            }

            // Three outcomes: null means the ad link could not be handled and a toast is shown,
            // true means it was handled in-app, and false falls through to an outside app.
            Boolean retVal = Utils.parseWebViewURLAndOpenInternalAd(baseActivity, currentContext, url);
            if (retVal == null) {
                Toast.makeText(currentContext, "Something went wrong here. Please browse through menu to take action.", Toast.LENGTH_LONG).show();
                return true;
            }
            if(retVal)
            {
                return true;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is set on the intent for the outside app that handles the link.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                baseActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(currentContext, R.string.errorText, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };


    /**
     * Second step of an internal link. On success it starts the full article download and leaves
     * the progress dialog open for onArticleFetchMessageReceiver to dismiss. On every other path
     * it dismisses the dialog here and shows a toast.
     */
    private BroadcastReceiver onArticleMetaFetchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle requestLog = intent.getBundleExtra("request_log");
            Bundle infoItemsBundle = requestLog.getBundle("info_items_bundle");
            // The language from the meta request is reused for the article request, so both
            // fetches use the same language.
            String lang = requestLog.getString("lang");

            int requestStatus = intent.getIntExtra("request_status", 0);   //0 is the default value, if the extra is missing
            Log.d(TAG, "Got msg from article meta fetch");

            if (requestStatus == 1) {   // Success

                if ((infoItemsBundle != null) && infoItemsBundle.size() > 0) {
                    // Only the first entry from the key iterator is downloaded, even if the meta
                    // result holds several.
                    String firstkey = infoItemsBundle.keySet().iterator().next();
                    Bundle itemsBundleToPass = infoItemsBundle.getBundle(firstkey);

                    Utils.startDownloadArticleIS(currentContext, itemsBundleToPass, lang);
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(baseActivity, R.string.toast_error_loading, Toast.LENGTH_LONG).show();
                    MTErrorHandler.reportError(TAG, "Could not get info_item_bundle");
                }
            } else if (requestStatus == -1) {   //signifies internet error
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(baseActivity, R.string.no_internet_error_loading_string, Toast.LENGTH_LONG).show();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(baseActivity, R.string.toast_error_loading, Toast.LENGTH_LONG).show();
            }
        }
    };



    /**
     * Final step for a link followed from this page. It has the same logic as the list fragment's
     * receiver, so a successful fetch asks the activity to open another HowToViewFragment.
     */
    private BroadcastReceiver onArticleFetchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle requestLog = intent.getBundleExtra("request_log");
            Integer requestStatus = intent.getIntExtra("request_status", 0);   //0 is the default value, if the extra is missing
            Bundle infoFactBundle = requestLog.getBundle("info_fact_bundle");
            Bundle infoItemBundle = requestLog.getBundle("svr_info_item_bundle");


            Log.d(TAG, "Got msg from howto artcile fetch");


            if(progressDialog!=null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }


            if(requestStatus.equals(1) && (infoFactBundle!=null)  && (infoFactBundle.size() > 0) ){
                //display article, ensure that this activity has not finished..
                if(!baseActivity.isFinishing()) {
                    Bundle dataBundle = new Bundle();
                    dataBundle.putBundle(HowToViewFragment.SVR_INFO_ITEM_BUNDLE_STRING, infoItemBundle);
                    dataBundle.putBundle(HowToViewFragment.INFO_FACTS_BUNDLE_STRING, infoFactBundle);
                    Bundle bundleForNewFragment = new Bundle();
                    bundleForNewFragment.putBundle("howto_view_frag_args", dataBundle);

                    if (activityDataPasser != null) {
                        activityDataPasser.onDataRecievedFromFragment("start_howto_view_frag", bundleForNewFragment);
                    }
                }
            }
            else if(requestStatus.equals(-1)){
                Utils.showInfoDialog(R.string.dlg_title_no_net, R.string.no_internet_error_loading_string, "no_data", baseActivity);
            }
            else{
                Utils.showInfoDialog(R.string.errorText, R.string.no_article_full_text_available, "no_data", baseActivity);
            }
        }
    };



    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Both argument bundles must be present, because their fields are read here without null
        // checks.
        Bundle fragArgs = this.getArguments();
        infoItemBundle = fragArgs.getBundle(SVR_INFO_ITEM_BUNDLE_STRING);
        infoFactsBundle = fragArgs.getBundle(INFO_FACTS_BUNDLE_STRING);
        svrInfoId = infoItemBundle.getLong("svr_info_id");
        svrInfoType = infoItemBundle.getString("svr_info_type");
        // Removes the "keys" entry so only article text entries remain. For example, a fact bundle
        // holding just "keys" becomes empty, and onCreateView then shows the nothing-to-show page.
        infoFactsBundle.remove("keys");
    }

    /**
     * Builds the page as the title in an h3 heading, then the first remaining fact string, then
     * three line breaks, and wraps the result with MTInfo.htmlPadHeadTail.
     */
    private void displayArticle(){

        String tihTitle = infoItemBundle.getString("title");

        String firstkey = infoFactsBundle.keySet().iterator().next();

        String actualHtmlToDisplay = "<h3>"+ tihTitle + "</h3>" + infoFactsBundle.getString(firstkey) + "<br/><br/><br/>";
        actualHtmlToDisplay = MTInfo.htmlPadHeadTail(actualHtmlToDisplay);

        webView = (WebView) contentWindow.findViewById(R.id.howto_view_webview);
        WebSettings ws = webView.getSettings();
        ws.setDefaultTextEncodingName("utf-8");
        ws.setDomStorageEnabled(true);
        // The base URL lets relative links and resources in the article resolve against the site.
        // The same value is also given as the history url.
        webView.loadDataWithBaseURL("https://www.healthapp.example", actualHtmlToDisplay, "text/html", "UTF-8", "https://www.healthapp.example");

        webView.setWebViewClient(webViewClient);
        // JavaScript disabled by default, must enable to allow playing of videos.
        if (actualHtmlToDisplay.contains("youtube.com")
                || actualHtmlToDisplay.contains("youtu.be")
                ) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Saved after every setting is applied, so the text reloaded in onResume matches what was
        // first shown.
        loadedWebViewHtml = actualHtmlToDisplay;
    }

    /**
     * Uses the same WebView client as a real article, so link handling behaves the same on this
     * page.
     */
    private void displayNothingToShow() {

        String nothingToShow =  getResources().getString(R.string.info_view_no_details);
        nothingToShow = MTInfo.htmlPadHeadTail(nothingToShow);

        webView = (WebView) contentWindow.findViewById(R.id.howto_view_webview);
        webView.loadDataWithBaseURL("https://www.healthapp.example", nothingToShow, "text/html", "UTF-8", "https://www.healthapp.example");


        webView.setWebViewClient(webViewClient);
        loadedWebViewHtml = nothingToShow;
    }

    /**
     * Registers both steps of the link-follow chain, meta fetch and article fetch, on the
     * app-local broadcast manager.
     */
    private void registerBroadcastReceiverListener() {

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(baseActivity);

        IntentFilter intentFilter9 = new IntentFilter("com.lanberel.healthpie.broadcast.infoarticlemeta");
        intentFilter9.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onArticleMetaFetchMessageReceiver, intentFilter9);

        //register for article fetch Done
        IntentFilter intentFilter2 = new IntentFilter("com.lanberel.healthpie.broadcast.infoarticlefetch");
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onArticleFetchMessageReceiver, intentFilter2);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        contentWindow = inflater.inflate(R.layout.how_to_view_fragment, container, false);

        // Empty here means the arguments held no article text once "keys" was removed in onCreate.
        if(infoFactsBundle.size() ==0){
            MTErrorHandler.reportError(TAG, "Should not have reached in this fragment if nothing to show");
            displayNothingToShow();
        }
        else {
            displayArticle();
            // The activity title is set only when a real article is displayed.
            baseActivity.setTitle(infoItemBundle.getString("title"));
        }

        setShareListener();
        setShowListListener();

        Utils.setGATrackerOnFragEnter(baseActivity, "about_howto_view_frag");

        return contentWindow;
    }

    @Override
    public void onResume(){
        // The saved HTML is reloaded only when returning from a pause, because onPause replaced
        // the page with empty content.
        if(webView!=null){
            if(resumingAfterPause){
                webView.loadDataWithBaseURL("https://www.healthapp.example", loadedWebViewHtml, "text/html", "UTF-8", "https://www.healthapp.example" );
            }
        }
        super.onResume();

        registerBroadcastReceiverListener();
        // Cleared after the reload, so later resumes reload only after another pause.
        resumingAfterPause = false;

    }

    @Override
    public void onPause(){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(baseActivity);
        // Both receivers are removed here, matching the registration done on every onResume.
        bManager.unregisterReceiver(onArticleMetaFetchMessageReceiver);
        bManager.unregisterReceiver(onArticleFetchMessageReceiver);


        super.onPause();

        if(webView!=null){
            // Replaces the page with empty content, so the loaded page, including any embedded
            // video, stops while the fragment is paused.
            webView.loadDataWithBaseURL("https://www.healthapp.example", "", "text/html", "UTF-8", "https://www.healthapp.example");
        }
        resumingAfterPause = true;

    }

    private void setShareListener(){

        CircleButton shareCircleBtn = (CircleButton) contentWindow.findViewById(R.id.howto_view_share_cb);
        // The article's web url. When it is null or empty, the share button is hidden instead of
        // wired up.
        final String webUrl = infoItemBundle.getString("weburl");

        if (webUrl != null && !webUrl.equals("")) {

            shareCircleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, webUrl);
                    sharingIntent.setType("text/plain");
                    try  {
                        // Opens a chooser with the url as plain text. Any exception from starting
                        // it shows an error toast instead.
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
                    }
                    catch(Exception e){
                        Toast.makeText(baseActivity, R.string.errorText, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {   //hide the share button
            shareCircleBtn.setVisibility(View.GONE);
        }

    }


    /**
     * Asks the host activity to switch back to the how-to list, sending an empty bundle.
     */
    private void setShowListListener() {

        CircleButton showCirclBtn = (CircleButton) contentWindow.findViewById(R.id.howto_view_list_cb);
        showCirclBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityDataPasser != null) {
                    activityDataPasser.onDataRecievedFromFragment("start_howto_list_frag", new Bundle());
                }
            }
        });

    }

}
