/*
 * Handles the share action on an engagement notification by starting the system share sheet. It
 * loads the cached notification by its local id; if that entry's image file decodes to a bitmap,
 * the file is shared as a JPEG through a FileProvider URI, otherwise the prefix, content and
 * postfix extras are joined as HTML and shared as plain text. After a share, or after a caught
 * exception, the shared tracking and notification removal runs.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.lanberel.healthpie.model.greenadogen.GcmCache;

import org.json.JSONObject;

import java.io.File;

public class GcmNotifShareIS extends JobIntentService {

    private final String TAG = "MTNOTIFSHAREIS";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmNotifShareIS.class, 24, work);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        String dataForActionString = intent.getStringExtra("data_for_action");
        JSONObject dataForAction;
        String notificationSharePrefix, notificationShareContent,
                notificationShareShare, notificationShareUrl, notificationShareTitle = "";
        long localGcmId;
        Bitmap resizedBitmap = null;
        boolean hasImage = false;
        try {
            // A null or empty extra falls back to "{}" so the JSON parse does not throw.
            dataForAction = new JSONObject(dataForActionString != null && !dataForActionString.equals("")?
                            dataForActionString : "{}");
            localGcmId = intent.getLongExtra("gcm_local_id", -1);
            notificationShareTitle = intent.getStringExtra("notif_title");
            notificationShareContent = intent.getStringExtra("notif_content");
            notificationShareUrl = intent.getStringExtra("notif_url");
            notificationSharePrefix = intent.getStringExtra("notif_share_prefix");
            notificationShareShare = intent.getStringExtra("notif_share_postfix");

            // Missing extras become "" so the text joins below do not insert "null" and the equals
            // check cannot throw.
            if (notificationShareContent == null) {
                notificationShareContent = "";
            }
            if (notificationSharePrefix == null) {
                notificationSharePrefix = "";
            }
            if (notificationShareShare == null) {
                notificationShareShare = "";
            }

            GcmCache gc = GcmCacheDbProxy.loadGcmEntryWithId(localGcmId);
            if (gc == null) {
                // Returning here, with no cached entry, also skips the tracking call at the end.
                return;
            }

            String fname = gc.getImage_file_path();
            // An empty path means no image was cached for this notification.
            if (!fname.equals("")) {
                resizedBitmap = MTImageOperations
                        .getBitmapFromFile(fname, 1080, 1920);
            }


            if (resizedBitmap != null) {
                hasImage = true;
            } else {
                // With neither an image nor text there is nothing to share; this return also skips
                // the tracking call.
                if (notificationShareContent.equals("")) {
                    return;
                }
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            if (hasImage) {
                shareIntent.setType("image/jpeg");
                // The URI authority is the package name plus ".fileprovider", which must match the
                // provider authority declared for the app, and the read flag lets the receiving
                // app open the file.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(gc.getImage_file_path())));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // For example prefix "Tip", content "Drink water" and postfix "via app" become
                // "Tip.<br/><br/>Drink water<br><br>via app", which Html.fromHtml turns into text
                // with line breaks.
                notificationSharePrefix = notificationSharePrefix + ".<br/><br/>";
                notificationShareContent = notificationSharePrefix + notificationShareContent;
                notificationShareContent = notificationShareContent + "<br><br>" + notificationShareShare;
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(notificationShareContent).toString());
                shareIntent.setType("text/plain");
            }

            // The new-task flag is needed because the activity is started from the application
            // context, not from an activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MTAppLiveSingleton.MTAPPLICATION_CONTEXT.startActivity(shareIntent);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not read data. ", e);
        }
        // Runs after a share or a caught exception, but not after either early return.
        MTGcm.commonGCMNotifOnAction(intent, "engg_notif_share");
    }
}
