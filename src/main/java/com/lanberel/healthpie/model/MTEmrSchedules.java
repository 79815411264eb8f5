/*
 * Turns a server vaccination-schedule JSON into EmrSchedule rows that replace a user's stored
 * schedules, and reads them back grouped by due description in date order. Dates are stored as
 * yyyyMMdd longs, with 0 meaning absent, and the helpers format these longs for display. It also
 * resolves a date of birth, preferring the vaccination setting and falling back to the profile.
 */
package com.lanberel.healthpie.model;

import android.content.Context;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.greenadogen.EmrSchedule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MTEmrSchedules {
    private static final String TAG = "MTCHARTSOBJECT";
    private MTEmrSchedules() {
    }

    public static final String TYPE_VACCINATION = "immunization";

    /**
     * Returns the localized vaccine label for the immunization type; any other type gives "".
     */
    public static String getEmrSchTypeToName(String schType){
        Context cntx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        if (schType.equals(TYPE_VACCINATION)){
            return cntx.getString(R.string.vaccineText);
        }else{
            return "";
        }
    }

    public static final String SCH_STRING = "sch";
    public static final String ID_STRING = "id";
    public static final String REM1_STRING = "rem1";
    public static final String REM2_STRING = "rem2";
    public static final String REM3_STRING = "rem3";


    /**
     * Returns true only when at least one entry was stored. Empty input, a bad top-level document,
     * or no usable entries all return false and leave stored schedules untouched.
     */
    public static Boolean saveEmrSchFromWebJson(String sch_from_web_json, Long loggedInUID) {
        //loggedInUID is used to store this data in db
        Boolean ret = false;
        if (sch_from_web_json == null || sch_from_web_json.equals("")) {
            return ret;
        }

        JSONObject obj;
        JSONArray objArr;
        try {
            obj = new JSONObject(sch_from_web_json);
            obj = new JSONObject(sch_from_web_json);
            // The response must be an object whose "sch" key holds an array of entries.
            objArr = obj.getJSONArray(SCH_STRING);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not parse web response for emr sch." + sch_from_web_json, e);
            return ret;
        }

        List<EmrSchedule> emrSchList = new ArrayList<EmrSchedule>();
        for (int i = 0; i < objArr.length(); i++) {
            JSONObject jObj = new JSONObject();
            try {
                jObj = objArr.getJSONObject(i);
                // A missing id, name, due_desc or due_dt makes getString throw; the catch then
                // skips only that entry.
                String svrId = jObj.getString("id");
                String name = jObj.getString("name");
                String due_desc = jObj.getString("due_desc");
                String due_dt = jObj.getString("due_dt");
                // A missing adv_dt falls back to the due date string.
                String adv_dt = jObj.has("adv_dt")?jObj.getString("adv_dt"):due_dt;
                String doneDt = jObj.has("done_dt")?jObj.getString("done_dt"):"";
                String consultby = jObj.has("consultby")?jObj.getString("consultby"):"";
                String details = jObj.has("details")?jObj.getString("details"):"";
                String rem1 = jObj.has(REM1_STRING)?jObj.getString(REM1_STRING):"";
                String rem2 = jObj.has(REM2_STRING)?jObj.getString(REM2_STRING):"";
                String rem3 = jObj.has(REM3_STRING)?jObj.getString(REM3_STRING):"";
                // custom and is_taken default to "0", and an unparsable value becomes false.
                String custom = jObj.has("custom")?jObj.getString("custom"):"0";
                String is_taken = jObj.has("is_taken")?jObj.getString("is_taken"):"0";
                Boolean bCustom = Utils.getStringtoBoolean(custom);
                if (bCustom==null){
                    bCustom = false;
                }
                Boolean bIs_Taken =  Utils.getStringtoBoolean(is_taken);
                if (bIs_Taken == null){
                    bIs_Taken = false;
                }

                // Entries with an empty name, an empty due_desc or a non-positive id are reported
                // and skipped; parsing goes on with the rest.
                if (name==null || name.equals("")){
                    MTErrorHandler.reportError(TAG, "Name is not a valid one =" + name + " for key=" + i);
                    continue;
                }

                if (due_desc==null || due_desc.equals("")){
                    MTErrorHandler.reportError(TAG, "due_desc is not a valid one =" + due_desc + " for key=" + i);
                    continue;
                }

                Long emr_sch_id = Utils.getStringToLong(svrId);
                if (emr_sch_id==null || emr_sch_id<=0){
                    MTErrorHandler.reportError(TAG, "svr_id is not a valid one =" + emr_sch_id + " for key=" + i);
                    continue;
                }

                // checkDateFormat returns 0 for a bad or absent date, so an invalid due date is
                // stored as 0.
                Long due_date_long = checkDateFormat(due_dt, "Due date");
                Long adv_date_long = checkDateFormat(adv_dt, "Advise date");
                //if there is no advise date then due date is used instead
                if (adv_date_long <=0 ){
                    adv_date_long = due_date_long;
                }
                Long done_date_long = checkDateFormat(doneDt, "Done date");
                Long rem1_date_long = checkDateFormat(rem1, "Reminder date1");
                Long rem2_date_long = checkDateFormat(rem2, "Reminder date2");
                Long rem3_date_long = checkDateFormat(rem3, "Reminder date3");

                // Every row is stored with the vaccination type, whatever the server sent.
                emrSchList.add(new EmrSchedule(null, emr_sch_id, loggedInUID, TYPE_VACCINATION, name, due_desc, due_date_long, adv_date_long, done_date_long, rem1_date_long, rem2_date_long, rem3_date_long,1, consultby, details, bCustom, bIs_Taken));

            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Could not parse web response for key=" + i + " in possible json=" + jObj + "  in web response=" + sch_from_web_json, e);
            }
        }

        if (emrSchList.size()==0){
            MTErrorHandler.reportError(TAG, "No vacc schedule found in web response=" + sch_from_web_json);
            return ret;
        }

        // Clearing happens only after at least one entry parsed. The full set is then replaced, so
        // schedules the server no longer lists are removed.
        EmrScheduleDbProxy.clearAllVaccSchedulesForUid(loggedInUID);
        for (EmrSchedule emrSch : emrSchList){
            EmrScheduleDbProxy.insertOrReplace(emrSch);
        }

        return true;

    }

    //used to do some checks on date format
    //possible format=0000-00-00
    private static Long checkDateFormat(String date, String logStr){
        // "0000-00-00" and "0" mean no date. Any other yyyy-MM-dd value is reformatted to yyyyMMdd
        // and read as an eight-digit long, and a failed conversion is reported and gives 0.
        if (date.equals("0000-00-00") || date.equals("0")){
            return 0L;
        }else{
            Long date_long = Utils.getStringToLong(Utils.convertDateTimeFormat(date, "yyyy-MM-dd", "yyyyMMdd"));
            if (date_long==null || date_long<-1){
                MTErrorHandler.reportError(TAG, logStr + " is not in correct format. " + date);
                return 0L;
            }
            return date_long;
        }
    }

    /**
     * The custom entry has server id 0, all dates 0, custom set to true and taken set to false.
     */
    public static EmrSchedule getCustomVaccSchedule(Long loggedInUID, String name) {
        //please make sure only one custom type is present, if multiple create problems in sync with web as svr_id would be same
        return new EmrSchedule(null, 0L, loggedInUID, TYPE_VACCINATION, name, "", 0L, 0L, 0L, 0L, 0L, 0L, 1, "","", true, false);
    }

    /**
     * Entries are grouped by due_desc in database order. Each description keeps the due date of
     * the last entry seen for it, and the keys are then ordered by that date through
     * Utils.sortMapKeysByValue.
     */
    public static LinkedHashMap<String, ArrayList<EmrSchedule>> getVaccinationSchedule(Long loggedinUid){
        List<EmrSchedule> vaccList = EmrScheduleDbProxy.getVaccScheduleForUid(loggedinUid);

        LinkedHashMap<String, ArrayList> vaccScheduleSortedMap = new LinkedHashMap<String, ArrayList>();
        LinkedHashMap<String, Long> vaccScheduleSortedByDateMap = new LinkedHashMap<String, Long>();
        for (EmrSchedule vacc : vaccList){
            String due_desc = vacc.getDue_desc();
            Long due_date = vacc.getDue_date();
            vaccScheduleSortedByDateMap.put(due_desc, due_date);
            ArrayList vaccListTmp;
            if (vaccScheduleSortedMap.containsKey(due_desc)){
                vaccListTmp = vaccScheduleSortedMap.get(due_desc);
                vaccListTmp.add(vacc);
                vaccScheduleSortedMap.put(due_desc, vaccListTmp);
            }else{
                vaccListTmp = new ArrayList();
                vaccListTmp.add(vacc);
                vaccScheduleSortedMap.put(due_desc, vaccListTmp);
            }
        }

        String dobStr = MTProfiles.getUidToDOB(loggedinUid + "", "dd/MM/yyyy");
        Long dobLong = null;
        // An empty DOB leaves dobLong null, so newBornBaby stays false.
        if (!dobStr.equals("")) {
            dobLong = Utils.getTimeInMillisFromDateTime(dobStr, "dd/MM/yyyy");
        }

        Long todayTime = System.currentTimeMillis();
        boolean newBornBaby = false;
        int newBornBabyInDays = 200;
        // A child counts as newborn while DOB plus 200 days has not passed. For example, a DOB 150
        // days ago gives a limit 50 days ahead, so newBornBaby is true.
        if (dobLong != null && dobLong + (Utils.oneDayIntervalInMillis * newBornBabyInDays) >= todayTime) {
            newBornBaby = true;
        }
        List<String> sortedKeys = Utils.sortMapKeysByValue(vaccScheduleSortedByDateMap, newBornBaby);
        // The raw-typed grouping map is copied into a typed map in the sorted key order.
        LinkedHashMap<String, ArrayList<EmrSchedule>> vaccScheduleSortedMapTmp = new LinkedHashMap<String, ArrayList<EmrSchedule>>();
        for (String desc : sortedKeys){
            vaccScheduleSortedMapTmp.put(desc, vaccScheduleSortedMap.get(desc));
        }

        return vaccScheduleSortedMapTmp;
    }

    public static String getDateInternalFormat(Long dateLong){
        // dd/MM/yyyy is the display format used inside the app.
        return getDateInFormat(dateLong, "dd/MM/yyyy");
    }

    //pass yyyyMMdd as input format
    public static String getDateInFormat(Long dateInputLong, String outputFormat){
        // Zero or negative means the date is absent, so it shows as an empty string.
        if (dateInputLong<=0){
            return "";
        }
        // The long's decimal digits are parsed as a yyyyMMdd date.
        String input = dateInputLong + "";
        return Utils.convertDateTimeFormat(input, "yyyyMMdd", outputFormat);
    }

    /**
     * A null uid or one below 1 gives "". Otherwise the vaccination DOB is used, falling back to
     * the profile DOB, and the result is never null.
     */
    public static String getVaccORProfileDOB(Long loggedinUid) {
        String dob_dt = "";
        if (loggedinUid!=null && loggedinUid >= 1) {
            dob_dt = MTSettings.getVaccDOB(loggedinUid+"");
            if (dob_dt == null || dob_dt.equals("")) {
                //if empty fetch from profile
                dob_dt = MTProfiles.getUidToDOB(loggedinUid+"", "dd/MM/yyyy");
            }
        }
        if (dob_dt==null){
            dob_dt = "";
        }
        return dob_dt;
    }

}
