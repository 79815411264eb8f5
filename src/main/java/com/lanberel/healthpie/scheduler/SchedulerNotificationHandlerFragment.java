/*
 * Shows one row for each dose due at the same date and time as the notification whose id comes in
 * the fragment arguments, and lets the user mark each row taken, snoozed or missed. onCreate reads
 * the id before onCreateView builds the rows, because updateData queries by it. Taken and miss
 * hand the work to background services and hide the row at once. Snooze opens a dialog targeted
 * back at this fragment and hides the row only when the dialog returns RESULT_OK. The row index
 * stored as each button's tag links a click to both expandedScheduleList and the child view in
 * mainItemLay, so the two must keep the same order.
 */
package com.lanberel.healthpie.scheduler;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.ExpandedScheduleDbProxy;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSchedules;
import com.lanberel.healthpie.model.NotificationActionDismissIS;
import com.lanberel.healthpie.model.NotificationActionMissIS;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.ScheduleItemDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;

import java.util.List;

public class SchedulerNotificationHandlerFragment extends MTBaseFragment implements  View.OnClickListener {

    /**
     * Log tag for errors caught while building the rows.
     */
    private final String TAG = "SCHEDULENOTIFHANDLER";
    /**
     * Keys the lookup of the rows, and is sent with every taken and miss request and to the snooze
     * dialog.
     */
    private int notificationId;
    private LinearLayout mainItemLay;
    /**
     * Starts at one, not zero. Removals hide rows until this count reaches the child count. With
     * three rows, the first two actions hide rows, and the third asks the activity to move on
     * instead of hiding the last row. The counter rises on every call, whichever row the tag
     * names.
     */
    private int visibilityCount=1;
    /**
     * Every schedule at the notification's date and time, in the order the rows are added. Index i
     * here is row i in mainItemLay and the tag on that row's buttons.
     */
    private List<ExpandedSchedule> expandedScheduleList;
    /**
     * Row index of the last snooze press. It is kept because the dialog's result arrives later in
     * onActivityResult, without the index.
     */
    private int snoozePosition;

    /**
     * Request code given to the snooze dialog through setTargetFragment and checked in
     * onActivityResult.
     */
    public static final int SNOOZE_DIALOG=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before the fragment is added, because the id read here drives
        // the row query in onCreateView.
        notificationId = getArguments().getInt(NotificationReceiver.NOTIFICATION_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_notification_handler, container, false);
        mainItemLay = (LinearLayout)rootView.findViewById(R.id.main_container);
        updateData(mainItemLay);
        return rootView;
    }

    /**
     * Uses the schedules linked to the notification id only to learn their shared date and time
     * from the first entry, then loads every schedule at that date and time, so doses from other
     * notifications at the same moment also get rows. Any exception, such as a missing record or
     * schedule item, is logged and ends the loop, and rows already added stay in place.
     */
    private void updateData(LinearLayout mainItemLay){

        try {
            // An empty lookup leaves the container empty and expandedScheduleList null.
            if (ExpandedScheduleDbProxy.getExpSchListForNotifIntentId(notificationId).size()!=0){
                List<ExpandedSchedule> expandedSchedule = ExpandedScheduleDbProxy.getExpSchListForNotifIntentId(notificationId);
                Integer whenTime = expandedSchedule.get(0).getWhen_time();
                expandedScheduleList = ExpandedScheduleDbProxy.getExpSchListForTime(
                        ExpandedScheduleDbProxy.getExpSchListForNotifIntentId(notificationId).get(0).getWhen_date(),
                        whenTime);

                for(int i=0;i<expandedScheduleList.size();i++){

                    ExpandedSchedule exps = expandedScheduleList.get(i);

                    ScheduleItem scheduleItem = ScheduleItemDbProxy.getScheduleItemsForId((exps.getSchedule_item_id()));

                    LayoutInflater linflater = getActivity().getLayoutInflater();
                    // Inflated without a parent and added to the container at the end of the loop,
                    // so its child index equals i.
                    View item = linflater.inflate(R.layout.schedule_noti_layout, null);

                    TextView medNameTv = (TextView) item.findViewById(R.id.scheduler_noti_med_name);
                    TextView bodyTV = (TextView) item.findViewById(R.id.scheduler_noti_body_tv);
                    ImageView medTypeIcon = (ImageView) item.findViewById(R.id.scheduler_noti_med_type_icon);
                    TextView takenTV = (TextView) item.findViewById(R.id.scheduler_noti_taken);
                    TextView snoozeTV = (TextView) item.findViewById(R.id.scheduler_noti_snooze);
                    TextView missTV = (TextView) item.findViewById(R.id.scheduler_noti_miss);

                    takenTV.setOnClickListener(this);
                    snoozeTV.setOnClickListener(this);
                    missTV.setOnClickListener(this);

                    // The three buttons share the row index as their tag, which the click handlers
                    // read back.
                    takenTV.setTag(i);
                    snoozeTV.setTag(i);
                    missTV.setTag(i);

                    // After capitalization this reads like "For <first name>: <schedule name>",
                    // with the first name found through the record's uid.
                    String medText = "";
                    medText = medText + Utils.capitalize("for "+MTProfiles.getUidToFirstName(""+
                            RecordDbProxy.getRecordForId( scheduleItem.getRecord_id() ).getUid()) + ": "+
                            scheduleItem.getSchedule_name());

                    medNameTv.setText(medText);

                    String bodyText = "";
                    // If either the note or the food condition is empty, the short form uses the
                    // raw abs_when. Only when both are non-empty does it use the display form of
                    // abs_when and add a note line with the food condition and the note. Both
                    // values must be non-null here.
                    if ((scheduleItem.getNote().length()==0) || (scheduleItem.getFood_condition().length()==0)){
                        bodyText = bodyText +  Utils.capitalize(exps.getAbs_when()) +
                                " Dose of " + Utils.getDisplayFormatDate(String.valueOf(exps.getWhen_date())) +
                                " at " + Utils.convertIntTimeToString(exps.getWhen_time());
                    }
                    else{
                        bodyText = bodyText + MTSchedules.getAbsTimeToDisplayAbsTime(
                                exps.getAbs_when()) + " Dose of "+ Utils.getDisplayFormatDate(String.valueOf(exps.getWhen_date())) +
                                " at " + Utils.convertIntTimeToString(exps.getWhen_time()) + "\n" +
                                "Note: " + Utils.getFoodCondDisplay(scheduleItem.getFood_condition()) + " "+
                                scheduleItem.getNote();
                    }

                    bodyTV.setText(bodyText);
                    // The icon is chosen from the schedule type together with the lower-cased
                    // medicine type.
                    int medImgId = SchedulerDPRSFragment.getAdminTypeIcon(getActivity(),scheduleItem.getSchedule_type(),scheduleItem.getMed_type().toLowerCase());
                    medTypeIcon.setImageResource(medImgId);
                    mainItemLay.addView(item);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG,"error->   "+e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // Every row's three buttons share this listener: the view id picks the action and the tag
        // picks the row.
        switch(v.getId()){
            case R.id.scheduler_noti_taken:
                notificationTakenAction(v);
                break;
            case R.id.scheduler_noti_snooze:
                notificationSnoozeAction(v);
                break;
            case R.id.scheduler_noti_miss:
                notificationMissAction(v);
                break;
        }
    }

    private void notificationTakenAction(View v){

        // Taken sends the notification id to the background work; miss also sends the row's schedule.
        Intent intent = new Intent(getActivity(),NotificationActionDismissIS.class);
        intent.putExtra("notification_id",notificationId);
        NotificationActionDismissIS.enqueueWork(getActivity(),intent);
        removeNotificationFromList((Integer)v.getTag());
    }

    private void notificationSnoozeAction(View v){

        // Saved before the dialog opens so that onActivityResult can hide this same row.
        snoozePosition = (Integer)v.getTag();
        openSnoozeDialog((Integer)v.getTag());

    }

    /**
     * The dialog body uses the pressed row's schedule. The title's first name, however, comes from
     * the first schedule linked to the notification id.
     */
    private void openSnoozeDialog(int position){

        String content = MTSchedules.getAbsTimeToDisplayAbsTime(expandedScheduleList.get(position).getAbs_when()) + " Dose:\n"+
                Utils.capitalize(ScheduleItemDbProxy.getScheduleItemsForId(expandedScheduleList.get(position).getSchedule_item_id()).getSchedule_name());

        ScheduleItem scheduleItem = ScheduleItemDbProxy.getScheduleItemsForId(
                ExpandedScheduleDbProxy.getExpSchListForNotifIntentId(notificationId).get(0).getSchedule_item_id()
        );

        String title = MTProfiles.getUidToFirstName(""+
                RecordDbProxy.getRecordForId( scheduleItem.getRecord_id() ).getUid());

        SnoozeDialog snoozeDialog = new SnoozeDialog();
        Bundle args = new Bundle();
        args.putInt(NotificationReceiver.NOTIFICATION_ID,notificationId);
        args.putString("brief_content",content);
        args.putString("title",title);
        snoozeDialog.setArguments(args);
        // Targeting this fragment makes the dialog's result return through onActivityResult with
        // SNOOZE_DIALOG.
        snoozeDialog.setTargetFragment(this,SNOOZE_DIALOG);
        FragmentTransaction ft=getActivity().getFragmentManager().beginTransaction();
        ft.add(snoozeDialog,"snooze_dialog");
        ft.commit();

    }

    private void notificationMissAction(View v){

        Intent intent = new Intent(getActivity(),NotificationActionMissIS.class);
        intent.putExtra("notification_id",notificationId);
        intent.putExtra(NotificationActionMissIS.EXPANDED_SCHEDULE_ID,expandedScheduleList.get((Integer)v.getTag()).getId());
        NotificationActionMissIS.enqueueWork(getActivity(),intent);
        removeNotificationFromList((Integer)v.getTag());
    }

    /**
     * Hides the row at tag while other rows remain. Once visibilityCount has caught up with the
     * child count, the row stays and the activity receives "shownotif" with no data, if a data
     * passer is set. Example with two rows: the first call hides its row and the count becomes 2;
     * the second finds 2 equal to 2 and reports to the activity.
     */
    private void removeNotificationFromList(Integer tag){

        if (visibilityCount < mainItemLay.getChildCount()){
            mainItemLay.getChildAt(tag).setVisibility(View.GONE);
            visibilityCount++;
        }
        else if (visibilityCount == mainItemLay.getChildCount()){

            if (activityDataPasser!=null){

                activityDataPasser.onDataRecievedFromFragment("shownotif",null);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only an OK result from the snooze dialog removes the row; any other result keeps it.
        if (requestCode==SNOOZE_DIALOG && resultCode == Activity.RESULT_OK){

            removeNotificationFromList(snoozePosition);
        }
    }

}
