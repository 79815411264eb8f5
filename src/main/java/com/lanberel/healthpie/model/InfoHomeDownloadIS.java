/*
 * Fetches the info home list via MTBaseHttpRequestIS with caching requested and parses it with the
 * same meta parser used for article meta. It caches favorite items from the parsed result and
 * broadcasts on the infohomelist action. The parsed bundle itself is the broadcast payload, empty
 * when the request failed, with response_status as state.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InfoHomeDownloadIS extends MTBaseHttpRequestIS {
	protected final String	TAG	= "MTINFOHOMEFETCHIS";

	public InfoHomeDownloadIS() {
		super("InfoHomeDownloadIS");
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, InfoHomeDownloadIS.class, 45, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String url = MTAppLiveSingleton.MT_BASE_URL + "/info/home";
		
		intent.putExtra("url", url);
		intent.putExtra("should_cache", true);
		super.onHandleWork(intent);
		// now do any response business in this new IS
		Bundle info_items_bundle = new Bundle();
		if (responseBundle == null) {
			// in case of error
			info_items_bundle = new Bundle();
		}

		if (responseBundle != null && responseBundle.size() > 0 && response_status.intValue() == 1) {
			String response_rsp = responseBundle.getString("response_rsp", null);

			info_items_bundle = MTInfo.parseInfoMetaFromWebJson(response_rsp);
			// Favorites are cached only after a successful parse, so failures leave the cache
			// untouched.
			MTInfo.cacheFavoriteItems(info_items_bundle);

		}
		
		MTLocalBroadcast mtbroadcaster = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
		mtbroadcaster.broadcastIntentWithState("com.lanberel.healthpie.broadcast.infohomelist", response_status, info_items_bundle);

	}
}
