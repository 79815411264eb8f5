/*
 * Checks the records rules: how RecordObjectList.createMetaBundle groups records and sets the
 * record condition, how server end dates are read, how the image upload service retries and drops
 * pages, and how an edit made during an upload is held back. Before each test, a device is
 * prepared under the running test method's name. Records are written straight into the database
 * with captured, in the form the camera screen saves. Upload and queue jobs are started with
 * enqueueWork and completed with Host.runJobs. The server's request lists per path show what was
 * actually sent and how often.
 */
package com.lanberel.healthpie;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanberel.healthpie.model.ClearActionQueueIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.RecordImageDbProxy;
import com.lanberel.healthpie.model.RecordImagesUploadIntentService;
import com.lanberel.healthpie.model.RecordObjectList;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;
import com.lanberel.healthpie.records.RecordsBwrActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanberel.healthpie.RecordsTest.find;
import static com.lanberel.healthpie.RecordsTest.jpeg;
import static com.lanberel.healthpie.RecordsTest.openRecords;
import static com.lanberel.healthpie.RecordsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The rules the records jobs rest on: grouping by condition, the record conditions, upload retries, queued edits. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsRulesTest extends ServerTest {

    @Rule
    public TestName name = new TestName();
    /**
     * Server user id returned by the device setup, used as the uid of the records made in the
     * tests.
     */
    String uuid;

    @Before
    public void device() throws Exception {
        uuid = RecordsTest.device(name.getMethodName());
    }

    /**
     * Builds one server record entry. Its meta id is date % 1000, so 5001 gives id "1". num_pages
     * is the number of space-separated page ids, so "2 3" gives "2". Every record built here
     * belongs to uid 1001.
     */
    static JSONObject rec(String type, long svrId, long group, long localGroup, long date, String pageIds) throws Exception {
        JSONObject meta = new JSONObject().put("id", "" + (date % 1000)).put("uid", "1001").put("owner_type", type)
                .put("owner_id", "" + svrId).put("group", "" + group).put("local_group", "" + localGroup).put("record_date", "" + date)
                .put("name", "r" + date).put("doctor", "").put("page_ids", pageIds).put("source_type", "b2c_prs").put("review_status", "0");
        return new JSONObject().put("num_pages", "" + pageIds.split(" ").length).put("meta", meta);
    }

    @Test
    public void groupsByConditionAndTheRecordConditions() throws Exception {
        // No records at all (null JSON) gives the no-records condition.
        assertEquals(MTConstants.MT_REC_COND.NO_RECORDS_ANY_USER, RecordObjectList.createMetaBundle(null).getInt("recCond"));
        JSONObject records = new JSONObject().put("rec_0", rec("ls", 7, 0, 0, 5001, "1"));
        // Records with no prescription among them give RECORDS_NO_PRS.
        assertEquals(MTConstants.MT_REC_COND.RECORDS_NO_PRS, RecordObjectList.createMetaBundle(records.toString()).getInt("recCond"));

        records.put("rec_1", rec("prs", 9, 9, 0, 1002, "2 3"))      // uploaded prescription: its server group
                .put("rec_2", rec("ls", 10, 9, 0, 9003, "4"))       // a later investigation linked to it
                .put("rec_3", rec("prs", -1, 0, 77, 3004, "5"))     // not uploaded yet: its local group
                .put("rec_4", rec("bills", 11, 0, 0, 4005, "0"));   // a page id 0 is no page: left out
        // Once any prescription is present, the condition becomes RECORDS_WITH_PRS.
        Bundle meta = RecordObjectList.createMetaBundle(records.toString());
        assertEquals(MTConstants.MT_REC_COND.RECORDS_WITH_PRS, meta.getInt("recCond"));
        // Groups are stored per user id, under the data bundle.
        Bundle groups = meta.getBundle("data").getBundle("1001");
        // Group keys take the form server group:local group. The uploaded prescription and the
        // investigation linked to it share 9:0, and the prescription not yet uploaded sits under
        // 0:77. A record with neither group gets 0:0 plus its type. A TreeSet fixes the order of
        // the keys.
        assertEquals("[0:0:bills, 0:0:ls, 0:77, 9:0]", new java.util.TreeSet<>(groups.keySet()).toString());
        // 9003 from the linked investigation is newer than 1002 from the prescription, so it
        // becomes the group's latest_timestamp.
        assertEquals(9003, groups.getBundle("9:0").getLong("latest_timestamp")); // the group's newest record
        // Inside a group there is one entry per record type, next to latest_timestamp.
        assertEquals("[latest_timestamp, ls, prs]", new java.util.TreeSet<>(groups.getBundle("9:0").keySet()).toString());
    }

    @Test
    public void aRecordsEndDateFromTheServerIsReadAndZeroMeansNone() throws Exception {
        JSONObject meta = new JSONObject();
        // Two records that differ only in their end date. Each takes the end value as its name, so
        // the results can be keyed by it. Their ids are 0 and 1, taken from meta.length() before
        // each put.
        for (String end : new String[]{"0", "2024-01-20"}) {
            meta.put("rec_" + end, new JSONObject().put("uid", uuid).put("record_date", "2024-01-07").put("alive_till_date", end)
                    .put("type", "prs").put("id", "" + meta.length()).put("group", "0").put("name", end).put("pages", "8")
                    .put("doctor", "0").put("diagnosis", "0").put("reviewed", "0").put("digital_record", ""));
        }
        Map<String, Long> ends = new java.util.TreeMap<>();
        // The meta is wrapped as rsp.meta, the shape in which RecordObjectList takes a server
        // reply.
        for (RecordObjectList.RecordObject record : new RecordObjectList(new JSONObject().put("rsp", new JSONObject().put("meta", meta)).toString()).getRecordObjectList()) {
            ends.put(record.getDbRecord().getName(), record.getDbRecord().getAlive_till());
        }
        // An end of "0" is kept as 0. A real date becomes the epoch milliseconds of its start,
        // parsed as yyyy-MM-dd in the default time zone.
        assertEquals("{0=0, 2024-01-20=" + new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-01-20").getTime() + "}", ends.toString());
    }

    /** A page captured on this device, not uploaded, as the camera screen saves it. */
    static Record captured(String uid, String name, File... files) {
        long now = System.currentTimeMillis();
        Record record = new Record(null, Long.valueOf(uid), "prs", -1L, 0L, now, now, name, "", "", "", "", "", now,
                uid + "_" + now, (short) 0, (short) 1, 0L, 0L, now, false, "b2c_prs");
        // The record is inserted first so that it has the local id each RecordImage row refers to.
        record.setId(RecordDbProxy.insertOrReplace(record));
        StringBuilder pages = new StringBuilder();
        for (File file : files) {
            // Page ids are the new image row ids joined by single spaces, the same form as the
            // page_ids of server records.
            pages.append(pages.length() == 0 ? "" : " ").append(RecordImageDbProxy.insertOrReplace(
                    new RecordImage(null, "0", record.getId(), file.getPath(), (short) 0, now, 0L, 0L, (short) 0, false, (short) 1)));
        }
        record.setPage_ids(pages.toString());
        // Saved a second time so that the page ids built above are stored.
        RecordDbProxy.insertOrReplace(record);
        return record;
    }

    static File file(byte[] image) throws Exception {
        // System.nanoTime in the name keeps each file distinct within one test.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page" + System.nanoTime() + ".jpg");
        Files.write(file.toPath(), image);
        return file;
    }

    static void upload() throws Exception {
        // An empty intent starts a normal upload run; running the jobs lets that run finish before
        // the caller asserts.
        RecordImagesUploadIntentService.enqueueWork(RuntimeEnvironment.getApplication(), new Intent());
        Host.runJobs();
    }

    @Test
    public void uploadsAreRetriedUntilDoneAndPagesWithoutAFileAreDropped() throws Exception {
        Record fever = captured(uuid, "Fever", file(jpeg(Color.RED)));
        // This record's only page points at a file that does not exist.
        Record lost = captured(uuid, "Lost", new File("/nonexistent/page.jpg"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the device counts as offline. The network is saved first so it
        // can be restored for the next run.
        shadowOf(cm).setActiveNetworkInfo(null);
        int sent = server.requests("/emr/uimage").size();
        upload();
        // The offline run sends nothing and leaves the page marked not uploaded, so a later run
        // can still pick it up.
        assertEquals(sent, server.requests("/emr/uimage").size());
        assertFalse(RecordImageDbProxy.getRecordImagesForRecordID(fever.getId()).get(0).getIs_uploaded());

        shadowOf(cm).setActiveNetworkInfo(network); // the next run, back online
        upload();
        // One upload in total: the page with a real file. The page without a file is never sent.
        assertEquals(sent + 1, server.requests("/emr/uimage").size());
        assertTrue(RecordImageDbProxy.getRecordImagesForRecordID(fever.getId()).get(0).getIs_uploaded());
        assertTrue(RecordDbProxy.getRecordForId(fever.getId()).getSvr_group_id() > 0); // a prescription is its own group
        // The record whose page file is missing is removed from the database rather than kept for
        // retrying.
        assertNull(RecordDbProxy.getRecordForId(lost.getId()));
        upload();
        assertEquals(sent + 1, server.requests("/emr/uimage").size()); // nothing left to send
    }

    @Test
    public void anEditMadeWhileTheRecordUploadsIsSentAfterIt() throws Exception {
        Record fever = captured(uuid, "Fever", file(jpeg(Color.RED)));
        RecordsBwrActivity records = openRecords().get();
        // Ticks the first checkbox in the user's records, which selects the record for the edit
        // menu.
        find(records.findViewById(R.id.records_bwr_mainframe_user_container), CheckBox.class, new ArrayList<CheckBox>()).get(0).performClick();
        MTAppLiveSingleton.OngoingProcesses.imageUploadStart(fever.getId()); // its upload is running
        shadowOf(records).clickMenuItem(R.id.record_bwr_edit_record);
        // Idles long enough for the edit dialog to appear before it is read.
        Host.idleFor(1500);
        final android.app.AlertDialog edit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.editrec_tag_edittext)).setText("Viral fever");
        ((TextView) edit.findViewById(R.id.editrec_record_date_edittext)).setText("07/01/2024");
        edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is hidden once the save has finished, so the wait ends only after
        // the edit has been handled.
        waitFor(() -> edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.GONE);
        // While the record's upload is marked as running, the edit is not sent.
        assertEquals(0, server.requests("/emr/umeta").size());

        // The upload is marked over, the upload runs, and then the action queue is drained as it
        // would be at startup. Without the drain, the held edit would stay queued.
        MTAppLiveSingleton.OngoingProcesses.imageUploadOver(fever.getId());
        upload();
        ClearActionQueueIS.enqueueWork(RuntimeEnvironment.getApplication(),
                new Intent().putExtra(ClearActionQueueIS.TRIGGER_EVENT_STRING, MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_STARTUP));
        Host.runJobs();
        // The date is sent in yyyy-MM-dd form, converted from the dd/MM/yyyy that was typed.
        assertEquals("2024-01-07", server.requests("/emr/umeta").get(0).get("record_date"));
        // The new name was saved locally even while sending waited.
        assertEquals("Viral fever", RecordDbProxy.getRecordForId(fever.getId()).getName());
        // The server's metadata now carries the new name too.
        String meta = post("/emr/gmeta", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword());
        assertTrue(meta, meta.contains("\"name\":\"Viral fever\""));
        ClearActionQueueIS.enqueueWork(RuntimeEnvironment.getApplication(),
                new Intent().putExtra(ClearActionQueueIS.TRIGGER_EVENT_STRING, MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_STARTUP));
        // A second drain finds nothing left, because the queued edit was removed after it was
        // sent.
        Host.runJobs();
        assertEquals(1, server.requests("/emr/umeta").size()); // sent once
    }
}
