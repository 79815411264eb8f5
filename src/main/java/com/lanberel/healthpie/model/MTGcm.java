/*
 * Takes commands from a polled server response or a JSON array passed in, and turns each one into
 * a notification or a background job. The response feeds polledGcmCommandExecute, which hands the
 * "gcm" array to gcmCommandArrayExecute; that runs each element in array order through
 * gcmCommandExecute. gcmCommandExecute checks and stores each command in the GcmCache table before
 * dispatching on its name, and that stored row is what keeps a repeated command from running
 * twice. Engagement commands go through createEngageNotif, fireNotification and getNotification,
 * which pack every button into intent extras with fillIntentWithParams. When the user taps, the
 * second fillIntentWithParams and commonGCMNotifOnAction read those same extra keys back, so both
 * sides must use the constants declared here.
 */
package com.lanberel.healthpie.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanberel.healthpie.AboutActivity;
import com.lanberel.healthpie.EnggNotifImageViewActivity;
import com.lanberel.healthpie.NotifViewActivity;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.charts.OverallStatsActivity;
import com.lanberel.healthpie.charts.VaccChartActivity;
import com.lanberel.healthpie.charts.VitalsChartsActivity;
import com.lanberel.healthpie.healthinfo.HealthInfoActivity;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.loginRegistration.SplashScreenActivity;
import com.lanberel.healthpie.model.greenadogen.GcmCache;
import com.lanberel.healthpie.profile.AddProfileActivity;
import com.lanberel.healthpie.profile.ProfileActivity;
import com.lanberel.healthpie.records.AddSelfieRecActivity;
import com.lanberel.healthpie.records.RecordSliderActivity;
import com.lanberel.healthpie.records.RecordsBwrActivity;
import com.lanberel.healthpie.scheduler.SchedulerActivity;
import com.lanberel.healthpie.settingsPreferences.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper: every member is static and shared state lives only in MTSettings,
 * GcmCacheDbProxy and the action queue.
 */
public class MTGcm {

    private static final String TAG = "MTGCMOBJECT";

    public static final String NOTIFICATION_TYPE = "type";

    /**
     * Extra keys written by fillIntentWithParams and getButtonBundle and read back by
     * fillIntentWithParams(Intent, Intent) and commonGCMNotifOnAction; renaming one breaks the
     * hand-off between notification and tap handler.
     */
    public static final String ACTION_STRING = "action_command";
    public static final String DATA_STRING = "data_for_action";
    public static final String TEXT_STRING = "text";
    public static final String ICON_STRING = "icon";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String GCM_LOCAL_ID_STRING = "gcm_local_id";

    /**
     * Each button bundle is stored under this key with a 1-based counter appended, so three
     * buttons give notif_button1, notif_button2 and notif_button3.
     */
    public static final String NOTIF_TITLE = "notif_title";
    public static final String NOTIF_CONTENT = "notif_content";
    public static final String NOTIF_BUTTON = "notif_button";
    public static final String NOTIF_URL = "notif_url";
    public static final String NOTIF_SHARE_PREFIX = "notif_share_prefix";
    public static final String NOTIF_SHARE_POSTFIX = "notif_share_postfix";

    /**
     * A button whose type is null or "activity" opens an activity; "service" sends a broadcast
     * that wraps a service intent; any other value produces no button.
     */
    public static final String COMPONENT_TYPE_STRING = "cmp_type";
    public static final String COMPONENT_TYPE_ACTIVITY_STRING = "activity";
    public static final String COMPONENT_TYPE_SERVICE_STRING = "service";

    public static final String COMPONENT_STRING = "component";

    /**
     * Intent extra key holding the image URL passed to EnggNotifImageDownloadIS.
     */
    public static final String GCM_ENGG_NOTIF_URL = "gcm_engg_notif_url";

    /**
     * Expects an object with a required "now" string, an optional "need_token" flag and an
     * optional "gcm" array. If "now" is missing, getString throws, the catch reports it and no
     * command in the response runs.
     */
    public static void polledGcmCommandExecute(String response) {
        try {
            JSONObject jsonArray = new JSONObject(response);
            String serverTs = jsonArray.getString("now");
            String needToken = jsonArray.has("need_token") ? jsonArray.getString("need_token") : "0";
            // Only the exact string "1" triggers re-registration. The stored token and its
            // sent-to-server flag are cleared first, so both background jobs start from an empty
            // token.
            if (needToken.equals("1")) {
                Log.v(TAG, "need to update gcm token");
                MTSettings.saveGCMToken("");
                MTSettings.unsetGCMTokenSentToServer();
                String tid = MTSettings.getTid();
                // Without a tid the job that fetches one is queued instead of registration; a null
                // or empty tid both take this branch.
                if (tid == null || tid.equals("")) {
                    Intent intent = new Intent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, GetOpenTidIS.class);
                    GetOpenTidIS.enqueueWork(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, intent);
                } else {
                    Intent intent = new Intent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, GcmRegistrationIS.class);
                    GcmRegistrationIS.enqueueWork(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, intent);
                }
            }
            // The server time is saved before any command runs, so a failure inside a command does
            // not undo it.
            MTSettings.setLastServerGCMDownloadTime(serverTs);

            // A missing "gcm" key becomes an empty array, and nothing further runs.
            JSONArray j = jsonArray.has("gcm") ? jsonArray.getJSONArray("gcm") : new JSONArray();
            if (j.length() > 0) {
                gcmCommandArrayExecute(j, false);
            }
        } catch (Exception E) {
            MTErrorHandler.reportError(TAG, "Could not read GCM polled web response. rsp=" + response, E);
        }
    }

    /**
     * Each array element is expected to be a one-key object such as {"notif": {...}}. The key
     * becomes the command and the value's JSON text becomes its parameters.
     */
    public static void gcmCommandArrayExecute(JSONArray j, Boolean store_only) {
        // Keyed by array index so that elements which fail to parse are left out and the rest keep
        // their positions.
        HashMap<Integer, Bundle> mappingList = new HashMap<Integer, Bundle>();
        for (int i = 0; i < j.length(); i++) {
            try {
                JSONObject o = j.getJSONObject(i);
                // Only the first key is read. An empty object makes next() throw, so that element
                // is reported and skipped without stopping the loop.
                String k = o.keys().next();
                // A value that is not a JSON object also throws here and skips only this element.
                JSONObject paramObj = o.getJSONObject(k);
                String paramStr = paramObj.toString();

                Bundle b = new Bundle();
                b.putString("cmd", k);
                b.putString("param_str", paramStr);
                mappingList.put(i, b);
            } catch (Exception e) {
                MTErrorHandler.reportError(TAG, "Could not read element for i=" + i + " in gcm=" + j.toString(), e);
            }
        }

        // HashMap iteration order is unspecified, so the indexes are sorted. For example, if
        // element 1 fails, commands 0 and 2 still run in that order.
        Set keys = new TreeSet(mappingList.keySet());
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Integer key = (Integer) it.next();
            Bundle b = mappingList.get(key);
            String cmd = b.getString("cmd");
            String paramStr = b.getString("param_str");
            gcmCommandExecute(cmd, paramStr, store_only);
        }
    }

    /**
     * Steps, in order: parse the parameters, reject an invalid group or an expired command, drop a
     * type and group already in the cache, work out the notification id, store a cache row, then
     * dispatch on cmd. Any failure before the row is stored returns without a trace in the cache.
     */
    public static void gcmCommandExecute(String cmd, String param_str, boolean store_only) {

        Context mctx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        JSONObject j = new JSONObject();
        Long gcmType = Long.valueOf(0);
        Long scheduleId = Long.valueOf(0);
        Long idOfInsertedGcmEntry;
        GcmCache currentGcmEntry;


        try {
            JSONObject j2 = new JSONObject(param_str);

            // "gid" and "gty" are required; if either is missing getString throws and the catch at
            // the end of this block reports and returns.
            String gcmGroup = j2.getString("gid");
            String gcmTypeStr = j2.getString("gty");

            Long gcmGroupLong = Utils.getStringToLong(gcmGroup);
            // A gid that does not parse or is zero or below, such as "0" or "abc", is reported and
            // the command is dropped.
            if (gcmGroupLong == null || gcmGroupLong <= 0) {
                MTErrorHandler.reportError(TAG, "GID in message is either null or less than 0. cmd=" + cmd + "; gcm=" + param_str);
                return;
                //If gcm group is not valid, then return
            }
            String gcmExpiryDate = j2.getString("exp");
            Long exp = Utils.getTimeInMillisFromDateTime(gcmExpiryDate, "yyyy-MM-dd HH:mm:ss");
            // A missing or unparseable expiry counts as expired, as does one at or before the
            // current instant, and the command is dropped without a report.
            if (exp == null || exp <= System.currentTimeMillis()) {
                return;
                //if gcm has expired, then return
            }
            // Any cache row returned for this type string and group stops the command, so a second
            // message with the same "gty" and "gid" does nothing.
            List<GcmCache> l2 = GcmCacheDbProxy.getGcmEntryForGcmTypeIdNExec(gcmTypeStr, gcmGroupLong);
            if (l2 != null && l2.size() > 0) {
                return;
                //if gcm already exists and executed, then return
            }
            String type = "";
            if (j2.has("typ")) {
                type = j2.getString("typ");
            }
            // Id order: a numeric "nid" wins; if it is absent or not a number, the result is -1.
            // With -1 and a non-empty "typ", the id comes from MTSettings.ENG_NOTIF_TYPE_TO_NID,
            // and a type not in that map leaves -1.
            String nidStr = j2.has("nid") ? j2.getString("nid") : "-1";
            Integer nid = Utils.getStringtoInteger(nidStr);
            if (nid == null) {
                nid = -1;
            }
            if (nid == -1 && !type.equals("")) {
                nid = getNotifId(type);
                if (nid == null) {
                    nid = -1;
                }
            }
            // The expiry and the current time are turned into yyyyMMddHHmmss numbers for the cache
            // row; if either conversion gives null, the command is reported and dropped before
            // anything is stored.
            Long exp_db_gen_ts = Utils.getStringToLong(Utils.convertDateTimeFormat(gcmExpiryDate, "yyyy-MM-dd", "yyyyMMddHHmmss"));
            String now_ts = Utils.getCurrentTime("yyyyMMddHHmmss");
            Long now_ts_long = Utils.getStringToLong(now_ts);
            if (exp_db_gen_ts == null) {
                MTErrorHandler.reportError(TAG, "Could not get expiry time in format to store in db. expiry=" + gcmExpiryDate);
                //if we cannot get time stamp in db readable format then return
                return;
            }
            if (now_ts_long == null) {
                MTErrorHandler.reportError(TAG, "Could not get expiry time in format to store in db. now=" + now_ts);
                //if we cannot get time stamp in db readable format then return
                return;
            }
            // The row is stored before dispatch, so the duplicate check above blocks a resend even
            // while this command is still running. The returned id is kept so the row can be
            // deleted if a plain notification fails.
            GcmCache newCache = new GcmCache(null, gcmGroupLong, nid, gcmTypeStr, cmd, param_str, false, now_ts_long, exp_db_gen_ts, "", 1, 0, 0);
            currentGcmEntry = newCache;
            idOfInsertedGcmEntry = GcmCacheDbProxy.insertOrReplace(newCache);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not parse GCM", e);
            return;
        }

        try {
            // Only the plain notification branch sets this to false; every other command keeps its
            // cache row whatever happens.
            Boolean notificationResult = true;
            switch (cmd) {
                case COMMANDS.NOTIF:
                    Log.v(TAG, "Got GCM for general notification");
                    try {
                        JSONObject j2 = new JSONObject(param_str);
                        if (j2.length() > 0) {
                            // "msg" is required and a missing one throws into the catch below.
                            // "ttl", "brf", "tone", "scn" and "nid" fall back to the defaults
                            // shown.
                            String title = "Health Notification";
                            title = j2.has("ttl") ? j2.getString("ttl") : title;
                            String content = j2.getString("msg");
                            String bigContent = content;
                            bigContent = j2.has("brf") ? j2.getString("brf") : bigContent;
                            String toneStr = j2.has("tone") ? j2.getString("tone") : "0";
                            Boolean tone = Utils.getStringtoBoolean(toneStr);
                            String screenStr = j2.has("scn") ? j2.getString("scn") : "";


                            // Default id used when "nid" is absent or does not parse as an
                            // integer, so such notifications share one slot and replace each
                            // other.
                            Integer notifId = 0x7FFFFF9B;
                            String nidStr = j2.has("nid") ? j2.getString("nid") : String.valueOf(notifId);
                            notifId = Utils.getStringtoInteger(nidStr);
                            if (notifId == null) {
                                notifId = 0x7FFFFF9B;
                            }


                            // A "tone" value that getStringtoBoolean cannot read gives null, which
                            // means silent.
                            tone = (tone == null) ? false : tone;
                            // An empty "msg" shows nothing, yet the command still counts as a
                            // success and its cache row stays.
                            if (content != null && !content.equals("")) {
                                Log.v(TAG, "Showing general notif");
                                // Arguments are crossed on purpose through two calls, so "brf"
                                // ends up as the collapsed text and "msg" as the expanded big
                                // text. Without "brf" both are "msg".
                                fireNotification(mctx, bigContent, content, title, tone, screenStr, notifId);
                            }
                        }
                    } catch (Exception E) {
                        notificationResult = false;
                        MTErrorHandler.reportError(TAG, "Could not parse general notif cmd GCM", E);
                    }


                    break;
                case COMMANDS.ENGAGE_NOTIF:
                    Log.v(TAG, "Got GCM for engage notification");
                    // createEngageNotif catches its own exceptions, so a failure there never
                    // reaches notificationResult and the cache row is kept.
                    createEngageNotif(mctx, currentGcmEntry);
                    break;
                case COMMANDS.MEDDBNAME_FETCH:
                    Log.v(TAG, "Got GCM for fetch meddb list");
                    Utils.startMeddbNameListDownloadIS();
                    break;
                // All three schedule commands lead to the same refresh of the scheduler data.
                case "emr/gactv":
                case "emr/gmiss":
                case "emr/gsched":
                    Log.v(TAG, "Got GCM for schedule update");
                    SchedulerActivity.refreshScheduleData(mctx);
                    break;
                // These commands are accepted and cached with no further action. A command name
                // with no case at all behaves the same way.
                case "emr/gmeta":
                    break;
                case "emr/gimage":
                    break;
                case "gcm/topics":
                    GcmGetTopicsIS.enqueueWork(mctx, new Intent(mctx, GcmGetTopicsIS.class));
                    break;
                case "vtl/gmeta":
                    Log.v(TAG, "Got GCM for vital update");
                    Intent mIntent = new Intent(mctx, VitalChartsMetaDownloadIS.class);
                    // The "refresh" extra is set to true so the meta download service gets it
                    // along with the work.
                    mIntent.putExtra("refresh", true);
                    VitalChartsMetaDownloadIS.enqueueWork(mctx, mIntent);
                    break;
                case "vtl/grdg":
                    break;
                case "vacc/vacc":
                    break;
                case "usr/gsett":
                    break;
                case "usr/gprof":
                    break;
            }
            // Deleting the row lets a later message with the same type and group pass the
            // duplicate check and try again.
            if (!notificationResult) {
                GcmCacheDbProxy.deleteGcmEntryWithId(idOfInsertedGcmEntry);
            }
        } catch (Exception E) {
            MTErrorHandler.reportError(TAG, "GCM message failed for cmd=" + cmd, E);
        }
    }

    /**
     * Returns null for a type not in MTSettings.ENG_NOTIF_TYPE_TO_NID; callers turn that null into
     * -1.
     */
    public static Integer getNotifId(String gty) {
        if (MTSettings.ENG_NOTIF_TYPE_TO_NID.containsKey(gty)) {
            return MTSettings.ENG_NOTIF_TYPE_TO_NID.get(gty);
        } else {
            return null;
        }
    }

    /**
     * Same as the three-argument version with ignoreImage false, so an image that has not been
     * downloaded yet is fetched before showing.
     */
    public static void createEngageNotif(Context ctx, GcmCache cp) {
        createEngageNotif(ctx, cp, false);
    }

    /**
     * Synchronized on the class so two callers cannot both see the entry as not executed and show
     * it twice. The engagement payload needs "typ", "msg" and "dtl"."bdy"; "dtl"."btn", "url",
     * "ima", "ttl", "brf", "shpre", "shpos", "tone" and "nid" are optional.
     */
    public static synchronized void createEngageNotif(Context ctx, GcmCache cp, boolean ignoreImage) {
        if (cp.getIs_executed()) {
            return;
        }
        Context mctx = ctx;
        try {
            String param_str = cp.getParam_str();
            JSONObject j2 = new JSONObject(param_str);
            if (j2.length() > 0) {
                String type = j2.getString("typ");
                Boolean currentTypeSetting = MTSettings.getEngNotifSetting(type);
                // A type with no stored setting (null) is treated as enabled; only an explicit
                // false suppresses it.
                if (currentTypeSetting == null || currentTypeSetting) {
                    // A missing "dtl" or "bdy" throws here, and the whole notification is reported
                    // and skipped.
                    JSONObject jbody = j2.getJSONObject("dtl").getJSONObject("bdy");
                    JSONArray jbuttons = j2.getJSONObject("dtl").has("btn") ? j2.getJSONObject("dtl").getJSONArray("btn") : new JSONArray();
                    String url = j2.has("url") ? j2.getString("url") : "";
                    // "ima" defaults to "1", so an image is wanted unless the payload turns it
                    // off.
                    String imStr = j2.has("ima") ? j2.getString("ima") : "1";
                    Boolean image = Utils.getStringtoBoolean(imStr);
                    String title = j2.has("ttl") ? j2.getString("ttl") : "Health Alert";
                    String content = j2.getString("msg");
                    String bigContent = content;
                    bigContent = j2.has("brf") ? j2.getString("brf") : bigContent;
                    String url_pre =  j2.has("shpre") ? j2.getString("shpre") : "";
                    String url_post =  j2.has("shpos") ? j2.getString("shpos") : "";
                    // A "brf" that is present but empty falls back to "msg", so
                    // {"msg":"A","brf":""} gives "A" as both texts.
                    bigContent = (bigContent.equals("")) ? content : bigContent;
                    String toneStr = j2.has("tone") ? j2.getString("tone") : "0";
                    Boolean tone = Utils.getStringtoBoolean(toneStr);
                    String nidStr = j2.has("nid") ? j2.getString("nid") : "-1";
                    Integer nid = Utils.getStringtoInteger(nidStr);
                    if (nid == null) {
                        nid = -1;
                    }
                    if (nid == -1 && !type.equals("")) {
                        nid = getNotifId(type);
                        if (nid == null) {
                            nid = -1;
                        }
                    }
                    tone = (tone == null) ? false : tone;
                    image = (image == null) ? false : image;
                    // Shows the notification now if there is no URL, no image is wanted, an image
                    // file is already stored for this entry, or the caller asked to ignore the
                    // image; otherwise the download is queued.
                    if (url == null || url.equals("") || !image || !cp.getImage_file_path().equals("") || ignoreImage) {
                        Log.v(TAG, "Showing engg notif");
                        fireNotification(mctx, bigContent, content, title, tone, nid, cp.getId(), type, jbody, jbuttons, cp.getImage_file_path(), url, url_pre, url_post);
                        // The row is marked executed and saved only after showing, so a later call
                        // for this entry returns at the top of the method.
                        cp.setIs_executed(true);
                        GcmCacheDbProxy.insertOrReplace(cp);
                        JSONObject data = new JSONObject();
                        data.put("gcm_notif_user_action", "shown");
                        // Reports "shown" for this entry's local id through the action queue,
                        // flagged RUN_ALWAYS.
                        MTAppLiveSingleton.ActionQueue.addActionToQueue("mark_gcm_action", cp.getId() + "", data, -1, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
                        Utils.clearActionQueueAlways();
                    } else {
                        // The image is downloaded first; the notification is shown once it is available
                        Intent mIntent = new Intent(mctx, EnggNotifImageDownloadIS.class);
                        mIntent.putExtra(GCM_ENGG_NOTIF_URL, url);
                        mIntent.putExtra(GCM_LOCAL_ID_STRING, cp.getId());
                        EnggNotifImageDownloadIS.enqueueWork(mctx, mIntent);
                    }
                    // The show count for the type goes up in both branches, including when only
                    // the image download was queued.
                    MTSettings.incrEnggNotifShowCount(type);
                }
            }
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not parse general notif cmd GCM", e);
        }
    }

    /**
     * Turns the body and button JSON into button bundles, builds the notification and posts it
     * under nid. A missing required field in the body or in a button throws, and nothing is
     * posted.
     */
    public static void fireNotification(Context ctx, String content, String bigContent, String title, Boolean tone, int nid, long local_id, String type, JSONObject jbody, JSONArray jbuttons, String imagePath, String imageUrl, String url_pre, String url_post) {
        try {
            // "scn" picks the screen that the notification body opens and is required; the other
            // body fields default to empty.
            String mainActionComponent = jbody.getString("scn");
            String mainActionCommand = jbody.has("act") ? jbody.getString("act") : "";
            JSONObject mainActionData = jbody.has("dta") ? jbody.getJSONObject("dta") : new JSONObject();
            String mainActionText = jbody.has("txt") ? jbody.getString("txt") : "";
            String mainActionIcon = jbody.has("ico") ? jbody.getString("ico") : "";

            ArrayList<Bundle> buttons = new ArrayList<Bundle>();
            // The main action becomes the first button only when it has a text or an icon; it
            // always stays the body tap action.
            if ((mainActionText != null && !mainActionText.equals("")) || (mainActionIcon != null && !mainActionIcon.equals(""))) {
                // The main action is also offered as a button when it has a text or an icon
                buttons.add(getButtonBundle(mainActionComponent, COMPONENT_TYPE_ACTIVITY_STRING, mainActionCommand, mainActionData.toString(), mainActionText, mainActionIcon));
            }

            for (int i = 0; i < jbuttons.length(); ++i) {
                JSONObject oButton = jbuttons.getJSONObject(i);

                // Each button must have "cmp" and "typ"; a missing one aborts the whole
                // notification through the catch below.
                String component = oButton.getString("cmp");
                String componentType = oButton.getString("typ");

                String actionCommand = oButton.has("act") ? oButton.getString("act") : "";
                String actionData = oButton.has("dta") ? oButton.getJSONObject("dta").toString() : new JSONObject().toString();
                String text = oButton.has("txt") ? oButton.getString("txt") : "";
                String icon = oButton.has("ico") ? oButton.getString("ico") : "";
                buttons.add(getButtonBundle(component, componentType, actionCommand, actionData, text, icon));
            }
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
            // "content" and "bigContent" are passed in swapped order, so getNotification's
            // bigTitle gets "brf" (shown collapsed) and its content gets "msg" (shown as big
            // text).
            Notification n = getNotification(ctx, bigContent, content, title, tone, type, mainActionComponent, mainActionCommand, mainActionData.toString(), buttons, nid, local_id, imagePath, imageUrl, url_pre, url_post);
            // getNotification returns null when there is no image and the content is empty;
            // nothing is posted then, although the caller still marks the entry executed.
            if (n != null) {
                // Each engagement id gets its own channel, named after the title, with the id as
                // the channel id.
                NotificationManager notifManager = Utils.createNotifChannel(notificationManager, String.valueOf(nid), title);
                notifManager.notify(nid, n);
                Utils.setGATrackerOnNotifShown("notif_shown_gcm_notif");
            }
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Error parsing body and buttons body=" + jbody + "; btns=" + jbuttons, e);
        }
    }

    public static Bundle getButtonBundle(String component, String component_type, String action, String action_data, String text, String icon) {
        Bundle b = new Bundle();
        b.putString(COMPONENT_STRING, component);
        b.putString(COMPONENT_TYPE_STRING, component_type);
        b.putString(ACTION_STRING, action);
        b.putString(DATA_STRING, action_data);
        b.putString(TEXT_STRING, text);
        b.putString(ICON_STRING, icon);
        return b;
    }

    /**
     * Posts a plain notification under nid; the channel id and name are both the title, so each
     * distinct title gets its own channel.
     */
    public static void fireNotification(Context ctx, String content, String bigTitle, String title, Boolean tone, String screen, int nid) {
        Context mctx = ctx;
        NotificationManager nm = (NotificationManager) mctx.getSystemService(mctx.NOTIFICATION_SERVICE);
        Notification n = getNotification(mctx, content, bigTitle, title, tone, screen);

        NotificationManager notifManager = Utils.createNotifChannel(nm, title, title);
        notifManager.notify(nid, n);
        Utils.setGATrackerOnNotifShown("notif_shown_gcm_notif");
    }

    public static Notification getNotification(Context ctx, String bigTitle, String content, String title, Boolean tone, String screen) {
        Notification n = null;
        Context mctx = ctx;
        // The channel id matches the one given to createNotifChannel in the caller, so the sound
        // setting applies to the channel the notification is posted on.
        String channelId = title;
        NotificationCompat.Builder b = new NotificationCompat.Builder(mctx, channelId);
        FireAlertsService.setChannelSound(mctx, channelId, tone);
        b.setContentTitle(title);
        b.setSmallIcon(R.drawable.ic_square_logo_no_bg);
        // An empty or unknown screen opens SchedulerActivity through the default case.
        Intent notificationIntent = getActivityIntentFreshOpen(mctx, screen);
        PendingIntent contentIntent = PendingIntent.getActivity(
                mctx, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(contentIntent);
        b.setAutoCancel(true);

        // tone is unboxed here; the plain-notification caller has already turned null into false.
        if (tone) {
            Uri dingSound = Uri.parse("android.resource://" + mctx.getPackageName() + "/" + R.raw.bell_original_button);
            b.setSound(dingSound);
        }
        // From Jelly Bean on, bigTitle is the collapsed line and content the expanded text; older
        // versions show only content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            b.setContentText(bigTitle);
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.bigText(content);
            b.setStyle(bts);
            n = b.build();
        } else {
            b.setContentText(content);
            n = b.getNotification();
        }
        return n;
    }

    /**
     * Builds the engagement notification. Every PendingIntent uses nid as its request code with
     * FLAG_UPDATE_CURRENT; each activity button intent also carries its own data URI, so it does
     * not replace the main action's or another activity button's extras. Service buttons are kept
     * apart by their service's action.
     */
    public static Notification getNotification(Context ctx, String content, String bigTitle, String title, Boolean tone, String type, String mainActionComponent, String mainActionCommand, String mainActionData, ArrayList<Bundle> oButton, int nid, long local_id, String imagePath, String imageUrl,String url_prefix, String url_postfix) {
        // The channel id is the notification id as text, for example nid 7 gives channel "7".
        Notification n = null;
        Context mctx = ctx;
        String channelId = String.valueOf(nid);
        NotificationCompat.Builder b = new NotificationCompat.Builder(mctx, channelId);
        b.setContentTitle(title);
        b.setSmallIcon(R.drawable.ic_square_logo_no_bg);
        Intent notificationIntent = getActivityIntentFreshOpen(mctx, mainActionComponent);
        // The body tap carries the main action and every button bundle, so the opened screen can
        // rebuild the same buttons.
        notificationIntent = fillIntentWithParams(notificationIntent, mainActionCommand, mainActionData, nid, type, local_id, title, content, imageUrl,url_prefix,url_postfix, oButton);
        PendingIntent contentIntent = PendingIntent.getActivity(
                mctx, nid, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(contentIntent);
        b.setAutoCancel(true);

        Boolean isUserUpTime = Utils.isUserUpTime();
        // Sound plays only when tone is set and Utils.isUserUpTime returns true; a null result
        // counts as false.
        FireAlertsService.setChannelSound(mctx, channelId, tone && isUserUpTime != null && isUserUpTime);
        if (tone && isUserUpTime != null && isUserUpTime) {
            Uri dingSound = Uri.parse("android.resource://" + mctx.getPackageName() + "/" + R.raw.bell_original_button);
            b.setSound(dingSound);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            b.setContentText(bigTitle);
            for (Iterator<Bundle> iterator = oButton.iterator(); iterator.hasNext(); ) {
                Bundle b2 = iterator.next();

                String componentType = b2.getString(COMPONENT_TYPE_STRING);
                PendingIntent actionPendingIntent = null;
                // For example, the second button of notification 7 gets the URI notifbutton:7/1.
                Uri buttonUri = Uri.fromParts("notifbutton", nid + "/" + oButton.indexOf(b2), null);
                // A missing component type counts as an activity button.
                if (componentType == null || componentType.equals(COMPONENT_TYPE_ACTIVITY_STRING)) {
                    Intent activityIntent = getActivityIntentFreshOpen(mctx, b2.getString(COMPONENT_STRING));
                    activityIntent = fillIntentWithParams(activityIntent, b2.getString(ACTION_STRING), b2.getString(DATA_STRING), nid, type, local_id, title, content, imageUrl, url_prefix, url_postfix, oButton);
                    activityIntent.setData(buttonUri);

                    actionPendingIntent = PendingIntent.getActivity(
                            mctx, nid, activityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (componentType.equals(COMPONENT_TYPE_SERVICE_STRING)) {
                    // Service buttons are broadcasts that JobIntentServiceReceiver wraps around
                    // the service intent.
                    Intent serviceIntent = getServiceIntent(mctx, b2.getString(COMPONENT_STRING));
                    if (serviceIntent != null) {
                        serviceIntent = fillIntentWithParams(serviceIntent,b2.getString(ACTION_STRING), b2.getString(DATA_STRING), nid, type, local_id, title, content, imageUrl, url_prefix, url_postfix, oButton);
                        actionPendingIntent = PendingIntent.getBroadcast(
                                mctx, nid, JobIntentServiceReceiver.getIntent(mctx, serviceIntent),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        // An unknown service component is skipped, so that button does not appear.
                        continue;//if service intent is null then continue
                    }
                }

                String iconStr = b2.getString(ICON_STRING);
                // Without an icon name the empty drawable is used; for a name not found,
                // getIdentifier returns 0.
                Integer iconId = R.drawable.empty;
                if (iconStr != null && !iconStr.equals("")) {
                    iconId = ctx.getResources().getIdentifier(iconStr, "drawable", ctx.getPackageName());
                }
                // A type that is neither activity nor service leaves this null, so the button is
                // left out.
                if (actionPendingIntent != null) {
                    b.addAction(iconId, b2.getString(TEXT_STRING), actionPendingIntent);
                }
            }
            // The image is loaded at three quarters of the screen size, for example 1080x1920
            // gives 810x1440.
            Bitmap image = null;
            if (!imagePath.equals("")) {
                int[] dims = Utils.getScreenSize();
                int width = Math.round(dims[0] * 0.75f);
                int height = Math.round(dims[1] * 0.75f);
                image = MTImageOperations.getBitmapFromFile(imagePath, width, height, false);
            }
            // A picture takes priority over big text; with neither an image nor content, n stays
            // null.
            if (image != null) {
                NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
                bps.bigPicture(image);
                b.setStyle(bps);
                n = b.build();
            } else if (content != null && !content.equals("")) {
                NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
                bts.bigText(content);
                b.setStyle(bts);
                n = b.build();
            }
        } else {
            if (content != null && !content.equals("")) {
                b.setContentText(content);
            }
            // Before Jelly Bean, buttons and styles are not added.
            n = b.getNotification();
        }
        return n;
    }

    /**
     * Writes all common extras, then each button bundle under notif_button1, notif_button2 and so
     * on in list order. The same intent object is returned.
     */
    public static Intent fillIntentWithParams(Intent activityIntent, String action, String data, int nid, String type, long local_id, String title, String content, String imageUrl, String url_prefix, String url_postfix,ArrayList<Bundle> oButton) {
        activityIntent.putExtra(ACTION_STRING, action);
        activityIntent.putExtra(DATA_STRING, data);
        activityIntent.putExtra(NOTIFICATION_ID, nid);
        activityIntent.putExtra(NOTIFICATION_TYPE, type);
        activityIntent.putExtra(GCM_LOCAL_ID_STRING, local_id);
        activityIntent.putExtra(NOTIF_TITLE, title);
        activityIntent.putExtra(NOTIF_CONTENT, content);
        activityIntent.putExtra(NOTIF_URL, imageUrl);
        activityIntent.putExtra(NOTIF_SHARE_PREFIX, url_prefix);
        activityIntent.putExtra(NOTIF_SHARE_POSTFIX, url_postfix);

        int counter = 1;
        for (Bundle b2 : oButton) {
            activityIntent.putExtra(NOTIF_BUTTON + counter, b2);
            counter++;
        }
        return activityIntent;
    }

    /**
     * Copies the extras of a tapped notification's intent into a new intent. Buttons are read from
     * notif_button1 upward and reading stops at the first missing number, so buttons 1 to 3 stop
     * at notif_button4.
     */
    public static Intent fillIntentWithParams(Intent activityIntent, Intent previousIntent) {

        ArrayList<Bundle> oButton = new ArrayList<>();
        int i=1;
        while(previousIntent.hasExtra(NOTIF_BUTTON + i)){
            oButton.add(previousIntent.getBundleExtra(NOTIF_BUTTON + i));
            i++;
        }

        // A missing id or local id becomes -1, which commonGCMNotifOnAction treats as nothing to
        // cancel or report.
        return fillIntentWithParams(activityIntent,
                previousIntent.getStringExtra(ACTION_STRING),
                previousIntent.getStringExtra(DATA_STRING),
                previousIntent.getIntExtra(NOTIFICATION_ID, -1),
                previousIntent.getStringExtra(NOTIFICATION_TYPE),
                previousIntent.getLongExtra(GCM_LOCAL_ID_STRING, -1),
                previousIntent.getStringExtra(NOTIF_TITLE),
                previousIntent.getStringExtra(NOTIF_CONTENT),
                previousIntent.getStringExtra(NOTIF_URL),
                previousIntent.getStringExtra(NOTIF_SHARE_PREFIX),
                previousIntent.getStringExtra(NOTIF_SHARE_POSTFIX),
                oButton);
    }

    /**
     * Maps a screen name to an activity intent; "scheduler" and any unknown name open
     * SchedulerActivity.
     */
    public static Intent getActivityIntentFreshOpen(Context ctx, String component) {
        Intent mIntent;
        switch (component) {
            case "splash":
                mIntent = new Intent(ctx, SplashScreenActivity.class);
                break;
            case "on_login":
                mIntent = OnLoginMainActivity.getThisActivityIntent(ctx);
                break;
            case "notif_view":
                mIntent = new Intent(ctx, NotifViewActivity.class);
                break;
            case "engg_notif_view":
                mIntent = new Intent(ctx, EnggNotifImageViewActivity.class);
                break;
            case "record_slider":
                mIntent = new Intent(ctx, RecordSliderActivity.class);
                break;
            case "about":
                mIntent = new Intent(ctx, AboutActivity.class);
                break;
            case "vacc_charts":
                mIntent = new Intent(ctx, VaccChartActivity.class);
                break;
            case "overall_stats":
                mIntent = new Intent(ctx, OverallStatsActivity.class);
                break;
            case "vital_charts":
                // A registered user with no vital chart meta stored is sent to the scheduler
                // instead; an unregistered user always gets the charts screen.
                if (MTSettings.isUserAlreadyRegisteredOnThisPhone()) {
                    long vc_count = VitalChartsMetaDbProxy.getAllVitalChartMetaCount();
                    if (vc_count > 0) {
                        mIntent = new Intent(ctx, VitalsChartsActivity.class);
                    } else {
                        mIntent = new Intent(ctx, SchedulerActivity.class);
                    }
                } else {
                    mIntent = new Intent(ctx, VitalsChartsActivity.class);
                }
                break;
            case "settings":
                mIntent = new Intent(ctx, SettingsActivity.class);
                break;
            case "profile":
                mIntent = new Intent(ctx, ProfileActivity.class);
                break;
            case "health_info":
                mIntent = new Intent(ctx, HealthInfoActivity.class);
                break;
            case "records":
                mIntent = new Intent(ctx, RecordsBwrActivity.class);
                break;
            case "add_selfie":
                mIntent = new Intent(ctx, AddSelfieRecActivity.class);
                break;
            case "add_profile":
                mIntent = new Intent(ctx, AddProfileActivity.class);
                break;
            case "scheduler":
            default:
                mIntent = new Intent(ctx, SchedulerActivity.class);
        }

        // Only "splash" starts in a new task with the activities above it cleared; every other
        // screen uses the intent as built.
        if (component.equals("splash")) {
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return mIntent;
    }

    /**
     * Returns null for an unknown name, and getNotification then drops that button.
     */
    public static Intent getServiceIntent(Context ctx, String component) {
        Intent mIntent = null;
        switch (component) {
            case "engg_notif_like":
                mIntent = new Intent(ctx, GcmNotifLikeIS.class);
                break;
            case "engg_notif_dislike":
                mIntent = new Intent(ctx, GcmNotifDisLikeIS.class);
                break;
            case "engg_notif_share":
                mIntent = new Intent(ctx, GcmNotifShareIS.class);
                break;
            case "engg_notif_stop":
                mIntent = new Intent(ctx, GcmNotifStopIS.class);
                break;
            default:
                mIntent = null;
        }
        return mIntent;
    }
    /**
     * Compile-time constants, so they can be used as case labels in gcmCommandExecute.
     */
    public static class COMMANDS {
        public static final String MEDDBNAME_FETCH = "info/glist";
        public static final String ENGAGE_NOTIF = "engg_notif";
        public static final String NOTIF = "notif";
    }

    /**
     * Run when a notification action is handled: cancels the notification if its id is positive,
     * then reports the action for the cache entry if the local id is positive.
     */
    public static void commonGCMNotifOnAction(Intent mIntent, String toActionRemoveSuffix) {
        Bundle b = mIntent.getExtras();
        int notifId = b.getInt(NOTIFICATION_ID, 0);
        if (notifId > 0) {
            NotificationManager nMgr = (NotificationManager) MTAppLiveSingleton.MTAPPLICATION_CONTEXT.getSystemService(MTAppLiveSingleton.MTAPPLICATION_CONTEXT.NOTIFICATION_SERVICE);
            nMgr.cancel(notifId);
        }
        long local_id = b.getLong(GCM_LOCAL_ID_STRING, 0);
        if (local_id > 0) {
            String command_name = b.getString(ACTION_STRING, "");
            try {
                JSONObject j2 = new JSONObject();
                // For example, a suffix "s" with command "c" is reported as "s:c"; with no command
                // it is "s:".
                j2.put("gcm_notif_user_action", toActionRemoveSuffix+":"+command_name);
                MTAppLiveSingleton.ActionQueue.addActionToQueue("mark_gcm_action", local_id + "", j2, -1, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
                Utils.clearActionQueueAlways();
            } catch (Exception E) {
                MTErrorHandler.reportError(TAG, "Could not create data_for_action_json", E);
            }
        }
    }

    /**
     * Builds the stop button's broadcast with nid as the request code, so it shares its request
     * code with the other actions of the same notification and is told apart by its target
     * service.
     */
    public static PendingIntent getActionStopNotifPendingIntent(Context ctx, Integer nid, String type){
        Intent nsIntent = new Intent(ctx, GcmNotifStopIS.class);
        nsIntent.putExtra(NOTIFICATION_ID, nid);
        nsIntent.putExtra(NOTIFICATION_TYPE, type);
        return PendingIntent.getBroadcast(
                ctx, nid, JobIntentServiceReceiver.getIntent(ctx, nsIntent),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
