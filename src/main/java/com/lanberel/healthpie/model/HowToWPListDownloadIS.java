/*
 * Downloads the "howto" table-of-contents meta in the preferred info language, but only when
 * MTSettings reports that a download is due. The URL and parameters are put on the intent for
 * MTBaseHttpRequestIS.onHandleWork, which fills responseBundle and response_status. On status 1
 * with a non-empty bundle, the raw rsp is saved and the download time is stamped.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class HowToWPListDownloadIS extends MTBaseHttpRequestIS{
	private final String	TAG	= "MTHOWTOWPLISTDOWNLOADIS";
	
	public HowToWPListDownloadIS() {
		super("HowToWPListDownloadIS");
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, HowToWPListDownloadIS.class, 16, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		if(MTSettings.isHowToWPListBeDownloaded() ){
			
			String url = MTAppLiveSingleton.MT_BASE_URL+"/info/gtoc"; 
			
			Bundle extra_param = new Bundle();
			extra_param.putString("keyword", "howto");
			extra_param.putString("how", "meta");
			extra_param.putString("lang", MTSettings.getInfoPreferredLanguage(this));

			intent.putExtra("url", url);
			intent.putExtra("extra_param", extra_param);
			super.onHandleWork(intent);
			// now do any response business in this new IS

			if (responseBundle == null) {
				// in case of error
				responseBundle = new Bundle();
			}

			// The time is stamped only on success, so a failed attempt leaves the list due for the
			// next run.
			if (responseBundle.size() > 0 && response_status.intValue() == 1) {
				String response_rsp = responseBundle.getString("response_rsp", null);
				
				MTSettings.saveHowToInfoMetaRspResponse(response_rsp);
				// mark now as the download time
				MTSettings.setLastHowToWPListDownloadTime();
			}
		}

	}

}
