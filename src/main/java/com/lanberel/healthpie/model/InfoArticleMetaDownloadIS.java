/*
 * Fetches info article meta from the server through MTBaseHttpRequestIS with response caching
 * requested, then parses it into a bundle with MTInfo. The result is always broadcast on the
 * infoarticlemeta action with response_status as its state. The payload holds the parsed items and
 * the language extra copied from the incoming intent, so a failed or empty response still reaches
 * listeners, with an empty items bundle.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InfoArticleMetaDownloadIS extends MTBaseHttpRequestIS {
	protected final String	TAG	= "MTINFOARTMETAFETCHIS";

	public static final String	LANGUAGE_STRING	= "lang";
	public static final String	INFO_ITEMS_BUNDLE	= "info_items_bundle";
	
	public InfoArticleMetaDownloadIS() {
		super("InfoArtMetaDownloadIS");
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, InfoArticleMetaDownloadIS.class, 20, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String url = MTAppLiveSingleton.MT_BASE_URL + "/info/gmeta";
		

		intent.putExtra("url", url);
		intent.putExtra("should_cache", true);
		super.onHandleWork(intent);
		// now do any response business in this new IS
		Bundle info_items_bundle = new Bundle();
		if (responseBundle == null) {
			// in case of error
			info_items_bundle = new Bundle();
		}

		// Parsing runs only for status 1 and a non-empty response bundle; otherwise the empty
		// bundle created above is sent.
		if (responseBundle != null && responseBundle.size() > 0 && response_status.intValue() == 1) {
			String response_rsp = responseBundle.getString("response_rsp", null);

			info_items_bundle = MTInfo.parseInfoMetaFromWebJson(response_rsp);

		}
		
		// now broadcast the parsed meta items
		Bundle broadcast_bundle = new Bundle();

		// The language is echoed back unchanged, possibly null, so receivers can match the items
		// to their request.
		String language = intent.getStringExtra(LANGUAGE_STRING);
		broadcast_bundle.putString(LANGUAGE_STRING, language);
		broadcast_bundle.putBundle(INFO_ITEMS_BUNDLE, info_items_bundle);

		MTLocalBroadcast mtbroadcaster = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
		mtbroadcaster.broadcastIntentWithState("com.lanberel.healthpie.broadcast.infoarticlemeta", response_status, broadcast_bundle);

	}
}
