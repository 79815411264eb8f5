package com.lanberel.healthpie;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.lanberel.healthpie.healthinfo.HealthInfoActivity;
import com.lanberel.healthpie.loginRegistration.MTGcmListenerService;
import com.lanberel.healthpie.loginRegistration.MTInstanceIDListenerService;
import com.lanberel.healthpie.model.DownloadDataReceiver;
import com.lanberel.healthpie.model.GcmCacheDbProxy;
import com.lanberel.healthpie.model.GcmNotifDisLikeIS;
import com.lanberel.healthpie.model.GcmNotifLikeIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.ProfilesDownloadIntentService;
import com.lanberel.healthpie.model.greenadogen.GcmCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages by the listener and by polling, the token and topics, and the two notification screens. */
public class PushTest extends ServerTest {

    /** The Play services stand-ins keep a singleton per process: each test starts as a new process. */
    @Before
    public void freshPlayServices() throws Exception {
        newProcessOfPlayServices();
    }

    /**
     * Sets the static sInstance field of both InstanceID and GcmPubSub back to null by reflection.
     * If either class lacks a field of that name, getDeclaredField throws NoSuchFieldException and
     * every test fails in setup.
     */
    static void newProcessOfPlayServices() throws Exception {
        for (Class<?> c : new Class<?>[]{InstanceID.class, GcmPubSub.class}) {
            Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // The first argument is null because the field is static, so there is no instance to
            // set it on.
            instance.set(null, null);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /**
     * Reads arguments in pairs: key, then value. LinkedHashMap keeps the order of the calls, so
     * map("a", 1, "b", 2) gives {a=1, b=2}, and the JSON keys follow that order. A repeated key
     * keeps its last value. An odd count throws ArrayIndexOutOfBoundsException on the last key,
     * and a non-String key throws ClassCastException.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * The pattern has no time zone, so the result is local wall-clock time in the default zone. A
     * negative offset gives a past time: at(-60000L) is one minute ago, which the tests use for an
     * already expired message.
     */
    static String at(long fromNowMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + fromNowMillis));
    }

    /** A message {cmd: {gid, gty, exp (a day ahead), ...}}. */
    static Map<String, Object> message(String cmd, String gid, Object... kv) {
        // Default parameters: gty is always "camp", and exp is 86400000 ms, which is 24 hours
        // ahead.
        Map<String, Object> params = map("gid", gid, "gty", "camp", "exp", at(86400000L));
        // putAll runs after the defaults so the caller's pairs override them, for example "exp",
        // at(-60000L) in the expiry test.
        params.putAll(map(kv));
        // Nests the parameters under the command, so message("notif", "11") gives {notif={gid=11,
        // gty=camp, exp=...}}.
        return map(cmd, params);
    }

    /**
     * Only the target, its kind and the label vary here, and act is left empty. The general-screen
     * test builds a fuller button by hand when it needs act and dta.
     */
    static Map<String, Object> button(String cmp, String typ, String txt) {
        return map("cmp", cmp, "typ", typ, "act", "", "txt", txt);
    }

    /** The host hands a push to the app's listener service, as Google Play services would, and waits until it is handled. */
    static void push(String from, Map<?, ?>... messages) throws Exception {
        JSONArray gcm = new JSONArray();
        // JSONObject(Map) also turns nested maps and lists into JSON objects and arrays, so dtl,
        // bdy and btn arrive as structured JSON.
        for (Map<?, ?> m : messages) gcm.put(new JSONObject(m));
        // The "from" extra carries the sender id; the rules test passes another sender to check
        // that its messages are dropped.
        Intent intent = new Intent(app(), MTGcmListenerService.class).putExtra("from", from).putExtra("gcm", gcm.toString());
        // Creates the service and delivers the intent once, with flags 0 and start id 1.
        Service listener = Robolectric.buildService(MTGcmListenerService.class, intent).create().startCommand(0, 1).get();
        // The listener counts as finished once it has called stopSelf. Only then is its work on
        // this push done.
        waitFor("the push is handled", () -> shadowOf(listener).isStoppedBySelf());
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Checks the condition before each round and stops early once it holds. At most 500 rounds
        // of 20 ms, that is 10 seconds of host time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Host.idleFor(20);
        // Checks once more so that a timeout fails with the given description.
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Each request is a map of parameter name to value, in arrival order. If the path was never
     * requested, get(-1) throws.
     */
    static Map<String, String> last(String path) {
        List<Map<String, String>> requests = server.requests(path);
        return requests.get(requests.size() - 1);
    }

    static List<Map<String, String>> acks() {
        return server.requests("/gcm/ack");
    }

    /**
     * Matches on both id and action. Actions in these tests read "shown", "engg_notif_like:" (with
     * the trailing colon) or "engg_notif_share:whatsapp".
     */
    static boolean acked(String gid, String action) {
        return acks().stream().anyMatch(a -> gid.equals(a.get("id")) && action.equals(a.get("action")));
    }

    /**
     * Returns the intent the PendingIntent was made from, so a test can check its target or open
     * its screen without sending it.
     */
    static Intent savedIntent(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    /**
     * The configured sender id. Messages from any other "from" value are not cached, as the rules
     * test shows.
     */
    static String sender() {
        return app().getString(R.string.gcm_senderid);
    }

    @Test
    public void pushedMessagesRunTheirCommandsPostTheNotificationAndAreCached() throws Exception {
        signedInUser("push-listener@example.com");
        // Counts the fetches before the push, so the later check proves that the vtl/gmeta command
        // caused a new fetch.
        int vitalFetches = server.requests("/vtl/gmeta").size();
        push(sender(), message("notif", "11", "ttl", "Checkup", "msg", "Time for your checkup", "nid", "501", "scn", "health_info"),
                message("engg_notif", "12", "typ", "tip", "ttl", "Water", "msg", "Drink 8 glasses", "ima", "0", "nid", "502",
                        "dtl", map("bdy", map("scn", "health_info"))),
                message("vtl/gmeta", "13"));
        // All three messages are cached before any job runs, so storing happens while the listener
        // handles the push.
        assertEquals(3, GcmCacheDbProxy.getAllGcmCache().size());
        // Runs the work the listener queued. The notification, catalogue and ack checks below
        // depend on it.
        Host.runJobs();

        Notification general = shadowOf(notifications()).getNotification(501);
        assertEquals("Checkup", general.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("its channel exists", notifications().getNotificationChannel(general.getChannelId()));
        // The message's scn "health_info" sets where tapping the notification leads.
        assertEquals(HealthInfoActivity.class.getName(), savedIntent(general.contentIntent).getComponent().getClassName());
        Notification engg = shadowOf(notifications()).getNotification(502);
        assertEquals("Drink 8 glasses", engg.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications().getNotificationChannel(engg.getChannelId()));
        assertTrue("the vital catalogue is fetched again", server.requests("/vtl/gmeta").size() > vitalFetches);
        assertTrue("the engagement notification is marked shown", acked("12", "shown"));
    }

    @Test
    public void theMessagesToneIsTheBellOfItsChannel() throws Exception {
        signedInUser("push-tone@example.com");
        push(sender(), message("notif", "14", "ttl", "Bell", "msg", "Time for your checkup", "nid", "503", "scn", "health_info", "tone", "1"),
                message("engg_notif", "15", "typ", "tip", "ttl", "Quiet", "msg", "Drink 8 glasses", "ima", "0", "nid", "504", "tone", "0",
                        "dtl", map("bdy", map("scn", "health_info"))));
        // Tone "1" must give a channel whose sound is the app's raw bell resource, addressed by
        // package name and resource id.
        Uri bell = Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.bell_original_button);
        assertEquals(bell, notifications().getNotificationChannel(shadowOf(notifications()).getNotification(503).getChannelId()).getSound());
        // Tone "0" must give a silent channel, so the two notifications cannot share one channel.
        assertNull(notifications().getNotificationChannel(shadowOf(notifications()).getNotification(504).getChannelId()).getSound());
    }

    @Test
    public void pollingFetchesQueuedMessagesAndTheTokenAndTopicsFollow() throws Exception {
        String uuid = signedInUser("push-poll@example.com");
        // These messages stay on the server until the app polls; nothing is pushed.
        server.queueMessage(uuid, message("notif", "21", "ttl", "Checkup", "msg", "Time for your checkup", "nid", "601", "scn", "vital_charts"));
        server.queueMessage(uuid, message("gcm/topics", "22"));
        // ALL_DATA asks the receiver for every kind of download, the message fetch included.
        app().sendBroadcast(new Intent(app(), DownloadDataReceiver.class).putExtra(DownloadDataReceiver.WHICH_DATA_STRING, DownloadDataReceiver.ALL_DATA));
        // Idles first so the broadcast is delivered and its work is queued, then runs that work.
        Host.idleFor(50);
        Host.runJobs();

        // On its first poll, the app sends this fixed time as since.
        assertEquals("2010-01-01 00:00:00", last("/gcm/fetch").get("since"));
        assertNotNull(shadowOf(notifications()).getNotification(601));
        String token = MTSettings.getGCMToken();
        // The gcm/topics message makes the app register and send its token; the server's copy must
        // match the stored one.
        assertEquals("the server asked for the token, and has it", token, server.tokenOf(uuid));
        assertTrue(MTSettings.isGCMTokenSentToServer());
        // The server receives the topics as a comma-separated wlist. A TreeSet compares them
        // without regard to order.
        Set<String> topics = new TreeSet<>(List.of(last("/gcm/topics").get("wlist").split(",")));
        assertTrue(topics.contains("tip"));
        assertEquals(topics, MTSettings.getGCMSubscribedTopics());
        assertEquals(topics.size(), app().getSharedPreferences("gcm_pubsub_standin", 0).getStringSet(token, Set.of()).size());

        // A message queued later: the next reply to any request says so, and the app polls at once.
        String since = MTSettings.getLastServerGCMDownloadTime();
        server.queueMessage(uuid, message("notif", "23", "ttl", "Results", "msg", "Your report is ready", "nid", "602", "scn", "records"));
        ProfilesDownloadIntentService.enqueueWork(app(), new Intent());
        Host.runJobs();
        // This poll sends the since time stored after the first poll, so only newer messages are
        // asked for.
        assertEquals(since, last("/gcm/fetch").get("since"));
        assertNotNull(shadowOf(notifications()).getNotification(602));

        // The token is refreshed: the listener sends the new one.
        app().getSharedPreferences("instance_id_standin", 0).edit().clear().commit();
        // Starts the token-refresh listener as the system would. Its work to send the token runs
        // in the next runJobs.
        Robolectric.buildService(MTInstanceIDListenerService.class).create().startCommand(0, 1);
        Host.runJobs();
        assertFalse(token.equals(MTSettings.getGCMToken()));
        assertEquals(MTSettings.getGCMToken(), server.tokenOf(uuid));
    }

    @Test
    public void generalNotificationScreenShowsTheMessageAndRunsItsButtons() throws Exception {
        signedInUser("push-view@example.com");
        // The message text holds HTML. The first button opens a screen with command "gart" and
        // data {type, id}. The second likes the message through a service.
        push(sender(), message("engg_notif", "31", "typ", "tip", "ttl", "Water", "msg", "<b>Eight</b> glasses a day", "ima", "0", "nid", "701",
                "dtl", map("bdy", map("scn", "notif_view"), "btn", List.of(
                        map("cmp", "health_info", "typ", "activity", "act", "gart", "dta", map("type", "df", "id", "12"), "txt", "Read more"),
                        button("engg_notif_like", "service", "Like")))));
        Host.runJobs();
        Notification n = shadowOf(notifications()).getNotification(701);
        // Each button in btn becomes one notification action, in list order.
        assertEquals(2, n.actions.length);

        // Sends the Like action as a tap would. Idling lets the service start, then runJobs runs
        // the like.
        n.actions[1].actionIntent.send();
        Host.idleFor(50);
        Host.runJobs();
        assertEquals(Long.valueOf(1), MTSettings.getEnggNotifLikeCount("tip"));
        assertTrue(acked("31", "engg_notif_like:"));

        // Opens the screen the notification's tap leads to, with the same intent. Here scn
        // "notif_view" leads to NotifViewActivity.
        Activity screen = Robolectric.buildActivity(NotifViewActivity.class, savedIntent(n.contentIntent)).setup().get();
        WebView content = screen.findViewById(R.id.notif_engg_content);
        // The WebView gets the message text as data, HTML tags unchanged.
        assertEquals("<b>Eight</b> glasses a day", shadowOf(content).getLastLoadData().data);
        ViewGroup buttons = screen.findViewById(R.id.engg_notif_content_container);
        assertEquals(2, buttons.getChildCount());
        Button read = buttons.getChildAt(0).findViewById(R.id.notif_button);
        assertEquals("Read more", read.getText().toString());
        // Opening the screen removes notification 701, and the opening is acknowledged once its
        // job runs.
        assertNull("the notification is cancelled", shadowOf(notifications()).getNotification(701));
        Host.runJobs();
        assertTrue("opening is acknowledged", acked("31", "notif_view:"));

        // Read more starts HealthInfoActivity, with the button's act as action_command and its dta
        // as a JSON string in data_for_action.
        read.performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(HealthInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("gart", next.getStringExtra("action_command"));
        assertEquals("12", new JSONObject(next.getStringExtra("data_for_action")).getString("id"));
        ((Button) buttons.getChildAt(1).findViewById(R.id.notif_button)).performClick();
        Host.runJobs();
        // The count reaches 2: one like from the notification action and one from the screen's
        // button.
        assertEquals(Long.valueOf(2), MTSettings.getEnggNotifLikeCount("tip"));
    }

    @Test
    public void engagementScreenShowsTheDownloadedImageWithShareLikeAndDislike() throws Exception {
        String uuid = signedInUser("push-image@example.com");
        // The image is saved to external storage, so the test grants write permission, mounts
        // storage and registers StatFs figures for its root.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // Pictures under the storage root, as on a device
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        String url = server.baseUrl().replace("hpapp1", "img") + "/sprouts.png";
        server.queueMessage(uuid, message("engg_notif", "41", "typ", "tip", "ttl", "Sprouts", "msg", "Sprouts are rich in protein",
                "url", url, "ima", "1", "shpre", "From HealthPie", "shpos", "healthpie.example", "dtl", map("bdy", map("scn", "engg_notif_view"),
                        "btn", List.of(button("engg_notif_share", "service", "Share"), button("engg_notif_stop", "service", "Stop")))));
        // Polls for messages directly, as the receiver's download would.
        DownloadDataReceiver.downloadGCMData(true);
        Host.runJobs();
        // This message has no nid, so the notification id comes from the type's fixed entry in
        // ENG_NOTIF_TYPE_TO_NID.
        int nid = MTSettings.ENG_NOTIF_TYPE_TO_NID.get("tip");
        // With ima "1", the notification is posted only after the image is downloaded, so the test
        // waits for it.
        waitFor("notification with its image", () -> shadowOf(notifications()).getNotification(nid) != null);
        GcmCache cached = GcmCacheDbProxy.getAllGcmCache().get(0);
        assertTrue(new File(cached.getImage_file_path()).exists());
        assertEquals("a fetched image is no failed attempt", Integer.valueOf(0), cached.getImage_download_failed_count());
        Notification n = shadowOf(notifications()).getNotification(nid);
        // The picture extra is present, so the notification shows the downloaded image.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        Host.runJobs();

        Activity screen = Robolectric.buildActivity(EnggNotifImageViewActivity.class, savedIntent(n.contentIntent)).setup().get();
        ImageView image = screen.findViewById(R.id.engg_notif_image_view);
        // The screen loads the image asynchronously.
        waitFor("image shown", () -> image.getDrawable() != null);
        // With an image, the text container is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.engg_notif_text_container).getVisibility());
        float[] fit = new float[9], zoomed = new float[9];
        image.getImageMatrix().getValues(fit);
        long t = SystemClock.uptimeMillis();
        // Events at t, t+10, t+100 and t+110. (at - t) % 100 is 0 only for t and t+100, so these
        // two are DOWN and the others UP: two taps 100 ms apart at (40, 30), which is a double
        // tap.
        for (long at : new long[]{t, t + 10, t + 100, t + 110}) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, at, (at - t) % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 40, 30, 0));
        }
        image.getImageMatrix().getValues(zoomed);
        // A double tap must double the horizontal scale of the fitted matrix, within 0.001.
        assertEquals("a double tap zooms in", 2 * fit[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.001);

        screen.findViewById(R.id.engg_notif_like_cb).performClick();
        // After one click the like box is hidden, so the same screen cannot like twice.
        assertEquals(View.GONE, screen.findViewById(R.id.engg_notif_like_cb).getVisibility());
        Host.runJobs();
        screen.findViewById(R.id.engg_notif_dislike_cb).performClick();
        Host.runJobs();
        assertEquals(Long.valueOf(1), MTSettings.getEnggNotifLikeCount("tip"));
        assertEquals(Long.valueOf(1), MTSettings.getEnggNotifDislikeCount("tip"));
        assertTrue(acked("41", "engg_notif_like:") && acked("41", "engg_notif_dislike:"));

        // The WhatsApp share sends the cached image through a content URI. The bytes read through
        // the resolver must match the file.
        screen.findViewById(R.id.engg_notif_whatsapp_cb).performClick();
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        android.net.Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(cached.getImage_file_path()).toPath()), app().getContentResolver().openInputStream(stream).readAllBytes());
        Host.runJobs();
        screen.findViewById(R.id.engg_notif_fb_cb).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // The Facebook share goes through a chooser, whose inner intent carries the image URL as
        // text.
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Host.runJobs();
        assertTrue(acked("41", "engg_notif_share:whatsapp") && acked("41", "engg_notif_share:fb"));

        Button ad = screen.findViewById(R.id.notif_button_ad_bottom);
        // The ad button is checked only when the screen shows it; when shown, it must start a
        // screen with an action_command.
        if (ad.getVisibility() == View.VISIBLE) {
            ad.performClick();
            assertNotNull(shadowOf(app()).getNextStartedActivity().getStringExtra("action_command"));
        }

        // The notification's own share and stop buttons.
        n.actions[0].actionIntent.send();
        Host.idleFor(50);
        Host.runJobs();
        assertEquals(Intent.ACTION_SEND, shadowOf(app()).getNextStartedActivity().getAction());
        n.actions[1].actionIntent.send();
        Host.idleFor(50);
        Host.runJobs();
        assertFalse("tips are stopped", MTSettings.getEngNotifSetting("tip"));
    }

    @Test
    public void messagesAreDroppedWhenExpiredRepeatedFromAnotherSenderOrOfAStoppedType() throws Exception {
        String uuid = signedInUser("push-rules@example.com");
        Map<String, Object> tip = message("engg_notif", "51", "typ", "tip", "msg", "Walk daily", "ima", "0", "nid", "801",
                "dtl", map("bdy", map("scn", "health_info")));
        // Sent from a sender other than the configured one.
        push("123456", tip);
        // Expired a minute ago.
        push(sender(), message("notif", "52", "msg", "Old news", "nid", "802", "exp", at(-60000L)));
        assertEquals("another sender and an expired message are dropped", 0, GcmCacheDbProxy.getAllGcmCache().size());

        push(sender(), tip);
        assertNotNull(shadowOf(notifications()).getNotification(801));
        // The notification is cleared first, so a notification found after the repeat would mean
        // it was posted again.
        notifications().cancelAll();
        push(sender(), tip);
        assertNull("a repeated message is not shown again", shadowOf(notifications()).getNotification(801));
        // The repeat carries the same gid 51 and adds no second cache entry.
        assertEquals(1, GcmCacheDbProxy.getAllGcmCache().size());

        // Once the type is stopped, a new tip with a new gid is not shown.
        MTSettings.stopEngNotif("tip");
        push(sender(), message("engg_notif", "53", "typ", "tip", "msg", "Sleep well", "ima", "0", "nid", "803", "dtl", map("bdy", map("scn", "health_info"))));
        assertNull("a stopped type is not shown", shadowOf(notifications()).getNotification(803));

        server.queueMessage(uuid, message("notif", "54", "msg", "Expired on the server", "nid", "804", "exp", at(-60000L)));
        // The fetch count must rise, which proves a poll happened even though nothing is shown.
        int fetches = server.requests("/gcm/fetch").size();
        DownloadDataReceiver.downloadGCMData(true);
        Host.runJobs();
        assertTrue(server.requests("/gcm/fetch").size() > fetches);
        assertNull("the server does not hand out expired messages", shadowOf(notifications()).getNotification(804));
    }

    @Test
    public void dislikesStopANotificationTypeUnlessItIsLikedOrTurnedOnByTheUser() throws Exception {
        signedInUser("push-dislike@example.com");
        Intent growth = new Intent(app(), GcmNotifDisLikeIS.class).putExtra("type", "growth");
        GcmNotifDisLikeIS.enqueueWork(app(), growth);
        Host.runJobs();
        // The first dislike of "growth" leaves the type on.
        assertTrue("one dislike is not enough", MTSettings.getEngNotifSetting("growth"));
        GcmNotifDisLikeIS.enqueueWork(app(), growth);
        Host.runJobs();
        assertFalse("two in a row among the first shown stop it", MTSettings.getEngNotifSetting("growth"));
        // Stopping the type also queues a save_setting action for the growth key, carrying an
        // action_on_id.
        assertNotNull(MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue("save_setting", MTSettings.ENG_NOTIF_GROWTH_KEY).getString("action_on_id"));

        Intent action = new Intent(app(), GcmNotifDisLikeIS.class).putExtra("type", "action");
        GcmNotifDisLikeIS.enqueueWork(app(), action);
        // Dislike, like and dislike are queued in that order and run in one runJobs. The like in
        // between resets the run, so the two dislikes never follow each other.
        GcmNotifLikeIS.enqueueWork(app(), new Intent(app(), GcmNotifLikeIS.class).putExtra("type", "action"));
        GcmNotifDisLikeIS.enqueueWork(app(), action);
        Host.runJobs();
        assertTrue("a like breaks the run of dislikes", MTSettings.getEngNotifSetting("action"));

        // Marks "vacc" as turned on by the user before the dislikes.
        MTSettings.setEnggNotifUserTurnedOn("vacc");
        Intent vacc = new Intent(app(), GcmNotifDisLikeIS.class).putExtra("type", "vacc");
        for (int i = 0; i < 12; i++) GcmNotifDisLikeIS.enqueueWork(app(), vacc);
        Host.runJobs();
        assertTrue("a type the user turned on is never stopped", MTSettings.getEngNotifSetting("vacc"));
        // All 12 dislikes are counted as continuous, yet the type stays on.
        assertEquals(Long.valueOf(12), MTSettings.getEnggNotifContDislikeCount("vacc"));
    }
}
