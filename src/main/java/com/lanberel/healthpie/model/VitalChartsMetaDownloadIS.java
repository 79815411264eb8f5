package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * This class requests vital chart meta download from the server when a
 * refresh is requested or the meta has to be synced. On success, the
 * downloaded vital chart meta json is saved. In all cases a broadcast
 * carrying the resulting state is sent.
 */
public class VitalChartsMetaDownloadIS extends MTBaseHttpRequestIS {
  
  protected final String TAG = "VITALMETADOWNLOADIS";
  
  /**
   * Boolean extra key; when true in the Intent, the VitalCharts meta
   * download is performed regardless of the sync setting
   */
  public static final String REFRESH_STRING = "refresh";
  
  /**
   * Called to initiate the VitalCharts meta download
   * @param context context of the application
   * @param indtentArg Arguments to be passed in the Intent
   */
  public static void enqueueWork(Context context, Intent indtentArg) {
    // Job id 18 identifies this work with the scheduler and must stay unique among the work
    // classes that enqueue jobs.
    enqueueWork(
        context, 
        VitalChartsMetaDownloadIS.class, 
        18, 
        indtentArg);
  }
  
  /**
   * Constructor which constructs the VitalCharts meta download
   */
  public VitalChartsMetaDownloadIS() {
    super("VitalChartsMetaDownloadIS");
  }
  
  @Override
  protected void onHandleWork(Intent intent) {
    // The download runs when a refresh is forced through the Intent or the settings say the meta
    // must be synced; otherwise no request is made.
    if (Boolean.valueOf(intent.getBooleanExtra(REFRESH_STRING, false))
        || MTSettings.isVitalMetaBeSynced()){
      intent.putExtra(
          "url", 
          MTAppLiveSingleton.MT_BASE_URL + "/vtl/gmeta");
      intent.putExtra("extra_param", new Bundle());
      
      // The base class performs the request with the url and parameters placed in the Intent above
      // and sets responseBundle and response_status.
      super.onHandleWork(intent);
      
      // A missing response is replaced by an empty bundle so that the size check below cannot
      // throw.
      if (responseBundle == null){
        responseBundle = new Bundle();
      }
      
      // The meta is saved only when there is a response and the status is 1; any other status
      // leaves the stored meta unchanged.
      if (responseBundle.size() > 0 && 
          response_status.intValue() == 1) {
        MTCharts.saveVitalMetaFromWebJson(
            responseBundle.getString("response_rsp", null));
      }
      // The broadcast carries the request status whether the download succeeded or failed.
      new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT)
        .broadcastIntentWithState(
            "com.lanberel.healthpie.broadcast.vitalmetadownload", 
            response_status, 
            new Bundle());
    }
    else {
      // When no download is needed, status 1 is broadcast so that listeners treat the current meta
      // as up to date.
      new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT)
        .broadcastIntentWithState(
            "com.lanberel.healthpie.broadcast.vitalmetadownload", 
            1, 
            new Bundle());
    }
  }
}
