/*
 * Handles the like action on an engagement notification and holds the counting rules shared with
 * the dislike action. setCount updates the per-type like, dislike and consecutive-dislike counters
 * in settings, and after a dislike calls stopEnggNotifIfNeeded, which may stop the type through
 * GcmNotifStopIS.stopNotif.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class GcmNotifLikeIS extends JobIntentService {

    private final String TAG = "MTNOTIFLIKEIS";

    public static final String LIKE = "like";
    public static final String DISLIKE = "dislike";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmNotifLikeIS.class, 10, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Integer notificationId = intent.getIntExtra(GcmNotifStopIS.NOTIFICATION_ID, 0);
        String type = intent.getStringExtra(GcmNotifStopIS.NOTIFICATION_TYPE);
        String actionCommand = intent.getStringExtra("action_command");

        // handle server notif
        setCount(type, LIKE);

        // common - track (server) and delete notification (local)
        MTGcm.commonGCMNotifOnAction(intent, "engg_notif_like");
    }

    /**
     * A like adds to the like count and clears the consecutive-dislike streak; a dislike adds to
     * both dislike counters and then checks the caps; any other value changes nothing. likeDislike
     * must not be null since equals is called on it.
     */
    public static void setCount(String type, String likeDislike) {
        if (likeDislike.equals(LIKE)) {
            MTSettings.incrEnggNotifLikeCount(type);
            MTSettings.resetEnggNotifContDislikeCount(type);
        } else if (likeDislike.equals(DISLIKE)) {
            MTSettings.incrEnggNotifDislikeCount(type);
            MTSettings.incrEnggNotifContDislikeCount(type);
            // check if reached the caps
            stopEnggNotifIfNeeded(type);
        }
    }

    /**
     * Stops a type automatically based on its counters. For example, with no likes, 4 shown and 2
     * consecutive dislikes it stops; with no likes, 10 shown and 3 it stops; with 1 or 2 likes it
     * needs 6 consecutive dislikes.
     */
    public static void stopEnggNotifIfNeeded(String type) {
        Long thisTypeLikes = MTSettings.getEnggNotifLikeCount(type);
        Long thisTypeDislikes = MTSettings.getEnggNotifDislikeCount(type);
        Long thisTypeNotifsShown = MTSettings.getEnggNotifShownCount(type);
        Long thisTypeContDislikes = MTSettings.getEnggNotifContDislikeCount(type);
        Boolean isStopNotif = false;

        // A type the user turned on themselves is never stopped here.
        if (!MTSettings.isEnggNotifUserTurnedOn(type)) {
            // More than 10 consecutive dislikes stops the type whatever its like count.
            if (thisTypeContDislikes > 10 || isStopNotif) {
                isStopNotif = true;
            } else if (thisTypeLikes == 0) {
                // With no likes the allowed streak grows with how often the type was shown: 2
                // under 5 shown, 3 under 20 shown, otherwise 5.
                if (thisTypeNotifsShown < 5 && thisTypeContDislikes >= 2) {
                    isStopNotif = true;
                } else if (thisTypeNotifsShown < 20 && thisTypeContDislikes >= 3) {
                    isStopNotif = true;
                } else if (thisTypeContDislikes >= 5) {
                    isStopNotif = true;
                }
            } else if (thisTypeLikes > 2) {
                //never stop this
            } else if (thisTypeContDislikes > 5) {
                // Reached only with 1 or 2 likes.
                isStopNotif = true;
            }

            if (isStopNotif) {
                GcmNotifStopIS.stopNotif(type);
            }
        }
    }
}
