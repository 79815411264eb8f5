/*
 * Provides static helpers that store, read and reshape the health charts' data, using two stores.
 * Chart JSON strings and their download timestamps go to key-value preferences under keys built
 * from a chart name, optionally with a uid. Vital readings and vital metadata go through
 * VitalChartsDataDbProxy and VitalChartsMetaDbProxy. Server metadata enters through
 * saveVitalMetaFromWebJson, and its stored note text is later parsed by getUnitOptions into the
 * unit bundles that convertUnits expects. Readings are saved with their datetime as a
 * yyyyMMddHHmmss long, so numeric order is time order; getChartData and
 * getSortedDESCValuesByDateTime read them back in that order. The last vital meta download time in
 * MTSettings is set after a successful meta save and cleared whenever unit options fail to parse.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.os.Bundle;

import com.lanberel.healthpie.model.greenadogen.VitalChartData;
import com.lanberel.healthpie.model.greenadogen.VitalChartMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MTCharts {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private MTCharts() {
    }

    /**
     * Integer codes 1 to 5, one per chart kind, all distinct; no method in this class reads them.
     */
    public final static Integer LINECHART = 1;

    public final static Integer SCATTERCHART = 2;
    public final static Integer BUBBLECHART = 3;
    public final static Integer BARCHART = 4;
    public final static Integer PIECHART = 5;

    // Keys of a unit option bundle
    public static final String UNIT_OPTIONS_NAME_STRING = "name";

    /**
     * Keys of each per-unit Bundle built by getUnitOptions: mult holds the parsed scale as a float
     * that convertUnits divides by, and the two precision keys hold ints that are never below
     * zero.
     */
    public static final String UNIT_OPTIONS_MULT_STRING = "mult";
    public static final String UNIT_OPTIONS_PRECISION_VAL_STRING = "prec_val";
    public static final String UNIT_OPTIONS_PRECISION_AXIS_STRING = "prec_axis";

    public static final String ILLNESS_TIME_GRAPH = "illness_time_graph";

    /**
     * Pattern of the timestamp strings the save and set methods write; the getters hand that text
     * back unparsed, or "" when nothing was stored.
     */
    public static final String DOWNLOAD_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";

    /**
     * Tag passed to MTErrorHandler with every error this class reports.
     */
    private static final String TAG = "MTCHARTSOBJECT";

    /**
     * Key for a chart with no uid, for example chart name "bmi" gives "bmi_json_str"; unlike the
     * other keys it has no "charts_" prefix.
     */
    private static String getChartKey(String chartname) {
        return chartname + "_json_str";
    }

    /**
     * Paired with getChartKey(chartname): "bmi" gives "charts_bmi_download_time".
     */
    private static String getChartDownloadTimeKey(String chartname) {
        return "charts_" + chartname + "_download_time";
    }

    /**
     * Uid-scoped key: chart "bmi" with uid "42" gives "charts_bmi_42_json_str", so each profile
     * keeps its own copy of a chart.
     */
    private static String getChartKey(String chartname, String uid) {
        return "charts_" + chartname + "_" + uid + "_json_str";
    }

    /**
     * Paired with the uid-scoped JSON key: "bmi" and "42" give "charts_bmi_42_download_time".
     */
    private static String getChartDownloadTimeKey(String chartname, String uid) {
        return "charts_" + chartname + "_" + uid + "_download_time";
    }

    /**
     * Download time of vital readings, which live in the database and not in preferences: vid "3"
     * and uid "42" give "vital_charts_3_42_download_time".
     */
    private static String getVitalChartDownloadTimeKey(String vid, String uid) {
        return "vital_charts_" + vid + "_" + uid + "_download_time";
    }

    /**
     * Gives "" and never null when nothing is stored under the key, so callers must test for an
     * empty string.
     */
    public static String getSavedChartJsonString(String chartkey, Context context) {
        String prefKey = getChartKey(chartkey);
        String jsonStrForChart = "";
        if (!prefKey.equals("") && MTKeyValuePreferences.containsKey(prefKey, context)) {
            jsonStrForChart = MTKeyValuePreferences.mTGetSharedPreferenceString(context, prefKey);
        }
        return jsonStrForChart;
    }

    /**
     * Gives the timestamp text that saveChartJsonString wrote, or "" if the chart was never saved
     * or has been removed.
     */
    public static String getSavedChartDownloadTime(String chartkey, Context context) {
        String prefKey = getChartDownloadTimeKey(chartkey);
        String chartDownloadTime = "";
        if (!prefKey.equals("") && MTKeyValuePreferences.containsKey(prefKey, context)) {
            chartDownloadTime = MTKeyValuePreferences.mTGetSharedPreferenceString(context, prefKey);
        }
        return chartDownloadTime;
    }

    /**
     * Two separate writes: the JSON first, then the current time under the paired key, so each
     * save also refreshes the download time.
     */
    public static void saveChartJsonString(String chartkey, Context context, String chartjsonstring) {
        String prefKey = getChartKey(chartkey);
        if (!prefKey.equals("")) {
            MTKeyValuePreferences.mTSaveSharedPreferenceString(context, prefKey, chartjsonstring);
        }

        prefKey = getChartDownloadTimeKey(chartkey);
        if (!prefKey.equals("")) {
            String chartDownloadTime = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), DOWNLOAD_TIME_FORMAT);
            MTKeyValuePreferences.mTSaveSharedPreferenceString(context, prefKey, chartDownloadTime);
        }
    }

    /**
     * Removes the JSON and its timestamp together, so both getters return "" afterwards.
     */
    public static void removeChartJsonString(String chartkey, Context context) {
        String prefKey = getChartKey(chartkey);
        if (!prefKey.equals("")) {
            MTKeyValuePreferences.mTRemoveSharedPreference(context, prefKey);
        }

        prefKey = getChartDownloadTimeKey(chartkey);
        if (!prefKey.equals("")) {
            MTKeyValuePreferences.mTRemoveSharedPreference(context, prefKey);
        }
    }

    // Save chart data from web server for uid

    public static String getSavedChartForUidJsonString(String chartkey, Context context, String uid) {
        // Same lookup as getSavedChartJsonString, but the key includes the uid; a missing entry
        // again gives "".
        String prefKey = getChartKey(chartkey, uid);
        String jsonStrForChart = "";
        if (!prefKey.equals("") && MTKeyValuePreferences.containsKey(prefKey, context)) {
            jsonStrForChart = MTKeyValuePreferences.mTGetSharedPreferenceString(context, prefKey);
        }
        return jsonStrForChart;
    }

    public static String getSavedChartForUidDownloadTime(String chartkey, Context context, String uid) {
        // Reads the timestamp that saveChartForUidJsonString writes for this chart and uid.
        String prefKey = getChartDownloadTimeKey(chartkey, uid);
        String chartDownloadTime = "";
        if (!prefKey.equals("") && MTKeyValuePreferences.containsKey(prefKey, context)) {
            chartDownloadTime = MTKeyValuePreferences.mTGetSharedPreferenceString(context, prefKey);
        }
        return chartDownloadTime;
    }

    public static void saveChartForUidJsonString(String chartkey, Context context, String chartjsonstring, String uid) {
        // Saves the JSON for one uid and stamps the current time in DOWNLOAD_TIME_FORMAT under the
        // matching key.
        String prefKey = getChartKey(chartkey, uid);
        if (!prefKey.equals("")) {
            MTKeyValuePreferences.mTSaveSharedPreferenceString(context, prefKey, chartjsonstring);
        }

        prefKey = getChartDownloadTimeKey(chartkey, uid);
        if (!prefKey.equals("")) {
            String chartDownloadTime = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), DOWNLOAD_TIME_FORMAT);
            MTKeyValuePreferences.mTSaveSharedPreferenceString(context, prefKey, chartDownloadTime);
        }
    }

    public static void removeChartForUidJsonString(String chartkey, Context context, String uid) {
        // Clears both uid-scoped keys; entries of the same chart for other uids remain.
        String prefKey = getChartKey(chartkey, uid);
        if (!prefKey.equals("")) {
            MTKeyValuePreferences.mTRemoveSharedPreference(context, prefKey);
        }

        prefKey = getChartDownloadTimeKey(chartkey, uid);
        if (!prefKey.equals("")) {
            MTKeyValuePreferences.mTRemoveSharedPreference(context, prefKey);
        }
    }

    public static String getSavedChartForUid(String biomarker_chart_key, Context context, String uid) {
        // Builds the same key as getSavedChartForUidJsonString, so both methods read the same
        // stored value.
        String prefKey = getChartKey(biomarker_chart_key, uid);
        String jsonStrForChart = "";
        if (!prefKey.equals("") && MTKeyValuePreferences.containsKey(prefKey, context)) {
            jsonStrForChart = MTKeyValuePreferences.mTGetSharedPreferenceString(context, prefKey);
        }
        return jsonStrForChart;
    }

    public static Boolean isVitalDataSavedForUid(String vital_chart_vid, String uid) {
        // True only when the row count for this vid and uid is above zero; a null count counts as
        // no data.
        Long datacount = VitalChartsDataDbProxy.getVitalChartDataCountForVidNUid(vital_chart_vid, uid);
        if (datacount == null) {
            return false;
        }
        return (datacount > 0);
    }

    public static String getSavedVitalChartForUidDownloadTime(String vital_vid, Context context, String uid) {
        // Reads the time set by setSavedVitalChartForUidDownloadTime, or "" if none is stored.
        String prefKey = getVitalChartDownloadTimeKey(vital_vid, uid);
        String chartDownloadTime = "";
        if (!prefKey.equals("") && MTKeyValuePreferences.containsKey(prefKey, context)) {
            chartDownloadTime = MTKeyValuePreferences.mTGetSharedPreferenceString(context, prefKey);
        }
        return chartDownloadTime;
    }

    public static void setSavedVitalChartForUidDownloadTime(String vital_vid, Context context, String uid) {
        // Stamps only the time; the readings themselves are written to the database by
        // saveSortedDatesVitalData or addChartEntry.
        String prefKey = getVitalChartDownloadTimeKey(vital_vid, uid);
        if (!prefKey.equals("")) {
            String chartDownloadTime = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), DOWNLOAD_TIME_FORMAT);
            MTKeyValuePreferences.mTSaveSharedPreferenceString(context, prefKey, chartDownloadTime);
        }
    }

    public static void removeSavedVitalChartForUidDownloadTime(String vital_vid, Context context, String uid) {
        // Removes only the timestamp; rows in the database remain until removeVitalChartForUid
        // deletes them.
        String prefKey = getVitalChartDownloadTimeKey(vital_vid, uid);
        if (!prefKey.equals("")) {
            MTKeyValuePreferences.mTRemoveSharedPreference(context, prefKey);
        }
    }

    public static void removeAllSavedVitalChartForUidDownloadTime() {
        // Clears the timestamp for every pair of stored meta id and profile uid, so the cost is
        // metas × uids removals. ""+vital_vid turns the Long id into the same string form the vid
        // key uses, and the application context from MTAppLiveSingleton replaces a Context
        // argument.
        String[] uids = MTProfiles.getAllUids();
        List<VitalChartMeta> vitalChartMetas = VitalChartsMetaDbProxy.getAllVitalChartMeta();
        for (VitalChartMeta vitalChartMeta: vitalChartMetas) {
            Long vital_vid = vitalChartMeta.getId();
            for (String uid: uids) {
                removeSavedVitalChartForUidDownloadTime(""+ vital_vid, MTAppLiveSingleton.MTAPPLICATION_CONTEXT, uid);
            }
        }
    }

    /**
     * Expects an object whose value under a unit key maps date strings to readings. A null or
     * empty string gives an empty object, so nothing is written and true is still returned.
     */
    public static Boolean saveSortedDatesVitalData(String vitalDataStr, String uid, String vid) {
        try{
            JSONObject vitalDataJsonObj = new JSONObject();
            if (vitalDataStr != null && !(vitalDataStr.equals(""))) {
                vitalDataJsonObj = new JSONObject(vitalDataStr);
            }
            Iterator unitKeys = vitalDataJsonObj.keys();
            // Only the first unit key is read
            if(unitKeys.hasNext()){
                String unitKey = (String)unitKeys.next();
                JSONObject unitValJsonObj;
                // If the unit's value is not a JSON object, an empty one is used instead: nothing
                // is saved and the result is still true.
                try {
                    unitValJsonObj = vitalDataJsonObj.getJSONObject(unitKey);
                } catch (Exception e) {
                    unitValJsonObj = new JSONObject();
                }

                // Keys are dates, values are the readings
                Iterator it = unitValJsonObj.keys();

                // Keyed by datetime, so if two date strings in the input convert to the same
                // datetime, such as a bare date and the same date at 00:00:00, the later one wins.
                LinkedHashMap<Long, Float> newUnsortedValLinkedHashMap = new LinkedHashMap<>();
                while(it.hasNext()){
                    String val_date = (String)it.next();
                    // getString also returns numeric JSON values as text, which is then parsed; a
                    // reading that does not parse is reported and skipped without failing the
                    // whole save.
                    String unparsed_yval = unitValJsonObj.getString(val_date);
                    Float val_yval_float = Utils.getStringToFloat(unparsed_yval);
                    if (val_yval_float == null) {
                        MTErrorHandler.reportError(TAG, "y value could not be converted into float. y_val=" + unparsed_yval + " in yValuesJsonObj=" + unitValJsonObj);
                        continue;
                    }


                    // A bare yyyy-MM-dd date gets midnight appended, so both accepted formats
                    // reach the conversion below as a full datetime; any other format is reported
                    // and skipped.
                    if (!Utils.isValidDateString(val_date, "yyyy-MM-dd HH:mm:ss")){
                        if (Utils.isValidDateString(val_date, "yyyy-MM-dd")){
                            val_date += " 00:00:00";
                        } else {
                            MTErrorHandler.reportError(TAG, "date is neither yyyy-MM-dd nor yyyy-MM-dd HH:mm:ss. date=" + val_date + " in yValuesJsonObj="+unitValJsonObj);
                            continue;
                        }
                    }

                    // Strips the separators so the digits read as one number, for example a
                    // reading at 10:30:00 gives a long ending in 103000; numeric comparison then
                    // matches time order.
                    String datetime_val = Utils.convertDateTimeFormat(val_date, "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss");
                    Long val_datetime_long = Utils.getStringToLong(datetime_val);
                    if (val_datetime_long == null){
                        MTErrorHandler.reportError(TAG, "Wrong datetime format="+val_date+" in json=" + vitalDataStr);
                        continue;
                    }

                    newUnsortedValLinkedHashMap.put(val_datetime_long, val_yval_float);
                }

                // Saved in ascending order of datetime
                TreeSet<Long> chartDataTreeSet = new TreeSet<Long>(newUnsortedValLinkedHashMap.keySet());
                // Walks the datetimes in ascending order, so rows are written oldest first.
                for (Long valDateTime: chartDataTreeSet){
                    Float valYvalueLong = newUnsortedValLinkedHashMap.get(valDateTime);

                    // Existing rows at this vid, uid and datetime keep their identity and only get
                    // the new value; if there are none, a single new row is inserted.
                    List<VitalChartData> VitalChartDataList = VitalChartsDataDbProxy.getVitalChartDataListForDateTime(vid, uid, valDateTime);
                    if (VitalChartDataList.size() > 0){
                        // Update every existing row for this datetime instead of inserting another one
                        for (VitalChartData vitalChartData: VitalChartDataList){
                            vitalChartData.setValue(valYvalueLong);
                            VitalChartsDataDbProxy.insertOrReplace(vitalChartData);
                        }
                    } else {
                        VitalChartData vitalChartData = new VitalChartData(null, vid, uid, valDateTime, valYvalueLong);
                        VitalChartsDataDbProxy.insertOrReplace(vitalChartData);
                    }
                }
            }
        } catch(Exception ex){
            // Any exception from parsing or from the database ends the whole save with false; this
            // method does not undo rows written before the failure.
            ex.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not parse data ="+vitalDataStr, ex);
           return  false;
        }

        return true;
    }

    /**
     * Converts the bounds to yyyyMMddHHmmss, from the start of from_date to the end of to_date. Any
     * conversion failure returns an empty map, not null.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Float>> getChartData(String chart_vid, String uid, String from_date, String to_date, String date_format) {
        Long from_date_datetime;
        Long to_date_datetime;
        try {
            // The start gets 00:00:00 and the end gets 23:59:59, so both whole days are inside the
            // range; date_format covers only the date part, hence " HH:mm:ss" is added to the
            // pattern.
            String from_date_mod = from_date + " 00:00:00";
            String to_date_mod = to_date + " 23:59:59";
            String from_date_datetime_str = Utils.convertDateTimeFormat(from_date_mod, date_format + " HH:mm:ss", "yyyyMMddHHmmss");
            String to_date_datetime_str = Utils.convertDateTimeFormat(to_date_mod, date_format + " HH:mm:ss", "yyyyMMddHHmmss");
            from_date_datetime = Utils.getStringToLong(from_date_datetime_str);
            to_date_datetime = Utils.getStringToLong(to_date_datetime_str);
        } catch (Exception ex) {
            MTErrorHandler.reportError(TAG, "Could not convert date to datetime. from_date=" + from_date, ex);
            return new LinkedHashMap<>();

        }
        // Rows arrive oldest first, which the per-day grouping below relies on.
        List<VitalChartData> vitalChartDataList = VitalChartsDataDbProxy.getVitalChartDataOrderedASCByDateTime(uid, chart_vid, from_date_datetime, to_date_datetime);
        LinkedHashMap<String, Float> chartDataLinkedHashMap = new LinkedHashMap<>();
        for (VitalChartData vitalChartData: vitalChartDataList){
            Long data_datetime = vitalChartData.getDatetime();
            // Keys are days only, so several readings on one day share a key. Since rows are
            // ascending, the day's latest reading overwrites the earlier ones, while the
            // LinkedHashMap keeps the day in its first-inserted place, giving days in ascending
            // order.
            String data_date = Utils.convertDateTimeFormat(data_datetime+"", "yyyyMMddHHmmss", "yyyy-MM-dd");
            if (data_date == null){
                MTErrorHandler.reportError(TAG, "Could not convert datetime in db to date. date_time=" + data_datetime);
            }
            Float val = vitalChartData.getValue();
            chartDataLinkedHashMap.put(data_date, val);
        }

        // Exactly one entry, keyed by the uid that was asked for; an empty result still contains
        // that uid, mapped to an empty inner map.
        LinkedHashMap<String, LinkedHashMap<String, Float>> userIdChartDataMap = new LinkedHashMap<>();
        userIdChartDataMap.put(uid, chartDataLinkedHashMap);

        return  userIdChartDataMap;
    }


    // Provide option to remove a uid for a chart
    public static void removeVitalChartForUid(String vid, String uid) {
        // Deletes the readings and then the timestamp, so isVitalDataSavedForUid is false and the
        // download-time getter returns "" for this pair.
        VitalChartsDataDbProxy.deleteVitalChartData(vid, uid);
        removeSavedVitalChartForUidDownloadTime(vid, MTAppLiveSingleton.MTAPPLICATION_CONTEXT, uid);
    }

    public static Long addChartEntry(String uid, String vitalId, String entry_date, String entry_value, String unit, String out_unit, Bundle unit_options_bundle) {

        // Only a full yyyy-MM-dd HH:mm:ss datetime is accepted here, unlike
        // saveSortedDatesVitalData, which also takes a bare date; a rejected date returns null.
        if (!(Utils.isValidDateString(entry_date, "yyyy-MM-dd HH:mm:ss"))) {
            MTErrorHandler.reportError(TAG, "Not a valid date format as yyyy-MM-dd. " + entry_date);
            return null;
        }

        String entry_date_time_str = Utils.convertDateTimeFormat(entry_date, "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss");
        Long entry_date_time_long = Utils.getStringToLong(entry_date_time_str);
        // A zero datetime counts as a failed conversion as well as a null one.
        if (entry_date_time_long == null || entry_date_time_long.equals(0L)) {
            MTErrorHandler.reportError(TAG, "Could not convert to date time long for entry_date=" + entry_date);
            return null;
        }


        try {
            // An unparseable value becomes null, convertUnits passes null through, and the method
            // returns null without writing anything.
            Float entryValFloat = Utils.getStringToFloat(entry_value);
            // Converts the entry from the unit it was entered in to out_unit before it is stored,
            // using the scales in unit_options_bundle.
            entryValFloat = convertUnits(entryValFloat, unit, out_unit, unit_options_bundle);
            if (entryValFloat == null || entryValFloat == Float.NaN) {
                return null;
            }

            List<VitalChartData> vitalChartDataList = VitalChartsDataDbProxy.getVitalChartDataListForDateTime(vitalId, uid, entry_date_time_long);
            // Unlike saveSortedDatesVitalData, which updates rows in place, a manual entry deletes
            // every row at the same datetime and inserts a single fresh one, so the returned row
            // id is new.
            if (vitalChartDataList.size() > 0){
                // Drop every existing row for this datetime before inserting the new one
                for (VitalChartData vitalChartData: vitalChartDataList){
                    VitalChartsDataDbProxy.deleteVitalChartData(vitalChartData);
                }
            }

            VitalChartData vitalChartData = new VitalChartData(null, vitalId, uid, entry_date_time_long, entryValFloat);
            Long rowId = VitalChartsDataDbProxy.insertOrReplace(vitalChartData);
            return rowId;

        } catch (Exception ex) {
            // Any exception, including one raised inside convertUnits, is reported with the uid,
            // date and value, and the method returns null.
            ex.printStackTrace();
            MTErrorHandler.reportError(TAG, "Unable to add entry into chart. " + uid + ", entry_date=" + entry_date + ", entry_value=" + entry_value, ex);
        }
        return null;
    }

    public static Float convertUnits(Float entryValFloat, String unit, String out_unit, Bundle unit_options_bundle) {
        // A null value returns null before the bundles are read.
        if (entryValFloat == null) {
            return null;
        }
        // Both unit and out_unit must have a bundle in unit_options_bundle; a missing one makes
        // getBundle return null and the float read then throws.
        Bundle unit_options = unit_options_bundle.getBundle(unit);
        // Bundle.getFloat returns 0 for an absent key, so a unit bundle without a mult falls into
        // the zero branch below.
        Float mult = unit_options.getFloat(UNIT_OPTIONS_MULT_STRING);
        Float out_mult = unit_options_bundle.getBundle(out_unit).getFloat(UNIT_OPTIONS_MULT_STRING);
        // When either scale is 0, the value is reported and returned unchanged, not converted.
        if (mult == null || out_mult == null || mult == 0 || out_mult == 0) {
            MTErrorHandler.reportError(TAG, "Got either of mult or out_mult as 0 or null for unit=" + unit + " out_unit=" + out_unit + " unitOptions=" + unit_options_bundle);
        } else {
            // Scales the value by the ratio of the two multipliers: 2.5 in a unit with mult 1
            // converted to a unit with mult 1000 gives 2.5 × (1000 / 1) = 2500.
            entryValFloat = entryValFloat * (out_mult / mult);
        }

        return entryValFloat;
    }

    public static Boolean saveVitalMetaFromWebJson(String vitalChartsMetaResponse) {
        int savedMetaCount = 0;
        try {
            // The response must be an object with a "vital" object; if it cannot be parsed or has
            // no "vital", the outer catch returns false.
            JSONObject chartsJsonObject = new JSONObject(vitalChartsMetaResponse);
            JSONObject vitalJsonObject = chartsJsonObject.getJSONObject("vital");
            Iterator vitalIterator = vitalJsonObject.keys();
            while (vitalIterator.hasNext()) {
                String vitalJsonObjectKey = "";
                try {
                    vitalJsonObjectKey = (String) vitalIterator.next();
                    // Each entry is parsed on its own: a missing vid, display_name, unit or alias
                    // makes getString throw, the inner catch reports it, and the loop moves to the
                    // next key.
                    JSONObject vitalAndStickyGroupData = vitalJsonObject.getJSONObject(vitalJsonObjectKey);
                    String vid = vitalAndStickyGroupData.getString("vid");
                    String display_name = vitalAndStickyGroupData.getString("display_name");
                    String default_unit = vitalAndStickyGroupData.getString("unit");
                    String alias = vitalAndStickyGroupData.getString("alias");
                    String unit_options = "";
                    // The "note" field is stored as the unit options text, which getUnitOptions
                    // later parses as a JSON array.
                    if (vitalAndStickyGroupData.has("note")){
                        unit_options = vitalAndStickyGroupData.getString("note");
                    }
                    String name = "";
                    if (vitalAndStickyGroupData.has("name")){
                        name = vitalAndStickyGroupData.getString("name");
                    }
                    String misc_settings = "";
                    if (vitalAndStickyGroupData.has("misc_settings")){
                        misc_settings = vitalAndStickyGroupData.getString("misc_settings");
                    }

                    String description = "";
                    if (vitalAndStickyGroupData.has("description")){
                        description = vitalAndStickyGroupData.getString("description");
                    }

                    // With no sticky_group or order, the vid string is used for both, so such a
                    // vital forms a group of its own and sorts by its id.
                    String sticky_group = vid;
                    if (vitalAndStickyGroupData.has("sticky_group")){
                        sticky_group = vitalAndStickyGroupData.getString("sticky_group");
                    }

                    String order = vid;
                    if (vitalAndStickyGroupData.has("order")){
                        order = vitalAndStickyGroupData.getString("order");
                    }


                    Long vid_long = Utils.getStringToLong(vid);
                    Long sticky_Group_long = Utils.getStringToLong(sticky_group);
                    Float order_float = Utils.getStringToFloat(order);

                    // A sticky_group that does not parse as a long also falls back to the vid.
                    if (sticky_Group_long == null){
                        sticky_Group_long = vid_long;
                    }

                    if (order_float == null){
                        // An unparseable order falls back to the vid as a float; a non-numeric vid
                        // makes Float.valueOf throw, which the per-entry catch handles.
                        order_float = Float.valueOf(vid);
                    }

                    // name, display_name and unit must all be non-empty; since name defaults to
                    // "", an entry without a name is reported and not saved.
                    if (vid_long != null
                            && (name != null && !(name.equals("")))
                            && (display_name != null && !(display_name.equals("")))
                            && (default_unit != null && !(default_unit.equals("")))) {
                        VitalChartMeta vitalChartMeta = new VitalChartMeta(vid_long, name, display_name, default_unit, alias, unit_options, description, sticky_Group_long, order_float, misc_settings);
                        VitalChartsMetaDbProxy.insertOrReplace(vitalChartMeta);
                        savedMetaCount++;
                    } else {
                        MTErrorHandler.reportError(TAG, "either of mandatory field not there for key=" + vitalJsonObjectKey + " in web response=" + vitalChartsMetaResponse);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MTErrorHandler.reportError(TAG, "Could not parse web response for key=" + vitalJsonObjectKey + " in web response=" + vitalChartsMetaResponse, ex);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not parse web response for vital meta."+vitalChartsMetaResponse, ex);
            return false;
        }

        // The download time is set only if at least one entry was saved, yet true is returned even
        // when none was, as with an empty "vital" object.
        if (savedMetaCount > 0){
            MTSettings.setLastVitalMetaDownloadTime();
        }

        return  true;
    }

    public static Bundle getUnitOptions(Long chart_vid) {
        // Returns a Bundle keyed by unit code, each value being a bundle with name, mult, prec_val
        // and prec_axis. Problems are reported rather than thrown, and the result may be empty but
        // is never null.
        Bundle chartUnitOptions = new Bundle();
        VitalChartMeta vitalChartMeta = VitalChartsMetaDbProxy.getVitalChartMetaForId(chart_vid);
        String defaultUnit = vitalChartMeta.getDefault_unit();
        String unitOptionsArrayStr = vitalChartMeta.getUnit_options();
        JSONArray unit_jsonarray = null;
        try {
            // The stored unit options must be a JSON array of objects with unit, name and scale,
            // and optional dcp_v and dcp_a. Each parse failure clears the last meta download time
            // that saveVitalMetaFromWebJson set.
            unit_jsonarray = new JSONArray(unitOptionsArrayStr);
            Boolean defaultUnitFound = false;
            for (int index = 0; index < unit_jsonarray.length(); index++) {
                try {
                    String dcp_v_str, dcp_a_str;
                    Integer dcp_v_int, dcp_a_int;
                    JSONObject unitOptions = unit_jsonarray.getJSONObject(index);
                    String unit = unitOptions.getString("unit");
                    String name = unitOptions.getString("name");
                    String distFactor = unitOptions.getString("scale");

                    if (unitOptions.has("dcp_v")){
                        dcp_v_str = unitOptions.getString("dcp_v");
                    } else {
                        // Defaults chain: with no dcp_v the value precision is "1", and with no
                        // dcp_a the axis precision copies dcp_v, so {"dcp_v":"2"} gives 2 for
                        // both.
                        dcp_v_str = "1";
                    }

                    if (unitOptions.has("dcp_a")) {
                        dcp_a_str = unitOptions.getString("dcp_a");
                    } else {
                        dcp_a_str = dcp_v_str;
                    }

                    dcp_v_int = Utils.getStringtoInteger(dcp_v_str);
                    dcp_a_int = Utils.getStringtoInteger(dcp_a_str);

                    // Missing or negative precisions fall back to 1
                    if (dcp_v_int == null || dcp_v_int < 0) {
                        // Zero is kept as a valid precision; only null or negative values become
                        // 1.
                        dcp_v_int = 1;
                    }
                    if (dcp_a_int == null || dcp_a_int < 0) {
                        dcp_a_int = 1;
                    }

                    Float distFactorFloat = Utils.getStringToFloat(distFactor);
                    // A bad scale drops only this unit, so the bundle may still hold the others.
                    if (distFactorFloat == null) {
                        MTErrorHandler.reportError(TAG, "Could not parse scale=" + distFactor + " in json=" + unitOptions);
                        MTSettings.removeLastVitalMetaDownloadTime();
                        continue;
                    }

                    Bundle unitOptionBundle = new Bundle();
                    unitOptionBundle.putString(UNIT_OPTIONS_NAME_STRING, name);
                    unitOptionBundle.putFloat(UNIT_OPTIONS_MULT_STRING, distFactorFloat);
                    unitOptionBundle.putInt(UNIT_OPTIONS_PRECISION_VAL_STRING, dcp_v_int);
                    unitOptionBundle.putInt(UNIT_OPTIONS_PRECISION_AXIS_STRING, dcp_a_int);
                    // Units are keyed by code, so a repeated unit code in the array replaces the
                    // earlier bundle.
                    chartUnitOptions.putBundle(unit, unitOptionBundle);
                    if (unit.equals(defaultUnit)){
                        defaultUnitFound = true;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    MTErrorHandler.reportError(TAG, "Could not parse item number=" + index + " in unit_jsonarray=" + unit_jsonarray, ex);
                    MTSettings.removeLastVitalMetaDownloadTime();
                }
            }
            // A default unit absent from the options is reported and clears the download time, but
            // the bundle of the other units is still returned.
            if (!defaultUnitFound){
                MTErrorHandler.reportError(TAG, "Could not get default unit in unit_options, default_unit=" + defaultUnit+" unit_options="+unitOptionsArrayStr);
                MTSettings.removeLastVitalMetaDownloadTime();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            MTErrorHandler.reportError(TAG, "unit_options for chart_vid="+chart_vid+" could not be parsed as json array", ex);
            MTSettings.removeLastVitalMetaDownloadTime();
        }

        return chartUnitOptions;
    }

    public static LinkedHashMap<Long, Bundle> getVitalChartList() {
        // Builds an ordered map from sticky group id to a bundle holding the group's display_name
        // and a "vids" long array.
        List<VitalChartMeta> vitalChartMetaList = VitalChartsMetaDbProxy.getAllVitalChartMeta();
        LinkedHashMap<Long, Float> orderLinkedHashMap = new LinkedHashMap<>();
        LinkedHashMap<Long, Bundle> groupIdBundle = new LinkedHashMap<>();
        HashMap<Long, VitalChartMeta> tempVitalChartMetaHashMap = new HashMap<>();
        for (VitalChartMeta vitalChartMetaObj : vitalChartMetaList) {
            orderLinkedHashMap.put(vitalChartMetaObj.getId(), vitalChartMetaObj.getOrder());
            tempVitalChartMetaHashMap.put(vitalChartMetaObj.getId(), vitalChartMetaObj);
        }

        // Ids are visited in the order Utils.sortChartMapKeysByValue returns for the order values.
        // Groups therefore appear in the order their first vital is reached, and that first vital
        // supplies the group's display name.
        for (Long vitalId : Utils.sortChartMapKeysByValue(orderLinkedHashMap, true)) {
            VitalChartMeta vitalChartMetaObj = tempVitalChartMetaHashMap.get(vitalId);
            Long stickyGroupId = vitalChartMetaObj.getSticky_group();
            if (groupIdBundle.containsKey(stickyGroupId)) {
                Bundle currentGroupIdBundle = groupIdBundle.get(stickyGroupId);
                long[] vitalIdArr = currentGroupIdBundle.getLongArray("vids");

                // The array grows by one slot for each added vid: vids 5 and 6 sharing group 5
                // give a bundle with vids [5, 6] in visiting order.
                vitalIdArr = Arrays.copyOf(vitalIdArr, vitalIdArr.length + 1);
                vitalIdArr[vitalIdArr.length - 1] = vitalId;
                currentGroupIdBundle.putLongArray("vids", vitalIdArr);
                groupIdBundle.put(stickyGroupId, currentGroupIdBundle);
            } else {
                Bundle currentGroupIdBundle = new Bundle();
                currentGroupIdBundle.putString("display_name", vitalChartMetaObj.getDisplay_name());
                currentGroupIdBundle.putLongArray("vids", new long[]{vitalId});
                groupIdBundle.put(stickyGroupId, currentGroupIdBundle);
            }
        }

        return groupIdBundle;
    }

    public static String getChartName(Long chartVid) {
        VitalChartMeta vitalChartMeta = VitalChartsMetaDbProxy.getVitalChartMetaForId(chartVid);
        // "" rather than null when no meta exists for the id.
        return vitalChartMeta!=null ? vitalChartMeta.getName() : "";
    }

    public static String getChartDisplayName(Long chartVid) {
        VitalChartMeta vitalChartMeta = VitalChartsMetaDbProxy.getVitalChartMetaForId(chartVid);
        // Same fallback as getChartName: "" when the id has no meta.
        return vitalChartMeta!=null ? vitalChartMeta.getDisplay_name() : "";
    }

    public static VitalChartMeta getGroupVitalChartMeta(Long sticky_group_id) {
        List<VitalChartMeta> vitalChartMetas = VitalChartsMetaDbProxy.getVitalChartMetaListForGroupId(sticky_group_id);

        // Null both when the lookup returns null and when the group has no members.
        if (vitalChartMetas == null || vitalChartMetas.size() == 0){
            return null;
        }

        VitalChartMeta lowestOrderVitalMeta = vitalChartMetas.get(0);
        // Strict < keeps the first of any tied lowest orders: with orders 3.0, 1.5, 1.5 the first
        // 1.5 entry is returned.
        Float lowestOrder = Float.MAX_VALUE;
        for (VitalChartMeta vitalChartMeta: vitalChartMetas){
            if (vitalChartMeta.getOrder() < lowestOrder){
                lowestOrder = vitalChartMeta.getOrder();
                lowestOrderVitalMeta = vitalChartMeta;
            }
        }

        return lowestOrderVitalMeta;
    }


    /**
     * Returns the time in millis of the latest entry among the vitals of a sticky group, or null if there is none.
     */
    public static Long getLastVitalAddedDateTime(Long sticky_group_id) {
        // Gathers the group's vital ids as strings; no uid is passed to the lookup.
        List<VitalChartMeta> vitalChartMetas = VitalChartsMetaDbProxy.getVitalChartMetaListForGroupId(sticky_group_id);
        List<String> vitalIds = new ArrayList<>();
        for (VitalChartMeta vitalChartMeta: vitalChartMetas){
            vitalIds.add(vitalChartMeta.getId()+"");
        }

        if (vitalIds.size() == 0){
            return null;
        }

        VitalChartData vitalChartData = VitalChartsDataDbProxy.getLatestVitalChartData(vitalIds);

        if (vitalChartData == null){
            return null;
        }

        Long datetime_long_val = vitalChartData.getDatetime();
        // A zero or negative datetime is treated as no entry, like a missing row.
        if (datetime_long_val <= 0){
            return null;
        }

        // Reads the yyyyMMddHHmmss digits back as a time and returns it in millis.
        return Utils.getTimeInMillisFromDateTime(datetime_long_val+"", "yyyyMMddHHmmss");
    }

    /**
     * Groups the data of the given vitals by date (dd/MM/yyyy), newest first, and within a date by vital id.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, VitalChartData>> getSortedDESCValuesByDateTime(long[] vital_ids, String uid, long from_date_time, long to_date_time) {
        // Temporary index from raw datetime to a map of vital id to reading; entryDatesList keeps
        // each datetime once across all vitals.
        HashMap<Long, LinkedHashMap<String, VitalChartData>> dateLinkedHashMap = new HashMap<>();
        ArrayList<Long> entryDatesList = new ArrayList<>();
        for (long vid: vital_ids){
            String vidStr = ""+vid;
            List<VitalChartData> vitalChartDataList = VitalChartsDataDbProxy.getVitalChartDataOrderedDESCByDateTime(vidStr, uid, from_date_time, to_date_time);
            for (VitalChartData vitalChartData: vitalChartDataList){
                Long dateTime = vitalChartData.getDatetime();
                if (!(entryDatesList.contains(dateTime))) {
                    entryDatesList.add(dateTime);
                }

                // A fresh map is used unless this datetime already has one, so readings from
                // different vitals at the same instant end up together.
                LinkedHashMap<String, VitalChartData> dataLinkedhashMap = new LinkedHashMap<>();
                if (dateLinkedHashMap.containsKey(dateTime)) {
                    dataLinkedhashMap = dateLinkedHashMap.get(dateTime);
                }
                // Keyed by getSvr_vital_id, so two readings with the same key at the same datetime
                // keep only the later one in loop order.
                dataLinkedhashMap.put(vitalChartData.getSvr_vital_id(), vitalChartData);

                dateLinkedHashMap.put(dateTime, dataLinkedhashMap);
            }
        }

        // Newest first across all vitals
        Collections.sort(entryDatesList);
        // Sorting ascending then reversing puts the newest datetime first.
        Collections.reverse(entryDatesList);
        LinkedHashMap<String, LinkedHashMap<String, VitalChartData>> dateValuesMap = new LinkedHashMap<>();
        for (Long entryDate: entryDatesList){
            // Output keys are dd/MM/yyyy. Datetimes on the same day collapse to one key: it keeps
            // the position of that day's newest datetime, and holds the vitals of all that day's
            // datetimes, the newest reading of each vital being kept.
            String charDate = Utils.convertDateTimeFormat(entryDate+"", "yyyyMMddHHmmss", "dd/MM/yyyy");
            LinkedHashMap<String, VitalChartData> dayValues = dateValuesMap.get(charDate);
            if (dayValues == null) {
                // Copies the inner map so that merging later datetimes of the same day does not
                // change the map held in dateLinkedHashMap. Example: vital A at 20:00, and A and B
                // at 08:00 on the same day, give a day holding A from 20:00 and B from 08:00.
                dateValuesMap.put(charDate, new LinkedHashMap<>(dateLinkedHashMap.get(entryDate)));
            } else {
                for (Map.Entry<String, VitalChartData> entry : dateLinkedHashMap.get(entryDate).entrySet()) {
                    if (!dayValues.containsKey(entry.getKey())) {
                        dayValues.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        return dateValuesMap;
    }

    /**
     * Each of these getters returns a fixed number written in the code; none of them reads the
     * stored metadata.
     */
    public static long getWeightGvid(){
        return 1;
    }
    public static long getLipidGvid(){
        return 12;
    }
    public static long getSugarGvid(){
        return 9;
    }
    public static long getBPGvid(){
        return 5;
    }
    public static long getHb1acGvid(){
        return 16;
    }
}
