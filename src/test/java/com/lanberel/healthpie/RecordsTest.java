package com.lanberel.healthpie;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanberel.healthpie.customviews.HelpOverlayView;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.ProfilesDownloadIntentService;
import com.lanberel.healthpie.model.RecordImagesDownloadService;
import com.lanberel.healthpie.records.RecordsBwrActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records jobs run from the main menu's records tile against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest extends ServerTest {

    /**
     * Gives the running test's method name, so each test signs in its own user.
     */
    @Rule
    public TestName name = new TestName();
    /**
     * Set before each test; mine() and addRecord rely on it.
     */
    String uuid;

    @Before
    public void device() throws Exception {
        uuid = device(name.getMethodName());
    }

    /** A device with mounted storage and a back camera, and a user signed in on it; returns the user's uuid. */
    static String device(String user) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers StatFs figures for the storage root, so storage queries there get numbers.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 is back-facing and mounted at 90 degrees.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        return signedInUser(user + "@example.com");
    }

    /**
     * A 60 by 80 JPEG of a single colour at quality 90. The colour lets a later test tell the
     * pages apart by pixel.
     */
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Uploads a record's pages as another device of the user would; returns the record's server id. */
    String addRecord(String uid, String type, String group, String date, String recName, int... colors) throws Exception {
        String id = null;
        for (int page = 1; page <= colors.length; page++) {
            // uuid and cookie sign the request as this test's user, and uid names the profile that
            // owns the record. ISO-8859-1 maps each byte 0 to 255 to one char and back, so the
            // JPEG bytes survive as a form field. clientkey is the record name, so the pages of
            // one call share it.
            String reply = post("/emr/uimage", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "uid", uid,
                    "type", type, "page", "" + page, "record_date", date, "name", recName, "group", group,
                    "clientkey", recName, "uFile", new String(jpeg(colors[page - 1]), ISO_8859_1));
            // Keeps the id from each page's reply and returns the one from the last page. With no
            // colours, the loop never runs and the method returns null.
            id = field(reply, "id");
        }
        return id;
    }

    /** What this test's user sent to a path (the server serves every test of the class). */
    List<java.util.Map<String, String>> mine(String path) {
        List<java.util.Map<String, String>> mine = new ArrayList<>();
        // Requests without a uuid, or with another user's, are left out.
        for (java.util.Map<String, String> r : server.requests(path)) if (uuid.equals(r.get("uuid"))) mine.add(r);
        return mine;
    }

    /** Opens the records screen from the main menu's records tile and lets it load. */
    static ActivityController<RecordsBwrActivity> openRecords() throws Exception {
        Activity menu = Robolectric.buildActivity(OnLoginMainActivity.class).setup().get();
        // Clicks every view whose tag under R.id.activity_name is "records". The view list comes
        // from a walk of the whole menu window.
        for (View tile : find(menu.getWindow().getDecorView(), View.class, new ArrayList<View>())) {
            if ("records".equals(tile.getTag(R.id.activity_name))) tile.performClick();
        }
        // The tile only starts an intent; the test checks that the intent targets
        // RecordsBwrActivity and builds the screen from it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RecordsBwrActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<RecordsBwrActivity> records = Robolectric.buildActivity(RecordsBwrActivity.class, next).setup();
        settle();
        return records;
    }

    /** Runs the background work and lets the screen's threads (which pause a second) finish. */
    static void settle() throws Exception {
        // Runs queued jobs first. The first long idle covers the threads' one-second pause.
        Host.runJobs();
        Host.idleFor(1500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the next frames lay out the screen
        // Idles again for work that the layout pass started.
        Host.idleFor(1500);
    }

    /**
     * Depth-first, parent before children, so the list follows screen order. A view matching the
     * type is still searched further.
     */
    static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    /** The texts of the listed tiles, group by group, in screen order. */
    static List<String> tiles(Activity records) {
        List<String> texts = new ArrayList<>();
        ViewGroup groups = records.findViewById(R.id.records_bwr_mainframe_user_container);
        for (int g = 0; g < groups.getChildCount(); g++) {
            StringBuilder group = new StringBuilder();
            for (TextView v : find(groups.getChildAt(g), TextView.class, new ArrayList<TextView>())) {
                // Joins the bottom info texts of one group with " | ", so a group shows as "A | B"
                // and a single tile has no separator.
                if (v.getId() == R.id.record_bwr_bot_info_text) group.append(group.length() == 0 ? "" : " | ").append(v.getText());
            }
            texts.add(group.toString());
        }
        return texts;
    }

    /** The system's part: runs the JobService job that the screen scheduled for its thumbnails. */
    static void runThumbnailJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Looks up the pending job with id 1. If none was scheduled, the test fails here.
        JobInfo job = scheduler.getPendingJob(1);
        assertNotNull("no thumbnail job scheduled", job);
        // JobParameters has no public constructor. Unsafe.allocateInstance creates one without
        // running any constructor, so every field starts null or zero.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        JobParameters params = (JobParameters) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, JobParameters.class);
        Field extras = JobParameters.class.getDeclaredField("extras");
        extras.setAccessible(true);
        // Only the extras are filled in, copied from the scheduled job, because they carry the
        // job's input.
        extras.set(params, job.getExtras());
        // Calls onStartJob directly and ignores its result; callers then wait with waitFor for the
        // thumbnails.
        Robolectric.buildService(RecordImagesDownloadService.class).create().get().onStartJob(params);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks before each round and stops early. At most 300 rounds of 100 ms, that is 30
        // seconds of host time.
        for (int i = 0; i < 300 && !condition.call(); i++) Host.idleFor(100);
        assertTrue("timed out", condition.call());
    }

    @Test
    public void browseRecordsByProfileAndType() throws Exception {
        // Adds a dependent profile on the server; the profile download below brings it into the
        // app.
        post("/usr/aprof", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "firstname", "Ravi", "lastname", "Rao",
                "dobdate", "1", "dobmonth", "January", "dobyear", "2015", "gender", "male", "relation", "dependent");
        ProfilesDownloadIntentService.enqueueWork(RuntimeEnvironment.getApplication(), new Intent());
        Host.runJobs();
        // Takes the second uid as the dependent just added.
        String kid = MTProfiles.getAllUids()[1];
        // Fever has two pages. Blood test is filed in Fever's group by passing Fever's id as
        // group. Cold stands alone, and Cough belongs to the dependent.
        String fever = addRecord(uuid, "prs", "0", "2024-01-05", "Fever", Color.RED, Color.BLUE);
        addRecord(uuid, "ls", fever, "2024-01-10", "Blood test", Color.GREEN);
        addRecord(uuid, "prs", "0", "2024-01-08", "Cold", Color.YELLOW);
        addRecord(kid, "prs", "0", "2023-12-01", "Cough", Color.GRAY);
        // The review adds a prescription to Fever; the info dialog at the end must show it.
        server.reviewRecord(fever, "Tab. Paracetamol 500 mg, twice a day");

        RecordsBwrActivity records = openRecords().get();
        // grouped by condition, newest first
        assertEquals(List.of("Blood test  10 Jan, 2024 | Fever  05 Jan, 2024  (1/2) | Fever  05 Jan, 2024  (2/2)",
                "Cold  08 Jan, 2024", "Cough  01 Dec, 2023"), tiles(records));

        runThumbnailJob();
        final ViewGroup list = records.findViewById(R.id.records_bwr_mainframe_user_container);
        waitFor(() -> {
            // Waits until every checkbox is visible; the checks below take this to mean the
            // thumbnails are loaded.
            for (CheckBox cb : find(list, CheckBox.class, new ArrayList<CheckBox>())) if (cb.getVisibility() != View.VISIBLE) return false;
            return true;
        });
        // One thumbnail fetch per page: Fever 2 + Blood test 1 + Cold 1 + Cough 1 = 5.
        assertEquals(5, mine("/emr/gimage").size());
        for (ImageView tile : find(list, ImageView.class, new ArrayList<ImageView>())) {
            if (tile.getId() == R.id.records_bwr_record_image) assertNotNull(tile.getDrawable());
        }

        // the profile list: the dependent only
        records.getActionBar().setSelectedNavigationItem(2);
        Host.idleFor(1500);
        assertEquals(List.of("Cough  01 Dec, 2023"), tiles(records));
        records.getActionBar().setSelectedNavigationItem(0);
        Host.idleFor(1500);

        // the record type filter
        Menu menu = new PopupMenu(records, list).getMenu(); // the action bar's menu, as the window makes it
        records.onCreateOptionsMenu(menu);
        records.onPrepareOptionsMenu(menu);
        // Opens the record type submenu. Item 2 leaves only the lab test ("ls") Blood test, and
        // item 0 turns the filter off.
        menu.performIdentifierAction(R.id.record_bwr_record_type, 0);
        menu.findItem(R.id.record_bwr_record_type).getSubMenu().performIdentifierAction(2, 0);
        Host.idleFor(1500);
        assertEquals(List.of("Blood test  10 Jan, 2024"), tiles(records));
        menu.findItem(R.id.record_bwr_record_type).getSubMenu().performIdentifierAction(0, 0);
        Host.idleFor(1500);

        // refresh brings a record added elsewhere
        addRecord(uuid, "bills", "0", "2024-03-01", "Pharmacy", Color.CYAN);
        shadowOf(records).clickMenuItem(R.id.refresh_menu);
        settle();
        assertEquals("Pharmacy  01 Mar, 2024", tiles(records).get(0));

        // help overlay
        shadowOf(records).clickMenuItem(R.id.help_menu);
        assertEquals(1, find(records.getWindow().getDecorView(), HelpOverlayView.class, new ArrayList<HelpOverlayView>()).size());

        // the digital prescription of the checked page
        find(list, CheckBox.class, new ArrayList<CheckBox>()).get(2).performClick();
        shadowOf(records).clickMenuItem(R.id.record_bwr_info_view);
        Host.idleFor(500);
        StringBuilder shown = new StringBuilder();
        for (TextView t : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            shown.append(t.getText()).append('\n');
        }
        // On failure, the message shows every text the dialog held.
        assertTrue(shown.toString(), shown.toString().contains("Tab. Paracetamol 500 mg, twice a day"));
    }

    /** Picks an image in the gallery chooser that the camera screen opened, as the host hands it back. */
    static void pickFromGallery(Activity camera, byte[] image) throws Exception {
        // nanoTime makes the name unique, so two picks in one test do not overwrite each other.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + System.nanoTime() + ".jpg");
        java.nio.file.Files.write(file.toPath(), image);
        camera.findViewById(R.id.addrec_preview_gallery_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(camera).getNextStartedActivityForResult();
        // Hands the file's URI back to the chooser request as its result data.
        shadowOf(camera).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
    }

    static byte[] jpeg(int width, int height) {
        // A plain white JPEG: here only its width and height matter.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static android.graphics.BitmapFactory.Options size(byte[] image) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Decodes only the bounds, so outWidth and outHeight are set and no pixels are allocated.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length, options);
        return options;
    }

    @Test
    public void addARecordFromTheGalleryCroppedAndRotated() throws Exception {
        ActivityController<RecordsBwrActivity> controller = openRecords();
        RecordsBwrActivity records = controller.get();
        // This user has no records yet, so the empty-list add button is what starts adding.
        records.findViewById(R.id.record_bwr_empty_add_record).performClick();
        Host.idleFor(300);
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) add.findViewById(R.id.addrec_dialog_record_type_spinner)).setSelection(0); // Prescription
        add.findViewById(R.id.add_rec_camera_button).performClick();
        String[] camera = {android.Manifest.permission.CAMERA};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        // Reports the camera permission as granted for request code 20, which lets the screen
        // start the camera activity.
        records.onRequestPermissionsResult(20, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent cameraIntent = shadowOf(records).getNextStartedActivityForResult().intent;
        // The records screen goes to the background while the camera screen runs, and it is
        // resumed later.
        controller.pause().stop();

        Activity cam = Robolectric.buildActivity(com.lanberel.healthpie.records.CameraActivity.class, cameraIntent).setup().get();
        // page 1: a landscape picture, turned upright, then cropped
        pickFromGallery(cam, jpeg(80, 60));
        cam.findViewById(R.id.addrec_review_crop_button).performClick();
        Intent crop = shadowOf(cam).getNextStartedActivityForResult().intent;
        byte[] stored = jpeg(100, 100); // the picture as the media store keeps it
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                (android.net.Uri) crop.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE"), () -> new java.io.ByteArrayInputStream(stored));
        Activity cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, crop).setup().get();
        Host.idleFor(100);
        // The first button in the cropper's window confirms the crop.
        find(cropper.getWindow().getDecorView(), android.widget.Button.class, new ArrayList<android.widget.Button>()).get(0).performClick();
        // Passes the cropper's result code and intent back to the camera screen, as the platform
        // would.
        shadowOf(cam).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ((TextView) cam.findViewById(R.id.addrec_review_date_edittext)).setText("05/01/2024");
        ((TextView) cam.findViewById(R.id.addrec_review_tag_edittext)).setText("Fever");
        cam.findViewById(R.id.addrec_review_next_page_button).performClick();
        // page 2: a portrait picture rotated by hand, then save
        pickFromGallery(cam, jpeg(60, 80));
        // A 60 by 80 portrait page turned once by the rotate button, then uploaded with the
        // record.
        cam.findViewById(R.id.addrec_review_rotate_button).performClick();
        cam.findViewById(R.id.addrec_review_upload_button).performClick();
        assertTrue(cam.isFinishing());

        // The platform hands back the result that finish() carried (RESULT_OK); the camera screen's later
        // setResult(RESULT_CANCELED) comes after finish() and is ignored there, though Robolectric keeps it.
        Field who = android.app.Fragment.class.getDeclaredField("mWho"); // the result goes to the dialog that asked for it
        who.setAccessible(true);
        // Code 5, with records_added 1, goes to the fragment that started the add, found by its
        // internal mWho name.
        shadowOf(records).internalCallDispatchActivityResult((String) who.get(records.getFragmentManager().findFragmentByTag("add_rec_fr_view")),
                5, Activity.RESULT_OK, new Intent().putExtra("records_added", 1));
        controller.restart().resume();
        settle();
        assertEquals(List.of("Fever  05 Jan, 2024  (1/2) | Fever  05 Jan, 2024  (2/2)"), tiles(records));

        controller.pause().stop(); // leaving the screen uploads the pages
        Host.runJobs();
        List<java.util.Map<String, String>> uploads = mine("/emr/uimage");
        // One upload per page, in page order.
        assertEquals(2, uploads.size());
        assertEquals("prs 1 2024-01-05 Fever", uploads.get(0).get("type") + " " + uploads.get(0).get("page") + " "
                + uploads.get(0).get("record_date") + " " + uploads.get(0).get("name"));
        // Both pages share one clientkey, which ties them to one record.
        assertEquals(uploads.get(0).get("clientkey"), uploads.get(1).get("clientkey"));
        android.graphics.BitmapFactory.Options page1 = size(uploads.get(0).get("uFile").getBytes(ISO_8859_1));
        android.graphics.BitmapFactory.Options page2 = size(uploads.get(1).get("uFile").getBytes(ISO_8859_1));
        // Page 1, cropped from the 100 by 100 source, arrives as 80 by 80. Page 2, 60 by 80 turned
        // by 90 degrees, arrives as 80 by 60.
        assertEquals("80x80 80x60", page1.outWidth + "x" + page1.outHeight + " " + page2.outWidth + "x" + page2.outHeight);
        com.lanberel.healthpie.model.greenadogen.Record saved = com.lanberel.healthpie.model.RecordDbProxy.getAllRecords().get(0);
        // Once uploaded, the record holds a server id and each of its pages is marked uploaded.
        assertTrue(saved.getSvr_rec_id() > 0);
        for (Long page : com.lanberel.healthpie.model.Utils.convertPageIdsStringToLongArray(saved.getPage_ids())) {
            assertTrue(com.lanberel.healthpie.model.RecordImageDbProxy.getRecordImageForId(page).getIs_uploaded());
        }
        String meta = post("/emr/gmeta", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword());
        // The server's metadata lists the record with two page ids separated by a space.
        assertTrue(meta, meta.contains("\"name\":\"Fever\"") && meta.matches(".*\"pages\":\"\\d+ \\d+\".*"));
    }

    @Test
    public void viewARecordsPagesInTheSlider() throws Exception {
        addRecord(uuid, "prs", "0", "2024-01-05", "Fever", Color.RED, Color.BLUE);
        RecordsBwrActivity records = openRecords().get();
        List<ImageView> images = new ArrayList<>();
        for (ImageView v : find(records.findViewById(R.id.records_bwr_mainframe_user_container), ImageView.class, new ArrayList<ImageView>())) {
            if (v.getId() == R.id.records_bwr_record_image) images.add(v);
        }
        images.get(0).performClick();
        Intent sliderIntent = shadowOf(records).getNextStartedActivity();
        Activity slider = Robolectric.buildActivity(com.lanberel.healthpie.records.RecordSliderActivity.class, sliderIntent).setup().get();
        final androidx.viewpager.widget.ViewPager pager = slider.findViewById(R.id.record_slider_view_pager);
        // Waits for page 1's image in the pager's first child.
        waitFor(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.record_slider_image)).getDrawable() != null);
        pager.setCurrentItem(1); // swipe to page 2
        waitFor(() -> {
            // The second page's view is found by a tag built from the third ':'-separated part of
            // the intent's sequencedRecordImages extra.
            View page = pager.findViewWithTag("record_slider_page_" + sliderIntent.getStringExtra("sequencedRecordImages").split(":")[2]);
            return page != null && ((ImageView) page.findViewById(R.id.record_slider_image)).getDrawable() != null
                    && ((TextView) page.findViewById(R.id.record_slider_info_text)).getText().toString().equals("Fever  05 Jan, 2024  (2/2)");
        });
        assertEquals(1, pager.getCurrentItem());
        java.util.Set<String> fetched = new java.util.HashSet<>();
        for (java.util.Map<String, String> r : mine("/emr/gimage")) fetched.add(r.get("page") + "@" + r.get("width"));
        // Two distinct page@width pairs were fetched, and one of them at 320, the screen width.
        assertEquals(2, fetched.size());
        assertTrue(fetched.toString(), fetched.toString().contains("@320")); // full screen width
    }

    @Test
    public void editARecordsNameAndDate() throws Exception {
        addRecord(uuid, "prs", "0", "2024-01-05", "Fever", Color.RED, Color.BLUE);
        RecordsBwrActivity records = openRecords().get();
        find(records.findViewById(R.id.records_bwr_mainframe_user_container), CheckBox.class, new ArrayList<CheckBox>()).get(0).performClick();
        shadowOf(records).clickMenuItem(R.id.record_bwr_edit_record);
        Host.idleFor(1500);
        android.app.AlertDialog edit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView tag = edit.findViewById(R.id.editrec_tag_edittext);
        TextView date = edit.findViewById(R.id.editrec_record_date_edittext);
        assertEquals("Fever 05/01/2024", tag.getText() + " " + date.getText());
        tag.setText(""); // the server refuses an empty name
        edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is enabled again after the refused save, and the stored name is
        // still Fever.
        waitFor(() -> edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("Fever", com.lanberel.healthpie.model.RecordDbProxy.getAllRecords().get(0).getName());
        tag.setText("Viral fever");
        date.setText("07/01/2024");
        edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // After a successful save, the positive button is hidden.
        waitFor(() -> edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getVisibility() == View.GONE);
        assertEquals(List.of("Viral fever  07 Jan, 2024  (1/2) | Fever  05 Jan, 2024  (2/2)"), tiles(records));
        com.lanberel.healthpie.model.greenadogen.Record saved = com.lanberel.healthpie.model.RecordDbProxy.getAllRecords().get(0);
        // The date is stored as milliseconds and formatted back as dd/MM/yyyy for the check.
        assertEquals("Viral fever 07/01/2024", saved.getName() + " " + com.lanberel.healthpie.model.Utils.getDateFromTimeStampInMillis(saved.getRecord_date(), "dd/MM/yyyy"));
        String meta = post("/emr/gmeta", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword());
        assertTrue(meta, meta.contains("\"name\":\"Viral fever\"") && meta.contains("\"record_date\":\"2024-01-07\""));
    }

    @Test
    public void deleteRecordPages() throws Exception {
        addRecord(uuid, "prs", "0", "2024-01-05", "Fever", Color.RED, Color.BLUE);
        addRecord(uuid, "prs", "0", "2024-01-08", "Cold", Color.YELLOW);
        RecordsBwrActivity records = openRecords().get();
        ViewGroup list = records.findViewById(R.id.records_bwr_mainframe_user_container);
        List<CheckBox> boxes = find(list, CheckBox.class, new ArrayList<CheckBox>());
        boxes.get(0).performClick(); // Cold
        boxes.get(1).performClick(); // Fever page 1
        shadowOf(records).clickMenuItem(R.id.record_bwr_delete);
        Host.idleFor(1500);
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getVisibility() == View.GONE);
        settle(); // the list reloads
        assertEquals(List.of("Fever  05 Jan, 2024"), tiles(records));
        // One removal request per selected page: Cold and Fever page 1.
        assertEquals(2, mine("/emr/rimage").size());
        assertEquals(1, com.lanberel.healthpie.model.RecordDbProxy.getAllRecords().size());
        String meta = post("/emr/gmeta", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword());
        // Cold is gone from the server, and Fever's pages field holds a single id.
        assertTrue(meta, !meta.contains("Cold") && meta.matches(".*\"pages\":\"\\d+\".*"));
    }

    @Test
    public void downloadAPageAsJpegOrTheRecordAsPdf() throws Exception {
        addRecord(uuid, "prs", "0", "2024-01-05", "Fever", Color.RED, Color.BLUE);
        RecordsBwrActivity records = openRecords().get();
        runThumbnailJob();
        final ViewGroup list = records.findViewById(R.id.records_bwr_mainframe_user_container);
        waitFor(() -> find(list, CheckBox.class, new ArrayList<CheckBox>()).get(0).getVisibility() == View.VISIBLE);
        android.app.DownloadManager dm = (android.app.DownloadManager) records.getSystemService(Context.DOWNLOAD_SERVICE);
        String[] files = new String[2];
        for (int option = 0; option < 2; option++) {
            List<ImageView> icons = new ArrayList<>();
            for (ImageView v : find(list, ImageView.class, new ArrayList<ImageView>())) if (v.getId() == R.id.record_img_download) icons.add(v);
            icons.get(0).performClick(); // page 1 of 2: asks single page or whole record
            Host.idleFor(300);
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(option == 0
                    ? android.app.AlertDialog.BUTTON_NEGATIVE : android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idleFor(300);
            Host.runJobs();
            android.app.DownloadManager.Request request = shadowOf(dm).getRequest(option);
            String url = shadowOf(request).getUri().toString();
            // Only the single-page download URL carries page=1.
            assertTrue(url, url.startsWith(server.baseUrl() + "/emr/dlrec/") && url.contains("page=1") == (option == 0));
            files[option] = shadowOf(request).getDestination().getLastPathSegment() + " " + shadowOf(request).getMimeType();
            // the system's download manager fetches the file
            byte[] file = new java.net.URL(url).openStream().readAllBytes();
            if (option == 0) {
                // The page's 80-pixel height matches the JPEG addRecord uploaded.
                assertEquals(80, size(file).outHeight); // the page as uploaded
            } else {
                try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(file)) {
                    // The whole record comes as a PDF with one page per record page.
                    assertEquals(2, pdf.getNumberOfPages());
                }
            }
        }
        // The file name ends with the type, the record date with spaces as underscores, and a
        // number; the MIME type matches the extension.
        assertTrue(files[0], files[0].matches(".*_prs_05_Jan,_2024_\\d+\\.jpeg image/jpeg"));
        assertTrue(files[1], files[1].matches(".*_prs_05_Jan,_2024_\\d+\\.pdf application/pdf"));
    }

    static android.app.AlertDialog prompt(Activity records) {
        // The prompt is the dialog of the fragment tagged "empty_record_prompt_frag".
        return (android.app.AlertDialog) ((android.app.DialogFragment) records.getFragmentManager().findFragmentByTag("empty_record_prompt_frag")).getDialog();
    }

    @Test
    public void emptyRecordsPromptAndItsReminder() throws Exception {
        RecordsBwrActivity records = openRecords().get();
        assertNotNull(records.findViewById(R.id.record_bwr_empty_add_record));
        android.app.AlertDialog prompt = prompt(records);
        prompt.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); // remind me on the next weekend
        Host.idleFor(300);
        android.app.AlarmManager alarms = (android.app.AlarmManager) records.getSystemService(Context.ALARM_SERVICE);
        Intent fire = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The reminder is the alarm whose intent carries a "notification" extra.
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra("notification")) {
                // It fires at Utils.getNextWeekendMorningTime().
                assertEquals((long) com.lanberel.healthpie.model.Utils.getNextWeekendMorningTime(), alarm.getTriggerAtMs());
                fire = shadowOf(alarm.operation).getSavedIntent();
            }
        }
        android.app.Notification notification = fire.getParcelableExtra("notification");
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the reminder's notification opens the records screen.
        assertEquals(RecordsBwrActivity.class.getName(), open.getComponent().getClassName());

        Activity again = Robolectric.buildActivity(RecordsBwrActivity.class, open).setup().get();
        settle();
        // The positive button starts adding a record, which opens the add fragment.
        prompt(again).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); // let's start
        Host.idleFor(300);
        assertNotNull(again.getFragmentManager().findFragmentByTag("add_rec_fr_view"));
    }

    @Test
    public void eachPagesDownloadIconShowsOnItsOwnTile() throws Exception {
        String fever = addRecord(uuid, "prs", "0", "2024-01-05", "Fever", Color.RED, Color.BLUE);
        addRecord(uuid, "ls", fever, "2024-01-10", "Blood test", Color.GREEN);
        addRecord(uuid, "prs", "0", "2024-01-12", "Cold", Color.YELLOW, Color.GRAY);
        RecordsBwrActivity records = openRecords().get();
        // as listed, after a refresh once the server reviewed Fever, and after one once it was renamed
        for (int round = 0; round < 3; round++) {
            // Round 0 uses the list as first loaded. Round 1 refreshes after a review, and round 2
            // refreshes after a rename with a new date.
            if (round == 1) server.reviewRecord(fever, "Tab. Paracetamol 500 mg");
            if (round == 2) post("/emr/umeta", "uuid", uuid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "id", fever, "type", "prs",
                    "name", "High fever", "record_date", "2024-01-06");
            if (round > 0) {
                shadowOf(records).clickMenuItem(R.id.refresh_menu);
                settle();
            }
            runThumbnailJob();
            // Looked up again each round, because a refresh builds the list anew.
            final ViewGroup list = records.findViewById(R.id.records_bwr_mainframe_user_container); // the refresh lists anew
            waitFor(() -> {
                for (CheckBox cb : find(list, CheckBox.class, new ArrayList<CheckBox>())) if (cb.getVisibility() != View.VISIBLE) return false;
                return true;
            });
            View feverPage1 = null;
            for (TextView t : find(list, TextView.class, new ArrayList<TextView>())) {
                if (t.getId() != R.id.record_bwr_bot_info_text) continue;
                // The icon is looked up in the text's parent, so it belongs to that page's own
                // tile.
                View icon = ((View) t.getParent()).findViewById(R.id.record_img_download);
                assertEquals(round + " " + t.getText(), View.VISIBLE, icon.getVisibility());
                // The pattern matches "Fever" and "High fever", dated the 5th or the 6th, page 1
                // of 2.
                if (t.getText().toString().matches(".*ever  0\\d Jan, 2024  \\(1/2\\)")) feverPage1 = icon;
            }
            feverPage1.performClick();
            Host.idleFor(300);
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); // this page
            Host.idleFor(300);
            Host.runJobs();
            android.app.DownloadManager dm = (android.app.DownloadManager) records.getSystemService(Context.DOWNLOAD_SERVICE);
            // One download per round, so the request index equals the round.
            byte[] file = new java.net.URL(shadowOf(shadowOf(dm).getRequest(round)).getUri().toString()).openStream().readAllBytes();
            int pixel = android.graphics.BitmapFactory.decodeByteArray(file, 0, file.length).getPixel(30, 40);
            // Samples the centre (30, 40) of the 60 by 80 page. A strong red proves the icon
            // fetched Fever's red page 1 and no other page.
            assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60); // Fever's red page 1
        }
    }

    @Test
    public void theRecordsReminderPostsItsNotificationAndOpensNoScreen() throws Exception {
        RecordsBwrActivity records = openRecords().get();
        prompt(records).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); // remind me on the next weekend
        Host.idleFor(300);
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) records.getSystemService(Context.ALARM_SERVICE));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra("notification")) reminder = alarm;
        }
        // Clears started activities, so the null check at the end covers only what the alarm does.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Fires the reminder alarm directly.
        alarms.fireAlarm(reminder); // as the system would at the weekend
        Host.idleFor(300);
        List<android.app.Notification> posted = shadowOf((android.app.NotificationManager) records.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The posted notification has the reminder title, and firing it started no activity.
        assertEquals(records.getString(R.string.addrec_remind_notif_title), posted.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
