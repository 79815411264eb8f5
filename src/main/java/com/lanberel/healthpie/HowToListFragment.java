/*
 * Shows a list of how-to article titles and opens the tapped article through a background
 * download. The titles come from the cached server response in MTSettings, or from the built-in
 * JSON list when that cache is missing or parses to nothing. A tap shows a progress dialog and
 * starts the article download service. A local broadcast receiver, registered in onResume and
 * removed in onPause, gets the result. It dismisses the dialog and then either asks the host
 * activity to open HowToViewFragment or shows an error dialog.
 */
package com.lanberel.healthpie;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTInfo;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

import java.util.Set;
import java.util.TreeSet;

public class HowToListFragment extends MTBaseFragment {

    private final String TAG = "MTHOWTOLISTFRAGMENT";
    private View contentWindow;
    /**
     * Set when an item is tapped and dismissed by the receiver, so the two share this field across
     * the asynchronous download.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Maps string keys ("0", "1", ...) to one bundle per article. The list adapter and the click
     * handler both rely on this key-to-position layout.
     */
    private Bundle howToItemsBundle = null;

    /**
     * Fallback list used when the cached server response is empty or yields no entries. It has the
     * same JSON shape as the server response, with type, id, title and url fields per entry.
     */
    private String defaultHowToWPList = "{\"meta\":[{\"type\":\"wp\",\"id\":\"1243\",\"title\":\"Sync/Share HealthPIE Digital Nurse with family\",\"wpurl\":\"https://www.healthapp.example/wpblog/2016/02/sync-share-healthpie-digital-nurse-with-family\"},{\"type\":\"wp\",\"id\":\"1267\",\"title\":\"Use HealthPIE Digital Nurse to take care of loved ones\u2019 health remotely\",\"wpurl\":\"https://www.healthapp.example/wpblog/2016/02/use-healthpie-digital-nurse-to-take-care-of-loved-ones-health-remotely\"},{\"type\":\"wp\",\"id\":\"1290\",\"title\":\"Get your prescriptions decoded by HealthPIE Digital Nurse\",\"wpurl\":\"https://www.healthapp.example/wpblog/2016/02/get-your-prescriptions-decoded-by-healthpie-digital-nurse\"},{\"type\":\"wp\",\"id\":\"1284\",\"title\":\"HealthPIE nurse to pick up your reports from diagnostic labs\",\"wpurl\":\"https://www.healthapp.example/wpblog/healthpie-nurse-to-pick-up-your-reports-from-diagnostic-labs\"},{\"type\":\"wp\",\"id\":\"580\",\"title\":\"ऐक्मे हेल्थ पाई हेल्थ-ऐप\",\"wpurl\":\"Https://www.healthapp.example/wpblog/?p=580\"},{\"type\":\"wp\",\"id\":\"1049\",\"title\":\"Set Medicine Reminders And Monitor Dose In-take For Your Loved Ones Remotely\",\"wpurl\":\"Https://www.healthapp.example/wpblog/?p=1049\"},{\"type\":\"wp\",\"id\":\"516\",\"title\":\"Vaccination Chart & Immunization Reminders\",\"wpurl\":\"Https://www.healthapp.example/wpblog/?p=516\"},{\"type\":\"wp\",\"id\":\"399\",\"title\":\"Use Health-PIE To Manage Blood Pressure\",\"wpurl\":\"Https://www.healthapp.example/wpblog/?p=399\"}]}";

    /**
     * Rebuilds howToItemsBundle from scratch each call, so an earlier list never leaks into this
     * one.
     */
    private void createHowToWpList() {
        String howToInfoMetaRspResponse = MTSettings.getHowToInfoMetaRspResponse();
        howToItemsBundle = new Bundle();

        if(howToInfoMetaRspResponse!=null && !howToInfoMetaRspResponse.equals(""))
        {
            howToItemsBundle = MTInfo.parseInfoMetaFromWebJson(howToInfoMetaRspResponse);
        }

        // Covers both a missing cache and a cached response that parsed to an empty bundle.
        if(howToItemsBundle.size()==0){    //if its still zero, load local default.
            howToItemsBundle = MTInfo.parseInfoMetaFromWebJson(defaultHowToWPList);
        }
    }


    /**
     * Returns titles ordered by their numeric bundle key. Each title goes at the array index equal
     * to its key, so keys "0", "1", "2" give a three-element array with those titles at positions
     * 0, 1 and 2. That layout is why the click handler can look up an item with the list position
     * as the key.
     */
    private String[] getHow_to_name_list(){
        createHowToWpList();

        String [] howToNameList;

        // TreeSet keeps the parsed keys in ascending numeric order and drops duplicates.
        final TreeSet<Integer> howToOrderTree = new TreeSet<>();
        Set<String> what_type_set = howToItemsBundle.keySet();
        for(String key: what_type_set){
            try {
                // A key that fails to convert is reported and left out of both the ordering and
                // the array size.
                howToOrderTree.add(Utils.getStringtoInteger(key));
            }
            catch (Exception e){
                MTErrorHandler.reportError(TAG, "Could not convert string to int for ordering. string="+key);
            }

        }
        howToNameList = new String[howToOrderTree.size()];
        for(Integer key_val: howToOrderTree){
            String key_name = ""+key_val;
            Bundle howToItemBundle = howToItemsBundle.getBundle(key_name);
            howToNameList[key_val] = howToItemBundle.getString("title","");
        }

        return howToNameList;
    }

    /**
     * Handles the result of an article download started from this list. Status 1 with a non-empty
     * fact bundle opens the article view, status -1 means no network, and any other status or an
     * empty result shows a no-full-text dialog.
     */
    private BroadcastReceiver onArticleFetchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle requestLog = intent.getBundleExtra("request_log");
            Integer requestStatus = intent.getIntExtra("request_status", 0);   //0 is the default value, if the extra is missing
            // Both bundles come from the service's request log. The item bundle is passed through
            // unchanged so the view fragment can read its id, type, title and web url.
            Bundle infoFactBundle = requestLog.getBundle("info_fact_bundle");
            Bundle infoItemBundle = requestLog.getBundle("svr_info_item_bundle");


            Log.d("MTHOWTOLISTFRAGMENT", "Got msg from howto artcile fetch");

            // The dialog is dismissed before any outcome, so it never stays up after a result
            // arrives.
            if(progressDialog!=null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            if(requestStatus.equals(1) && (infoFactBundle!=null)  && (infoFactBundle.size() > 0) ){
                //display article, ensure that this activity has not finished..
                if(!baseActivity.isFinishing()) {
                    Bundle dataBundle = new Bundle();
                    // These two keys are exactly what HowToViewFragment.onCreate reads from its
                    // arguments. They are wrapped under "howto_view_frag_args" for the host
                    // activity to unpack.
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



    /**
     * Listens only for the article-fetch action with the default category, on the app-local
     * broadcast manager.
     */
    private void registerBroadcastReceiverListener() {

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(baseActivity);

        //register for article fetch Done
        IntentFilter intentFilter2 = new IntentFilter("com.lanberel.healthpie.broadcast.infoarticlefetch");
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onArticleFetchMessageReceiver, intentFilter2);
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Refreshes the cached list in the background. This screen still shows whatever was cached
        // before, and the new list is used the next time the view is created.
        Utils.startHowToWPListDownloadIS(currentContext); //for the next time.

        contentWindow = inflater.inflate(R.layout.how_to_list_fragment, container, false);
        setupHowToList();

        Utils.setGATrackerOnFragEnter(baseActivity, "about_howto_list_frag");

        return contentWindow;
    }

    @Override
    public void onResume(){

        super.onResume();
        // Registered on every resume and paired with the unregister in onPause, so results are
        // only handled while the fragment is visible.
        registerBroadcastReceiverListener();

    }

    @Override
    public void onPause(){
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(baseActivity);

        // A result that arrives while paused is not delivered here, so the progress dialog from
        // that tap stays up until dismissed some other way.
        bManager.unregisterReceiver(onArticleFetchMessageReceiver);

        super.onPause();
    }

    private void setupHowToList(){
        // Must run after contentWindow is inflated in onCreateView, because the ListView is looked
        // up inside it.
        ListView howToListView = (ListView) contentWindow.findViewById(R.id.howto_items_list);

        ArrayAdapter<String> howToListAdapter =
                new ArrayAdapter<>(currentContext,
                        R.layout.how_to_list_item, getHow_to_name_list());
        howToListView.setAdapter(howToListAdapter);

        howToListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos_chosen, long l) {

                // The list position turned into a string is the bundle key, which matches the
                // index layout built in getHow_to_name_list.
                Bundle howtoItemBundle = howToItemsBundle.getBundle(""+pos_chosen);

                // Entries with no bundle or an empty bundle are ignored, so no dialog or download
                // starts for them.
                if(howtoItemBundle!=null && howtoItemBundle.size() >0 ) {
                    progressDialog = Utils.showProgressDialog(baseActivity, "", R.string.pdlg_fetch_article);
                    // Passes the user's preferred information language so the service fetches the
                    // article in that language.
                    Utils.startDownloadArticleIS(currentContext, howtoItemBundle, MTSettings.getInfoPreferredLanguage(currentContext));

                }
            }
        });//end of onitemclicklistener
    }
}
