/*
 * Runs an info search request through MTBaseHttpRequestIS with caching requested, using the extras
 * the caller put on the intent. A successful response is parsed with MTInfo's meta parser. The
 * resulting bundle, empty on failure, is always broadcast on the infosearchlist action with
 * response_status as state.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InfoSearchDownloadIS extends MTBaseHttpRequestIS {
	protected final String	TAG	= "MTINFOSEARCHFETCHIS";

	public InfoSearchDownloadIS() {
		super("InfoSearchDownloadIS");
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, InfoSearchDownloadIS.class, 32, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String url = MTAppLiveSingleton.MT_BASE_URL + "/info/search";
		

		intent.putExtra("url", url);
		intent.putExtra("should_cache", true);
		super.onHandleWork(intent);
		// now do any response business in this new IS
		Bundle info_items_bundle = new Bundle();
		if (responseBundle == null) {
			// in case of error
			info_items_bundle = new Bundle();
		}

		// Only status 1 with a non-empty response bundle is parsed; any other outcome broadcasts
		// the empty bundle.
		if (responseBundle != null && responseBundle.size() > 0 && response_status.intValue() == 1) {
			String response_rsp = responseBundle.getString("response_rsp", null);

			info_items_bundle = MTInfo.parseInfoMetaFromWebJson(response_rsp);

		}
		
		MTLocalBroadcast mtbroadcaster = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
		mtbroadcaster.broadcastIntentWithState("com.lanberel.healthpie.broadcast.infosearchlist", response_status, info_items_bundle);

	}
}
