/*
 * Turns one schedule item from a server reply into a ScheduleItem plus ExpandedSchedule rows, one
 * per time key and date, and saves them together. The constructor reads the item fields with
 * defaults. For each key of the schedule object it collects dates from a dates array and a
 * from/to/step interval, and marks a dose missed when fullItemMissedKeyBundle holds the matching
 * key. saveScheduleItemObjectToDb writes the item, then links each expanded row to its new row id.
 */
package com.lanberel.healthpie.model;

import android.os.Bundle;

import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleItemObject {
    private static final String TAG = "SCHEDULEITEMOBJECT";
    /**
     * Built by the constructor; saveScheduleItemObjectToDb does nothing while it is null.
     */
    public ScheduleItem scheduleItem = null;
    public List<ExpandedSchedule> expandedScheduleList;

    /**
     * Only name is required. Missing optional keys fall back to empty strings, na for
     * food_condition, 0 for duration_amount and days for duration_unit. Any exception, such as a
     * missing time or a null bundle, is rethrown as MTException holding the input JSON.
     */
    public ScheduleItemObject(JSONObject sch_item_jsObj, Long record_id, Long svr_record_id, Long old_item_id, String unit, Boolean isItemSuspended, Bundle fullItemMissedKeyBundle) {
        try {
            String full_item_name = sch_item_jsObj.getString("name");
            String item_type = sch_item_jsObj.has("type") ? sch_item_jsObj.getString("type").trim() : "";
            String item_sub_type = sch_item_jsObj.has("subtype") ? sch_item_jsObj.getString("subtype").trim() : "";
            String full_food_condition = sch_item_jsObj.has("food_condition") ? sch_item_jsObj.getString("food_condition").trim() : "na";
            String full_item_note = sch_item_jsObj.has("note") ? sch_item_jsObj.getString("note").trim() : "";
            String full_item_quantity = sch_item_jsObj.has("quantity") ? sch_item_jsObj.getString("quantity").trim() : "";
            String full_when_desc = sch_item_jsObj.has("when_desc") ? sch_item_jsObj.getString("when_desc").trim() : "";
            String full_freq_desc = sch_item_jsObj.has("freq") ? sch_item_jsObj.getString("freq").trim() : "";
            String full_freq_dur_desc = sch_item_jsObj.has("duration") ? sch_item_jsObj.getString("duration").trim() : "";
            String full_item_dur_amt = sch_item_jsObj.has("duration_amount") ? sch_item_jsObj.getString("duration_amount").trim() : "0";
            String full_item_dur_unit = sch_item_jsObj.has("duration_unit") ? sch_item_jsObj.getString("duration_unit").trim() : "days";
            String startdate = sch_item_jsObj.has("startdate") ? sch_item_jsObj.getString("startdate").trim() : "";
            // The end date is read from the date key.
            String enddate = sch_item_jsObj.has("date") ? sch_item_jsObj.getString("date").trim() : "";
            // The id is null, so the first insertOrReplace assigns a new row.
            scheduleItem = new ScheduleItem(null, record_id, full_item_name, item_type, item_sub_type, unit, full_item_quantity, full_food_condition, full_item_note, isItemSuspended, full_when_desc, full_freq_dur_desc, full_freq_desc, full_item_dur_amt, full_item_dur_unit, svr_record_id, old_item_id, startdate, enddate);
            JSONObject schJSON = new JSONObject();
            // A schedule value that is not an object is treated as empty, giving an item with no
            // expanded rows.
            if (sch_item_jsObj.has("schedule")) {
                try {
                    schJSON = sch_item_jsObj.getJSONObject("schedule");
                } catch (Exception e) {
                    schJSON = new JSONObject();
                }
            }
            String abstract_get_or_set_times;
            String item_set_time = null;
            TreeSet<String> item_set_date_list;
            Long start;
            Long end;
            Iterator<String> keys = schJSON.keys();
            expandedScheduleList = new ArrayList<ExpandedSchedule>();
            while (keys.hasNext()) {
                abstract_get_or_set_times = keys.next();
                // Unknown time keys are reported but still expanded.
                if (Utils.arrayContainsElement(MTSchedules.MT_ABSTRACT_TIMES_LIST, abstract_get_or_set_times) < 0) {
                    MTErrorHandler.reportError(TAG, "Found abstract time=" + abstract_get_or_set_times + " which is not found in the MT_ABSTRACT_TIMES_LIST");
                }
                // Every time key must hold a time string; a missing one throws and fails the whole
                // item.
                item_set_time = schJSON.getJSONObject(abstract_get_or_set_times).getString("time");
                // The TreeSet sorts dates and drops duplicates, so a date given both in dates and
                // by the interval yields one row.
                item_set_date_list = new TreeSet<String>();
                if (schJSON.getJSONObject(abstract_get_or_set_times).has("dates")) {
                    JSONArray dateList = schJSON.getJSONObject(abstract_get_or_set_times).getJSONArray("dates");
                    for (int itemIndex = 0; itemIndex < dateList.length(); itemIndex++) {
                        item_set_date_list.add(dateList.getString(itemIndex).trim());
                    }
                }
                if (schJSON.getJSONObject(abstract_get_or_set_times).has("interval")) {
                    JSONObject intervalObj = schJSON.getJSONObject(abstract_get_or_set_times).getJSONObject("interval");
                    // The interval needs more than one key, or it is reported as empty. from, to
                    // and step are then all read, so a missing one throws.
                    if (intervalObj.length() > 1) {
                        start = Utils.getTimeInMillisFromDateTime(intervalObj.getString("from"), "yyyy-MM-dd");
                        end = Utils.getTimeInMillisFromDateTime(intervalObj.getString("to"), "yyyy-MM-dd");
                        Long step = Utils.getStringToLong(intervalObj.getString("step"));
                        // A bad step or unparsable bounds are reported and add no dates, so the
                        // placeholder below may apply.
                        if (step == null || step <= 0 || start == null || end == null) {
                            MTErrorHandler.reportError(TAG, "interval in schedule does not have proper from-to-step. interval=" + intervalObj);
                        } else {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(start);
                            // Walks from start through end inclusive, step days at a time; for
                            // example, from and to nine days apart with step 3 give four dates.
                            while (cal.getTimeInMillis() <= end) {
                                item_set_date_list.add(Utils.getDateFromTimeStampInMillis(cal.getTimeInMillis(), "yyyy-MM-dd"));
                                cal.add(Calendar.DAY_OF_MONTH, step.intValue());
                            }
                        }
                    } else {
                        MTErrorHandler.reportError(TAG, "interval in schedule is empty. schedule=" + schJSON);
                    }
                }
                // With no dates, the placeholder still yields one row per time key; its date
                // becomes the string 00000000 before conversion.
                if (item_set_date_list.size() == 0) {
                    item_set_date_list.add("0000-00-00");
                }
                // Colons are removed before conversion; for example, 08:30 becomes the string
                // 0830.
                Integer setTime = Utils.getStringtoInteger(item_set_time.replaceAll(":", ""));
                for (String item_set_date : item_set_date_list) {//for each separate date
                    Boolean isCurItemMisseDose = false;
                    // The lookup key is built from the time key and date by
                    // MTSchedules.getItemMissedDoseBundleKey; an empty bundle skips the lookup.
                    if (fullItemMissedKeyBundle.size() > 0) {
                        isCurItemMisseDose = fullItemMissedKeyBundle.containsKey(MTSchedules.getItemMissedDoseBundleKey(abstract_get_or_set_times, item_set_date));
                    }
                    Integer setDate = Utils.getStringtoInteger(item_set_date.replaceAll("-", ""));
                    // Row id and schedule item id are left null; the item id is filled in at save
                    // time.
                    ExpandedSchedule expandedSchedule = new ExpandedSchedule(null, null, abstract_get_or_set_times, setTime, setDate, isCurItemMisseDose, 0);
                    expandedScheduleList.add(expandedSchedule);
                }
            }

        } catch (Exception e) {
            scheduleItem = null;
            expandedScheduleList = new ArrayList<ExpandedSchedule>();
            throw new MTException("Unable to parse sch_item_jsObj=" + sch_item_jsObj.toString());
        }
    }


    /**
     * Writes the item with signoff time 0 and uses the returned row id for each expanded row. It
     * then writes the item again with that id and the original signoff time, so the second write
     * replaces the first row instead of adding one.
     */
    public void saveScheduleItemObjectToDb() {
        if (scheduleItem != null) {
            Long old_signoff_time = scheduleItem.getSignoff_time();
            scheduleItem.setSignoff_time(Long.valueOf(0));
            Long main_sch_item_row_id = ScheduleItemDbProxy.insertOrReplace(scheduleItem);
            for (ExpandedSchedule expsd : expandedScheduleList) {
                expsd.setSchedule_item_id(main_sch_item_row_id);
                ExpandedScheduleDbProxy.insertOrReplace(expsd);
            }
            scheduleItem.setId(main_sch_item_row_id);
            scheduleItem.setSignoff_time(old_signoff_time);
            ScheduleItemDbProxy.insertOrReplace(scheduleItem);
        }
    }

}
