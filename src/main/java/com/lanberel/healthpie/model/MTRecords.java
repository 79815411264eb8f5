/*
 * Static helpers for medical records. They map short record type codes to display names, pick
 * which types each add or link flow offers, and read, summarize or delete Record and RecordImage
 * rows through RecordDbProxy and RecordImageDbProxy. Group lookup, detail text, slider bundles and
 * illness graph data are all built from those rows, and a text dump of both tables is added to
 * error reports when grouping disagrees. A second set of methods turns paired string-array
 * resources into ordered display-to-value maps for medicine type, frequency and food condition.
 * The private constructor blocks instances, so all state lives in static fields shared by every
 * caller.
 */
package com.lanberel.healthpie.model;

import android.app.Activity;
import android.os.Bundle;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

// This class is built to handle all the functions associated with our "record" functionality.
// "rec_type" refers to the type of medical records. Eg : prs = prescription, ls = lab slip, bills = bills, vacc = vaccination card, growth = growth chart, images = others
public class MTRecords {
    /**
     * Tag attached to every error report sent from this class.
     */
    private static String TAG = "MTRECORDSTATIC";

    private MTRecords(){}

    public static final String RECORD_PRS = "prs";
    /**
     * Display names are static but not final, so they can be reassigned. The two maps below copy
     * these values once, when the class loads, so a later reassignment does not reach them.
     */
    public static String RECORD_PRS_DISPLAY_NAME = "Prescription";

    public static final String RECORD_LS = "ls";
    public static String RECORD_LS_DISPLAY_NAME = "Investigation";

    public static final String RECORD_BILL = "bills";
    public static String RECORD_BILL_DISPLAY_NAME = "Bills";

    public static final String RECORD_IMM = "vacc";
    public static String RECORD_IMM_DISPLAY_NAME = "Immunization Chart";

    public static final String RECORD_GROWTH = "growth";
    public static String RECORD_GROWTH_DISPLAY_NAME = "Growth Chart";

    public static final String RECORD_IMAGES = "images";
    public static String RECORD_IMAGES_DISPLAY_NAME = "Others";

    /**
     * The empty code stands for every type. It appears only in recordDisplayNameToType, so
     * getRecordTypeDisplayName returns "" for it and isValidRecordType rejects it.
     */
    public static final String RECORD_ALL = "";
    public static String RECORD_ALL_DISPLAY_NAME = "All Records";

    /**
     * Source type codes; SOURCE_TYPE_B2C_PRS is the filter passed to getLatestPRSRecord further
     * down.
     */
    public static final String SOURCE_TYPE_B2C_SELFIE = "b2c_selfie";
    public static final String SOURCE_TYPE_B2B_DC = "b2b_discharge_summary";
    public static final String SOURCE_TYPE_B2B_PRS = "b2b_prs";
    public static final String SOURCE_TYPE_B2B_EMERGENCY = "b2b_emergency";
    public static final String SOURCE_TYPE_B2C_PRS = "b2c_prs";

    //Special handling of records
    public static final Boolean NEW_CONDITION_RECORD = true;
    public static final Boolean LINKED_RECORD = false;

    /**
     * Reverse lookup from display name to type code. Unlike recTypeToDisplayName it includes "All
     * Records", which maps to the empty code.
     */
    public static HashMap<String, String> recordDisplayNameToType = new HashMap<String, String>() {{
        put(RECORD_PRS_DISPLAY_NAME, RECORD_PRS);
        put(RECORD_LS_DISPLAY_NAME, RECORD_LS);
        put(RECORD_BILL_DISPLAY_NAME, RECORD_BILL);
        put(RECORD_IMM_DISPLAY_NAME, RECORD_IMM);
        put(RECORD_GROWTH_DISPLAY_NAME, RECORD_GROWTH);
        put(RECORD_IMAGES_DISPLAY_NAME, RECORD_IMAGES);
        put(RECORD_ALL_DISPLAY_NAME, RECORD_ALL);
    }};

    /**
     * Insertion order is the order in which getAllRecordTypeDisplayNames lists types. Every other
     * type-to-name lookup in this class reads from this map.
     */
    public static LinkedHashMap<String, String> recTypeToDisplayName = new LinkedHashMap<String, String>() {{
        put(RECORD_PRS, RECORD_PRS_DISPLAY_NAME);
        put(RECORD_LS, RECORD_LS_DISPLAY_NAME);
        put(RECORD_BILL, RECORD_BILL_DISPLAY_NAME);
        put(RECORD_IMM, RECORD_IMM_DISPLAY_NAME);
        put(RECORD_GROWTH, RECORD_GROWTH_DISPLAY_NAME);
        put(RECORD_IMAGES, RECORD_IMAGES_DISPLAY_NAME);
    }};

    //Rec types which are allowed to be added using new condition btn
    private static String[] allowedNewConditionRecTypes = new String[]{RECORD_PRS, RECORD_LS, RECORD_BILL, RECORD_IMM, RECORD_GROWTH};
    //Rec types which are allowed to be linked using link conditions btn
    private static String[] allowedLinkedRecTypes = new String[]{RECORD_PRS, RECORD_LS, RECORD_BILL, RECORD_IMAGES};
    //Special groups
    private static String[] allowedSpecialGroupRecTypes = new String[]{RECORD_LS, RECORD_BILL, RECORD_IMM, RECORD_GROWTH};

    /**
     * Returns the shared map itself, not a copy, so a caller that changes it changes every lookup
     * in this class.
     */
    public static LinkedHashMap<String, String> getAllRecordTypes(){
        return recTypeToDisplayName;
    }

    /**
     * Copies the map values in insertion order, giving six names from "Prescription" to "Others".
     */
    public static String[] getAllRecordTypeDisplayNames(){
        String[] allDispNames = new String[recTypeToDisplayName.size()];
        int i =0;
        for(String recType : recTypeToDisplayName.keySet()){
            allDispNames[i] = recTypeToDisplayName.get(recType);
            i++;
        }
        return allDispNames;
    }

    /**
     * Linear scan of the special-group list; a null or unknown code returns false, because equals
     * never matches null.
     */
    public static Boolean isAllowedSpecialGroup(String recType){
        for(String rec_allowed : allowedSpecialGroupRecTypes){
            if(rec_allowed.equals(recType)){
                return true;
            }
        }
        return false;
    }

    /**
     * The result follows the order of allowedLinkedRecTypes, not the map order: four names, ending
     * with "Others".
     */
    public static String[] getLinkedRecordTypeDisplayNames(){
        //Record types that we allow must have an entry in recTypeToDisplayName
        String[] linkedRecDisplayNames = new String[allowedLinkedRecTypes.length];
        int i=0;
        for(String allowedLinkedRecType : allowedLinkedRecTypes){
            // A type with no map entry would leave a null element at this position.
            linkedRecDisplayNames[i] = recTypeToDisplayName.get(allowedLinkedRecType);
            i++;
        }
        return linkedRecDisplayNames;
    }

    /**
     * Five names in allowedNewConditionRecTypes order; "Others" is not among them.
     */
    public static String[] getNewConditionRecordTypeDisplayNames(){
        //Record types that we allow must have an entry in recTypeToDisplayName
        String[] newCond_rec_display_names = new String[allowedNewConditionRecTypes.length];
        int i=0;
        for(String allowednewCondRec : allowedNewConditionRecTypes){
            newCond_rec_display_names[i] = recTypeToDisplayName.get(allowednewCondRec);
            i++;
        }
        return newCond_rec_display_names;
    }

    /**
     * Unknown codes, including the empty all-records code, return "" rather than null.
     */
    public static String getRecordTypeDisplayName(String rec_type){
        if(recTypeToDisplayName.containsKey(rec_type)) {
            return recTypeToDisplayName.get(rec_type);
        }else{
            return "";
        }
    }

    /**
     * Resolves a server group id to the one local group id shared by all its local records.
     * Returns null when there are no records, or when the records disagree.
     */
    public static Long getLocalGroupIdForSvrGroupId(Long escGrpId){
        //Fetch records for esc grp_id
        List<Record> recordList = RecordDbProxy.getRecordListForSvrGroupId(escGrpId);
        if(recordList == null || recordList.size() == 0){
            return null;
        }

        // The first record's id is the starting candidate, and every record, including the first,
        // is checked against it.
        boolean local_group_id_not_same = false;
        Long local_group_id = recordList.get(0).getLocal_group_id();
        String groupErrors = "";
        //check if all the local_group_ids are same
        for(Record rec : recordList){
            // A null local group id compares as its own value, and only a non-null id can become
            // the candidate.
            if(local_group_id == null ? rec.getLocal_group_id() != null : !local_group_id.equals(rec.getLocal_group_id())){
                local_group_id_not_same = true;
                // Each mismatch adds one line to the report, so the error text lists every
                // disagreeing record.
                groupErrors += "\nlocal_group_idnot same. local_group_id=" + local_group_id + ", rec_local_group_id=" + rec.getLocal_group_id();

                // The candidate moves only to a positive id, so null or non-positive ids never
                // replace it. For ids 5, 5, 7 the candidate ends as 7, but the flag is already
                // set.
                if(rec.getLocal_group_id() != null && rec.getLocal_group_id() >0){
                    local_group_id = rec.getLocal_group_id();
                }
            }
        }

        // Any mismatch sends the report along with the full table dump and returns null. Callers
        // get an id only when every record agrees, for example 5, 5, 5 returns 5.
        if(local_group_id_not_same){
            String dbRecordGroupingDump = getFullRecordDump();
            groupErrors += dbRecordGroupingDump;
            MTErrorHandler.reportError(TAG, "Got error for grouping in getLocalGroupIdForSvrGroupId\n" + groupErrors);
            return null;
        }

        return local_group_id;
    }
    //Get record detail info for showLinkedConditions
    //String[] = name, num_pages, description
    public static String[] getRecordDetailInfo(String svrRecType, Long svrRecId){
        List<Record> keepLRDetailsList = RecordDbProxy.getRecordListForOwner(svrRecType, svrRecId);
        // Only the first row returned for the owner type and id is used.
        if(keepLRDetailsList.size() > 0) {
            Record rec = keepLRDetailsList.get(0);
            // The page count is the number of ids parsed from the record's page id string.
            List<Long> recPages = Utils.convertPageIdsStringToLongArray(rec.getPage_ids());
            int num_pages = recPages.size();
            String rec_date = Utils.getDateFromTimeStampInMillis(rec.getRecord_date(), "dd MMM, yyyy");
            String doctor_name = rec.getDoctor();
            String rec_name = rec.getName();
            String diagnosis = rec.getDiagnosis();
            // The uid is turned into a profile display name, giving a title like "Prescription of
            // <profile>".
            String profileDisp = MTProfiles.getUidToDisplayName("" + rec.getUid());

            String recDispName = getRecordTypeDisplayName(svrRecType) + " of " + profileDisp;
            String descrStr = "Date :   " + rec_date;
            descrStr += "\nTag :    " + rec_name;
            descrStr += "\nDoctor : " + doctor_name;
            // The diagnosis line is added only when there is text; the date, tag and doctor lines
            // are always present, even when their values are null.
            if(diagnosis != null && !diagnosis.equals("")){
                descrStr += "\nDiagnosis : " + diagnosis;
            }
            return new String[]{recDispName, "" + num_pages, descrStr};
        }
        // When no record is found, three empty strings keep the array shape callers index into.
        return new String[]{"","",""};
    }

    /**
     * Takes the first key whose value equals the display name; returns "" when none matches,
     * including "All Records".
     */
    public static String getRecordTypeFromDisplayName(String recordDisplay) {
        List<String> recTypeList = Utils.getHashMapKeysByValue(recTypeToDisplayName, recordDisplay);
        if(recTypeList.size() > 0){
            return recTypeList.get(0);
        }else{
            return "";
        }
    }

    /**
     * True only for the six codes in recTypeToDisplayName.
     */
    public static Boolean isValidRecordType(String rec_type){
        return(recTypeToDisplayName.containsKey(rec_type));
    }

    //Delete the record. It also deletes associated pages
    public static void removeRecord(Record r) {
        //Delete pages for the record from the record image table
        List<Long> pageIdsForRecord = Utils.convertPageIdsStringToLongArray(r.getPage_ids());
        // Page image rows are removed before the record row that lists their ids.
        for(Long pageId : pageIdsForRecord){
            RecordImageDbProxy.deleteRecordImageWithId(pageId);
        }
        //Delete the record
        RecordDbProxy.deleteRecordWithId(r.getId());
    }

    /**
     * Loads the record by id and hands it to the overload below; a missing record gives null
     * there.
     */
    public static String getRecordDate(Long record_id, String date_format_to_convert_to) {
        Record r = RecordDbProxy.getRecordForId(record_id);
        return getRecordDate(r, date_format_to_convert_to);
    }

    //Return the date for a record in the given date format
    public static String getRecordDate(Record r, String date_format_to_convert_to) {
        // Null record gives a null date string rather than a formatted one.
        if(r == null) return null;
        Long dateFromDB = r.getRecord_date();

        return Utils.getDateFromTimeStampInMillis(dateFromDB, date_format_to_convert_to);
    }

    /**
     * Builds the Bundle for an image slider. It holds one inner bundle per found page, keyed by a
     * unique key, plus the keys joined with ":" in page order and the first key as the current
     * request.
     */
    public static Bundle getRecordSliderDataForRecordId(Long record_id) {
        Bundle recordImagesToFetch = new Bundle();
        Record r = RecordDbProxy.getRecordForId(record_id);
        String page_ids_str = r.getPage_ids();
        String rec_svr_type = r.getSvr_rec_type();
        Long rec_svr_id = r.getSvr_rec_id();

        String sequencedRecordImages = "";

        //fetch the recordimage for each page_id
        int pageNum = 1;
        // Page ids come from the record's page id string, in the order stored there.
        for(Long id :Utils.convertPageIdsStringToLongArray(page_ids_str)){
            RecordImage ri = RecordImageDbProxy.getRecordImageForId(id);
            // A missing page image is reported and skipped.
            if(ri == null){
                MTErrorHandler.reportError(TAG, "Got page id=" + id + " in record_id=" + record_id + " which is not found in recordimage database");
                continue;
            }
            // Despite its name, this holds the record image row's id, which is stored as
            // "record_image_id".
            Long recordId = ri.getId();

            Bundle recImgFetchDetails = new Bundle();
            recImgFetchDetails.putString("owner_type", rec_svr_type);
            recImgFetchDetails.putLong("owner_id", rec_svr_id);
            // pageNum is incremented only after a page is found, so with ids 10, 11, 12 and 11
            // missing, pages get numbers 1 and 2.
            recImgFetchDetails.putInt("page_num", pageNum);
            recImgFetchDetails.putLong("record_id", record_id);
            recImgFetchDetails.putLong("record_image_id", recordId);
            // Every page starts as not yet rendered.
            recImgFetchDetails.putBoolean("image_rendered_in_ui", false);


            //Build unique identifier string
            String recUniqueId = Utils.createUniqueRecordImageKey(rec_svr_type, rec_svr_id, record_id, recordId);
            // The unique key both indexes this page's bundle and is appended to the ordered key
            // string.
            recordImagesToFetch.putBundle(recUniqueId, recImgFetchDetails);
            sequencedRecordImages += ":" + recUniqueId;
            pageNum++;
        }

        Bundle serviceData = new Bundle();
        // Each key was added with a leading ":", so only the first one is stripped to leave
        // "a:b:c".
        sequencedRecordImages = sequencedRecordImages.replaceAll("^:", "");
        String[] recUniqueKeys = sequencedRecordImages.split(":");
        serviceData.putString("sequencedRecordImages", sequencedRecordImages);
        // The first key in sequence marks the page to fetch first.
        serviceData.putString("current_unique_req", recUniqueKeys[0]);

        serviceData.putBundle("recordImagesToFetch", recordImagesToFetch);
        return serviceData;
    }

    /**
     * Returns uid strings mapped to ordered maps from prescription start date ("yyyy-MM-dd") to
     * illness days, for prescriptions in the date range.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Float>> getIllnessTimeGraphData(String from_date, String to_date, String db_date_pattern_without_time) {
        Long fromDateInMillis, toDateInMillis;

        try {
            //Add time 00:00:00 - start of day
            fromDateInMillis = Utils.getTimeInMillisFromDateTime(from_date + " 00:00:00", db_date_pattern_without_time + " HH:mm:ss");
            toDateInMillis = Utils.getTimeInMillisFromDateTime(to_date + " 00:00:00", db_date_pattern_without_time + " HH:mm:ss");
        } catch (Exception e) {
            //Cannot convert date to datetime- serious error
            MTErrorHandler.reportError(TAG, "Could not convert date to datetime. from_date=" + from_date, e);
            // An unparseable date gives an empty map, so callers draw no points.
            return new LinkedHashMap<String, LinkedHashMap<String, Float>>();
        }


        //We want illnessDays so filter only PRS

        List<Record> prsOfType = RecordDbProxy.getRecordListInDurationOfType(RECORD_PRS, fromDateInMillis, toDateInMillis);


        LinkedHashMap<String, LinkedHashMap<String, Float>> userIllnessDaysHash = new LinkedHashMap<>();

        for(Record prsRecord : prsOfType){
            Long startDateInMillis = prsRecord.getRecord_date();
            // The alive_till timestamp is taken as the end of the illness.
            Long endDateInMillis = prsRecord.getAlive_till();

            String startDateTime = Utils.getDateFromTimeStampInMillis(startDateInMillis, "yyyy-MM-dd");

            if(startDateTime == null){
                //incorrect date time. Report error
                MTErrorHandler.reportError(TAG, "Could not convert datetime in db to date. date_time=" + startDateTime);
            }
            //endDateTime cannot be < startDate_time
            Long diffMillis = (endDateInMillis - startDateInMillis);
            // An end before the start counts as zero days and is then raised to the minimum below.
            if(diffMillis < 0){
                diffMillis = 0L;
            }
            //Shown illness days are kept between 3 and 20
            long diff =diffMillis/86400000L;
            // Whole days come from integer division: 4.5 days gives 4, 1 day is raised to 3, and
            // 30 days is lowered to 20.
            float numIllnessDays = diff;
            if(diff < 3L){
                numIllnessDays = 3.0F;
            }
            if(diff > 20L){
                numIllnessDays = 20.0F;
            }

            Long uid = prsRecord.getUid();
            // Records whose uid is not a valid profile are left out of the result.
            if(!MTProfiles.isValidUid("" + uid)){
                continue;
            }

            // Two prescriptions for one uid with the same start date share a key, so the later
            // one's value replaces the earlier.
            if(userIllnessDaysHash.containsKey("" + uid)){
                LinkedHashMap<String, Float> tmpIllnessDays = userIllnessDaysHash.get("" + uid);
                tmpIllnessDays.put(startDateTime, numIllnessDays);

                userIllnessDaysHash.put("" + uid, tmpIllnessDays);
            }else{
                LinkedHashMap<String, Float> tmpIllnessDays = new LinkedHashMap<>();
                tmpIllnessDays.put(startDateTime, numIllnessDays);

                userIllnessDaysHash.put("" + uid, tmpIllnessDays);
            }
        }

        return userIllnessDaysHash;
    }

    /**
     * Only pages with source 0 must be uploaded; pages from other sources are ignored. A record
     * with no pages returns true.
     */
    public static Boolean isAllLocallyCapturedPagesUploaded(Record r) {
        List<Long> pageIdsForRecord = Utils.convertPageIdsStringToLongArray(r.getPage_ids());
        for(Long pageId : pageIdsForRecord){
            RecordImage ri = RecordImageDbProxy.getRecordImageForId(pageId);
            if(ri.getSource() == 0) { //only for locally captured
                if (!ri.getIs_uploaded()) {
                    return false;
                }
            }
        }
        return true;
    }

    //The values of the linked hashmap are unique
    private static Integer getKeyLocationFromValue(LinkedHashMap<String, String> hashmap, String getValueLocationForThis) {
        // Returns the zero-based position of the first entry whose value matches, or null when
        // none does. A match on the third entry gives 2.
        int index = 0;
        for(String key : hashmap.keySet()){
            String val = hashmap.get(key);
            if(val.equals(getValueLocationForThis)){
                return index;
            }
            index++;
        }
        return null;
    }

    /**
     * The map is rebuilt from resources on each call; the result is the stored value's position in
     * resource order.
     */
    public static Integer getMedTypeKeyIndex(Activity act, String storedMedType) {
        LinkedHashMap<String, String> medTypeMap = getArrToMap(act, R.array.med_type_display, R.array.med_type_values, "Med Type");
        return getKeyLocationFromValue(medTypeMap, storedMedType);
    }

    public static Integer getMedFreqKeyIndex(Activity act, String storedMedFreq) {
        LinkedHashMap<String, String> medFreqMap = getArrToMap(act, R.array.freq_display, R.array.freq_values, "Frequency");
        return getKeyLocationFromValue(medFreqMap, storedMedFreq);
    }

    public static Integer getFoodCondKeyIndex(Activity act, String storedFoodCond) {
        LinkedHashMap<String, String> foodCondMap = getArrToMap(act, R.array.food_cond_display, R.array.food_cond_values, "Food condition");
        return getKeyLocationFromValue(foodCondMap, storedFoodCond);
    }

    //The values of the linked hashmap are unique
    private static String getKeyFromValue(LinkedHashMap<String, String> hashmap, String getValueLocationForThis) {
        // Returns the display string paired with the stored value, or null when the value is not
        // in the resource list.
        for(String key : hashmap.keySet()){
            String val = hashmap.get(key);
            if(val.equals(getValueLocationForThis)){
                return key;
            }
        }
        return null;
    }

    /**
     * Converts a stored med type value back to its display text.
     */
    public static String getMedTypeDisplay(Activity act, String storedMedType) {
        LinkedHashMap<String, String> medTypeMap = getArrToMap(act, R.array.med_type_display, R.array.med_type_values, "Med Type");
        return getKeyFromValue(medTypeMap, storedMedType);
    }

    public static String getMedFreqDisplay(Activity act, String storedMedFreq) {
        LinkedHashMap<String, String> medFreqMap = getArrToMap(act, R.array.freq_display, R.array.freq_values, "Frequency");
        return getKeyFromValue(medFreqMap, storedMedFreq);
    }

    public static String getFoodCondDisplay(Activity act, String storedFoodCond) {
        LinkedHashMap<String, String> foodCondMap = getArrToMap(act, R.array.food_cond_display, R.array.food_cond_values, "Food condition");
        return getKeyFromValue(foodCondMap, storedFoodCond);
    }

    /**
     * Keys are display strings and values are stored codes, both in resource array order.
     */
    public static LinkedHashMap<String, String> getMedTypeMap(Activity act) {
        LinkedHashMap<String, String> medTypeMap = getArrToMap(act, R.array.med_type_display, R.array.med_type_values, "Med Type");
        return medTypeMap;
    }

    public static LinkedHashMap<String, String> getMedFreqMap(Activity act) {
        LinkedHashMap<String, String> medFreqMap = getArrToMap(act, R.array.freq_display, R.array.freq_values, "Frequency");
        return medFreqMap;
    }

    public static LinkedHashMap<String, String> getFoodCondMap(Activity act) {
        LinkedHashMap<String, String> foodCondMap = getArrToMap(act, R.array.food_cond_display, R.array.food_cond_values, "Food condition");
        return foodCondMap;
    }

    /**
     * Pairs the two resource arrays by index into a map from display string to stored value.
     */
    private static LinkedHashMap<String, String> getArrToMap(Activity act, int displayArrId, int valuesArrId, String mapName) {
        String[] displayNameArr = act.getResources().getStringArray(displayArrId);
        String[] valuesArr = act.getResources().getStringArray(valuesArrId);

        // A length mismatch is only reported; the map is still built.
        if(displayNameArr.length != valuesArr.length){
            MTErrorHandler.reportError(TAG, mapName + " display arr and values size dont match");
            //Just report incase size is different
        }

        LinkedHashMap<String, String> valMap = new LinkedHashMap<>();
        // Pairing stops at the shorter array, so extra trailing entries in the longer one are
        // dropped.
        int maxIndex = Math.min(displayNameArr.length, valuesArr.length);
        for(int i=0; i< maxIndex; i++){
            // A repeated display string keeps its first position but takes the later value.
            valMap.put(displayNameArr[i], valuesArr[i]);
        }
        return valMap;
    }

    /**
     * Builds one text line per record and one per page image, with a blank line after each record;
     * used as context in grouping error reports.
     */
    public static String getFullRecordDump() {
        String dbDump = "";
        List<Record> records = RecordDbProxy.getAllRecords();
        for (Record rec : records) {
            //For each record, iterate over recordimages
            try {
                dbDump += "#####Record: " + rec.getId() + "," + rec.getUid() + "," + rec.getSvr_rec_type()
                        + "," + rec.getSvr_rec_id() + "," + rec.getSvr_group_id() + "," + rec.getLocal_group_id() + ","
                        + rec.getRecord_date() + "," + rec.getName()
                        + "," + rec.getPage_ids()
                        + "," + rec.getRaw_response() + "," + rec.getMeta_download_time() + "," + rec.getClient_key()
                        + "," + rec.getReview_status() + "," + rec.getStatus() + "," + rec.getLast_modified_time() + "," + rec.getNo_alerts_on_app()+ "," + rec.getSource_type() + "\n";
                List<Long> pageIdsForRecord = Utils.convertPageIdsStringToLongArray(rec.getPage_ids());
                for (Long pageId : pageIdsForRecord) {
                    RecordImage ri = RecordImageDbProxy.getRecordImageForId(pageId);
                    dbDump += "#####Page:" + ri.getId() + "," + ri.getRecord_id() + "," + ri.getSvr_page_id() + "," + ri.getFile_path() + "," + ri.getSource() + "," + ri.getPicture_taken_time()
                            + "," + ri.getDownloaded_time() + "," + ri.getUploaded_time() + "," + ri.getDownload_status() + "," + ri.getIs_uploaded() + "," + ri.getStatus() + "\n";
                }
                dbDump += "\n";
            } catch (Exception e) {
                MTErrorHandler.reportError(TAG, "Error while dump", e);
            }
        }
        return dbDump;
    }

    /**
     * Returns the last modified time of the latest prescription with the app-prescription source
     * type, or null when there is none.
     */
    public static Long getLastPRSPictureTakenDateTimeOnApp() {
        Record r = RecordDbProxy.getLatestPRSRecord(SOURCE_TYPE_B2C_PRS);
        if(r == null){
            return null;
        }else {
            return r.getLast_modified_time();
        }
    }

    /**
     * Returns the last modified time of the latest lab slip record, or null when there is none.
     */
    public static Long getLastLSDateTime() {
        Record r = RecordDbProxy.getLatestRecord(RECORD_LS);
        if(r == null){
            return null;
        }else {
            return r.getLast_modified_time();
        }
    }

    /**
     * Returns the last modified time of the latest record of any type, or null when there is none.
     */
    public static Long getLastRecordDateTime() {
        Record r = RecordDbProxy.getLatestRecord();
        if(r == null){
            return null;
        }else {
            return r.getLast_modified_time();
        }
    }

    /**
     * Returns the last modified time of the latest selfie record, or null when there is none.
     */
    public static Long getLastSelfieAddedDateTime(){
        Record r = RecordDbProxy.getLatestSelfie();
        if(r == null){
            return null;
        }else {
            return r.getLast_modified_time();
        }
    }
}
