/*
 * Fetches the table-of-contents info article from the server's /info/gtoc endpoint through the
 * base HTTP request service, parses a successful response into a bundle, and broadcasts the
 * outcome locally together with the caller's item bundle and TOC flag.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InfoTOCArticleDownloadIS extends MTBaseHttpRequestIS {

    protected final String TAG = "MTINFOARTICLEDOWNLOADIS";

    public InfoTOCArticleDownloadIS() {
        super("InfoArticleDownloadIS");
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, InfoTOCArticleDownloadIS.class, 11, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Bundle infoFact = new Bundle();

        // The URL and caching flag go onto the same intent that is handed to the base handler
        // below, so they must be set before that call.
        intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL + "/info/gtoc");
        intent.putExtra("should_cache", true);

        super.onHandleWork(intent);
        // Only a non-empty response with status 1 is parsed; otherwise the empty bundle created
        // above is broadcast under info_fact_bundle.
        if(responseBundle.size() > 0 && response_status == 1 ) {
            String response = responseBundle.getString("response_rsp", null);
            infoFact = MTInfo.parseInfoArticleFromWebJson(response);
        }

        Bundle additionalDataBundle = new Bundle();
        additionalDataBundle.putBundle("info_fact_bundle", infoFact);
        additionalDataBundle.putBundle("svr_info_item_bundle", intent.getBundleExtra("svr_info_item_bundle"));
        additionalDataBundle.putBoolean("article_type_toc", intent.getBooleanExtra("article_type_toc", false));

        new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.infoarticlefetch", response_status, additionalDataBundle);
    }
}
