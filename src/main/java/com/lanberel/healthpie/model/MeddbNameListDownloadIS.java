/*
 * Fills the MeddbName table from raw resource files bundled with the app, as a JobIntentService
 * job. Each file holds lines of the form "id,name" for one server type; disease-keyword names are
 * split into separate lowercased keywords, and new rows are added only when they are not already
 * present. Each file is skipped when its type is already flagged as fully downloaded, and all
 * listed types are flagged once the loop ends. The private helpers fetch names from a server with
 * a blocking Volley request and store the returned JSON list in the same table.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;
import com.lanberel.healthpie.model.greenadogen.MeddbName;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeddbNameListDownloadIS extends JobIntentService {


    /**
     * Server type codes, stored in the SVR_TYPE column and used as keys for the per-type settings.
     */
    public static final String DISEASE_KEYWORD = "dkey";
    public static final String DISEASE_NAME = "dis";
    public static final String DRUG_NAME = "med";
    public static final String LS_NAME = "lab";
    public static final String SYMPTOM_NAME = "sym";
    private static final String TAG = "MTMEDDBNAMELISTIS";
    /**
     * The types this service tracks and flags. LS_NAME and SYMPTOM_NAME are not in this list, so
     * they are never flagged here.
     */
    public static final String[] MEDDB_NAME_LIST = {
            DISEASE_KEYWORD,
            DISEASE_NAME,
            DRUG_NAME
    };

    public static void enqueueWork(Context context, Intent work) {
        // Job id 35 ties this work to this service class; it must differ from the ids of other
        // JobIntentService classes in the app, such as 5 in NotificationActionDismissIS.
        enqueueWork(context, MeddbNameListDownloadIS.class, 35, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;

        // raw resource file name -> server type of the names it holds
        LinkedHashMap<String, String> fileskey = new LinkedHashMap<String, String>() {{
            // The LinkedHashMap keeps this insertion order, so keywords load first, then diseases,
            // then the drug files med1 to med6.
            put("dkey", DISEASE_KEYWORD);
            put("dis", DISEASE_NAME);
            put("med1", DRUG_NAME);
            put("med2", DRUG_NAME);
            put("med3", DRUG_NAME);
            put("med4", DRUG_NAME);
            put("med5", DRUG_NAME);
            put("med6", DRUG_NAME);
        }};


        // Seeded with 0 for every listed type, so the get inside the loop never returns null for
        // any type that fileskey uses.
        HashMap<String, Long> last_svr_id = new HashMap<>();
        for (String type : MEDDB_NAME_LIST) {
            last_svr_id.put(type, 0L);
        }

        for (String filename : fileskey.keySet()) {
            String svr_type = fileskey.get(filename);

            // The flag is stored per type and is only set after the loop, so all six drug files
            // are read in the same run or skipped together.
            if (MTSettings.isMeddbNameListFullyDownloaded(svr_type)) {
                continue;
            }
            try {
                // getIdentifier returns 0 when no raw resource has this name; openRawResource then
                // throws, the catch below logs it, and the loop moves on to the next file.
                int resourceId = getApplicationContext().getResources().getIdentifier(filename, "raw", getPackageName());
                InputStream fis_1 = getApplicationContext().getResources().openRawResource(resourceId);
                InputStreamReader isr1 = new InputStreamReader(fis_1);
                BufferedReader br1 = new BufferedReader(isr1);
                String text = br1.readLine();

                Log.e(TAG, "Reading " + filename + " to write in meddbnames");

                while (text != null) {

                    // A line must split into exactly two parts, with a numeric id, to be used; a
                    // name that contains a comma gives more parts, so that line is skipped.
                    String[] val_arr = text.split(",");
                    if (val_arr.length == 2) {
                        Long nkey = Utils.getStringToLong(val_arr[0]);
                        if (nkey != null) {
                            // The largest id read is tracked even for lines whose names are
                            // already stored.
                            if (nkey > last_svr_id.get(svr_type))
                                last_svr_id.put(svr_type, nkey);
                            if (svr_type.equals(DISEASE_KEYWORD)) {
                                // Keywords in the files are separated by ";". For example, "12,
                                // Fever ;Cough" stores "fever" and "cough", each with server id
                                // 12, and each is skipped if that exact keyword already exists.
                                String keywords[] = val_arr[1].split(";");
                                for (String keyword : keywords) {
                                    if (!MeddbNameDbProxy.isKeywordPresent(keyword.trim().toLowerCase())) {
                                        MeddbNameDbProxy.insertOrReplace(new MeddbName(null, keyword.trim().toLowerCase(), svr_type, nkey, true, ""));
                                    }
                                }
                            } else {
                                // Other types are deduplicated by server id and type, so a name
                                // under a new id is added again.
                                if (!MeddbNameDbProxy.isSvrIdPresent(nkey, svr_type))
                                    MeddbNameDbProxy.insertOrReplace(new MeddbName(null, val_arr[1].trim(), svr_type, nkey, false, ""));
                            }
                        }
                    }

                    text = br1.readLine();
                }
                fis_1.close();
                br1.close();
            } catch (Exception e) {
                Log.e(TAG, "meddbname file " + filename + " not found");
                e.printStackTrace();
            }

        }

        // Every listed type is flagged once the loop ends, including a type whose file failed, so
        // the next run skips all of them.
        for (String svr_type : MEDDB_NAME_LIST) {
            MTSettings.saveMeddbNameListFullyDownloaded(svr_type);
            if (!svr_type.equals(DISEASE_KEYWORD)) {
                continue;
            }
            // The map was seeded with every listed type, so this saves the largest keyword id read
            // in this run, or 0 when the keyword file was skipped or gave no valid line.
            if (last_svr_id.containsKey(svr_type)) {
                // Only the keyword type has a last-id setting, so only its value is saved.
                MTSettings.saveMeddbDiseaseKeywordLastSvrId(last_svr_id.get(svr_type).toString());
            } else {
                MTSettings.saveMeddbDiseaseKeywordLastSvrId("999999999");
            }
        }
    }

    /**
     * Gives "3000" for every type.
     */
    private static String getFetchCount(String svr_type) {
        switch (svr_type) {
            case DISEASE_KEYWORD:
            case DISEASE_NAME:
            case DRUG_NAME:
                return "3000";
            default:
                return "3000";
        }
    }

    /**
     * The keyword type reads its saved setting (an unparsable or null value gives 0); other types
     * take the highest Svr_id stored in the table.
     */
    private static Long getLastSvrKey(String svr_type) {
        if (svr_type.equals(DISEASE_KEYWORD)) {
            Long lastksvrkey = Utils.getStringToLong(MTSettings.getMeddbDiseaseKeywordLastSvrId());
            if (lastksvrkey == null)
                lastksvrkey = 0L;
            return lastksvrkey;
        } else {
            return MeddbNameDbProxy.getLastId(svr_type);
        }
    }

    private static Bundle fireHttpRequest(Context context, String uri, Bundle extra_params, String svr_type) {
        // status: 1 = success, 0 = error, -1 = no network connection
        Integer status = 0;
        Integer uid = 0;
        Boolean is_request_cancelled = false;
        String last_id = "0", num = "";
        MTVolleySingleton mtSingleton = MTVolleySingleton.getInstance();
        // Blocks until the response arrives or the timeout passes. is_request_cancelled is false
        // and is passed as the cache flag, so the response is not cached.
        JSONObject rsp_obj = mtSingleton.submitBlockingJSONObjectRequest(context, uri, Request.Priority.LOW, "records_images_upload", is_request_cancelled, extra_params);
        Log.e(TAG, "response for " + uri + " is " + rsp_obj);
        JSONObject rsp = new JSONObject();
        // A null response means status -1 only when the device reports no connection; otherwise
        // status stays 0.
        if (rsp_obj == null) {
            ConnectivityModel connectivityModel = new ConnectivityModel(context);
            if (!connectivityModel.isConnected()) {
                status = -1;
            }
        } else {
            try {
                // The status is staged, so if the GCM check below throws, the result stays 0 even
                // when "ok" was "1".
                Integer new_status = status;
                if (rsp_obj.getString("ok").equals("1")) {
                    rsp = rsp_obj.getJSONObject("rsp");
                    new_status = 1;
                } else {
                    MTErrorHandler.reportError(TAG, "Got Ok=0 response for url=" + uri + " response=" + rsp_obj + "; extra_params=" + extra_params);
                }
                Utils.checkForGcmUpdateInWebResponse(rsp_obj);
                status = new_status;
            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "unable to parse Ok/rsp/uid response in web meta save request for url=" + uri + " response=" + rsp_obj + "; extra_params=" + extra_params, e);
            }
        }

        JSONArray names = new JSONArray();
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        // The bundle always holds "status"; "last_id", "num" and "added_flag" are added only for
        // status 1 with a parsable "list".
        if (status == 1) {
            try {
                names = rsp.getJSONArray("list");
                // A missing "last" or "num" gives "0", and an empty "num" is also turned into "0".
                last_id = rsp.has("last") ? rsp.getString("last") : "0";
                num = rsp.has("num") ? rsp.getString("num") : "0";
                if (num.equals("")) num = "0";
                bundle.putString("last_id", last_id);
                bundle.putString("num", num);
                bundle.putBoolean("added_flag", saveMeddbName(names, svr_type));
            } catch (Exception e) {
                MTErrorHandler.reportError(TAG, "Unable to parse names. rsp=" + rsp);
            }

        }
        return bundle;
    }

    /**
     * Each array element is an object whose first key is the server id, mapped to an object with
     * the name in "n" and an optional info flag in "i", e.g. {"42":{"n":"Fever, Cough","i":"1"}}.
     */
    private static Boolean saveMeddbName(JSONArray names, String svr_type) {
        try {
            for (int i = 0; i < names.length(); i++) {
                JSONObject jsobj = names.getJSONObject(i);
                String nkey = jsobj.keys().next();
                JSONObject data = jsobj.getJSONObject(nkey);
                String name = data.getString("n");

                // A missing "i" is read as "0", and a null conversion result falls back to false.
                Boolean is_info = Utils.getStringtoBoolean(data.has("i") ? data.getString("i") : "0");
                if (is_info == null)
                    is_info = false;

                Long svr_id = Utils.getStringToLong(nkey);
                // A non-numeric id stops the whole batch and returns false; items stored before it
                // remain.
                if (svr_id == null) {
                    MTErrorHandler.reportError(TAG, "svr id for " + svr_type + " is not long in jsobj=" + jsobj);
                    return false;
                }
                if (svr_type.equals(DISEASE_KEYWORD)) {
                    // Server keywords are comma-separated, unlike the ";" used in the raw files;
                    // "Fever, Cough" becomes "fever" and "cough".
                    String keywords[] = name.split(",");
                    for (String keyword : keywords) {
                        if (!MeddbNameDbProxy.isKeywordPresent(keyword.trim().toLowerCase())) {
                            MeddbNameDbProxy.insertOrReplace(new MeddbName(null, keyword.trim().toLowerCase(), svr_type, svr_id, true, ""));
                        }
                    }
                } else {
                    // Unlike the keyword branch, this inserts without first checking whether the
                    // server id is already stored.
                    MeddbNameDbProxy.insertOrReplace(new MeddbName(null, name.trim(), svr_type, svr_id, is_info, ""));
                }
            }
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not read " + svr_type + " name in names=" + names, e);
            return false;
        }
        return true;
    }
}
