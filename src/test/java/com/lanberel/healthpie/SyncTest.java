/*
 * Tests, run against the server that ServerTest provides, how the app queues actions for the
 * server and what sends them. PushTest's helpers deliver push messages and read the
 * acknowledgements the server got. runQueue drains the queue for one trigger event through
 * ClearActionQueueIS, and Host.runJobs and Host.idleFor run the job and looper work that
 * broadcasts and alarms start. The helpers read state back from the queue, the shadow AlarmManager
 * and fake external storage. Tests that drop the network or change MT_BASE_URL put it back before
 * their later checks.
 */
package com.lanberel.healthpie;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.lanberel.healthpie.model.CleanUpFoldersIS;
import com.lanberel.healthpie.model.ClearActionQueueIS;
import com.lanberel.healthpie.model.DownloadDataReceiver;
import com.lanberel.healthpie.model.FireAlertReceiver;
import com.lanberel.healthpie.model.GcmCacheDbProxy;
import com.lanberel.healthpie.model.JobIntentServiceReceiver;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.MeddbNameDbProxy;
import com.lanberel.healthpie.model.RecordImageDbProxy;
import com.lanberel.healthpie.model.SWErrorLogDbProxy;
import com.lanberel.healthpie.model.greenadogen.GcmCache;
import com.lanberel.healthpie.model.greenadogen.MeddbName;
import com.lanberel.healthpie.model.greenadogen.RecordImage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Map;

import static com.lanberel.healthpie.PushTest.app;
import static com.lanberel.healthpie.PushTest.last;
import static com.lanberel.healthpie.PushTest.map;
import static com.lanberel.healthpie.PushTest.message;
import static com.lanberel.healthpie.PushTest.push;
import static com.lanberel.healthpie.PushTest.sender;
import static com.lanberel.healthpie.PushTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The action queue and its triggers, error reports, and the work done on boot, install and update. */
public class SyncTest extends ServerTest {

    /**
     * Runs before each test, so every test starts with a new Play services process of its own.
     */
    @Before
    public void freshPlayServices() throws Exception {
        PushTest.newProcessOfPlayServices();
    }

    static ConnectivityManager connectivity() {
        return app().getSystemService(ConnectivityManager.class);
    }

    /**
     * True when at least one queued bundle matches both the action and the target id. Actions with
     * no target, such as error uploads and the install mark, are looked up with an empty id.
     */
    static boolean queued(String action, String onId) {
        return MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue(action, onId).size() > 0;
    }

    /**
     * Passes the trigger event as an int extra and then runs pending jobs, so the queue has been
     * processed for that event when this returns.
     */
    static void runQueue(int event) throws Exception {
        ClearActionQueueIS.enqueueWork(app(), new Intent(app(), ClearActionQueueIS.class).putExtra(ClearActionQueueIS.TRIGGER_EVENT_STRING, event));
        Host.runJobs();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /** The scheduled alarm whose broadcast goes to this receiver, or to this service through JobIntentServiceReceiver. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        // An alarm for a service targets JobIntentServiceReceiver, which names the service in
        // EXTRA_SERVICE_CLASS, so both the component and that extra are compared. The first match
        // wins, and null means nothing is scheduled for the target.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (target.getName().equals(intent.getComponent().getClassName())
                    || target.getName().equals(intent.getStringExtra(JobIntentServiceReceiver.EXTRA_SERVICE_CLASS))) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Grants write permission, mounts external storage and registers block counts for its
     * directory, so the app's storage and free-space checks pass in tests that write files or
     * fetch images.
     */
    static void storage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @Test
    public void actionsMadeOfflineWaitAndGoOutWhenTheNetworkComesUp() throws Exception {
        signedInUser("sync-queue@example.com");
        storage();
        // Saves the live network so it can be put back later; setting null makes
        // getActiveNetworkInfo report no connection.
        NetworkInfo up = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // With "ima" set to "0" the engagement carries no image and is shown at once as
        // notification 901 even offline. The second message has "ima" set to "1" and an image URL
        // on the test server's host, so it cannot be shown until the image can be fetched.
        push(sender(), message("engg_notif", "61", "typ", "tip", "msg", "Walk daily", "ima", "0", "nid", "901",
                "dtl", map("bdy", map("scn", "health_info"))));
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(901));
        // The local id of the cached message is the target id of the mark_gcm_action that
        // acknowledges the "shown" state.
        long shownId = GcmCacheDbProxy.getAllGcmCache().get(0).getId();
        push(sender(), message("engg_notif", "62", "typ", "alert", "msg", "Heat wave", "ima", "1", "nid", "902",
                "url", server.baseUrl().replace("hpapp1", "img") + "/heat.png", "dtl", map("bdy", map("scn", "health_info"))));
        Host.runJobs();
        // Draining the queue while offline must keep the acknowledgement queued rather than drop
        // it.
        runQueue(MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_STARTUP);
        assertTrue("kept while offline", queued("mark_gcm_action", "" + shownId));
        assertFalse(PushTest.acked("61", "shown"));
        assertNull("the image could not be fetched", shadowOf(app().getSystemService(NotificationManager.class)).getNotification(902));

        shadowOf(connectivity()).setActiveNetworkInfo(up);
        // The connectivity broadcast is the trigger: idleFor lets the receiver run, and runJobs
        // runs the queue work that it enqueues.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idleFor(50);
        Host.runJobs();
        assertTrue(PushTest.acked("61", "shown"));
        assertFalse("removed once acknowledged", queued("mark_gcm_action", "" + shownId));
        // Polled because fetching the image and posting the notification finish on other threads.
        waitFor("the pending engagement is shown", () -> shadowOf(app().getSystemService(NotificationManager.class)).getNotification(902) != null);
    }

    @Test
    public void errorReportsAreStoredAndSentWhenTheirAlarmFires() throws Exception {
        signedInUser("sync-errors@example.com");
        // One call is expected to store a row in the error log, queue sw_internal_errors and
        // schedule an alarm for ClearActionQueueIS.
        MTErrorHandler.reportError("SYNCTEST", "could not read the reply", new IllegalStateException("bad json"));
        assertEquals(1, SWErrorLogDbProxy.getAllSWErrorLog().size());
        assertTrue(SWErrorLogDbProxy.getAllSWErrorLog().get(0).getMsg().contains("bad json"));
        assertTrue(queued("sw_internal_errors", ""));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ClearActionQueueIS.class);
        assertNotNull("an upload is scheduled", alarm);

        // Sending the alarm's PendingIntent directly fires the upload without waiting for the
        // alarm time.
        alarm.operation.send();
        Host.idleFor(50);
        Host.runJobs();
        // last gives the most recent form posted to that path. Its note must carry both the
        // message and the exception text, and appv the app version.
        Map<String, String> report = last("/open/error");
        assertTrue(report.get("note").contains("could not read the reply") && report.get("note").contains("bad json"));
        assertEquals(MTAppLiveSingleton.getAppVersion(), report.get("appv"));
        // After a successful upload the stored rows and the queued action are both gone.
        assertEquals(0, SWErrorLogDbProxy.getAllSWErrorLog().size());
        assertFalse(queued("sw_internal_errors", ""));
    }

    @Test
    public void bootInstallAndUpdateRearmTheAlarmsMarkTheInstallAndRunTheUpgradeSteps() throws Exception {
        String uuid = signedInUser("sync-boot@example.com");
        // Boot is expected to schedule the alerts alarm and the daily download alarm again.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idleFor(50);
        assertNotNull("the alerts alarm", alarmFor(FireAlertReceiver.class));
        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(DownloadDataReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // A message waits on the server for this user, so firing the daily alarm must poll and
        // show it as notification 911.
        server.queueMessage(uuid, message("notif", "71", "msg", "New tips", "nid", "911", "scn", "health_info"));
        daily.operation.send();
        Host.idleFor(50);
        Host.runJobs();
        assertNotNull("the daily alarm polls", shadowOf(app().getSystemService(NotificationManager.class)).getNotification(911));

        // The referrer is posted unchanged to /open/install, and its mt_scn and mt_act values
        // become the screen and command opened on the next login.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=clinic&mt_scn=vital_charts&mt_act=aentry"));
        Host.idleFor(50);
        Host.runJobs();
        Map<String, String> install = last("/open/install");
        assertEquals("utm_source=clinic&mt_scn=vital_charts&mt_act=aentry", install.get("referrer"));
        assertEquals(MTSettings.getRandomDeviceId(), install.get("device_id"));
        assertEquals(MTSettings.getAppInstallTime(), install.get("installed_at"));
        assertEquals("vital_charts", MTSettings.getActivityOpenOnLogin());
        assertEquals("aentry", MTSettings.getActivityOpenOnLoginActionCmd());
        assertFalse(queued("mark_app_installed", ""));

        // Changing the shadow's mutable PackageInfo changes the version code the app reads. Saving
        // at 18 and then raising it to 21 leaves an older stored code than the installed one.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.versionCode = 18;
        MTSettings.saveLastOpenedAppVersionCode();
        info.versionCode = 21;
        // A row with server type "dkey", which the upgrade must delete so the list is downloaded
        // again.
        MeddbNameDbProxy.insertOrReplace(new MeddbName(null, "fever", "dkey", 9L, true, ""));
        // Cancels every alarm, so the later alarm checks pass only if the replace broadcast
        // scheduled them again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) app().getSystemService(AlarmManager.class).cancel(alarm.operation);
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
        Host.idleFor(50);
        assertEquals(21, MTSettings.getLastOpenedAppVersionCode());
        assertEquals("disease keywords are dropped to be filled again", 0, MeddbNameDbProxy.getAllMeddbName().stream().filter(m -> "dkey".equals(m.getSvr_type())).count());
        assertNotNull(alarmFor(FireAlertReceiver.class));
        assertNotNull(alarmFor(DownloadDataReceiver.class));
        // Run after the checks so that the refill job queued by the upgrade executes; Host.RAN
        // records the names of jobs that ran.
        Host.runJobs();
        assertTrue(Host.RAN.contains("MeddbNameListDownloadIS"));
    }

    @Test
    public void recordFoldersKeepOnlyTheFilesThatRecordsUse() throws Exception {
        signedInUser("sync-folders@example.com");
        storage();
        // One file is referenced by a RecordImage row and the other by none; the cleanup must keep
        // the first and delete the second.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.lanberel.healthpie.camera");
        camera.mkdirs();
        File used = new File(camera, "page1.jpg");
        File orphan = new File(camera, "left.jpg");
        assertTrue(used.createNewFile() && orphan.createNewFile());
        // The row's stored path is what marks the file as in use.
        RecordImageDbProxy.insertOrReplace(new RecordImage(null, "", 1L, used.getPath(), (short) 0, 1L, 0L, 0L, (short) 0, false, (short) 1));
        CleanUpFoldersIS.enqueueWork(app(), new Intent(app(), CleanUpFoldersIS.class));
        Host.runJobs();
        assertTrue(used.exists());
        assertFalse(orphan.exists());
    }

    @Test
    public void theQueueSendsEachActionOnItsTriggersAndRetriesFailures() throws Exception {
        signedInUser("sync-rules@example.com");
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            // Each cached message gets a server id of 81, 82 or 83; the returned local ids are the
            // queue targets, and acknowledgements are checked by server id.
            ids[i] = GcmCacheDbProxy.insertOrReplace(new GcmCache(null, 81L + i, -1, "camp", "notif", "{}", true, 0L, 0L, "", 1, 0, 0));
        }
        JSONObject liked = new JSONObject().put("gcm_notif_user_action", "liked");
        // ids[0] is queued for ON_INFO_ACTIVITY_PAUSE only. ids[1] passes true as the fifth
        // argument with an empty event list, and the checks below expect it to be sent on start-up
        // but not when the network comes up.
        MTAppLiveSingleton.ActionQueue.addActionToQueue("mark_gcm_action", "" + ids[0], liked, -1, false, false, MTAppLiveSingleton.ACTION_EVENTS.ON_INFO_ACTIVITY_PAUSE);
        MTAppLiveSingleton.ActionQueue.addActionToQueue("mark_gcm_action", "" + ids[1], liked, -1, true, false, new Integer[0]);
        // A network-up run sends neither of the two.
        runQueue(MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_NETUP);
        assertTrue(queued("mark_gcm_action", "" + ids[0]) && queued("mark_gcm_action", "" + ids[1]));
        runQueue(MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_STARTUP);
        assertTrue("a screen's action waits for its screen", queued("mark_gcm_action", "" + ids[0]));
        assertFalse("a start-up action goes on start", queued("mark_gcm_action", "" + ids[1]));
        runQueue(MTAppLiveSingleton.ACTION_EVENTS.ON_INFO_ACTIVITY_PAUSE);
        assertFalse(queued("mark_gcm_action", "" + ids[0]));
        assertTrue(PushTest.acked("81", "liked") && PushTest.acked("82", "liked"));

        String baseUrl = MTAppLiveSingleton.MT_BASE_URL;
        // The test expects this address to be unreachable: the failed post must leave the action
        // queued, and the next run with the real URL must send it.
        MTAppLiveSingleton.MT_BASE_URL = "http://127.0.0.1:9/pie/hpapp1";
        MTAppLiveSingleton.ActionQueue.addActionToQueue("mark_gcm_action", "" + ids[2], liked, -1, true, true, MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS);
        runQueue(MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS);
        assertTrue("kept when the server cannot be reached", queued("mark_gcm_action", "" + ids[2]));
        MTAppLiveSingleton.MT_BASE_URL = baseUrl;
        runQueue(MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_NETUP);
        assertFalse("sent on the next try", queued("mark_gcm_action", "" + ids[2]));

        // "999" matches no cached message, so the action must be dropped without a post; comparing
        // the acknowledgement count before and after shows that nothing went out.
        MTAppLiveSingleton.ActionQueue.addActionToQueue("mark_gcm_action", "999", liked, -1, true, true, MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS);
        int acks = PushTest.acks().size();
        runQueue(MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS);
        assertFalse("an action on a message no longer cached is dropped", queued("mark_gcm_action", "999"));
        assertEquals(acks, PushTest.acks().size());
    }
}
