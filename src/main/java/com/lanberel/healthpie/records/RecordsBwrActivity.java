/*
 * Shows a user's medical records as vertically stacked groups, each holding a horizontal strip of
 * page thumbnails, filtered by the profile picked in the action-bar dropdown and by a record type.
 * A background intent service loads record metadata and answers with a local broadcast. The
 * broadcast's bundle is parsed on a worker thread into GroupDataSet and RecordDataSet lists, which
 * are then drawn eight groups at a time as the scroll view reaches its end. Thumbnails arrive
 * through further broadcasts and are decoded by RenderImageRunnable. Every page view is tagged
 * with a string built from its unique key so that receivers can find it later. Checked page
 * checkboxes decide which action-bar menu shows and feed the edit, delete and info actions.
 */
package com.lanberel.healthpie.records;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.GetInfoDialogFragment;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.commonComponents.MTHelpOverlay;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.customviews.CircleButton;
import com.lanberel.healthpie.model.CleanUpFoldersIS;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.DbPreferencesDbProxy;
import com.lanberel.healthpie.model.LocalBroadcastMessageIS;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTImageOperations;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.RecordDownloadIS;
import com.lanberel.healthpie.model.RecordImageDbProxy;
import com.lanberel.healthpie.model.RecordImagesDownloadService;
import com.lanberel.healthpie.model.RecordImagesUploadIntentService;
import com.lanberel.healthpie.model.RecordObjectList;
import com.lanberel.healthpie.model.RecordsMetaDataIntentService;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;
import com.lanberel.healthpie.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Serves as the listener for the profile dropdown in the action bar, and as the target that dialog
 * fragments call back through onDataRecievedFromFragment.
 */
public class RecordsBwrActivity extends MTNavDrawerActivity
        implements ActionBar.OnNavigationListener, MTDialogFragment.OnDataPassFromFragment {

    /**
     * Holds the most recently opened add-records dialog. Permission results are forwarded to it in
     * onRequestPermissionsResult.
     */
    AddRecordsDialogFragment addRecordsDialog;
    /**
     * Thumbnail size in pixels, computed in onCreate from the outer record-view dimensions divided
     * by getThumbnailDivFactor. RenderImageRunnable passes it to the bitmap decoder.
     */
    private int thumbnail_height, thumbnail_width;
    /**
     * Owner id, owner type and page number are copied from the last tapped download icon.
     * startRecordDownloading reads them later, possibly after the download-choice dialog has
     * returned.
     */
    private String owner_id;
    private String owner_type;
    private String page_num;
    /**
     * Command values matched against the inherited actionCmd_arg in onCreate and updateUi to
     * decide whether the screen opens the add-records flow, opens one record, or resets the
     * download notification count.
     */
    public static final String ACTION_CMD_ADD_RECORDS = "addrec";
    public static final String ACTION_CMD_VIEW_RECORD = "viewrec";
    public static final String ACTION_RECORD_DOWNLOADED_NOTIF = "record_downloaded_notif";
    /**
     * JSON keys read from actionDataJsonObj in onCreate. A missing key falls back to "" for the
     * type and uid fields and to "0" for the id fields.
     */
    public static final String ACTION_FOR_REC_SVR_TYPE = "type";
    public static final String ACTION_ADD_REC_SVR_TYPE = "add_type";
    public static final String ACTION_FOR_REC_SVR_ID = "id";
    public static final String ACTION_FOR_UID = "uid";
    public static final String ACTION_FOR_REC_ID = "rec_id";
    public static final String ACTION_FOR_REC_IMG_ID = "img_id";
    /**
     * Profile names and their uids for the dropdown. Built in updateUi and reused when the last
     * checkbox is cleared, so the dropdown can be restored without rebuilding it.
     */
    private Utils.NavAdapterDataWithId profileAdapterDataWithUid;
    /**
     * The record-type item of the current options menu, found again on every onPrepareOptionsMenu.
     * It is null when the inflated menu lacks that item.
     */
    private MenuItem recTypeActionProviderMenu;

    public static final Integer WAITING_TO_UPDOWNLOAD_ICON =
            R.drawable.ic_action_waiting_to_sync_light;
    public static final Integer UPDOWNLOAD_COMPLETE_ICON =
            R.drawable.ic_action_single_tick_green;
    public static final Integer RECORD_REVIEWED_ICON =
            R.drawable.ic_action_double_tick_green;
    /**
     * Prefix for status-icon tags. The suffix is the record image id, not the unique key, so
     * receivers that only know the image id can find the icon.
     */
    private static final String STATUS_ICON_VIEW_TAG_STRING = "status_icon_view_";

    /**
     * One record group for one owner uid and one group key. It holds every page of every record in
     * the group, flattened in the order the pages were parsed, plus summary text fields for the
     * group header.
     */
    private class GroupDataSet {
        public List<RecordDataSet> recordPages;
        public String button_tag;
        public long uid;
        public long groupid;
        public long local_groupid;
        public String group_rec_type;
        public TreeSet<String> contained_rec_types;
        public String group_info_doctors = "";
        public String group_info_from_date = "";
        public String group_info_to_date = "";
        public String group_info_related_to = "";
        /**
         * These counters are raised once per record, not once per page, according to the record's
         * type key. Any type other than prs, ls or bills counts as "other".
         */
        public Integer num_prs = 0, num_ls = 0, num_bills = 0, num_others = 0 ;

        private GroupDataSet (){}
    }

    /**
     * One displayed page. All tag strings are a fixed prefix plus unique_req, which lets the
     * receivers and the checkbox code locate this page's views with findViewWithTag.
     */
    private class RecordDataSet {
        public String status_icon_tag;
        public String bg_img_tag;
        public String img_tag;
        public String rc_tag;
        public String pb_tag;
        public Short review_status;
        public String source_type;
        public String info_text;
        public String cb_tag;
        public String svr_rec_type;
        public long svr_rec_id;
        public long record_id;
        public long record_image_id;
        public String unique_req;
        public int page_num, totalPages;
        public PersistableBundle imageFetchBundle ;
        public String owner_id;
        public String owner_type;
        public Boolean is_uploaded;
        public Short page_source;
        public Short download_status;

    }

    /**
     * Record condition read from the metadata bundle. updateUi compares it with the
     * MTConstants.MT_REC_COND values to choose the layout, and the edit and delete menu actions
     * check it before proceeding.
     */
    private int recCond = 0;
    private Integer[][] recordContainerInstID = new Integer[5][8];
    /**
     * Checked count as it stood before the latest checkbox change. updateActionBarOnRecordChecked
     * compares it with the new count so menu changes happen only on certain transitions.
     */
    private int numPrevRecordCheckBoxChecked = 0;

    /**
     * Number of eight-group windows already appended. For example, a value of 2 means the next
     * addGroupRecordsToView call draws matching groups 17 to 24.
     */
    private int groupViewSetDisplayedTill = 0; // used for infinite loading of view
    /**
     * Checked pages keyed by checkbox tag. Each value bundle carries record_id, record_image_id
     * and page_num, taken from the checkbox's view tags.
     */
    private Bundle checkedRecordCheckBoxes = new Bundle();
    private static final int GROUP_SIZE_FOR_RECORD_VIEW = 8 ;

    /**
     * Image file paths already delivered by the fetch broadcast, keyed by record image id. A
     * rebuilt view can then redraw thumbnails at once. reloadFullMetaData empties it.
     */
    private HashMap<Long, String> recordImageIDToFilePath = new HashMap<Long, String>(); // imageid, file path
    /**
     * Metadata from the service. Under "data" it nests owner uid, then group key, then type, then
     * up/down status, then record key, then a record bundle. Each group bundle also carries a
     * "latest_timestamp" entry, and the top level carries "recCond".
     */
    private Bundle recordsBundle = new Bundle();

    /**
     * Fetch bundles for every parsed page, across all groups regardless of the current filters.
     * They are handed to the slider and to the download job.
     */
    private PersistableBundle fullRecordImagesToFetch = new PersistableBundle(); // unique_req, persistable
    /**
     * Fetch bundles only for pages that have been added to the screen. Entries are marked
     * image_rendered_in_ui once their bitmap is shown.
     */
    private PersistableBundle recordImagesInView = new PersistableBundle(); // unique_req, persistable
    /**
     * Every key is appended as ":" plus unique_req, so the string starts with a colon. Two pages a
     * and b give ":a:b".
     */
    private String fullSequencedRecordImages = ""; // "unique_req1 : unique_req2 : ......"
    private String sequencedRecordImagesInView = ""; // "unique_req1 : unique_req2 : ......"
    /**
     * Set in onPause, which unregisters the receivers. onResume uses it to register them again and
     * reschedule the download job, while the first resume after onCreate skips this because
     * onCreate has already registered.
     */
    private Boolean isActivityResumingAfterPause = false;
    /**
     * Replaced as a whole list only after parsing completes, so drawing code reads either the
     * previous list or the finished new one.
     */
    private List<GroupDataSet> parsedGroupDataSets = new ArrayList<GroupDataSet>();

    /**
     * Opens the add-records dialog in linked mode for the group whose button was tapped. The type,
     * group ids and uid are read back from the tags set in addGroupRecordsToView.
     */
    private View.OnClickListener addLinkRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.setGATrackerOnButtonPress(currentActivity, "link_record");
            String rec_type = (String) view.getTag(R.id.rec_type);
            Long groupid = (Long) view.getTag(R.id.groupid);
            Long local_groupid = (Long) view.getTag(R.id.local_groupid);
            Long uid = (Long) view.getTag(R.id.uid);

            // A missing uid tag is sent as 0 instead of null.
            if (uid == null) {uid = 0L;}

            // A group is identified by either a server group id or a local group id. If both are
            // positive, the tap is reported and nothing opens.
            if (groupid > 0 && local_groupid > 0) {
                MTErrorHandler.reportError(TAG, "Got condition with groupid and localgroupid both greater than 0 " +
                        "with groupid=" + groupid + ", localgroupid=" + local_groupid);
                return;
            }

            addRecordsFragment(rec_type,
                    groupid,
                    local_groupid,
                    uid,
                    MTRecords.LINKED_RECORD,
                    false);
        }
    };

    /**
     * Shows the help overlay with only the groups page. The full help menu shows three pages.
     */
    private View.OnClickListener showAddRecordTypeHelpListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int[] appViews = {
                    R.layout.help_records_groups
            };

            MTHelpOverlay helpOverlay = new MTHelpOverlay (currentActivity);
            helpOverlay.setCloseButtonBg(R.color.blue_help_button)
                    .addCustomViewList (appViews)
                    .setMTHelpOverlayEventListener(RecordsBwrActivity.this)
                    .build();
        }
    };

    /**
     * Starts a new group with no prompt, for the profile currently shown. currentUidInView of 0
     * means no profile filter.
     */
    private View.OnClickListener addNewConditionRecordsListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.setGATrackerOnButtonPress(currentActivity, "new_grp_record");
            addNewGroupsRecords(false, null, currentUidInView);
        }
    };

    /**
     * Opens the full-screen slider at the tapped page, unless the free-memory figure is known and
     * is at most 3. In that case an info dialog is shown and the failure is tracked instead.
     */
    private View.OnClickListener recordsSlider = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            recordPageCount = (Integer) view.getTag(R.id.record_download_tag);
            Utils.setGATrackerOnButtonPress(currentActivity, "view_record");

            Long freeMem = Utils.freeMemAvailable();

            if (freeMem != null && freeMem <= 3L) {
                Utils.showInfoDialog(R.string.not_enough_memory,
                        R.string.tst_record_no_memory_slider_start, "no_mem_dlg",
                        currentActivity);
                Utils.setGATrackerOnFailAction(currentActivity, "vr_nomem");
            }
            else {
                String imgTag = (String) view.getTag();
                if (imgTag != null) {
                    // The image view's tag is "rec_image_view_" plus the unique key, so stripping
                    // the prefix recovers the key the slider needs.
                    String current_unique_req = imgTag.replaceAll("^rec_image_view_", "");
                    startRecordSlider(current_unique_req);
                }
            }
        }
    };

    /**
     * The download icon's plain tag holds the record's page count. For more than one page, a
     * dialog asks whether to fetch one page or all of them, and the answer comes back through
     * onDataRecievedFromFragment. A single-page record downloads without asking.
     */
    private View.OnClickListener recordsDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            recordPageCount = (Integer) view.getTag();
            owner_id = String.valueOf(view.getTag(R.id.owner_id));
            owner_type = String.valueOf(view.getTag(R.id.owner_type));
            page_num = String.valueOf(view.getTag(R.id.page_num));

            if (recordPageCount > 1) {
                RecordDownloadDialog downloadDialog = new RecordDownloadDialog();
                getFragmentManager().beginTransaction().
                        add(downloadDialog, "record_download_dialog").commit();
            } else {
                startRecordDownloading(false);
            }
        }
    };

    /**
     * Keeps checkedRecordCheckBoxes in step with the checkbox states and then adjusts the
     * action-bar menu. The record_id, record_image_id and page_num tags must have been set on the
     * checkbox, as addGroupRecordsToView does.
     */
    private CompoundButton.OnCheckedChangeListener recordCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String cbTag = (String) buttonView.getTag();

            if (isChecked) {
                Bundle checkedData = new Bundle();
                checkedData.putLong("record_id", (Long) buttonView.getTag(R.id.record_id));
                checkedData.putLong("record_image_id", (Long) buttonView.getTag(R.id.record_image_id));
                checkedData.putInt("page_num", (Integer) buttonView.getTag(R.id.page_num));
                checkedRecordCheckBoxes.putBundle(cbTag, checkedData);
            }
            else {
                checkedRecordCheckBoxes.remove(cbTag);
            }

            updateActionBarOnRecordChecked();
        }
    };

    private ScrollView recordScollView;

    /**
     * Starts as true so that scroll events before the first draw do nothing. addGroupRecordsToView
     * sets it while running and clears it at the end.
     */
    private Boolean addGroupRecordsToViewInProgress = true;

    // Loads the next set of groups once the scroll view reaches its bottom
    ViewTreeObserver.OnScrollChangedListener scrollViewChangeListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            View lastChild = recordScollView.getChildAt(recordScollView.getChildCount() - 1);
            // diff is the distance from the visible bottom to the bottom of the last child. With a
            // child bottom of 2400, a height of 800 and scrollY of 1600, diff is 0, and the next
            // window of groups is appended.
            int diff = lastChild.getBottom() - (recordScollView.getHeight() + recordScollView.getScrollY());

            if (diff == 0 && !addGroupRecordsToViewInProgress) {
                addGroupRecordsToView();
            }
        }
    };

    /**
     * Set when a fragment sends "reload_on_resume". onResume then reloads the metadata once and
     * clears the flag.
     */
    private Boolean ReloadOnResume = false ;
    /**
     * A value of 0 shows every profile's groups. A positive value restricts drawing to that uid.
     */
    private Long currentUidInView = 0L;
    /**
     * An empty string shows all record types. Otherwise only groups containing this type, and only
     * pages of this type, are drawn.
     */
    private String currentRecTypeInView = "";
    /**
     * The type that was showing when the dropdown last rebuilt the view. When it is null,
     * onNavigationItemSelected always rebuilds, and parsing resets it to null for that reason.
     */
    private String prevCurrentRecTypeInView = null;
    private String currentNavDropDownItem = null;
    /**
     * Non-null while the empty-records prompt has been shown, so updateUi does not add it again.
     * It is cleared when that prompt reports "add_records".
     */
    private EmptyRecordPromptDialog emptyRecordPromptDialog = null;
    private MenuItem deliverItem = null;

    /**
     * Targets of the launch command, filled in onCreate. actionCmdTaken makes the command run only
     * once, even though updateUi runs after every metadata reload.
     */
    private String actionForRecSvrTyp = "";
    private String actionAddRecSvrTyp = "";
    private String actionForUid = "";
    private long actionForRecSvrId = 0L;
    private long actionForRecordId = 0L;
    private long actionForRecordImageId = 0L;
    private boolean actionCmdTaken = false;

    // Record Download
    public static int recordPageCount = 0;

    /**
     * Dispatches on the fragment tag: a reload request, a request from the empty prompt to add
     * records, or the choice made in the download dialog.
     */
    @Override
    public void onDataRecievedFromFragment(String frTag, Bundle data) {
        if (frTag.equals("reload_on_resume")) {
            ReloadOnResume = true;
        }
        else if (frTag.equals("add_records")) {
            emptyRecordPromptDialog = null; // Record added so no more prompt dialog
            Utils.setGATrackerOnButtonPress(currentActivity, "new_grp_record");
            addNewGroupsRecords(true, null, currentUidInView);
        }
        else if (frTag.equals(RecordDownloadDialog.DOWNLOAD_OPTION)) {

            // Only DOWNLOAD_SINGLE asks for the one tapped page. Any other answer downloads every
            // page of the record.
            if (data.get(RecordDownloadDialog.DOWNLOAD_OPTION).equals(RecordDownloadDialog.DOWNLOAD_SINGLE)) {
                startRecordDownloading(true);
            } else {
                startRecordDownloading(false);
            }
        }

    }

    /**
     * Queues the record download using the owner fields captured from the last tapped download
     * icon. The "page" key is sent only for a single-page request, so its absence signals that the
     * whole record is wanted.
     */
    public void startRecordDownloading(boolean single) {
        Intent intentDownload = new Intent(this, RecordDownloadIS.class);
        Bundle data = new Bundle();
        data.putString("type", owner_type);
        data.putString("id", owner_id);
        if (single) {
            data.putString("page", page_num);
        }
        intentDownload.putExtra("extra_param", data);
        Toast.makeText(this, "Download started.", Toast.LENGTH_LONG).show();
        RecordDownloadIS.enqueueWork(this, intentDownload);
    }

    /**
     * Builds the HTML header for a group. Lines are joined with <br>, and each label is bolded.
     * Count lines appear only for types with at least one record, and the "about" and doctor lines
     * appear only when their text is set.
     */
    private String getRecordGroupInfo (GroupDataSet g) {

        String person_name = g.uid + "";
        person_name = MTProfiles.getUidToFirstName(person_name);

        String group_info_str = "<b>" + getString(R.string.belongs_to) + ":</b> " + person_name;

        if (!g.group_info_related_to.equals("")) {
            
            // This will be the first prs record name present in this group.

            group_info_str += "<br><b>" + getString(R.string.aboutText) + ":</b> " +
                    g.group_info_related_to;
        }

        if ( g.num_prs > 0) {
            group_info_str += "<br><b>" + getString(R.string.prescriptions) + ":</b> " + g.num_prs;
        }

        if ( g.num_ls > 0) {
            group_info_str += "<br><b>" + getString(R.string.investigations) + ":</b> " + g.num_ls;
        }

        if ( g.num_bills > 0) {
            group_info_str += "<br><b>" + getString(R.string.bills) + ":</b> " + g.num_bills;
        }

        if ( g.num_others > 0) {
            group_info_str += "<br><b>" + getString(R.string.other_records) + ":</b> " + g.num_others;
        }

        if (!g.group_info_doctors.equals("")) {
            group_info_str += "<br><b>" + getString(R.string.doctorText) + ":</b> " +
                    g.group_info_doctors;
        }

        // Equal dates, including two empty strings for a group with no dated records, give a
        // single date line. Otherwise the header shows a From line and a To line.
        if (g.group_info_from_date.equals(g.group_info_to_date)) {
            group_info_str += "<br><b>" + getString(R.string.dateText) + ":</b> " +
                    g.group_info_from_date;
        }
        else {
            group_info_str += "<br><b>" + "From:" + "</b> " +
                    g.group_info_from_date;
            group_info_str += "<br><b>" + "To:" + "</b> " +
                    g.group_info_to_date;
        }

        group_info_str = group_info_str.replaceAll("^<br>", "");

        return group_info_str;
    }

    /**
     * Runs on a worker thread from parseDataAndCallUpdateUi and is synchronized so two parses
     * cannot overlap. It rebuilds the full fetch list and the group list from recordsBundle,
     * ordering groups and records by their timestamps. It also resets the check, paging and
     * selection state that depended on the old list.
     */
    private synchronized void parseGroupRecordDataSet () {

        prevCurrentRecTypeInView = null; // This will trigger rebuild of the entire record state
        fullRecordImagesToFetch = new PersistableBundle();
        fullSequencedRecordImages = "";
        checkedRecordCheckBoxes = new Bundle();
        numPrevRecordCheckBoxChecked = 0;
        groupViewSetDisplayedTill = 0;

        List<GroupDataSet> newGroupDataSets = new ArrayList<GroupDataSet> ();
        System.gc ();

        List<Integer> dataStructureTypes = new ArrayList<Integer>();
        List<Long> groupIDs = new ArrayList<Long>();
        Bundle recordBundles = new Bundle();

        // Adds an empty "data" bundle when the metadata has none, so the loops below simply
        // produce an empty group list.
        if (!recordsBundle.containsKey("data")) {
            recordsBundle.putBundle("data", new Bundle());
        }

        HashMap<String, Long> groupTimestampMap = new HashMap<> ();

        for (String owner_uid: recordsBundle.getBundle("data").keySet()) {

            Bundle partialByGroup = recordsBundle.getBundle("data").getBundle(owner_uid);
            for (String group_key: partialByGroup.keySet()) {
                Bundle innerBundle = partialByGroup.getBundle(group_key);
                Long timestampkey = innerBundle.getLong("latest_timestamp");
                // Builds a composite key of owner uid, ";_;" and group key. For example, uid "12"
                // and group "g" give "12;_;g", which is split back apart below. This relies on
                // neither part containing ";_;".
                groupTimestampMap.put(owner_uid + ";_;" + group_key, timestampkey);
            }
        }

        // Groups are visited in the order returned for their latest_timestamp values. The false
        // flag and the existing note mark it as reverse order.
        List<String> sortedGroupKeys = Utils.sortMapKeysByValue(groupTimestampMap, false); // Reverse Sorted order

        for (String key : sortedGroupKeys) {

            String[] uidNgroupid = key.split(";_;");

            String owner_uid = uidNgroupid[0];
            String group_key = uidNgroupid[1];

            Bundle partialByGroup = recordsBundle.getBundle("data").getBundle(owner_uid);

            // The group key decodes into a pair: index 0 is used as the server group id and index
            // 1 as the local group id.
            Long[] groupIds = RecordObjectList.getGroupsFromKey(group_key);
            Long group_id = groupIds[0];
            Long local_group_id = groupIds[1];

            GroupDataSet parsedGroup = new GroupDataSet();
            parsedGroup.uid = Utils.getStringToLong(owner_uid);
            parsedGroup.groupid = group_id;
            parsedGroup.local_groupid = local_group_id;
            List<RecordDataSet> parsedPages = new ArrayList<RecordDataSet> ();

            Bundle bundleByGroup = partialByGroup.getBundle(group_key);

            TreeSet<String> containedRecordTypes = new TreeSet<String> ();

            String group_rec_type = null;

            for (String type: bundleByGroup.keySet()) {

                if (type.equals("latest_timestamp")) {
                    continue;
                }

                // The group's type for its add-link button is the first non-timestamp key this key
                // set yields.
                if (group_rec_type == null) {
                    group_rec_type = type;
                }
                if (group_rec_type.equals("prs")) {
                    group_rec_type = "prs";
                }

                containedRecordTypes.add(type);

                Bundle typeBundle = bundleByGroup.getBundle(type);

                // Records from every up/down status sub-bundle of this type are merged and then
                // sorted together by record_date. recordBundles is shared across all groups, so a
                // repeated record key replaces the earlier bundle.
                HashMap<String, Long> recordTimestampMap = new HashMap<> ();

                for (String updown_status: typeBundle.keySet()) {

                    Bundle innerBundle = typeBundle.getBundle(updown_status);

                    for (String keyRec : innerBundle.keySet()) {
                        Bundle recordBundle = innerBundle.getBundle(keyRec);
                        recordTimestampMap.put(keyRec, recordBundle.getLong("record_date"));
                        recordBundles.putBundle(keyRec, innerBundle.getBundle(keyRec));
                    }
                }

                List<String> sortedRecordKeys = Utils.sortMapKeysByValue(recordTimestampMap, false); // Reverse Sorted order

                int innerIdx = 0;

                for (String  key_record: sortedRecordKeys) {

                    // Counts are per record, since this loop runs once per record key, before its
                    // pages are expanded.
                    if (type.equals("prs")) {
                        parsedGroup.num_prs += 1;
                    }
                    else if (type.equals("ls")) {
                        parsedGroup.num_ls += 1;
                    }
                    else if (type.equals("bills")) {
                        parsedGroup.num_bills += 1;
                    }
                    else {
                        parsedGroup.num_others += 1;
                    }

                    Bundle recordBundle = recordBundles.getBundle(key_record);
                    String recordPageIdsString = recordBundle.getString("page_ids");
                    ArrayList<Long> recordPageIds = Utils.convertPageIdsStringToLongArray (recordPageIdsString);

                    Long record_id = recordBundle.getLong("record_id");
                    Long svr_rec_id = recordBundle.getLong("owner_id");
                    String svr_rec_id_str = svr_rec_id + "";
                    String doctor = recordBundle.getString("doctor");

                    if (doctor != null && !doctor.equals("")) {
                        // Each doctor name is appended after ", ", so the field holds names in
                        // record order.
                        parsedGroup.group_info_doctors += ", " + doctor;
                    }

                    String info_str_short = recordBundle.getString("info_str_short");

                    if (type.equals("prs") &&
                            (info_str_short != null && !info_str_short.equals("")
                                    && parsedGroup.group_info_related_to.equals("") )) {

                        // Take the first prs record name as group
                        parsedGroup.group_info_related_to = info_str_short;
                    }

                    // Index 0 is the first record in the sorted order and sets the "to" date, and
                    // the last index sets the "from" date. For records dated 5 Mar, 1 Mar and 20
                    // Feb, that gives to 05 Mar and from 20 Feb. These fields are reassigned for
                    // each type, so the values kept come from the last type processed that has
                    // records.
                    if (innerIdx == 0) {
                        parsedGroup.group_info_to_date =
                                Utils.getDateFromTimeStampInMillis(recordBundle.getLong("record_date"),
                                        "dd MMM, yyyy");
                    }

                    if (innerIdx == sortedRecordKeys.size() - 1) {
                        parsedGroup.group_info_from_date =
                                Utils.getDateFromTimeStampInMillis(recordBundle.getLong("record_date"),
                                        "dd MMM, yyyy");
                    }

                    // page_counter is 1-based and is stored as page_num. totalPages is the number
                    // of page ids parsed from the record's "page_ids" string.
                    Integer page_counter = 0;
                    Integer totalPages = recordPageIds.size();

                    for (Long pageID : recordPageIds) {

                        RecordDataSet recordPageData = new RecordDataSet();

                        page_counter += 1;

                        // The unique key combines type, server record id, record id and page id.
                        // Every view tag, the fetch bundles and the broadcasts all use this same
                        // key.
                        String unique_req = Utils.createUniqueRecordImageKey(type, Long.valueOf(svr_rec_id_str),
                                record_id, pageID);
                        String rc_tag = "rec_container_" + unique_req;
                        Short review_status = recordBundle.getShort("review_status");
                        String source_type = recordBundle.getString("source_type");
                        String info_text = Utils.getRecordInfoText(recordBundle.getLong("record_date"),
                                totalPages, page_counter, recordBundle.getString("info_str_short"));
                        String img_tag = "rec_image_view_" + unique_req;
                        String cb_tag = "rec_check_box_" + unique_req;
                        String pb_tag = "rec_pb_" + unique_req;
                        String bg_img_tag = "bg_image_view_" + unique_req;
                        // This tag uses only the page id, matching the lookups in the upload and
                        // download receivers, which know the image id but build no key.
                        String status_icon_tag = "status_icon_view_" + pageID ;

                        PersistableBundle recordImageFetchBundle = new PersistableBundle();
                        recordImageFetchBundle.putString("owner_type", type);
                        recordImageFetchBundle.putLong("owner_id", Long.valueOf(svr_rec_id_str));
                        recordImageFetchBundle.putInt("page_num", page_counter);
                        recordImageFetchBundle.putLong("record_id", record_id);
                        recordImageFetchBundle.putLong("uid", parsedGroup.uid);
                        recordImageFetchBundle.putLong("record_image_id", pageID);
                        recordImageFetchBundle.putBoolean("image_rendered_in_ui", false);

                        // A repeated key replaces its fetch bundle, while the sequenced string
                        // below still gains another entry for it.
                        if (fullRecordImagesToFetch.containsKey(unique_req)) {
                            fullRecordImagesToFetch.remove(unique_req);
                        }

                        fullRecordImagesToFetch.putPersistableBundle(unique_req, recordImageFetchBundle);
                        fullSequencedRecordImages = fullSequencedRecordImages + ":" + unique_req;

                        // One database read per page on this worker thread. Without a row, the
                        // page counts as not uploaded, with source 1 and download status 0.
                        RecordImage recordImg = RecordImageDbProxy.getRecordImageForId(pageID);

                        Boolean is_uploaded = false;
                        Short page_source = Short.valueOf("1");
                        Short download_status = Short.valueOf("0");

                        if (recordImg != null) {
                            is_uploaded = recordImg.getIs_uploaded();
                            page_source = recordImg.getSource();
                            download_status = recordImg.getDownload_status();
                        }

                        recordPageData.status_icon_tag = status_icon_tag;
                        recordPageData.bg_img_tag = bg_img_tag;
                        recordPageData.img_tag = img_tag;
                        recordPageData.rc_tag = rc_tag;
                        recordPageData.pb_tag = pb_tag;
                        recordPageData.review_status = review_status;
                        recordPageData.source_type = source_type;
                        recordPageData.info_text = info_text;
                        recordPageData.cb_tag = cb_tag;
                        recordPageData.record_id = record_id;
                        recordPageData.record_image_id = pageID;
                        recordPageData.svr_rec_id = svr_rec_id;
                        recordPageData.svr_rec_type = type;
                        recordPageData.imageFetchBundle = recordImageFetchBundle;
                        recordPageData.unique_req = unique_req;
                        recordPageData.page_num = page_counter;
                        recordPageData.is_uploaded = is_uploaded;
                        recordPageData.page_source = page_source;
                        recordPageData.download_status = download_status;
                        recordPageData.totalPages = totalPages;
                        recordPageData.owner_id = svr_rec_id_str;
                        recordPageData.owner_type = type;
                        parsedPages.add(recordPageData);
                    }

                    innerIdx += 1;
                }

            }

            // Tag naming the add-link button by type and both group ids. The click handler itself
            // reads the separate id tags.
            parsedGroup.button_tag = "add_link_record_" + group_rec_type + "_" + group_id + "_" + local_group_id;
            parsedGroup.group_rec_type = group_rec_type;
            parsedGroup.recordPages = parsedPages;
            parsedGroup.contained_rec_types = containedRecordTypes;
            newGroupDataSets.add(parsedGroup);

        }

        // Swaps in the finished list in one assignment.
        parsedGroupDataSets = newGroupDataSets;

        return;

    }

    /**
     * Redraws the list for the current profile and type filters from the already parsed groups,
     * without reparsing. The worker thread only sleeps for a second, then the UI thread resets the
     * view-tracking state, clears the container and draws the first window.
     */
    private void startViewForNewSelection(){
        final ProgressDialog progress =
                Utils.showProgressDialog(currentActivity,
                        "",
                        R.string.pdlg_just_a_moment);

        new Thread (new Runnable() {
            @Override
            public void run() {

                // Some waiting so that the progress dialog shows
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Move to UI thread
                RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        recordImagesInView = new PersistableBundle();
                        sequencedRecordImagesInView = "";
                        checkedRecordCheckBoxes = new Bundle();
                        groupViewSetDisplayedTill = 0;
                        numPrevRecordCheckBoxChecked = 0;

                        LinearLayout mainView = (LinearLayout)
                                findViewById(R.id.records_bwr_mainframe_user_container);

                        // The container exists only in the layout used when records are present.
                        // With the empty layout, nothing is drawn, but the progress dialog is
                        // still dismissed.
                        if (mainView != null) {
                            if (mainView.getChildCount() > 0) {
                                mainView.removeAllViews();
                            }

                            addGroupRecordsToView();
                        }

                        if (progress != null && progress.isShowing())
                            progress.dismiss();
                    }
                });
            }
        }).start();
    }

    private Integer getBackgroundResForRecType (String recType) {

        Integer backgroundRes = R.drawable.border_norad_light_gray_lrtb;

        switch (recType) {
            case "prs":
                backgroundRes = R.drawable.border_norad_light_orange_lrtb;
                break;

            case "ls":
                backgroundRes = R.drawable.border_norad_light_blue_lrtb;
                break;

            case "bills":
                backgroundRes = R.drawable.border_norad_light_green_lrtb;
                break;
        }

        return backgroundRes;
    }

    /**
     * Background color of a page tile by record type. Any type other than prs, ls or bills falls
     * back to gray.
     */
    private Integer getBackgroundColorResForRecType (String recType) {

        Integer backgroundRes = R.color.gray_bg_color;

        switch (recType) {
            case "prs":
                backgroundRes = R.color.orange_bg_color;
                break;

            case "ls":
                backgroundRes = R.color.blue_bg_color;
                break;

            case "bills":
                backgroundRes = R.color.green_bg_color;
                break;
        }

        return backgroundRes;
    }

    /**
     * Appends the next window of up to eight matching groups to the container and records which
     * pages are now on screen. Every call walks the whole group list but draws only groups inside
     * the window.
     */
    private void addGroupRecordsToView() {

        addGroupRecordsToViewInProgress = true; // Ensures scroll events add groups serially

        // A one-based window of group positions. For example, with groupViewSetDisplayedTill at 1,
        // from is 9 and to is 16.
        int fromGroupCount = (groupViewSetDisplayedTill * GROUP_SIZE_FOR_RECORD_VIEW) + 1;
        int toGroupCount = (groupViewSetDisplayedTill + 1) * GROUP_SIZE_FOR_RECORD_VIEW;
        LinearLayout mainView = (LinearLayout)
                findViewById(R.id.records_bwr_mainframe_user_container);

        int recordsCount = 0;
        int groupsCount = 0;
        LayoutInflater inflater = getLayoutInflater();

        for (GroupDataSet pdset : parsedGroupDataSets) {

            // Groups are filtered before they are counted, so window positions count only the
            // groups that pass the profile and type filters.
            if (currentUidInView > 0 && currentUidInView != pdset.uid) {
                continue;
            }

            if (!currentRecTypeInView.equals("") &&
                    !pdset.contained_rec_types.contains(currentRecTypeInView)) {
                continue;
            }

            groupsCount += 1;

            // Groups outside the window are still counted, which keeps the positions of later
            // groups correct.
            if (groupsCount < fromGroupCount || groupsCount > toGroupCount) {
                continue;
            }

            final String recordGroupDisplayText = getRecordGroupInfo(pdset);

            View conditionView = inflater.inflate(R.layout.records_bwr_condition_illness_container, null);
            mainView.addView(conditionView);

            // Counts only the pages drawn in this group. Inserting at recViewCount - 1 keeps the
            // pages in the parsed order.
            int recViewCount = 0; // With Current Record Type Selected if any
            LinearLayout recViewParent = (LinearLayout)
                    conditionView.findViewById(R.id.records_bwr_horizontal_records_container);
            TextView recordGroupInfoTV = (TextView) conditionView.findViewById(R.id.record_bw_group_info_tv);
            recordGroupInfoTV.setText(Html.fromHtml(recordGroupDisplayText));

            for (RecordDataSet dataset : pdset.recordPages) {

                if (!currentRecTypeInView.equals("") &&
                        !dataset.svr_rec_type.equals(currentRecTypeInView)) {
                    // Viewing selected record type and the record does not match
                    continue;
                }

                recordsCount += 1;
                recViewCount += 1;

                LinearLayout recView = (LinearLayout)
                        inflater.inflate(R.layout.records_bwr_record_window, null);
                int backgroundColorRe = getBackgroundColorResForRecType(dataset.svr_rec_type);
                recView.setBackgroundColor(getResources().getColor(backgroundColorRe));
                recView.setTag(dataset.rc_tag);

                recViewParent.addView(recView, recViewCount - 1);
                TextView infoTV = (TextView) recView.findViewById(R.id.record_bwr_bot_info_text);
                infoTV.setText(dataset.info_text);

                ImageView recImageView = (ImageView) recView.findViewById(R.id.records_bwr_record_image);
                recImageView.setOnClickListener(recordsSlider);
                recImageView.setTag(R.id.record_download_tag, dataset.totalPages);
                recImageView.setTag(dataset.img_tag);

                ImageView recImageDownload = (ImageView) recView.findViewById(R.id.record_img_download);

                // The download icon shows for an uploaded page with source 0 or for a page with
                // source 1 and download status 2. It stays invisible otherwise, keeping its space
                // in the layout.
                if (dataset.is_uploaded && dataset.page_source == 0) {
                    recImageDownload.setVisibility(View.VISIBLE);
                } else if (dataset.page_source == 1 && dataset.download_status == 2) {
                    recImageDownload.setVisibility(View.VISIBLE);
                } else {
                    recImageDownload.setVisibility(View.INVISIBLE);
                }

                // These tags feed recordsDownloadListener: the page count goes in the plain tag,
                // and the owner and page come from the keyed tags.
                recImageDownload.setTag(dataset.totalPages);
                recImageDownload.setTag(R.id.owner_id, dataset.owner_id);
                recImageDownload.setTag(R.id.owner_type, dataset.owner_type);
                recImageDownload.setTag(R.id.page_num, dataset.page_num);
                recImageDownload.setOnClickListener(recordsDownloadListener);

                ImageView bgImg = (ImageView) recView.findViewById(R.id.records_bwr_record_image_holder);
                if (bgImg != null) {
                    bgImg.setTag(dataset.bg_img_tag);
                }
                ProgressBar pbView = (ProgressBar)
                        recView.findViewById(R.id.record_indeterministic_progressbar);
                if (pbView != null) {
                    pbView.setTag(dataset.pb_tag);
                }

                CheckBox recCheckBox = (CheckBox)
                        recView.findViewById(R.id.records_bwr_record_checkbox);
                recCheckBox.setOnCheckedChangeListener(recordCheckBoxListener);
                recCheckBox.setTag(dataset.cb_tag);
                recCheckBox.setTag(R.id.record_id, dataset.record_id);
                recCheckBox.setTag(R.id.record_image_id, dataset.record_image_id);
                recCheckBox.setTag(R.id.page_num, dataset.page_num);
                // The checkbox carries its page view and its group strip, so editRecordAction can
                // reach the page view from a checked key.
                recCheckBox.setTag(R.id.record_page_container_view, recView);
                recCheckBox.setTag(R.id.record_group_container_view, recViewParent);

                ImageView recordReviewStatus = (ImageView) recView.findViewById(R.id.record_img_status);

                // Set the Status Icon for different combinations
                Boolean is_uploaded_downloaded = (dataset.is_uploaded || (dataset.download_status== 2));
                Boolean is_reviewed = (dataset.review_status != null && dataset.review_status == 1);
                Boolean is_selfie = (dataset.source_type != null && dataset.source_type.equals("b2c_selfie"));

                if (is_uploaded_downloaded && (is_reviewed || is_selfie)) {
                    recordReviewStatus.setImageResource(RecordsBwrActivity.RECORD_REVIEWED_ICON);
                }
                else if (dataset.is_uploaded && dataset.page_source == 0) { // Uploaded
                    recordReviewStatus.setImageResource(RecordsBwrActivity.UPDOWNLOAD_COMPLETE_ICON);
                } else if (dataset.page_source == 1 && dataset.download_status == 2) { // Downloaded
                    recordReviewStatus.setImageResource(RecordsBwrActivity.UPDOWNLOAD_COMPLETE_ICON);
                }

                recordReviewStatus.setTag(dataset.status_icon_tag);

                // The record image may already have been fetched, so render its thumbnail again
                if (recordImageIDToFilePath.containsKey(dataset.record_image_id)) {
                    RenderImageRunnable imageRendered = new RenderImageRunnable();
                    imageRendered.setInputs(recordImageIDToFilePath.get(dataset.record_image_id),
                            dataset.unique_req,
                            recImageView,
                            recView,
                            dataset.record_image_id);
                    new Thread(imageRendered).start();
                }

                // Registers the page as on screen. RenderImageRunnable later marks this entry as
                // rendered.
                PersistableBundle imgPb = dataset.imageFetchBundle;
                String unique_req = dataset.unique_req;
                recordImagesInView.putPersistableBundle(unique_req, imgPb);
                sequencedRecordImagesInView += ":" + unique_req;

            }

            // The add-link button carries the group's type, ids and uid for addLinkRecordListener.
            CircleButton addLinkedRecordsButton = (CircleButton) conditionView.findViewById(R.id.record_bwr_add_link_record);
            addLinkedRecordsButton.setOnClickListener(addLinkRecordListener);
            addLinkedRecordsButton.setTag(pdset.button_tag);
            addLinkedRecordsButton.setTag(R.id.rec_type, pdset.group_rec_type);
            addLinkedRecordsButton.setTag(R.id.groupid, pdset.groupid);
            addLinkedRecordsButton.setTag(R.id.local_groupid, pdset.local_groupid);
            addLinkedRecordsButton.setTag(R.id.uid, pdset.uid);
        }

        // The window advances only when it drew at least one page. A scroll past the last group
        // leaves the counter as it is, so the next scroll scans the same empty window.
        if (recordsCount > 0) {
            groupViewSetDisplayedTill += 1;
        }

        addGroupRecordsToViewInProgress = false;
    }

    /**
     * Decodes one page image at thumbnail size off the UI thread, then on the UI thread shows it,
     * reveals the page's checkbox, updates the status and download icons from the database rows,
     * and hides the placeholder. setInputs must be called before the thread starts.
     */
    private class RenderImageRunnable implements Runnable {
        private String filePath;
        private String unique_req;
        ImageView rec_image_view;
        View parent_view ;
        Long record_image_id;

        private void setInputs (String pathStr, String uniqueStr, ImageView myView,
                                View parentView, Long recordImgId) {
            this.filePath = pathStr;
            this.unique_req = uniqueStr;
            this.rec_image_view = myView;
            this.parent_view = parentView;
            this.record_image_id = recordImgId;
        }

        @Override
        public void run () {

            // Without a database row, the run reports the problem and stops, leaving the
            // placeholder visible.
            RecordImage rImg = RecordImageDbProxy.getRecordImageForId(record_image_id);
            if (rImg == null) {
                MTErrorHandler.reportError(TAG, "Got request to render image where db entry not there for record image id=" + record_image_id);
                return;
            }

            // The decode targets thumbnail_width by thumbnail_height, so thumbnails shrink on
            // dense screens according to getThumbnailDivFactor.
            final Bitmap bitmap = MTImageOperations.getBitmapFromFile(filePath, thumbnail_width, thumbnail_height);

            Record rec = RecordDbProxy.getRecordForId(rImg.getRecord_id());
            if (rec == null) {
                MTErrorHandler.reportError(TAG, "Got request to render record where db entry not there for record id=" + rImg.getRecord_id());
                return;
            }

            RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Falls back to the whole container when no page view was given, so tag
                    // lookups can still find the page.
                    if (parent_view == null) {
                        parent_view = RecordsBwrActivity.this.findViewById(R.id.records_bwr_mainframe_user_container);
                    }

                    if (bitmap != null) {

                        CheckBox cb = null ;
                        if (rec_image_view == null) {
                            rec_image_view = (ImageView) parent_view.findViewWithTag("rec_image_view_" + unique_req);
                        }
                        cb = (CheckBox)parent_view.findViewWithTag("rec_check_box_" + unique_req);

                        // The bitmap is applied only if both the image view and the checkbox
                        // exist. The checkbox becomes visible only when a thumbnail is shown, so a
                        // page cannot be checked before its image appears.
                        if (rec_image_view != null && cb != null) {
                            rec_image_view.setImageBitmap(bitmap);
                            cb.setVisibility(View.VISIBLE);
                            // The entry for this key was placed in recordImagesInView when its
                            // page view was added, and it is now flagged as rendered.
                            recordImagesInView.getPersistableBundle(unique_req).putBoolean("image_rendered_in_ui", true);
                            ImageView recordReviewStatus = (ImageView) parent_view.findViewWithTag(STATUS_ICON_VIEW_TAG_STRING + record_image_id);

                            if (recordReviewStatus != null && rec != null) {
                                // A reviewed record or a selfie source gets the double tick. The
                                // download icon then shows for source 1, or for source 0 once
                                // uploaded. Otherwise those same source rules decide whether the
                                // single tick and the download icon appear.
                                if (rec.getReview_status() != null && rec.getReview_status() == 1 || (rec.getSource_type() != null && rec.getSource_type().equals("b2c_selfie"))) {
                                    // if rec review_status=1
                                    recordReviewStatus.setImageResource(RecordsBwrActivity.RECORD_REVIEWED_ICON);
                                    if (rImg.getSource().equals(Short.valueOf("1")) ||
                                            (rImg.getSource().equals(Short.valueOf("0")) && rImg.getIs_uploaded())) {
                                        ((View) recordReviewStatus.getParent()).findViewById(R.id.record_img_download).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (rImg.getSource().equals(Short.valueOf("1")) ||
                                            (rImg.getSource().equals(Short.valueOf("0")) && rImg.getIs_uploaded())) {
                                        recordReviewStatus.setImageResource(RecordsBwrActivity.UPDOWNLOAD_COMPLETE_ICON);
                                        View recImgDownload = ((View) recordReviewStatus.getParent()).findViewById(R.id.record_img_download);
                                        recImgDownload.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                        } else {
                            MTErrorHandler.reportError(TAG, "Request to add bitmap to view where either progressbar or imageview or checkbox does not exists " + unique_req + " IV: " + rec_image_view + " CB: " + cb);
                        }
                    }

                    // The placeholder is hidden whether or not the decode produced a bitmap.
                    ImageView bgImg = (ImageView) parent_view.findViewWithTag("bg_image_view_" + unique_req);
                    if (bgImg != null) {
                        bgImg.setVisibility(View.GONE);
                    }
                }

            });
        }
    }


    /**
     * Opens the slider with every parsed page in sequence plus the page to start at, so paging in
     * the slider crosses group boundaries. The current profile and type filters go along too.
     */
    private void startRecordSlider(String current_unique_req) {

        Intent intent = new Intent(currentContext, RecordSliderActivity.class);
        intent.putExtra("sequencedRecordImages", fullSequencedRecordImages);
        intent.putExtra("current_unique_req", current_unique_req);
        intent.putExtra("recordImagesToFetch", fullRecordImagesToFetch);
        intent.putExtra("uid", currentUidInView);
        intent.putExtra("rec_type", currentRecTypeInView);
        startActivity(intent);
    }

    /**
     * Opens the add dialog for a new group. An empty type counts as no type, and no type falls
     * back to the active type filter. Only prs gets a local group id, taken from the current time
     * in milliseconds. Every other type sends 0, and the server group id is always 0.
     */
    private void addNewGroupsRecords (boolean prompt, String rec_type_for_selection, long currentUid) {

            String new_record_rec_type = rec_type_for_selection;

            if (new_record_rec_type != null && new_record_rec_type.equals("")) {
                new_record_rec_type = null;
            }

            if (new_record_rec_type == null && currentRecTypeInView != "") {
                new_record_rec_type = currentRecTypeInView;
            }

            Long local_group_id = 0L;
            if (new_record_rec_type != null && new_record_rec_type.equals("prs")) {
                local_group_id = System.currentTimeMillis ();
            }

            addRecordsFragment(new_record_rec_type,
                    0L,
                    local_group_id,
                    currentUid,
                    MTRecords.NEW_CONDITION_RECORD,
                    prompt);
    }

    /**
     * Adds the empty-records prompt and keeps a reference to it, which blocks a second prompt
     * until records are added.
     */
    private void showEmptyRecordsDialog (){
        emptyRecordPromptDialog = new EmptyRecordPromptDialog() ;
        getFragmentManager().beginTransaction().add(emptyRecordPromptDialog,
                "empty_record_prompt_frag").commit();
    }

    /**
     * Packs the group identity, uid, link-or-new flag, current recCond and prompt flag into the
     * dialog's arguments. The dialog is kept in addRecordsDialog so permission results can reach
     * it.
     */
    private void addRecordsFragment (String record_type,
                                     Long svr_group_id,
                                     Long local_group_id,
                                     Long uid,
                                     Boolean is_new_condition,
                                     boolean prompt) {
        Bundle data_for_fragment = new Bundle();
        data_for_fragment.putString("rec_type", record_type);
        data_for_fragment.putLong("groupid", svr_group_id);
        data_for_fragment.putLong("local_groupid", local_group_id);
        data_for_fragment.putBoolean("is_new_condition", is_new_condition);
        data_for_fragment.putLong("uid", uid);
        data_for_fragment.putInt("rec_cond", recCond);
        data_for_fragment.putBoolean("prompt", prompt);
        addRecordsDialog = new AddRecordsDialogFragment();
        addRecordsDialog.setArguments(data_for_fragment);
        getFragmentManager().beginTransaction().
                add(addRecordsDialog, "add_rec_fr_view").commit();
    }

    /**
     * Reloads with no server refresh and without asking for local data first.
     */
    private void reloadFullMetaData () {
        reloadFullMetaData(false, false);
    }

    /**
     * Asks the service for a server refresh. The refresh flag comes back in the result broadcast,
     * which then stops the refresh icon's spin.
     */
    private void refreshServerFullMetaData () {
        reloadFullMetaData(true, false);
    }

    /**
     * Used on entry to ask the service to return local data first.
     */
    private void LoadFullMetaDataOnEntry () {
        reloadFullMetaData(false, true);
    }

    /**
     * Clears the cached image paths and the paging position, then queues the metadata service. The
     * result arrives later through onMetaDataFinishMessageReceiver.
     */
    private void reloadFullMetaData (Boolean refresh, Boolean returnLocalFirst) {
        recordImageIDToFilePath = new HashMap<Long, String>();
        groupViewSetDisplayedTill = 0;

        Intent intentMetaFetch = new Intent (currentContext,
                RecordsMetaDataIntentService.class);
        intentMetaFetch.putExtra("refresh", refresh);
        intentMetaFetch.putExtra("return_local_first", returnLocalFirst);
        RecordsMetaDataIntentService.enqueueWork(currentContext, intentMetaFetch);
    }

    /**
     * Parses on a worker thread and then calls updateUi on the UI thread. A parse failure is
     * reported, and the UI still updates from whatever group list is current. Nothing is posted if
     * the activity is finishing.
     */
    private void parseDataAndCallUpdateUi (){
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {parseGroupRecordDataSet ();}
                catch(Exception e){
                    MTErrorHandler.reportError(TAG, "Could not parse the record data set", e);
                }

                if (RecordsBwrActivity.this.currentActivity.isFinishing()) {
                    return;
                }

                RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUi();
                    }
                });

            }
        }).start();
    }

    /**
     * Rebuilds the content frame for the current recCond. The empty value gets the empty layout
     * and the empty menu. Either records value gets the records layout, the dropdown and the
     * scroll listener. For any other value, the frame is just cleared.
     */
    private void updateUi () {

        ActionBar ab =
                RecordsBwrActivity.this.getCommonActionBar();

        FrameLayout contentFramView = (FrameLayout) findViewById(R.id.mt_content_frame);

        if (contentFramView.getChildCount() > 0) {
            contentFramView.removeAllViewsInLayout(); // Removing any error view
        }

        this.profileAdapterDataWithUid =
                Utils.getActionBarProfileNamesAdapter(ab, Utils.FOR_RECORDS);

        ArrayAdapter<String> spinnerAdapter = profileAdapterDataWithUid.adapter;
        String[] spinnerAdapterIds = profileAdapterDataWithUid.ids;

        // In the empty state, a pending add or view command from the launch runs once. Otherwise
        // the empty prompt appears if it is not already showing.
        if (this.recCond == MTConstants.MT_REC_COND.NO_RECORDS_ANY_USER) {

            Utils.turnOnContentFrame(currentActivity);
            super.setmActionBarMenuRes(R.menu.activity_records_bwr_empty);
            RecordsBwrActivity.this.invalidateOptionsMenu();

            contentFramView.addView(RecordsBwrActivity.this.getLayoutInflater().
                    inflate(R.layout.records_bwr_empty, null, false));

            super.setmActionBarNavigationModeAdapterNLister(spinnerAdapter,
                    RecordsBwrActivity.this,
                    spinnerAdapterIds);

            createActionBarAllEmpty(ab);


            CircleButton addRecordButton =
                    (CircleButton) findViewById(R.id.record_bwr_empty_add_record);
            if (addRecordButton != null) {
                addRecordButton.setOnClickListener(addNewConditionRecordsListner);
            }

            // Empty screen
            if (!actionCmdTaken && actionCmd_arg.equals(ACTION_CMD_ADD_RECORDS)) {
                actionAddRecords();
            }
            else if (!actionCmdTaken && actionCmd_arg.equals(ACTION_CMD_VIEW_RECORD)) {
                showActionViewRecords();
            }
            else if (emptyRecordPromptDialog == null){
                showEmptyRecordsDialog();
            }
        }
        else if (this.recCond == MTConstants.MT_REC_COND.RECORDS_WITH_PRS ||
                this.recCond == MTConstants.MT_REC_COND.RECORDS_NO_PRS) {

            super.setmActionBarMenuRes(R.menu.activity_records_bwr_menu_no_select);
            RecordsBwrActivity.this.invalidateOptionsMenu();

            LayoutInflater inflater = RecordsBwrActivity.this.getLayoutInflater();
            contentFramView.addView(inflater.
                    inflate(R.layout.records_bwr_new, null, false));

            super.setmActionBarNavigationModeAdapterNLister(spinnerAdapter,
                    RecordsBwrActivity.this,
                    spinnerAdapterIds);

            // Restores the previously chosen profile in the dropdown. Groups are drawn only
            // through onNavigationItemSelected, since that is where startViewForNewSelection is
            // called.
            if (currentNavDropDownItem != null && !currentNavDropDownItem.equals("")) {
                int currentIdx = spinnerAdapter.getPosition(currentNavDropDownItem);
                if (currentIdx >= 0 && ab != null) {
                    ab.setSelectedNavigationItem(currentIdx) ;
                }
            }

            createActionBarCustomView(ab);

            // Groups View
            CircleButton addNewGroupRecordButton =
                    (CircleButton) findViewById(R.id.record_bwr_add_record_new_condition_illness);

            if (addNewGroupRecordButton != null) {
                addNewGroupRecordButton.setOnClickListener(addNewConditionRecordsListner);
                ImageView imageViewButton = (ImageView) findViewById(R.id.record_bwr_new_add_record_imageView);
                if (imageViewButton != null) {
                    imageViewButton.setOnClickListener(addNewConditionRecordsListner);
                }
            }

            // The ScrollView comes from the layout just inflated, so the scroll listener is
            // attached again on each rebuild.
            recordScollView = (ScrollView) findViewById(R.id.records_bwr_mainframe_vertical_scrollview);
            recordScollView.getViewTreeObserver().addOnScrollChangedListener(scrollViewChangeListener);

            TextView tellMeMoreTV = (TextView)
                    findViewById(R.id.records_bwr_tell_me_more_tv);
            tellMeMoreTV.setOnClickListener(showAddRecordTypeHelpListener);

            Utils.turnOnContentFrame(currentActivity);
            // The download job is scheduled only when the external storage free-space figure
            // exceeds 10. It carries the fetch list that the parse just rebuilt.
            if (Utils.getFreeSpaceOnExternalStorageInMb() > 10) {
                scheduleRecordDownloadJob();
            }
            else {
                Toast.makeText(currentContext, R.string.tst_record_no_download_no_space, Toast.LENGTH_LONG).show();
            }

            if (!actionCmdTaken && actionCmd_arg.equals(ACTION_CMD_ADD_RECORDS)) {
                actionAddRecords();
            }
            else if (!actionCmdTaken && actionCmd_arg.equals(ACTION_CMD_VIEW_RECORD)) {
                showActionViewRecords();
            }

        }

    }

    /**
     * Runs the add command from the launch data once. A record id, or a type with a server id,
     * makes it a linked add to that record's group. Without them, it starts a new group for the
     * given uid.
     */
    private void actionAddRecords () {

        Long local_group_id = null;
        Long svr_group_id = null;
        String select_rec_type = null;
        Long uid = null;

        if ((!actionForRecSvrTyp.equals("") && actionForRecSvrId > 0L) || actionForRecordId > 0L) {

            // Linked record

            Utils.setGATrackerOnButtonPress(currentActivity, "link_record");
            Record rec = null;

            // A direct record id takes precedence. Otherwise the first record listed for the owner
            // type and server id is used.
            if (actionForRecordId > 0L) {
                rec = RecordDbProxy.getRecordForId(actionForRecordId);
            }
            else {
                List<Record> recordList = RecordDbProxy.getRecordListForOwner(actionForRecSvrTyp, actionForRecSvrId);

                if (recordList.size() > 0) {
                    rec = recordList.get(0);
                }
            }

            if (rec != null) {
                svr_group_id = rec.getSvr_group_id();
                local_group_id = rec.getLocal_group_id();
                uid = rec.getUid();

                if (uid == null) {uid = 0L;}

                if (svr_group_id > 0 && local_group_id > 0) {
                    MTErrorHandler.reportError(TAG, "Got condition with groupid and localgroupid both greater than 0 " +
                            "with groupid=" + svr_group_id + ", localgroupid=" + local_group_id);
                }
                else {
                    // An explicit add type from the launch data overrides the type of the record
                    // being linked to.
                    select_rec_type = actionAddRecSvrTyp.equals("") ? actionForRecSvrTyp : actionAddRecSvrTyp;

                    addRecordsFragment (select_rec_type,
                            svr_group_id,
                            local_group_id,
                            uid,
                            MTRecords.LINKED_RECORD,
                            false);
                }
            }
            else {
                Utils.showInfoDialog(R.string.errorText, R.string.no_record_found_to_link, "no_rec_add_link",
                        currentActivity);
            }
        }
        else {
            // An empty add type becomes null, so addNewGroupsRecords falls back to the current
            // type filter. A uid string that does not convert becomes 0.
            select_rec_type = actionAddRecSvrTyp.equals("") ? null : actionAddRecSvrTyp;

            // New Group
            uid = Utils.getStringToLong(actionForUid);

            if (uid == null) uid = 0L;

            addNewGroupsRecords(true, select_rec_type, uid);
        }

        // Marked as taken even when no record was found, so updateUi never repeats the command.
        actionCmdTaken = true;
    }

    /**
     * Finds one record and its first image using, in priority order, the owner type and server id,
     * then the record id, then the record image id. It then opens the slider at that page, or
     * shows a "no record found" dialog if any piece is missing.
     */
    private void showActionViewRecords () {
        Boolean recordFound = false;
        Record rec = null;
        RecordImage rImg = null;
        String record_type = null;
        long svr_rec_id = 0L;

        if (!actionForRecSvrTyp.equals("") && actionForRecSvrId > 0L) {

            record_type = actionForRecSvrTyp;
            svr_rec_id = actionForRecSvrId;

            List<Record> recordList = RecordDbProxy.getRecordListForOwner(record_type, svr_rec_id);

            if (recordList.size() > 0) {
                // Records Found
                rec = recordList.get(0);
                List<RecordImage> recordImageList = RecordImageDbProxy.getRecordImagesForRecordID(rec.getId());

                if (recordImageList.size() > 0) {
                    rImg = recordImageList.get(0);
                }
            }

        }
        else if (actionForRecordId > 0L) {
            rec = RecordDbProxy.getRecordForId(actionForRecordId);
            if (rec != null) {
                record_type = rec.getSvr_rec_type();
                svr_rec_id = rec.getSvr_rec_id();

                List<RecordImage> recordImageList = RecordImageDbProxy.getRecordImagesForRecordID(rec.getId());

                if (recordImageList.size() > 0) {
                    rImg = recordImageList.get(0);
                }
            }
        }
        else if (actionForRecordImageId > 0L) {
            rImg = RecordImageDbProxy.getRecordImageForId(actionForRecordImageId);
            if (rImg != null) {
                rec = RecordDbProxy.getRecordForId(rImg.getRecord_id());
                if (rec != null) {
                    record_type = rec.getSvr_rec_type();
                    svr_rec_id = rec.getSvr_rec_id();
                }
            }
        }

        // All four pieces are required to build the same unique key that the parsed pages use.
        if (rec != null && rImg != null && record_type != null && svr_rec_id > 0L) {
            // pass to record slider

            String unique_req = Utils.createUniqueRecordImageKey(record_type, svr_rec_id,
                    rec.getId(), rImg.getId());

            startRecordSlider(unique_req);
            recordFound = true;
        }

        if (!recordFound) {

            Utils.showInfoDialog(R.string.errorText, R.string.no_record_found, "no_rec_dlg",
                    currentActivity);
        }

        actionCmdTaken = true;
    }

    /**
     * Registers seven local receivers, for metadata, image fetch, reload, download, upload, type
     * selection and location services. onPause unregisters all of them, and onResume registers
     * them again after a pause.
     */
    private void registerBroadcastReceiverListener () {

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);

        IntentFilter metaFilter = new IntentFilter("com.lanberel.healthpie.broadcast.recordsmetadata");
        metaFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onMetaDataFinishMessageReceiver, metaFilter);

        IntentFilter recordFilter = new IntentFilter("com.lanberel.healthpie.broadcast.recordimagefetch");
        recordFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onRecordImageFetchMessageReceiver, recordFilter);

        IntentFilter activityReloadFilter = new IntentFilter("com.lanberel.healthpie.broadcast.reloadActivity");
        activityReloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onActivityReloadMessageReceiver, activityReloadFilter);

        IntentFilter imageDownloadFilter = new IntentFilter("com.lanberel.healthpie.broadcast.recordimagedownload");
        imageDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onImageDownloadMessageReceiver, imageDownloadFilter);

        IntentFilter imageUploadFilter = new IntentFilter("com.lanberel.healthpie.broadcast.recordimageupload");
        imageUploadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onImageUploadMessageReceiver, imageUploadFilter);

        IntentFilter recTypeFilter = new IntentFilter("com.lanberel.healthpie.broadcast.recordtypeselection");
        recTypeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onRecTypeClickMessageReceiver, recTypeFilter);

        IntentFilter locationServiceFilter = new IntentFilter("com.lanberel.healthpie.broadcast.locationservicesfetch");
        locationServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onLocationServiceUpdateMessageReceiver, locationServiceFilter);
    }

    /**
     * Scales thumbnails for screen density using the pixel size of one dp, which is an integer.
     * For example, 1 gives 1.0, 2 gives about 1.33, 3 gives 1.5 and 4 gives 2.0. A 300 px tile at
     * density 3 is decoded at 200 px.
     */
    private float getThumbnailDivFactor () {
        float divFactor = 1.0f;

        int dpPerInch = Utils.dpToPx(currentContext, 1);
        if (dpPerInch <= 1.5) {
            divFactor = 1.0f;
        }
        else if (dpPerInch <= 2) {
            divFactor = dpPerInch / 1.5f;
        }
        else if (dpPerInch <= 3) {
            divFactor = dpPerInch / 2.0f;
        }
        else {
            divFactor = dpPerInch / 2.0f;
        }

        return divFactor;
    }

    /* Start Action Bar Methods*/

    /* What to do when navigation list item is selected */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        if (mActionBarNavigationModeListAdapter == null)
            return true;

        if (prevCurrentRecTypeInView != null &&
                itemPosition == mActionBarNavigationModeListAdapter.getPosition(currentNavDropDownItem) &&
                prevCurrentRecTypeInView.equals(currentRecTypeInView)) {
            return true;
        }

        if (itemPosition == mActionBarNavigationModeListAdapter.getCount() - 1) {
            ProfileActivity.startAddProfileActivity(currentActivity, 10000);
        }
        else {
            startViewForNewSelection();
            currentUidInView = Utils.getStringToLong(mActionBarNavigationModeListAdapterIds[itemPosition]);
            currentNavDropDownItem = mActionBarNavigationModeListAdapter.getItem(itemPosition);
            prevCurrentRecTypeInView = currentRecTypeInView;
        }

        return true;
    }

    /* End Action Bar Methods */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        activityNameInView = "records";

        super.onCreate(savedInstanceState);

        this.getCommonActionBar();

        if (Utils.isShowActivity(activityNameInView)) {
            currentContext = this;
            currentActivity = this;

            float divFactor = getThumbnailDivFactor();
            thumbnail_height = (int) this.getResources().
                    getDimension(R.dimen.single_record_view_height_outer);
            thumbnail_width = (int) this.getResources().
                    getDimension(R.dimen.single_record_view_width_outer);

            thumbnail_height = (int) (thumbnail_height / divFactor);
            thumbnail_width = (int) (thumbnail_width / divFactor);

            Utils.turnOnCommonCenterQuickBarOnly(this);
            registerBroadcastReceiverListener();

            // Any parse error is reported, and the fields keep whatever values were already
            // assigned, with their initial values as defaults.
            if (actionCmd_arg.equals(ACTION_CMD_ADD_RECORDS) || actionCmd_arg.equals(ACTION_CMD_VIEW_RECORD)) {
                try {
                    JSONObject actionDataJsonObj = this.actionDataJsonObj;

                    actionForRecSvrTyp = actionDataJsonObj.has(ACTION_FOR_REC_SVR_TYPE) ?
                            actionDataJsonObj.getString(ACTION_FOR_REC_SVR_TYPE) : "";
                    actionForRecSvrId = Utils.getStringToLong(actionDataJsonObj.has(ACTION_FOR_REC_SVR_ID) ?
                            actionDataJsonObj.getString(ACTION_FOR_REC_SVR_ID) : "0");

                    actionAddRecSvrTyp = actionDataJsonObj.has(ACTION_ADD_REC_SVR_TYPE) ?
                            actionDataJsonObj.getString(ACTION_ADD_REC_SVR_TYPE) : "";

                    actionForUid = actionDataJsonObj.has(ACTION_FOR_UID) ?
                            actionDataJsonObj.getString(ACTION_FOR_UID) : "";

                    actionForRecordId = Utils.getStringToLong(actionDataJsonObj.has(ACTION_FOR_REC_ID) ?
                            actionDataJsonObj.getString(ACTION_FOR_REC_ID) : "0");

                    actionForRecordImageId = Utils.getStringToLong(actionDataJsonObj.has(ACTION_FOR_REC_IMG_ID) ?
                            actionDataJsonObj.getString(ACTION_FOR_REC_IMG_ID) : "0");
                }
                catch (Exception e) {
                    MTErrorHandler.reportError(TAG, "Could not read the action_data_json. action_data_json=" + this.actionDataJsonObj, e);
                }
            }

            if (actionCmd_arg.equals(ACTION_RECORD_DOWNLOADED_NOTIF)) {
                Utils.RECORD_DOWNLOAD_NOTIF_TEXT_COUNT = 1;
            }

            // When the launch data targets a specific record or image, the metadata is refreshed
            // from the server. Otherwise local data is requested first.
            if (actionForRecSvrId <= 0 && actionForRecordId <= 0 && actionForRecordImageId <= 0) {
                LoadFullMetaDataOnEntry();
            }
            else {
                refreshServerFullMetaData();
            }

        }
    }

    /**
     * Schedules the background image download with the current fetch list and key order as extras.
     * The fixed job id 1 means scheduling again replaces the pending job, and the job may run on
     * any network type.
     */
    private void scheduleRecordDownloadJob () {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putPersistableBundle("worklist", fullRecordImagesToFetch);
        bundle.putString("sequenced_keys", this.fullSequencedRecordImages);

        JobScheduler jobScheduler =
                (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(this,
                RecordImagesDownloadService.class);

        JobInfo jobInfo = new JobInfo.Builder(1, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(bundle)
                .build();

        jobScheduler.schedule(jobInfo);

    }

    /**
     * After a pause, it re-registers receivers and reschedules downloads. It reloads metadata only
     * if a fragment asked for it.
     */
    @Override
    protected void onResume () {
        super.onResume();

        if (Utils.isShowActivity(activityNameInView)) {
            if (this.isActivityResumingAfterPause) {
                registerBroadcastReceiverListener();
                scheduleRecordDownloadJob();
            }

            this.isActivityResumingAfterPause = false;

            if (ReloadOnResume) {
                Utils.turnOnCommonCenterQuickBarOnly(currentActivity);
                reloadFullMetaData();
                ReloadOnResume = false;
            }
        }
    }

    /**
     * Unregisters every receiver that registerBroadcastReceiverListener added, so broadcasts sent
     * while paused are not delivered here.
     */
    @Override
    protected void onPause (){
        super.onPause();

        this.isActivityResumingAfterPause = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onMetaDataFinishMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRecordImageFetchMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onActivityReloadMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onImageDownloadMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onImageUploadMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRecTypeClickMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onLocationServiceUpdateMessageReceiver);
    }

    /**
     * Each time the activity stops, it queues both the folder clean-up service and the image
     * upload service, before calling super.
     */
    @Override
    protected void onStop () {
        
        // Removes Unwanted Files like share folder etc.
        Intent intent = new Intent (currentContext, CleanUpFoldersIS.class);
        CleanUpFoldersIS.enqueueWork(currentContext, intent);

        intent = new Intent (getApplicationContext(), RecordImagesUploadIntentService.class) ;
        RecordImagesUploadIntentService.enqueueWork(getApplicationContext(), intent);

        super.onStop();
    }

    /**
     * Re-reads the record-type item from the freshly prepared menu and sets its icon for the
     * current type filter.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Boolean prepOptMenu = super.onPrepareOptionsMenu(menu);

        this.recTypeActionProviderMenu = menu.findItem(R.id.record_bwr_record_type);
        changeRecTypeActionProviderIcon(this.currentRecTypeInView);
        return prepOptMenu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        return true;
    }

    /**
     * Handles the action-bar items. It always returns true. Info requires exactly one checked
     * page, delete requires at least one, and edit requires exactly one. Delete and edit also
     * require recCond to be 3 or 4, and any failed condition shows the generic error dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        // Handle item selection
        int id = item.getItemId();

        int numChecked = this.checkedRecordCheckBoxes.size();
        ConnectivityModel cm = new ConnectivityModel(this);
        boolean isConnected = cm.isConnected();

        switch (id) {

            case R.id.refresh_menu:

                View returnedView = findViewById(R.id.refresh_menu);

                if (returnedView != null) {

                    // The refresh icon spins indefinitely. onMetaDataFinishMessageReceiver clears
                    // the animation when the refresh result arrives.
                    Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation_clockwise);
                    rotation.setRepeatCount(Animation.INFINITE);
                    returnedView.startAnimation(rotation);
                }

                refreshServerFullMetaData();
                
                Utils.setGATrackerOnButtonPress(currentActivity, "rec_refresh");
                return true;

            case R.id.help_menu:
                showOverlayHelp();
                Utils.setGATrackerOnButtonPress(currentActivity, "rec_help");
                return true;

            case R.id.record_bwr_unselect:
                unselectAllCheckedBoxes();
                return true;

            case R.id.record_bwr_info_view:

                if (numChecked == 1) {
                    showDigitalRecordInfo();
                } else {
                    showErrorDialog();
                }
                
                Utils.setGATrackerOnButtonPress(currentActivity, "rec_info");
                return true;

            case R.id.record_bwr_delete:

                if (numChecked >= 1) {
                    if (recCond == 3 || recCond == 4) {
                        fireDeleteRecordAction();
                    } else {
                        showErrorDialog();
                    }
                } else {
                    showErrorDialog();
                }
                
                Utils.setGATrackerOnButtonPress(currentActivity, "rec_del");
                return true;

            case R.id.record_bwr_edit_record:

                if (numChecked == 1) {
                    if (recCond == 3 || recCond == 4) {
                        editRecordAction();
                    } else {
                        showErrorDialog();
                    }
                } else {
                    showErrorDialog();
                }
                
                Utils.setGATrackerOnButtonPress(currentActivity, "rec_edit");
                return true;

            default:
                return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int grantResults[]) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to the add-records dialog opened last.
        addRecordsDialog.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Has the same signature as the callback that onRequestPermissionsResult invokes on the
     * add-records dialog.
     */
    public interface CameraClickListener {
        void onRequestPermissionResult(int requestCode,
                                       String permissions[],
                                       int[] grantResults);
    }

    /**
     * Full help overlay with three pages, closed through this activity as its event listener.
     */
    private void showOverlayHelp () {
        final int[] appViews = {
                R.layout.help_records_benefits,
                R.layout.help_records_types,
                R.layout.help_records_groups,
        };

        MTHelpOverlay helpOverlay = new MTHelpOverlay (this);
        helpOverlay.setCloseButtonBg(R.color.blue_help_button)
                .addCustomViewList (appViews)
                .setMTHelpOverlayEventListener(this)
                .build();
    }

    /**
     * Sets the type-filter icon. Any unlisted type, including the empty "all" filter, keeps the
     * default icon.
     */
    private void changeRecTypeActionProviderIcon(String recType){
        Integer iconId = R.drawable.ic_action_record_type_light;

        switch (recType) {
            case "prs":
                iconId = R.drawable.ic_action_rx_orange;
                break;

            case "ls":
                iconId = R.drawable.ic_action_microscope_icon_blue;
                break;

            case "bills":
                iconId = R.drawable.ic_action_bill_green;
                break;

            case "vacc":
                iconId = R.drawable.ic_action_immunizations_light;
                break;

            case "growth":
                iconId = R.drawable.ic_action_weight_light;
                break;
        }

        if (recTypeActionProviderMenu != null)
            recTypeActionProviderMenu.setIcon(getResources().getDrawable(iconId));

        return;
    }

    /**
     * Shows the digital text of the single checked record. The database read happens on a worker
     * thread, and the dialog is chosen by record type. If the record is not found, only the
     * progress dialog is dismissed.
     */
    private void showDigitalRecordInfo () {
        final ProgressDialog progress =
                Utils.showProgressDialog(currentActivity,
                        null,
                        R.string.pdlg_just_a_moment);

        new Thread (new Runnable() {
            @Override
            public void run() {
                String key = "";
                Bundle bundle = null;
                Long record_id = 0L;
                String svr_rec_type = null;
                Record rec = null;
                String digitalRecord = null;
                boolean foundRecord = false;

                // Only the first checked key is read. The menu reaches here only when exactly one
                // page is checked.
                for (Object keyObj : checkedRecordCheckBoxes.keySet()){
                    key = (String) keyObj;
                    bundle = checkedRecordCheckBoxes.getBundle(key);
                    record_id = bundle.getLong("record_id");
                    rec = RecordDbProxy.getRecordForId(record_id);
                    break;
                }

                if (rec != null) {
                    foundRecord = true;
                    svr_rec_type = rec.getSvr_rec_type();
                    digitalRecord = rec.getDigital_record();
                }

                final Boolean finalFoundRecord = foundRecord;
                final String finalSvr_rec_type = svr_rec_type;
                final String finalDigitalRecord = digitalRecord;

                RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalFoundRecord) {

                            if (finalSvr_rec_type.equals("prs")) {
                                if (finalDigitalRecord != null &&
                                        !finalDigitalRecord.equals("")) {

                                    showInfoDialog(RecordsBwrActivity.this.getString(R.string.digital_record),
                                            finalDigitalRecord, "info_rec_fr_view");
                                }
                                else {
                                    showInfoDialog(RecordsBwrActivity.this.getString(R.string.digital_record),
                                            R.string.inforec_review_info_na_nondigitized_text,
                                            "info_rec_fr_view");
                                }
                            }
                            else {
                                showInfoDialog(RecordsBwrActivity.this.getString(R.string.digital_record),
                                        R.string.inforec_review_info_na_nonprs_text,
                                        "info_rec_fr_view");
                            }
                        }

                        // Dismiss progress dialog
                        progress.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Unchecking a box fires recordCheckBoxListener, which removes its key from
     * checkedRecordCheckBoxes. The boxes are therefore collected first and unchecked afterwards,
     * rather than changing that bundle while iterating its key set.
     */
    private void unselectAllCheckedBoxes(){
        View containerView = findViewById(R.id.records_bwr_mainframe_user_container);
        List<CheckBox> checkBoxes = new ArrayList<CheckBox>();

        for (Object key : this.checkedRecordCheckBoxes.keySet()) {
            CheckBox cb = (CheckBox) containerView.findViewWithTag((String)key);
            checkBoxes.add(cb);
        }

        for(CheckBox cb: checkBoxes){
            if (cb != null)
                cb.setChecked(false);
        }

        this.updateActionBarOnRecordChecked();

        this.checkedRecordCheckBoxes = new Bundle();
    }

    /**
     * Checks connectivity when a checked page needs the server, loads the checked record, and
     * opens the edit dialog with the record's fields and its page view. Any exception while
     * reading the selection or the record, such as nothing checked or a missing row, shows a retry
     * error instead.
     */
    private void editRecordAction () {
        final ProgressDialog progress =
                Utils.showProgressDialog(currentActivity,
                        null,
                        R.string.pdlg_just_a_moment);

        new Thread (new Runnable() {
            @Override
            public void run() {
                // Just so that dialog shows properly without a clutter
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean cannotEdit = false;

                if (checkedRecActionNeedInternet()) {
                    ConnectivityModel cm = new ConnectivityModel(currentContext);
                    boolean isConnected = cm.isConnected();

                    if (!isConnected) {
                        cannotEdit = true;
                    }
                }

                final String record_name;
                final String record_date;
                final Long svr_rec_id;
                final String svr_rec_type;
                final Long uid;
                final Long record_id;
                final int page_num;
                final View record_page_container_view_final;

                try {
                    String key = checkedRecordCheckBoxes.keySet().iterator().next();
                    Bundle bundle = checkedRecordCheckBoxes.getBundle(key);
                    record_id = bundle.getLong("record_id");
                    page_num = bundle.getInt("page_num");
                    // The checked key is the checkbox's tag, so this finds the checkbox. Its
                    // record_page_container_view tag then gives the page view passed to the edit
                    // dialog.
                    View record_page_container_view = recordScollView.findViewWithTag(key);
                    if (record_page_container_view != null) {
                        record_page_container_view_final = (View) record_page_container_view
                                .getTag(R.id.record_page_container_view);
                    }
                    else {
                        record_page_container_view_final = null;
                    }

                    Record rec = RecordDbProxy.getRecordForId(record_id);

                    record_name = rec.getName();
                    record_date = Utils.getDateFromTimeStampInMillis(
                            rec.getRecord_date(),
                            "dd/MM/yyyy");

                    uid = rec.getUid();
                    svr_rec_type = rec.getSvr_rec_type();
                    svr_rec_id = rec.getSvr_rec_id();
                }
                catch (Exception e) {
                    RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            showErrorDialog(RecordsBwrActivity.this.getString(R.string.edit_records),
                                    RecordsBwrActivity.this.getString(R.string.int_error_retry));
                        }
                    });

                    return;
                }

                // Without a connection, the edit is refused only when checkedRecActionNeedInternet
                // said a server call would be needed.
                if (cannotEdit) {
                    RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            showErrorDialog(RecordsBwrActivity.this.getString(R.string.edit_records), RecordsBwrActivity.this.getResources()
                                    .getString(R.string.editrec_no_internet_text));
                        }
                    });

                    return;
                }

                // Move to UI
                RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        EditRecordDialogFragment editRecordDialog = new EditRecordDialogFragment();

                        editRecordDialog.setInputs(record_id, record_name, record_date,
                                uid, svr_rec_type, svr_rec_id, record_page_container_view_final, page_num);

                        RecordsBwrActivity.this.getFragmentManager().beginTransaction().
                                add(editRecordDialog, "edit_rec_fr_view").commit();
                    }
                });
            }
        }).start();
    }

    /**
     * Checks connectivity when needed, then opens the delete confirmation with the live
     * checked-pages bundle and the delete message.
     */
    private void fireDeleteRecordAction () {
        final ProgressDialog progress =
                Utils.showProgressDialog(currentActivity,
                        null,
                        R.string.pdlg_just_a_moment);

        new Thread (new Runnable() {
            @Override
            public void run() {
                // Just so that dialog shows properly without a clutter
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean cannotEvent = false;
                String bottomMessage = "";

                if (checkedRecActionNeedInternet()) {
                    ConnectivityModel cm = new ConnectivityModel(currentContext);
                    boolean isConnected = cm.isConnected();

                    if (!isConnected) {
                        cannotEvent = true;
                    }
                }

                if (cannotEvent) {
                    RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();

                            showErrorDialog(RecordsBwrActivity.this.getString(R.string.digital_record),
                                    RecordsBwrActivity.this.getResources().getString(R.string.delrec_no_internet_text));
                        }
                    });

                    return;
                }

                bottomMessage = RecordsBwrActivity.this.getResources().getString(R.string.records_delete_text);

                final String finalBottomMessage = bottomMessage;

                RecordsBwrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        ConfirmDeleteDialogFragment confirmDeleteDialog = new ConfirmDeleteDialogFragment();
                        confirmDeleteDialog.setInputs(checkedRecordCheckBoxes, finalBottomMessage);
                        RecordsBwrActivity.this.getFragmentManager().beginTransaction().
                                add(confirmDeleteDialog, "rec_del_fr_view").commit();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns true as soon as any checked page is not local-only. A page is local-only when its
     * source is 0 and it is not uploaded. For example, two local unuploaded pages give false,
     * while adding one uploaded page gives true. Checked pages without a database row are reported
     * and skipped.
     */
    private boolean checkedRecActionNeedInternet () {
        for (Object key : this.checkedRecordCheckBoxes.keySet()) {
            Long record_image_id = checkedRecordCheckBoxes.getBundle((String)key).getLong("record_image_id");

            RecordImage rImg = RecordImageDbProxy.getRecordImageForId(record_image_id);

            if (rImg == null) {
                MTErrorHandler.reportError(TAG, "Could not get record_image_id from db but it was a checked one from UI " + record_image_id);
                continue;
            }

            if (rImg.getSource() == 0 && rImg.getIs_uploaded() == false) {
                continue;
            }

            return true;
        }

        return false;
    }

    private void retryOnClick () {
        Button button = (Button) findViewById(R.id.mt_error_retry_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.turnOnCommonCenterQuickBarOnly(currentActivity);
                reloadFullMetaData();
            }
        });
    }

    /**
     * Switches the action-bar menu according to the checked count. Zero restores the dropdown and
     * the no-selection menu. One shows the single-select menu and removes the dropdown only when
     * coming from zero. Two shows the multi-select menu only when coming from one. Any other
     * count, such as 3, keeps the current menu.
     */
    private void updateActionBarOnRecordChecked () {
        int numRecordsChecked = checkedRecordCheckBoxes.size();
        if (numRecordsChecked == 0) {
            // Change to reset all
            super.setmActionBarMenuRes(R.menu.activity_records_bwr_menu_no_select);
            super.setmActionBarNavigationModeAdapterNLister(this.profileAdapterDataWithUid.adapter,
                    RecordsBwrActivity.this,
                    this.profileAdapterDataWithUid.ids);
            createActionBarCustomView(getCommonActionBar());
            invalidateOptionsMenu ();
        }
        else if (numRecordsChecked == 1) {
            super.setmActionBarMenuRes(R.menu.activity_records_bwr_menu_single_select);
            if (numPrevRecordCheckBoxChecked == 0) {
                super.unsetmActionBarNavigationModeAdapterNLister();
            }
            createActionBarCustomView(getCommonActionBar());
            invalidateOptionsMenu ();
        }
        else if (numRecordsChecked == 2 && numPrevRecordCheckBoxChecked == 1) {
            super.setmActionBarMenuRes(R.menu.activity_records_bwr_menu_multi_select);
            createActionBarCustomView(getCommonActionBar());
            invalidateOptionsMenu ();
        }

        numPrevRecordCheckBoxChecked = numRecordsChecked;
    }

    private void createActionBarAllEmpty (ActionBar acb) {
        acb.setDisplayUseLogoEnabled(false);
    }

    /**
     * Lets the action bar split onto a bottom bar when the screen is narrow.
     */
    private void createActionBarCustomView (ActionBar acb) {
        acb.setDisplayUseLogoEnabled(false);
        getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
    }

    /**
     * Error dialogs share the tag used for record info dialogs.
     */
    private void showErrorDialog (String title, String message) {

        GetInfoDialogFragment infoDialog = new GetInfoDialogFragment();
        infoDialog.setTitleNMessage(title, message);

        this.getFragmentManager().beginTransaction().
                add(infoDialog, "info_rec_fr_view").commit();
    }

    private void showErrorDialog () {
        showErrorDialog("Ooops!", this.getResources().getString(R.string.mt_error_text));
    }

    private void showInfoDialog (String title, int messageID, String tag) {
        showInfoDialog(title, getResources().getString(messageID), tag);
    }

    private void showInfoDialog (String title, String message, String tag) {

        GetInfoDialogFragment infoDialog = new GetInfoDialogFragment();
        infoDialog.setTitleNMessage(title, message);

        this.getFragmentManager().beginTransaction().add(infoDialog, tag).commit();
    }

    /**
     * Handles a record-type pick by display name. Unknown names map to "", which shows all types.
     * A real change reruns the navigation handler for the current profile, or for position 0 if
     * none is chosen. Because the previous type now differs, that handler rebuilds the view.
     */
    private BroadcastReceiver onRecTypeClickMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("request_log");
            String clickedRecTypeName = bundle.getString("clicked_rec_type_name");
            String clickedRecType = "";
            if (MTRecords.recordDisplayNameToType.containsKey(clickedRecTypeName)) {
                clickedRecType = MTRecords.recordDisplayNameToType.get(clickedRecTypeName);
            }

            Log.d(TAG, "Got msg from " + clickedRecType);

            if (!clickedRecType.equals(currentRecTypeInView)) {
                currentRecTypeInView = clickedRecType;
                invalidateOptionsMenu();

                if (currentNavDropDownItem != null && !currentNavDropDownItem.equals("")) {
                    int idx = mActionBarNavigationModeListAdapter.getPosition(currentNavDropDownItem);
                    if (idx >= 0) {
                        onNavigationItemSelected(idx, 0);
                    }
                }
                else {
                    onNavigationItemSelected(0, 0);
                }
            }
        }
    };

    private BroadcastReceiver onImageDownloadMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getBundleExtra("request_log");
            // Status -2 means in progress and shows the page's spinner. Every other status hides
            // it, and only status 1 updates the icons.
            int request_status = intent.getIntExtra("request_status", 0);
            String unique_req = bundle.getString("unique_req");
            Long record_image_id = bundle.getLong("record_image_id");
            Long record_id = bundle.getLong("record_id");

            View mainView =
                    findViewById(R.id.records_bwr_mainframe_user_container);
            ProgressBar pbView = null;
            ImageView recordReviewStatus = null;

            if (mainView != null) {
                pbView = (ProgressBar) mainView.findViewWithTag("rec_pb_" + unique_req);
                recordReviewStatus = (ImageView) mainView.findViewWithTag(STATUS_ICON_VIEW_TAG_STRING + record_image_id);
            }

            if (pbView != null) {

                if (request_status == -2) { // IN PROGRESS
                    pbView.setVisibility(View.VISIBLE);
                } else {
                    pbView.setVisibility(View.GONE);
                }

                if (request_status == 1 ) { // SUCCESS

                    // A missing record row still gets the single tick and the download icon.
                    Record rec = RecordDbProxy.getRecordForId(record_id);

                    if (recordReviewStatus != null) {
                        if (rec != null) {
                            if ((rec.getReview_status() != null && rec.getReview_status() == 1) ||
                                    (rec.getSource_type() != null && rec.getSource_type().equals("b2c_selfie"))) {
                                // if rec review_status=1
                                recordReviewStatus.setImageResource(RecordsBwrActivity.RECORD_REVIEWED_ICON);
                                ((View) recordReviewStatus.getParent()).findViewById(R.id.record_img_download).setVisibility(View.VISIBLE);
                            } else {
                                recordReviewStatus.setImageResource(RecordsBwrActivity.UPDOWNLOAD_COMPLETE_ICON);
                                View recImgDownload = ((View) recordReviewStatus.getParent()).findViewById(R.id.record_img_download);
                                recImgDownload.setVisibility(View.VISIBLE);
                            }

                        } else {
                            recordReviewStatus.setImageResource(RecordsBwrActivity.UPDOWNLOAD_COMPLETE_ICON);
                            View recImgDownload = ((View) recordReviewStatus.getParent()).findViewById(R.id.record_img_download);
                            recImgDownload.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver onLocationServiceUpdateMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Location Services has been fetched from server and hence updating the UI
            Log.v(TAG, "Received location services fetched message");
            int request_status = intent.getIntExtra("request_status", 0);

            // Updates the delivery item only on success and only once that item has been assigned.
            // Any exception from the settings lookup is printed and ignored.
            if (request_status == 1 && deliverItem != null) {
                try {
                    Boolean medDeliveryAvailable = MTSettings.isMedDeliveryAvailable();
                    deliverItem.setVisible(medDeliveryAvailable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private BroadcastReceiver onImageUploadMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // On success, the page's status icon becomes the single tick and its download icon
            // appears. Other statuses leave the icons unchanged.
            Log.v(TAG, "Received uploaded completed message");
            Bundle bundle = intent.getBundleExtra("request_log");
            int request_status = intent.getIntExtra("request_status", 0);
            String unique_req = bundle.getString("unique_req");
            Long record_image_id = bundle.getLong("record_image_id");

            View mainView =
                    findViewById(R.id.records_bwr_mainframe_user_container);
            ImageView recordReviewStatus = null;

            if (mainView != null) {
                recordReviewStatus = (ImageView) mainView.findViewWithTag(STATUS_ICON_VIEW_TAG_STRING + record_image_id);
            }

            if (recordReviewStatus != null) {

                if (request_status == 1) { // SUCCESS
                    recordReviewStatus.setImageResource(RecordsBwrActivity.UPDOWNLOAD_COMPLETE_ICON);
                    View recImgDownload = ((View) recordReviewStatus.getParent()).findViewById(R.id.record_img_download);
                    recImgDownload.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private BroadcastReceiver onActivityReloadMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v(TAG, "Reloading meta data");
            // Shows the quick bar and reloads metadata without a server refresh.
            Utils.turnOnCommonCenterQuickBarOnly(currentActivity);
            reloadFullMetaData();
        }
    };

    private BroadcastReceiver onMetaDataFinishMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Always stops the refresh spin for refresh requests. Status 1 and status -1 both
            // adopt the returned metadata and reparse, and -1 adds a no-network toast. Status 0
            // shows an error toast, and any other status does nothing further.
            int request_status = intent.getIntExtra("request_status", 0);
            Bundle requestLogBundle = intent.getBundleExtra("request_log");
            Boolean refresh = requestLogBundle.getBoolean("refresh");

            if (refresh) {
                View returnedView = findViewById(R.id.refresh_menu);

                if (returnedView != null) {
                    Animation rotation = returnedView.getAnimation();
                    if (rotation != null) {
                        returnedView.clearAnimation();
                        rotation.setRepeatCount(0);
                    }
                }
            }

            if (request_status == 1) { // SUCCESS

                recordsBundle = requestLogBundle.getBundle("meta_bundle");

                recCond = recordsBundle.getInt("recCond");
                parseDataAndCallUpdateUi();

                Boolean just_agreed_consent =
                        DbPreferencesDbProxy.getDbPreferenceBoolean("consent_just_agreed_boolean");

                // The consent flag is handled once and then deleted. If no records are alive at
                // the current time, an add-medicine prompt is scheduled to appear 60000 ms (one
                // minute) later.
                if (just_agreed_consent != null && just_agreed_consent) {

                    List<Record> recordList = RecordDbProxy.getRecordListPostAliveTillTime(System.currentTimeMillis());

                    if (recordList.size() == 0) {

                        String message =
                                RecordsBwrActivity.this.getString(R.string.add_med_dlg_tv1) + "\n\n" +
                                        RecordsBwrActivity.this.getString(R.string.add_med_dlg_tv2);

                        Utils.showInfoDialogAfterTimeInMillis(
                                RecordsBwrActivity.this.currentActivity,
                                60000L,
                                new Bundle(),
                                "",
                                message,
                                1,
                                "add_selfie",
                                "",
                                "",
                                "",
                                "",
                                LocalBroadcastMessageIS.REQUEST_CODE.RC_ADD_REMINDER_DLG);
                    }

                    DbPreferencesDbProxy.deleteDbPreferencesWithKey("consent_just_agreed_boolean");
                }

                if (refresh) {
                    Toast.makeText(currentContext, R.string.toast_sync_completed, Toast.LENGTH_SHORT).show();
                }

            } else if (request_status == -1) { // No internet

                recordsBundle = requestLogBundle.getBundle("meta_bundle");
                recCond = recordsBundle.getInt("recCond");
                parseDataAndCallUpdateUi();

                Toast.makeText(currentContext, R.string.toast_no_net, Toast.LENGTH_SHORT).show();

            } else if (request_status == 0) { // Error

                if (refresh) {
                    Toast.makeText(currentContext, R.string.toast_error_loading, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(currentContext, R.string.toast_error_loading, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private BroadcastReceiver onRecordImageFetchMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // On success, the file path is cached by image id so rebuilt views can reuse it. The
            // thumbnail is decoded only if the page's image view is currently on screen. On
            // failure, the page's placeholder is hidden.
            Bundle bundle = intent.getBundleExtra("request_log");
            int request_status = intent.getIntExtra("request_status", 0);
            String unique_req = bundle.getString("unique_req");
            String filePath = bundle.getString("filePath");
            Long record_image_id = bundle.getLong("record_image_id");

            View recordsTakePhotoContainer =
                    findViewById(R.id.records_bwr_mainframe_user_container);

            if (recordsTakePhotoContainer != null && request_status == 1) { // Successful

                recordImageIDToFilePath.put(bundle.getLong("record_image_id"), filePath);

                ImageView imageView = (ImageView) recordsTakePhotoContainer.findViewWithTag("rec_image_view_" + unique_req);
                if (imageView != null) {
                    RenderImageRunnable imageFetched = new RenderImageRunnable();
                    imageFetched.setInputs(filePath, unique_req, imageView, recordsTakePhotoContainer, record_image_id);
                    new Thread(imageFetched).start();
                }
            }
            else if (recordsTakePhotoContainer != null) { // Failed

                ImageView bgImgView = (ImageView) recordsTakePhotoContainer.findViewWithTag("bg_image_view_" + unique_req);
                if (bgImgView != null) {
                    bgImgView.setVisibility(View.GONE);
                }
            }
        }
    };

    
}
