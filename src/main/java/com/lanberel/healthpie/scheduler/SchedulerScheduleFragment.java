/*
 * Renders one day's medicine schedule as a fixed set of cards, one per displayed abstract time,
 * from the schedule bundle, record id and date passed in the arguments. onCreateView first
 * regroups the bundle by display group into displayScheduleBundle. For each group it stores the
 * joined descriptions, a merged alerts bundle and a missed status, then fills card texts and
 * taken/missed toggles from them. onResume runs afterwards, and again on each resume, recolouring
 * cards by where the current time falls against each alarm window and wiring the toggles to a
 * confirm dialog. The navigation buttons send "show_schedule" with a neighbouring date to the
 * activity, bounded by today and the record date.
 */
package com.lanberel.healthpie.scheduler;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.MTSchedules;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

public class SchedulerScheduleFragment extends MTBaseFragment {

    private static final String TAG = "MTSCHEDULERSCHEDULEFRAGMENT";
    public static final String SCHEDULE_BUNDLE_STRING= "sch_bundle";
    public static final String RECORD_ID_STRING= "rec_date";
    public static final String SCH_DATE_STRING = "sch_date";

    /**
     * From the arguments: each key is an abstract time, and each value is a bundle whose entries
     * are alert bundles holding "alert_desc", "schedule_type" and "missed".
     */
    private Bundle scheduleBundle;
    /**
     * Built from scheduleBundle by updateDisplayScheduleBundle and null until onCreateView runs,
     * so the time-based update and the confirm dialog rely on onCreateView having run first.
     */
    private Bundle displayScheduleBundle;
    /**
     * Parsed to a number to look up the record's start date, which bounds back navigation.
     */
    private String recordId;
    /**
     * In dd/MM/yyyy form, compared with today after conversion to yyyyMMdd.
     */
    private String scheduleDate;
    private View contentWindow;

    /**
     * A group's missed status and alerts sit beside its text in the same bundle: group key g gets
     * g_missed and g_alerts.
     */
    private String getMissedKey(String abstimeKey) {
        return abstimeKey + "_missed";
    }

    private String getAlertsKey(String abstimeKey) {
        return abstimeKey + "_alerts";
    }

    /**
     * Joins every non-empty alert_desc with newlines in key-set order and trims the trailing
     * newline. Entries that are not bundles are skipped, and an empty bundle yields an empty
     * string.
     */
    private String mergeToMed(Bundle bundle) {
        String medString = "";
        for (String alarmId : bundle.keySet()) {
            Bundle alertBundle = bundle.getBundle(alarmId);
            if (alertBundle == null) {
                continue;
            }
            String alertDesc = alertBundle.getString("alert_desc", null);
            alertBundle.getString("schedule_type", null);
            if (alertDesc != null && !alertDesc.equals("")) {
                medString += alertDesc + "\n";
            }
        }
        return medString.trim();
    }

    /**
     * Counts only entries that are bundles. Example: three alerts with one missed give 1, three
     * with three missed give 2. An empty bundle has no misses and gives 0.
     */
    private Short doseMissedStatus(Bundle bundle) {
        Integer missedcount = 0, totalcount =0;
        for (String alarmId : bundle.keySet()) {
            Bundle alertBundle = bundle.getBundle(alarmId);
            if (alertBundle == null) {
                continue;
            }
            Boolean missedStatus = alertBundle.getBoolean("missed", false);
            if (missedStatus) {
                missedcount++;
            }
            totalcount++;
        }
        if (missedcount == 0) {
            return 0; //Taken pill
        } else if (missedcount.equals(totalcount)) {
            return 2; //All missed
        } else {
            return 1; //Some missed
        }
    }


    /**
     * Example: 0 merged with 2 gives 1, while 2 merged with 2 stays 2.
     */
    private Short getMergedMissedStatus(Short oldStatus, Short newStatus) {
        if (!oldStatus.equals(newStatus)) { // Irrespective of old status, if new status
            // is not the same then it will result in partial taken
            return 1;
        } else {
            return oldStatus;
        }
    }

    /**
     * Several abstract times can map to one display group. The first creates the group's three
     * entries; each later one appends its text after a newline, adds its alerts to the stored
     * alerts bundle and merges its status. Alerts with the same alarm id overwrite earlier ones in
     * the merged bundle.
     */
    private void updateDisplayScheduleBundle() {
        displayScheduleBundle = new Bundle();
        for (String abs_when : scheduleBundle.keySet()) {
            Bundle abs_when_middle_bundle = scheduleBundle.getBundle(abs_when);
            String display_abs_when = MTSchedules.getAbsTimeToDisplayGroup(abs_when);
            String medString = mergeToMed(abs_when_middle_bundle);
            Short missedstatus = doseMissedStatus(abs_when_middle_bundle);
            if (displayScheduleBundle.containsKey(display_abs_when)) {
                String oldretrievedMedString = displayScheduleBundle.getString(display_abs_when);
                String newMedString = oldretrievedMedString + "\n" + medString;
                displayScheduleBundle.putString(display_abs_when, newMedString);

                Bundle oldAbsWhenBundle = displayScheduleBundle.getBundle(getAlertsKey
                        (display_abs_when));
                // The stored bundle is a copy made when the group was created, so adding to it
                // leaves scheduleBundle's inner bundles unchanged.
                oldAbsWhenBundle.putAll(abs_when_middle_bundle);
                displayScheduleBundle.putBundle(getAlertsKey(display_abs_when), oldAbsWhenBundle);

                Short oldMissedStatus = displayScheduleBundle.getShort(getMissedKey(display_abs_when));
                Short newMissedStatus = getMergedMissedStatus(oldMissedStatus, missedstatus);
                displayScheduleBundle.putShort(getMissedKey(display_abs_when), newMissedStatus);
            } else {
                displayScheduleBundle.putString(display_abs_when, medString);
                displayScheduleBundle.putBundle(getAlertsKey(display_abs_when),
                        new Bundle(abs_when_middle_bundle));
                displayScheduleBundle.putShort(getMissedKey(display_abs_when), missedstatus);
            }
        }
    }

    /**
     * Walks the fixed list of displayed times rather than the bundle keys, so every card in the
     * layout is filled even when no medicine maps to it. Views are found by resource names built
     * from the time, so each listed time needs scheduler_<time>_container, _tv and _missed_toggle
     * in this layout for the lookups to return views.
     */
    private void updateSchedule() {
        updateDisplayScheduleBundle();
        for (String absTime : MTSchedules.MT_DISPLAYED_ABSTRACT_TIMES_LIST) {
            String medString = null;
            if (displayScheduleBundle.containsKey(absTime)) {
                medString = displayScheduleBundle.getString(absTime);
            }

            // A missing status defaults to 0, so a card with no medicine shows the taken label and
            // icon.
            Short missedstatus = 0;
            if (displayScheduleBundle.containsKey(getMissedKey(absTime))) {
                missedstatus = displayScheduleBundle.getShort(getMissedKey(absTime));
            }
            int schedulecardId = getResources().getIdentifier("scheduler_" + absTime +
                    "_container", "id", baseActivity.getPackageName());
            CardView cardViewItem = (CardView) contentWindow.findViewById(schedulecardId);
            int schedulemedTvId = getResources().getIdentifier("scheduler_" + absTime +
                    "_tv", "id", baseActivity.getPackageName());
            TextView scheduleMedTv = (TextView) cardViewItem.findViewById(schedulemedTvId);
            int schedulemedTbId = getResources().getIdentifier("scheduler_" + absTime +
                    "_missed_toggle", "id", baseActivity.getPackageName());
            Button ToggleButton = (Button) cardViewItem.findViewById(schedulemedTbId);
            if (medString != null && !medString.equals("")) {
                scheduleMedTv.setText(medString);
                ToggleButton.setEnabled(true);
            } else {
                scheduleMedTv.setText(R.string.scheduler_schedule_nomed_text);
                ToggleButton.setEnabled(false);
            }
            // Only these two cards are hidden, and only when their group has no entry at all. An
            // entry with empty text keeps the card visible with the no-medicine text.
            if ((absTime.equals("beforesleeping") || absTime.equals("others")) && medString == null) {
                cardViewItem.setVisibility(View.GONE);
            }

            // Statuses 1 and 2 share the missed label and differ only in the yellow or red icon.
            if (missedstatus == 0) {
                ToggleButton.setText(R.string.scheduler_schedule_taken_text);
                ToggleButton.setCompoundDrawablesWithIntrinsicBounds
                        (0, R.drawable.ic_action_thick_tick_dark_green, 0, 0);
            } else if (missedstatus == 2) {
                ToggleButton.setText(R.string.scheduler_schedule_missed_text);
                ToggleButton.setCompoundDrawablesWithIntrinsicBounds
                        (0, R.drawable.ic_action_circle_red, 0, 0);
            } else if (missedstatus == 1) {
                ToggleButton.setText(R.string.scheduler_schedule_missed_text);
                ToggleButton.setCompoundDrawablesWithIntrinsicBounds
                        (0, R.drawable.ic_action_circle_yellow, 0, 0);
            }
        }
    }

    /**
     * For every displayed time except "others", decides whether the dose window is past, current
     * or upcoming, then sets colours and toggle state, overriding the enabled state set by
     * updateSchedule. Dates are compared as yyyyMMdd numbers, whose numeric order matches calendar
     * order. A schedule date before today is always old. For today or later, the window runs from
     * the alarm time on today's date minus the pre offset to that time plus the post offset.
     */
    private void updateScheduleTimeBased() {
        Long millisTimeNow = System.currentTimeMillis();
        String dateToday = Utils.getDateFromTimeStampInMillis(millisTimeNow, "dd/MM/yyyy");
        Bundle alarmBundle = MTSettings.getAlarmTimes();
        Long kprePostTimeOffset = MTConstants.MT_SCHEDULE_POST_TIME_OFFSET;
        Long kprePreTimeOffset = MTConstants.MT_SCHEDULE_PRE_TIME_OFFSET;
        for (String absTime : MTSchedules.MT_DISPLAYED_ABSTRACT_TIMES_LIST) {
            if (absTime.equals("others")) {
                continue;
            }

            String medString = null;
            if (displayScheduleBundle.containsKey(absTime)) {
                medString = displayScheduleBundle.getString(absTime);
            }

            Boolean isOld = false;
            Boolean isNow = false;
            Long SDate = Utils.getStringToLong(Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),
                    "yyyyMMdd"));
            Utils.getStringToLong(MTRecords.getRecordDate(Utils.getStringToLong(recordId),"yyyyMMdd")).longValue();


            if ((Utils.getStringToLong(Utils.convertDateTimeFormat(scheduleDate, "dd/MM/yyyy", "yyyyMMdd"))) >= SDate) {

                // Alarm time in HH:mm, stored under "<time>alarm" and combined with today's date,
                // not the schedule date.
                String alarmTime = alarmBundle.getString(absTime + "alarm");
                Long timeInMillisFromDateTime = Utils.getTimeInMillisFromDateTime(
                        dateToday + " " + alarmTime, "dd/MM/yyyy HH:mm");
                Long displayTimeToMillisForSchedule;
                Long displayTimeToMillisForScheduleMinus;
                if (timeInMillisFromDateTime != null) {
                    displayTimeToMillisForSchedule = timeInMillisFromDateTime + kprePostTimeOffset;
                    displayTimeToMillisForScheduleMinus = timeInMillisFromDateTime - kprePreTimeOffset;

                } else {
                    MTErrorHandler.reportError(TAG, "Could not parse this time into long datetime : "+
                            dateToday +" "+ alarmTime);
                    // If the alarm time cannot be parsed, the window is centred on now, which puts
                    // the card in the current window whenever both offsets are positive.
                    displayTimeToMillisForSchedule = millisTimeNow + kprePostTimeOffset;
                    displayTimeToMillisForScheduleMinus = millisTimeNow - kprePreTimeOffset;
                }

                // Example: with an alarm at 08:00 and both offsets thirty minutes, the window is
                // 07:30 to 08:30. At 08:10 the card is current, at 09:00 it is old, and at 07:00
                // it is neither and gets the default colours. The bounds are strict, so exactly
                // 08:30 is also neither.
                if (displayTimeToMillisForSchedule < millisTimeNow) {
                    isOld = true;
                }
                if (millisTimeNow < displayTimeToMillisForSchedule &&
                        millisTimeNow > displayTimeToMillisForScheduleMinus) {
                    isNow = true; //Within the alarm's time span
                }
            }else{
                isOld = true;
            }
            int schedulecardId = getResources().getIdentifier("scheduler_" + absTime +
                    "_container", "id", baseActivity.getPackageName());
            CardView cardViewItem = (CardView) contentWindow.findViewById(schedulecardId);
            int schedulemedTvId = getResources().getIdentifier("scheduler_" + absTime +
                    "_tv", "id", baseActivity.getPackageName());
            TextView scheduleMedTv = (TextView) cardViewItem.findViewById(schedulemedTvId);
            int schedulemedTbId = getResources().getIdentifier("scheduler_" + absTime +
                    "_missed_toggle", "id", baseActivity.getPackageName());
            Button ToggleButton = (Button) cardViewItem.findViewById(schedulemedTbId);

            ToggleButton.setTag(absTime);
            setTBOnClickListener(ToggleButton);

            // Current and past cards keep the toggle enabled; upcoming cards disable it.
            if (isNow) {
                scheduleMedTv.setTextColor(getResources().getColor(R.color.schedule_schedule_now_med_text_color));
                cardViewItem.setCardBackgroundColor(getResources().getColor(R.color.schedule_schedule_now_cardview_bg_color));
                ToggleButton.setEnabled(true);
            } else if (isOld) {
                scheduleMedTv.setTextColor(getResources().getColor(R.color.schedule_schedule_old_med_text_color));
                cardViewItem.setCardBackgroundColor(getResources().getColor(R.color.schedule_schedule_old_cardview_bg_color));
                ToggleButton.setEnabled(true);
            } else {
                scheduleMedTv.setTextColor(getResources().getColor(R.color.schedule_schedule_def_med_text_color));
                cardViewItem.setCardBackgroundColor(getResources().getColor(R.color.schedule_schedule_def_cardview_bg_color));
                ToggleButton.setEnabled(false);
            }

            // With no group entry the toggle is hidden, though its tag and listener were still set
            // above.
            if (medString == null) {
                scheduleMedTv.setTextColor(getResources().getColor(R.color.schedule_schedule_old_med_text_color));
                ToggleButton.setVisibility(View.INVISIBLE);
            }
        }
        // The "others" card skips the time check, so it only gets its tag and listener here and
        // keeps the colours from the layout and the enabled state from updateSchedule.
        int schedulemedTbId = getResources().getIdentifier("scheduler_others_missed_toggle", "id",
                baseActivity.getPackageName());
        Button otherTButton = (Button) contentWindow.findViewById(schedulemedTbId);
        otherTButton.setTag("others");
        setTBOnClickListener(otherTButton);
    }

    /**
     * The tag, set to the abstract time before this call, is read at click time and passed as the
     * display id to the confirm dialog. The press is also reported to the tracker as "sch_miss".
     */
    private void setTBOnClickListener(Button Tb) {
        final Button caller_TB = Tb;
        Tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String abstime = (String) caller_TB.getTag();
                createMissedDoseConfirmDialog(abstime);
                Utils.setGATrackerOnButtonPress(baseActivity, "sch_miss");
            }
        });
    }

    /**
     * The dialog receives the whole display bundle together with the group key, not just that
     * group's alerts.
     */
    private void createMissedDoseConfirmDialog(String data) {
        Bundle dataBundle = new Bundle();
        dataBundle.putBundle("displayScheduleBundle", displayScheduleBundle);
        dataBundle.putString("display_id", data);
        ConfirmMissedDoseDialog cmDialog = new ConfirmMissedDoseDialog();
        cmDialog.setArguments(dataBundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(cmDialog, "missed_dose_fr_view");
        ft.commit();
    }

    /**
     * Reads the arguments before inflating, because updateScheduleNavButtons and updateSchedule
     * both use the date, record id and schedule bundle. updateSchedule also builds
     * displayScheduleBundle, which onResume needs later.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle arg = getArguments();
        scheduleBundle = arg.getBundle(SCHEDULE_BUNDLE_STRING);
        recordId = arg.getString(RECORD_ID_STRING);
        scheduleDate = arg.getString(SCH_DATE_STRING);

        contentWindow = inflater.inflate(R.layout.scheduler_schedule_fragment, container, false);
        updateScheduleNavButtons();
        updateSchedule();
        return contentWindow;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-run on every resume so the colours follow the current time; the toggle listeners are
        // replaced each time.
        updateScheduleTimeBased();
    }

    /**
     * The header shows the date reformatted from dd/MM/yyyy to "dd MMM, yyyy", followed by a
     * label. Forward is disabled on today or later, and back is disabled on or before the record's
     * date. Each enabled button sends "show_schedule" to the activity with the date one day away,
     * leaving the screen change to the activity. Any failure in parsing or lookup hides both
     * buttons and clears the header.
     */
    private void updateScheduleNavButtons() {
        final ImageButton schedulBackIB = (ImageButton) contentWindow.findViewById(R.id.schedule_back_ib);
        final ImageButton scheduleForwardIB = (ImageButton) contentWindow.findViewById(R.id.schedule_forward_ib);

        final TextView headerTV = (TextView) contentWindow.findViewById(R.id.scheduler_schedule_header_tv);
        headerTV.setText(  Utils.convertDateTimeFormat
                (scheduleDate,"dd/MM/yyyy","dd MMM, yyyy") +" "+ getString(R.string.scheduleText));
        try {
            Long TodayDate = Utils.getStringToLong(Utils.getDateFromTimeStampInMillis
                    (System.currentTimeMillis(), "yyyyMMdd"));
            Long rDate = Utils.getStringToLong(MTRecords.getRecordDate(Utils.getStringToLong(recordId),"yyyyMMdd"));

            Long sDate = Utils.getStringToLong(Utils.convertDateTimeFormat(scheduleDate, "dd/MM/yyyy", "yyyyMMdd"));

            if ( sDate >= TodayDate ){
                scheduleForwardIB.setImageResource(R.drawable.ic_action_navigation_arrow_forward_light_dark);
                scheduleForwardIB.setEnabled(false);
            }else{
                final String next_schedule_date =
                    Utils.addTimeFromDateTime(scheduleDate, "dd/MM/yyyy", Utils.oneDayIntervalInMillis);
                // A null next date leaves the forward button in its layout state with no listener;
                // the back button below is handled the same way.
                if (next_schedule_date != null) {
                    scheduleForwardIB.setEnabled(true);
                    scheduleForwardIB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString(SCH_DATE_STRING, next_schedule_date);
                            if (activityDataPasser != null) {
                                activityDataPasser.onDataRecievedFromFragment
                                        ("show_schedule", dataBundle);
                            }
                            Utils.setGATrackerOnButtonPress(baseActivity, "sch_forward");
                        }
                    });
                }
            }

            if ( sDate <= rDate ){
                schedulBackIB.setImageResource(R.drawable.ic_action_navigation_arrow_back_light_dark);
                schedulBackIB.setEnabled(false);
            }else{
                final String prev_schedule_date =
                    Utils.subtractTimeFromDateTime(scheduleDate,"dd/MM/yyyy",Utils.oneDayIntervalInMillis);
                if (prev_schedule_date != null) {
                    schedulBackIB.setEnabled(true);
                    schedulBackIB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString(SCH_DATE_STRING, prev_schedule_date);
                            if (activityDataPasser != null) {
                                activityDataPasser.onDataRecievedFromFragment
                                        ("show_schedule", dataBundle);
                            }
                            Utils.setGATrackerOnButtonPress(baseActivity, "sch_backward");
                        }
                    });
                }
            }
        }
        catch (Exception e){
            MTErrorHandler.reportError(TAG,"Could not set the schedule navigation buttons", e);
            schedulBackIB.setVisibility(View.GONE);
            scheduleForwardIB.setVisibility(View.GONE);
            headerTV.setText("");
        }
    }
}
