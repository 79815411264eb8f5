package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Serves an info article from the db when present, otherwise downloads and stores it, then
 * broadcasts the parsed fields along with the caller's item bundle.
 */
public class InfoArticleDownloadIS extends MTBaseHttpRequestIS {
	protected final String	TAG	= "MTINFOARTICLEDOWNLOADIS";

	public static final String	SVR_INFO_TYPE_STRING	= "svr_info_type";
	public static final String	SVR_INFO_ID_STRING		= "svr_info_id";
	public static final String	SVR_INFO_ITEM_BUNDLE_STRING	= "svr_info_item_bundle";
	public static final String	INFO_FACT_BUNDLE_STRING	= "info_fact_bundle";
	public static final String	ARTICLE_TYPE_TOC	= "article_type_toc";

	
	public InfoArticleDownloadIS() {
		super("InfoArticleDownloadIS");
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, InfoArticleDownloadIS.class, 44, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String svr_info_type = intent.getStringExtra(SVR_INFO_TYPE_STRING);
		Long svr_info_id = intent.getLongExtra(SVR_INFO_ID_STRING, 0);

		// first check if we already have the article in the db
		String article_json_string = MTInfo.getInfoArticleInDb(svr_info_type, svr_info_id);
		Bundle info_fact_bundle = new Bundle();
		// Both a missing and an empty stored article trigger a web download.
		if (article_json_string == null || article_json_string.equals("")) {
			String url = MTAppLiveSingleton.MT_BASE_URL + "/info/gart";

			intent.putExtra("url", url);
			intent.putExtra("should_cache", true);
			super.onHandleWork(intent);
			// now do any response business in this new IS
			if (responseBundle == null) {
				// in case of error
				info_fact_bundle = new Bundle();
			}

			if (responseBundle != null && responseBundle.size() > 0 && response_status.intValue() == 1) {
				String response_rsp = responseBundle.getString("response_rsp", null);
				info_fact_bundle = MTInfo.parseInfoArticleFromWebJson(response_rsp);

				// Only articles that parse into at least one field are stored, so a bad response
				// is not served from the db later.
				if (info_fact_bundle.size() > 0) {
					// store the article so later requests are served from the db
					MTInfo.insertInfoArticleInDb(svr_info_type, svr_info_id, response_rsp);
				}
			}

		} else {
			// we have the article in the database, so do not make a web call.
			response_status = 1;
			info_fact_bundle = MTInfo.parseInfoArticleFromWebJson(article_json_string);
		}
		
		// now send the intent for the actual display of the article
		Bundle broadcast_bundle = new Bundle();
		broadcast_bundle.putBundle(INFO_FACT_BUNDLE_STRING, info_fact_bundle);
		broadcast_bundle.putBundle(SVR_INFO_ITEM_BUNDLE_STRING, intent.getBundleExtra(SVR_INFO_ITEM_BUNDLE_STRING));
		broadcast_bundle.putBoolean(ARTICLE_TYPE_TOC, intent.getBooleanExtra(ARTICLE_TYPE_TOC, false));

		MTLocalBroadcast mtbroadcaster = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
		mtbroadcaster.broadcastIntentWithState("com.lanberel.healthpie.broadcast.infoarticlefetch", response_status, broadcast_bundle);

	}
}
