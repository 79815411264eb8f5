/*
 * Turns server responses into stored records and schedules, and provides the lookups and edits
 * built on them. Each "rsp.meta" object in a response is saved as a record first. The response's
 * schedule items, with the "norem" name list and the "missed" dose map, are then saved for that
 * record, and the record's earlier items and their expanded schedules are deleted. Changing a dose
 * time or an alert flag writes the database rows first and then calls fireNextAppAlerts, which
 * hands the re-arming of alarms to FireAlertsService on a new thread. The alert checks walk from
 * expanded schedule to schedule item to record, and the other static helpers map abstract time
 * keys to alarm times, display groups and labels.
 */
package com.lanberel.healthpie.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MTSchedules {

    private static final String TAG = "MTSCHEDULEOBJECT";

    public static final String TYPE_MEDICATION = "medication";
    public static final String TYPE_LS = "labscan";
    public static final String TYPE_HR = "hr";
    public static final String TYPE_FOLLOWUP = "followup";
    public static final String TYPE_REFERRAL = "referral";
    public static final String TYPE_ADVISED_TREATMENT = "splrem";

    /**
     * Named values for an alert flag: true means alerts are stopped and false means they are
     * started.
     */
    public static final Boolean STOP_ALERT = true;
    public static final Boolean START_ALERT = false;


    /**
     * Abstract time keys stored in an expanded schedule's abs_when; they pick default alarm times,
     * display groups and labels.
     */
    public static class MT_ABSTRACT_TIMES {
        public static final String ONCEDAILY = "oncedaily";
        public static final String NONDAILY = "nondaily";
        public static final String EVERYFEWHRS = "everyfewhrs";
        public static final String MORNING = "morning";
        public static final String AFTERNOON = "afternoon";
        public static final String EVENING = "evening";
        public static final String BEFORESLEEPING= "beforesleeping";
        public static final String NONE= "none";
    }

    /**
     * Display groups: the four day slots keep their own key, and every other abstract time falls
     * into OTHERS.
     */
    public static class MT_DISPLAYED_ABSTRACT_TIMES {
        public static final String MORNING = "morning";
        public static final String AFTERNOON = "afternoon";
        public static final String EVENING = "evening";
        public static final String BEFORESLEEPING= "beforesleeping";
        public static final String OTHERS = "others";
    }

    /**
     * Keys in the bundle from MTSettings.getAlarmTimes that hold the default time for each day
     * slot.
     */
    public static final class ALARM_TIME_STRINGS {
        public static final String MORNING = "morningalarm";
        public static final String AFTERNOON = "afternoonalarm";
        public static final String EVENING = "eveningalarm";
        public static final String BEFORESLEEPING= "beforesleepingalarm";
    }

    /**
     * The order here sets the order of the list that getAllAbstractTimesForSchItemId returns.
     */
    public static final String[] MT_ABSTRACT_TIMES_LIST = new String[]{
            MT_ABSTRACT_TIMES.ONCEDAILY,
            MT_ABSTRACT_TIMES.NONDAILY,
            MT_ABSTRACT_TIMES.EVERYFEWHRS,
            MT_ABSTRACT_TIMES.MORNING,
            MT_ABSTRACT_TIMES.AFTERNOON,
            MT_ABSTRACT_TIMES.EVENING,
            MT_ABSTRACT_TIMES.BEFORESLEEPING,
            MT_ABSTRACT_TIMES.NONE
    };

    public static final String[] MT_DISPLAYED_ABSTRACT_TIMES_LIST = new String[]{
            MT_DISPLAYED_ABSTRACT_TIMES.MORNING,
            MT_DISPLAYED_ABSTRACT_TIMES.AFTERNOON,
            MT_DISPLAYED_ABSTRACT_TIMES.EVENING,
            MT_DISPLAYED_ABSTRACT_TIMES.BEFORESLEEPING,
            MT_DISPLAYED_ABSTRACT_TIMES.OTHERS
    };

    private MTSchedules() {}


    // Saves every record meta in the web response to the DB and returns the saved record objects.
    public static synchronized List<RecordObjectList.RecordObject> saveIncrRecordsMetaWebJsonResponse(JSONObject web_response_jsonobj) {
        // The method is static synchronized, so it holds the class lock shared with the two other
        // save methods; saveAddSelfieRecordWebJsonResponse calls it while already holding that
        // lock.
        JSONObject metaDataObj;
        try {
            // A missing or non-object "rsp" or "meta" throws here, is reported, and yields an
            // empty list; a "rsp" without "meta" yields an empty list without a report.
            metaDataObj = web_response_jsonobj.getJSONObject("rsp");
            if(!metaDataObj.has("meta")) {
                return new ArrayList<RecordObjectList.RecordObject>();
            }
            metaDataObj = metaDataObj.getJSONObject("meta");
        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not parse web response for schedule header." + web_response_jsonobj, e);
            return new ArrayList<RecordObjectList.RecordObject>();
        }

        Iterator<String> iterator = metaDataObj.keys();
        List<String> list_of_meta_json = new ArrayList<>();

        // Each meta entry is serialized back to a string; an entry whose value is not a JSON
        // object is reported and skipped, and the remaining entries are still read.
        while (iterator.hasNext()) {
            String thisMetaJsonStr = "";
            try {
                thisMetaJsonStr = metaDataObj.getJSONObject(iterator.next()).toString();
                list_of_meta_json.add(thisMetaJsonStr);
            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Could not parse web response for meta:" + thisMetaJsonStr, e);
            }
        }

        List<RecordObjectList.RecordObject> selfie_and_sch_recObj_list = new ArrayList<>();

        // Each meta string is expanded into a full response that RecordObjectList parses and
        // stores; only the first record object of each is kept, and a meta that yields none adds
        // nothing, so the result holds at most one record per meta key.
        for (String meta_json : list_of_meta_json) {
            String ice_rsp_str = RecordObjectList.getFullResponseFromMetaList(meta_json);
            RecordObjectList metaRecordList = new RecordObjectList(ice_rsp_str);
            metaRecordList.saveMetaDataOnDB(true);
            List<RecordObjectList.RecordObject> thisRec = metaRecordList.getRecordObjectList();
            if(thisRec.size() > 0) {
                selfie_and_sch_recObj_list.add(thisRec.get(0));
            }
        }
        return selfie_and_sch_recObj_list;
    }

    // Filter the list of records for records whose schedule needs to be updated.
    public static List<RecordObjectList.RecordObject> getRecordsForSchBeUpdated(List<RecordObjectList.RecordObject> selfie_and_sch_recObj_list) {
        // A record is kept when it has no schedule items, when its signoff or last-modified time
        // is later than that of its first stored item, or when no expanded schedule exists for
        // today.
        List<RecordObjectList.RecordObject> records_for_sch_update = new ArrayList<>();
        for (RecordObjectList.RecordObject recObj : selfie_and_sch_recObj_list) {
            Long thisRecordId = recObj.getDbRecord().getId();
            Long thisRecordSignoffTime = recObj.getDbRecord().getSignoff_time();
            Long thisRecordLMT = recObj.getDbRecord().getLast_modified_time();
            List<ScheduleItem> thisRecSchItemList = ScheduleItemDbProxy.getScheduleItemListForRecordId(thisRecordId);
            if (thisRecSchItemList.size() > 0) { // If we have some sch_items present for this record.
                // Compare against the signoff and LMT of the first sch item.
                Long scheduleSignoffTime = thisRecSchItemList.get(0).getSignoff_time();
                Long scheduleLMT = thisRecSchItemList.get(0).getLast_modified_time();
                // Example: a record with last-modified time 200 whose first item was saved with
                // 150 is kept; with equal times it falls through to the check for today.
                if (thisRecordSignoffTime > scheduleSignoffTime
                        || thisRecordLMT > scheduleLMT) {
                    records_for_sch_update.add(recObj);
                } else {
                    // Record has not been modified; update it only if nothing is scheduled for today.
                    Long future_sch_count = ExpandedScheduleDbProxy.getExpSchCountForDate(
                            Utils.getStringtoInteger(
                                    Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyyMMdd")));
                    // The count uses only today's date as a yyyyMMdd integer, with no record or
                    // item filter, so an expanded schedule for today on any record keeps this
                    // record out.
                    if (future_sch_count == 0) {
                        records_for_sch_update.add(recObj);
                    }
                }
            } else {
                // if record doesn't have sch items yet
                records_for_sch_update.add(recObj);
            }
        }
        return records_for_sch_update;
    }

    // Saves the record meta and the schedule from a selfie web response.
    // Returns the id of the saved record, or null if saving failed.
    public static synchronized Long saveAddSelfieRecordWebJsonResponse(JSONObject web_response_jsonobj) {

        List<RecordObjectList.RecordObject> incr_selfie_and_sch = MTSchedules.saveIncrRecordsMetaWebJsonResponse(web_response_jsonobj);
        // With no record meta the method returns null; with more than one, the error is still
        // reported and the first record is used.
        if(incr_selfie_and_sch.size() != 1) {
            // this means that either the web response did not have meta or that more than one records are present.
            MTErrorHandler.reportError(TAG, "Did not get the record meta with web response. webresponse=" + web_response_jsonobj);
            if(incr_selfie_and_sch.size() == 0) {
                return null;
            }
        }

        Record thisRec = incr_selfie_and_sch.get(0).getDbRecord();

        // The schedule is saved against the record just stored, so it gets that record's id,
        // signoff and last-modified times; if the schedule save fails the result is null, but the
        // record meta stays saved.
        boolean scheduleUpdateSuccessful = saveFullScheduleWebJsonResponse(web_response_jsonobj, thisRec);

        if (scheduleUpdateSuccessful) {
            return thisRec.getId();
        } else {
            return null;
        }
    }

    // Saves the schedule items of the web response for the given record and removes its old schedule items.
    public static synchronized boolean saveFullScheduleWebJsonResponse(JSONObject web_response_jsonobj, Record thisRec) {

        JSONObject thisSchItemObj;
        String[] schItemsWithNoRem;
        JSONObject missedMedsObj;

        try {
            // Any parse failure in this block, such as no "rsp" or a non-object "sch_items" or
            // "missed", is reported and returns false before the database is touched.
            JSONObject rspObj = web_response_jsonobj.getJSONObject("rsp");

            if (rspObj.has("sch_items")) {
                thisSchItemObj = rspObj.getJSONObject("sch_items");
            } else {
                thisSchItemObj = new JSONObject();
            }

            // "norem" is a comma-separated list of item names; whitespace is removed before
            // splitting, so "a, b" gives ["a","b"], and an absent or empty value gives an empty
            // array.
            String norem_str = rspObj.has("norem") ? rspObj.getString("norem") : "";
            norem_str = norem_str.replaceAll("\\s+",""); // remove all spaces

            if (norem_str == null || norem_str.equals("")) {
                schItemsWithNoRem = new String[0];
            } else {
                schItemsWithNoRem = norem_str.split(",");
            }

            // Get the missed sch items
            missedMedsObj = rspObj.has("missed") ? rspObj.getJSONObject("missed") : new JSONObject();

        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not parse web response for expanded schedule " + web_response_jsonobj, e);
            return false;
        }


        // Parse the missed object and use it in the ScheduleItemObject(s) constructed later.
        Bundle missed_med_schedules = new Bundle();

        // "missed" maps item name to abstract time to an array of date strings, and is flattened
        // into one Bundle per item keyed by getItemMissedDoseBundleKey; for item "x" with
        // {"morning": [" d1 "]}, x's bundle holds "morning:d1" set to true.
        Iterator<String> med_items = missedMedsObj.keys();
        while (med_items.hasNext()) {
            String cur_item = null;

            try {
                cur_item = med_items.next();
                JSONObject cur_item_jsObj = missedMedsObj.getJSONObject(cur_item);
                Iterator<String> absolute_times = cur_item_jsObj.keys();

                Bundle item_missed_med_schedules = new Bundle();

                while (absolute_times.hasNext()) {
                    String cur_absolute_time_str = absolute_times.next();
                    try {
                        // A bad array for one abstract time is reported and skipped, and the
                        // item's other times are still read.
                        JSONArray when_array = cur_item_jsObj.getJSONArray(cur_absolute_time_str);

                        for (int i = 0; i < when_array.length(); ++i) {
                            String when_date_str = when_array.getString(i);
                            item_missed_med_schedules.putBoolean(getItemMissedDoseBundleKey(cur_absolute_time_str, when_date_str.trim()), true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MTErrorHandler.reportError(TAG, "Could not parse web response for missed med schedules for abs_time=" + cur_absolute_time_str + " missed_item_jsObj=" + cur_item_jsObj, e);
                    }
                }
                missed_med_schedules.putBundle(cur_item, item_missed_med_schedules);
            } catch (Exception e) {
                // An item whose value is not an object is reported and gets no bundle, so its
                // schedule is later built with an empty missed bundle.
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Could not parse web response for missed med schedules for item=" + cur_item + " missed_jsonobj=" + missedMedsObj, e);
            }
        }


        String currentItemName = "";
        boolean isMedication = false;

        Long recId = thisRec.getId();
        Long recSignoffTime = thisRec.getSignoff_time();
        Long recLMT = thisRec.getLast_modified_time();

        // The record's existing items are read before any new item is saved, so this list holds
        // only the items that are to be replaced.
        List<ScheduleItem> old_scheduleItemsList = ScheduleItemDbProxy.getScheduleItemListForRecordId(recId);

        Iterator<String> schItems = thisSchItemObj.keys();
        while (schItems.hasNext()) {
            try {
                // Get Current Item Name
                currentItemName = schItems.next();
                // The flag is true when the item name appears in the norem list;
                // arrayContainsElement returns an index, with -1 for not found.
                isMedication = Utils.arrayContainsElement(schItemsWithNoRem, currentItemName) > -1;
                Bundle missedScheduleDatesTimesBundle;

                // Get Missed Schedule
                if (missed_med_schedules.containsKey(currentItemName)) {
                    missedScheduleDatesTimesBundle = missed_med_schedules.getBundle(currentItemName);
                } else {
                    missedScheduleDatesTimesBundle = new Bundle();
                }

                JSONObject cur_item_js_obj_schedule = thisSchItemObj.getJSONObject(currentItemName);

                // Each item carries the record's id, signoff and last-modified times, which
                // getRecordsForSchBeUpdated later compares against the record.
                ScheduleItemObject thisItemObject = new ScheduleItemObject(cur_item_js_obj_schedule, recId, recSignoffTime, recLMT, currentItemName, isMedication, missedScheduleDatesTimesBundle);

                thisItemObject.saveScheduleItemObjectToDb();

            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Could not parse web response for key="+currentItemName+" in webresponse=" + web_response_jsonobj.toString(), e);
                // When an item fails, every item of the record that is not in the earlier list is
                // deleted with its expanded schedules, which removes the items saved by this call
                // and keeps the old schedule, and false is returned.
                deleteScheduleItemsNotIn(recId, old_scheduleItemsList);
                return false;
            }
        }
        //We now do a clean up of all the schedules - delete any old sch items form DB
        for (ScheduleItem oldItem : old_scheduleItemsList) {
            ScheduleItemDbProxy.deleteScheduleItemsWithId(oldItem.getId());
            List<ExpandedSchedule> expandedSheduleListForSchItem = ExpandedScheduleDbProxy.getExpSchListForScheduleItemId(oldItem.getId());
            for (ExpandedSchedule thisExpSch : expandedSheduleListForSchItem) {
                ExpandedScheduleDbProxy.deleteExpandedSchedulesWithId(thisExpSch.getId());
            }
        }
        return true;
    }

    // Deletes the record's schedule items, and their expanded schedules, that are not in keepList.
    private static void deleteScheduleItemsNotIn(Long recId, List<ScheduleItem> keepList) {
        // Ids are collected first so that the keep test compares ids, not list entries.
        List<Long> keepIds = new ArrayList<>();
        for (ScheduleItem keepItem : keepList) {
            keepIds.add(keepItem.getId());
        }
        for (ScheduleItem item : ScheduleItemDbProxy.getScheduleItemListForRecordId(recId)) {
            if (!keepIds.contains(item.getId())) {
                ScheduleItemDbProxy.deleteScheduleItemsWithId(item.getId());
                for (ExpandedSchedule expSch : ExpandedScheduleDbProxy.getExpSchListForScheduleItemId(item.getId())) {
                    ExpandedScheduleDbProxy.deleteExpandedSchedulesWithId(expSch.getId());
                }
            }
        }
    }

    // Missed Medication Schedule Bundle Key
    // In the bundle, abstract_time:when_date => true
    public static String getItemMissedDoseBundleKey(String abstract_time, String when_date) {
        // Example: "evening" and when_date "d" give "evening:d"; the missed parser trims when_date
        // before building the key.
        return abstract_time + ":" + when_date;
    }

    /**
     * Amount, food condition display and notes are joined first: amount "1", display F and notes
     * "x" give "1 F, x". Medication and home remedy read "desc: details", or just desc when the
     * details are empty; other types read "Type: desc on date", with ", details" added when
     * present. amount, notes and schType are dereferenced, so they must be non-null.
     */
    public static String getAlertDesc(String notifDesc, String amount, String foodCond,
                                      String notes, String schType, String whenDateStr) {

        String appendStringStage1 = (amount.equals("") ? amount : amount + " ") + Utils.getFoodCondDisplay(foodCond) + (notes.equals("") ? notes : ", " + notes);
        String appendString = appendStringStage1.equals("") ?
                ((schType.equals(MTSchedules.TYPE_MEDICATION) || schType.equals(MTSchedules.TYPE_HR)) ?
                    notifDesc : (getSchTypeToDisplaySchType(schType) +": " + notifDesc +" on " + whenDateStr))
                : ((schType.equals(MTSchedules.TYPE_MEDICATION) || schType.equals(MTSchedules.TYPE_HR)) ?
                    ( notifDesc + ": " + appendStringStage1)
                    : ( getSchTypeToDisplaySchType(schType) +": " + notifDesc +" on " + whenDateStr + ", " + appendStringStage1));
        return appendString;
    }

    /**
     * An unknown type gives an empty label, which getAlertDesc still prints before ": ".
     */
    public static String getSchTypeToDisplaySchType(String schtype) {
        switch (schtype) {
            case TYPE_LS:
                return "Investigations";
            case TYPE_FOLLOWUP:
                return "Follow up";
            case TYPE_REFERRAL:
                return "Referral";
            case TYPE_MEDICATION:
                return "Medication";
            case TYPE_HR:
                return "Home Remedy";
            case TYPE_ADVISED_TREATMENT:
                return "Health Reminder";
            default:
                return "";
        }
    }

    /**
     * Only morning, afternoon, evening and beforesleeping have their own setting; every other
     * value, unknown ones included, uses the morning alarm time.
     */
    public static String getAlarmTime(String alarmTimeString) {
        Bundle alarmTimeBundle = MTSettings.getAlarmTimes();
        switch (alarmTimeString) {
            case MT_ABSTRACT_TIMES.MORNING:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.MORNING);
            case MT_ABSTRACT_TIMES.AFTERNOON:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.AFTERNOON);
            case MT_ABSTRACT_TIMES.EVENING:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.EVENING);
            case MT_ABSTRACT_TIMES.BEFORESLEEPING:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.BEFORESLEEPING);
            case MT_ABSTRACT_TIMES.ONCEDAILY:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.MORNING);
            case MT_ABSTRACT_TIMES.NONDAILY:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.MORNING);
            case MT_ABSTRACT_TIMES.EVERYFEWHRS:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.MORNING);
            case MT_ABSTRACT_TIMES.NONE:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.MORNING);
            default:
                return alarmTimeBundle.getString(ALARM_TIME_STRINGS.MORNING);
        }
    }

    /**
     * A null inputStr throws, as with any switch on a String.
     */
    public static String getAbsTimeToDisplayGroup(String inputStr) {
        switch (inputStr) {
            case MT_ABSTRACT_TIMES.MORNING:
                return MT_DISPLAYED_ABSTRACT_TIMES.MORNING;
            case MT_ABSTRACT_TIMES.AFTERNOON:
                return MT_DISPLAYED_ABSTRACT_TIMES.AFTERNOON;
            case MT_ABSTRACT_TIMES.EVENING:
                return MT_DISPLAYED_ABSTRACT_TIMES.EVENING;
            case MT_ABSTRACT_TIMES.BEFORESLEEPING:
                return MT_DISPLAYED_ABSTRACT_TIMES.BEFORESLEEPING;
            case MT_ABSTRACT_TIMES.ONCEDAILY:
                return MT_DISPLAYED_ABSTRACT_TIMES.OTHERS;
            case MT_ABSTRACT_TIMES.NONDAILY:
                return MT_DISPLAYED_ABSTRACT_TIMES.OTHERS;
            case MT_ABSTRACT_TIMES.EVERYFEWHRS:
                return MT_DISPLAYED_ABSTRACT_TIMES.OTHERS;
            case MT_ABSTRACT_TIMES.NONE:
                return MT_DISPLAYED_ABSTRACT_TIMES.OTHERS;
            default:
                return MT_DISPLAYED_ABSTRACT_TIMES.OTHERS;
        }
    }

    /**
     * nondaily, none and unknown keys give an empty label.
     */
    public static String getAbsTimeToDisplayAbsTime(String inputStr) {
        switch (inputStr) {
            case MT_ABSTRACT_TIMES.MORNING:
                return "Morning";
            case MT_ABSTRACT_TIMES.AFTERNOON:
                return "Afternoon";
            case MT_ABSTRACT_TIMES.EVENING:
                return "Evening";
            case MT_ABSTRACT_TIMES.BEFORESLEEPING:
                return "Before Sleeping";
            case MT_ABSTRACT_TIMES.ONCEDAILY:
                return "Once Daily";
            case MT_ABSTRACT_TIMES.NONDAILY:
                return "";
            case MT_ABSTRACT_TIMES.EVERYFEWHRS:
                return "Every Few Hours";
            case MT_ABSTRACT_TIMES.NONE:
                return "";
            default:
                return "";
        }
    }


    /**
     * A missing record counts as allowed; otherwise its no_alerts_on_app flag decides.
     */
    public static Boolean canSendAlertsForRecordId(Long recId) {
        Record thisRec = RecordDbProxy.getRecordForId(recId);
        if(thisRec != null) {
            return !thisRec.getNo_alerts_on_app();
        }
        // we just assume its true - if NULL. Caution.
        return true;
    }

    /**
     * Checks only the item's own no_alerts flag, not its record's flag.
     */
    public static Boolean canSendAlertsForSchItemIdOnly(Long schItemId) {
        ScheduleItem schItem = ScheduleItemDbProxy.getScheduleItemsForId(schItemId);
        if(schItem != null) {
            return !schItem.getNo_alerts();
        }
        // we just assume its true - if NULL. Caution.
        return true;
    }

    /**
     * Both the record flag and the item flag must allow alerts, and the record is checked first; a
     * missing item counts as allowed.
     */
    public static Boolean canSendAlertsForSchItemId(Long schItemId) {
        ScheduleItem schItem = ScheduleItemDbProxy.getScheduleItemsForId(schItemId);
        if(schItem != null) {
            if(!canSendAlertsForRecordId(schItem.getRecord_id())) {
                return false;
            }
            return !schItem.getNo_alerts();
        }
        // we just assume its true - if NULL. Caution.
        return true;
    }

    /**
     * Resolves the expanded schedule to its item, then applies the item and record checks; a
     * missing row at any step answers true.
     */
    public static Boolean canSendAlertsForExpSchItemId(Long expSchId) {
        ExpandedSchedule expSch = ExpandedScheduleDbProxy.getExpandedSchedulesForId(expSchId);
        if(expSch != null) {
            return canSendAlertsForSchItemId(expSch.getSchedule_item_id());
        }
        // we just assume its true - if NULL. Caution.
        return true;
    }

    // get current when time for a sch item id and its corresponding abstract time
    public static String getCurrentScheduleItemAlertTimeForAbsTime(Long schItemId, String abstract_time) {
        List<ExpandedSchedule> expSchObjList = ExpandedScheduleDbProxy.getExpSchListForSchItemIdAndAbsTime(schItemId, abstract_time);
        String cur_alert_time = "";

        // The first matching row's when_time is an HHmm integer: 730 becomes "730", is padded to
        // "0730" and formatted as "07:30", and 1415 gives "14:15". Any other length, such as a
        // two-digit value, leaves the string empty, and an empty result falls back to getAlarmTime
        // for the same abstract time.
        if(expSchObjList != null && expSchObjList.size() > 0) {
            cur_alert_time += expSchObjList.get(0).getWhen_time();
            if (cur_alert_time.length() == 3) {
                cur_alert_time = "0" + cur_alert_time;
            }
            if (cur_alert_time.length() == 4) {
                cur_alert_time = cur_alert_time.substring(0, 2) + ":" + cur_alert_time.substring(2, 4);
            } else { // we don't have a proper when time and thus no expanded schedule.
                cur_alert_time = "";
            }
        } else { // we don't have a proper schedule item id and abstract time OR we do NOT have a when time associated.
            cur_alert_time = "";
        }

        // If we don't have an alert time, fall back to the default alarm time.
        return cur_alert_time.equals("") ? MTSchedules.getAlarmTime(abstract_time) : cur_alert_time;
    }

    /**
     * Joins the row's when_date (yyyyMMdd) and when_time (HHmm, so 905 is padded to "0905") into
     * millis and reformats them with returnJavaDateFormat; returns null when Utils cannot parse
     * the pair.
     */
    public static String getExpSchItemDateTime(Long expSchId, String returnJavaDateFormat) {

        ExpandedSchedule expSch = ExpandedScheduleDbProxy.getExpandedSchedulesForId(expSchId);

        String whenDateStr = "" + expSch.getWhen_date();
        String whenTimeStr = "" + expSch.getWhen_time();

        if(whenTimeStr.length() == 3) {
            whenTimeStr = "0" + whenTimeStr;
        }

        Long expDateTimeMillis = Utils.getTimeInMillisFromDateTime(whenDateStr + " " + whenTimeStr, "yyyyMMdd HHmm");

        if(expDateTimeMillis == null) {
            return null;
        }

        return Utils.getDateFromTimeStampInMillis(expDateTimeMillis, returnJavaDateFormat);
    }

    /**
     * Medication and home remedy share the same handling, which getAlertDesc also gives them.
     */
    public static Boolean isSchTypeTreatedLikeMed(String schType) {
        if(schType.equals(MTSchedules.TYPE_MEDICATION) || schType.equals(MTSchedules.TYPE_HR))
            return true;
        return false;
    }

    /**
     * Each row's armed alarm is cancelled before its time is overwritten, since the old alarm is
     * found through the row's notification intent id; alarms are re-armed once, after the loop.
     */
    public static void updateAllExpSchItemTimeforSchItem(Long schItemId, String abstract_time, int whenTime, Context ctx) {
        List<ExpandedSchedule> expSchObjList = ExpandedScheduleDbProxy.getExpSchListForSchItemIdAndAbsTime(schItemId, abstract_time);

        for (ExpandedSchedule expSchObj : expSchObjList) {
            cancelArmedAlert(expSchObj, ctx);
            expSchObj.setWhen_time(whenTime);
            ExpandedScheduleDbProxy.insertOrReplace(expSchObj);
        }

        // reschedule the alerts again.
        fireNextAppAlerts(ctx);
    }

    /** A dose that moves to another time no longer fires at the old one; fireNextAppAlerts arms the new one. */
    private static void cancelArmedAlert(ExpandedSchedule expSchObj, Context ctx) {
        // Rows with an intent id of zero or less are skipped, and a null PendingIntent means there
        // is nothing to cancel.
        if (expSchObj.getNotif_intent_id() > 0) {
            PendingIntent pI = FireAlertsService.getExistingPendingIntent(ctx, expSchObj.getNotif_intent_id(), true);
            if (pI != null) {
                ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pI);
            }
        }
    }

    /**
     * Stores the item's no_alerts flag and queues a "schedule_item_stop_alert" action for the item
     * id carrying {"stop_alerts": noAlerts}, tied to the scheduler activity pause event. Alarms
     * are re-armed even when no item has that id.
     */
    public static void saveSchItemNoAlerts(Long schItemId, boolean noAlerts, Context ctx) {
        ScheduleItem thisItem = ScheduleItemDbProxy.getScheduleItemsForId(schItemId);
        if(thisItem != null) {
            thisItem.setNo_alerts(noAlerts);
            ScheduleItemDbProxy.insertOrReplace(thisItem);

            JSONObject noalerts_ui_action_js_obj = new JSONObject();
            try {
                noalerts_ui_action_js_obj.put("stop_alerts", noAlerts);
            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Unable to add no_alerts.", e);
            }

            MTAppLiveSingleton.ActionQueue.addActionToQueue("schedule_item_stop_alert", schItemId+"",
                    noalerts_ui_action_js_obj,-1,true, true,
                    new Integer[] {MTAppLiveSingleton.ACTION_EVENTS.ON_SCHEDULER_ACTIVITY_PAUSE});
        }

        // reschedule the alerts again.
        fireNextAppAlerts(ctx);
    }


    /**
     * Like updateAllExpSchItemTimeforSchItem but across all items: every expanded schedule that
     * getFutureExpSchListForAbsTime returns for this abstract time is cancelled, moved to whenTime
     * and saved, and then alarms are re-armed.
     */
    public static void updateAllExpSchTimeforAbsTime(String abstract_time, int whenTime, Context ctx) {
        List<ExpandedSchedule> expSchObjList = ExpandedScheduleDbProxy.getFutureExpSchListForAbsTime(abstract_time);

        for (ExpandedSchedule expSchObj : expSchObjList) {
            cancelArmedAlert(expSchObj, ctx);
            expSchObj.setWhen_time(whenTime);
            ExpandedScheduleDbProxy.insertOrReplace(expSchObj);
        }

        // reschedule the alerts again.
        fireNextAppAlerts(ctx);
    }

    /**
     * Collects the distinct abs_when values of the item's expanded schedules and returns them in
     * MT_ABSTRACT_TIMES_LIST order, dropping values outside that list; rows at evening, morning
     * and evening give [morning, evening].
     */
    public static ArrayList<String> getAllAbstractTimesForSchItemId(Long scheduleId) {

        HashMap<String, Boolean> abs_time_hashmap = new HashMap<>();
        List<ExpandedSchedule> expSchObjList = ExpandedScheduleDbProxy.getExpSchListForScheduleItemId(scheduleId);

        for (ExpandedSchedule expSchObj : expSchObjList) {
            String abs_time = expSchObj.getAbs_when();
            abs_time_hashmap.put(abs_time, true);
        }

        ArrayList<String> absTimeArrList = new ArrayList<>();

        for(String time : MT_ABSTRACT_TIMES_LIST) {
            if(abs_time_hashmap.containsKey(time)) {
                absTimeArrList.add(time);
            }
        }

        return absTimeArrList;
    }

    /**
     * Returns at once; each call starts a new thread that only enqueues work for
     * FireAlertsService. Callers write the database first so that the service sees the new times
     * and flags.
     */
    public static void fireNextAppAlerts(final Context _ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(_ctx, FireAlertsService.class);
                FireAlertsService.enqueueWork(_ctx, intent);
            }
        }).start();
    }

    /**
     * Returns null when the item has no expanded schedule; otherwise it reformats that schedule's
     * when_date from yyyyMMdd to yyyy-MM-dd.
     */
    public static String getFirstAlertDateForSchItem(Long scheduleItemId) {
        ExpandedSchedule thisExpSch = ExpandedScheduleDbProxy.getFirstExpSchForScheduleItemId(scheduleItemId);
        if(thisExpSch == null)
            return null;

        String formattedExpSchDateString = "" + thisExpSch.getWhen_date();
        formattedExpSchDateString = Utils.convertDateTimeFormat(formattedExpSchDateString, "yyyyMMdd", "yyyy-MM-dd");
        return formattedExpSchDateString;
    }

}
