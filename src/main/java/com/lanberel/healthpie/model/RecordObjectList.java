package com.lanberel.healthpie.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordObjectList {
	private static final String TAG = "MTRECORDOBJECTLIST";
	private List<RecordObject> recordObjectList;
	private List<RecordImageObject> recordImageObjectList;
	private List<Long> recordImageIDs = new ArrayList<Long>();
	private List<Long> recordIDs = new ArrayList<Long>();

	public RecordObjectList() {
		// does nothing empty constructor

	}

	public RecordObjectList(String responseJson) {
		this.recordObjectList = parseWebResponse(responseJson);

	}

	public void updateFromDb(){
		this.recordObjectList = this.getRecordObjectListFromDB();
	}
	
	public List<RecordObject> getRecordObjectList() {
		return this.recordObjectList;
	}

	/**
	 * Loads every stored record with a valid uid. For records with a server id above 0, only the
	 * first row for each type:owner_id key is kept, so duplicates in the DB are listed once.
	 * Records with no server id are never de-duplicated.
	 */
	private List<RecordObject> getRecordObjectListFromDB() {
		List<RecordObject> objectList = new ArrayList<RecordObject>();
		List<Record> recordList = RecordDbProxy.getAllRecords();
		TreeSet<String> insertedKeys = new TreeSet<String>();
		for (Record rec : recordList) {
			if(!MTProfiles.isValidUid(rec.getUid()+"")){
            	 //If user is not valid then ignore this record and continue
            	 continue;
              }
			
			
			String svrGroupIdSvrRecType = rec.getSvr_rec_type()+":"+rec.getSvr_rec_id();
			
			if(rec.getSvr_rec_id() > 0){
               //If it is a normal record fetched from server , then do a check again
				//for already inserted json
                if(insertedKeys.contains(svrGroupIdSvrRecType)){
             	   continue;
                }else{
             	   insertedKeys.add(svrGroupIdSvrRecType);
                }
			}
			
			
			RecordObject recObject = new RecordObject();
			recObject.setDbRecord(rec);
			// num_pages comes from the local page_ids string, not from the server page list.
			recObject.setNum_pages(Utils
					.convertPageIdsStringToLongArray(rec.getPage_ids()).size());
			objectList.add(recObject);
		}

		return objectList;
	}

	public List<RecordImageObject> getRecordImageObjectListFromDB() {
		List<RecordImageObject> objectList = new ArrayList<RecordImageObject>();
		List<RecordImage> recordImageList = RecordImageDbProxy
				.getAllRecordImages();
		for (RecordImage recImg : recordImageList) {
			RecordImageObject recObject = new RecordImageObject();
			recObject.setDbRecordImage(recImg);
			objectList.add(recObject);
		}

		return objectList;
	}

	/**
	 * Serialises the list as {"rec_0":{num_pages,meta},"rec_1":...}, which is the layout
	 * createMetaBundle reads. The result is null when the list was never filled. If the build
	 * fails partway, whatever entries were already built are returned.
	 */
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();

		if (recordObjectList == null) {
			return null;
		}

		int i = 0;
		try {
			for (RecordObject recObj : recordObjectList) {
				JSONObject metaObject = new JSONObject();
				Record record = recObj.getDbRecord();

				metaObject.put("num_pages", recObj.getNum_pages().toString());
				JSONObject recObject = getDBRecordJSONObj(record);
				metaObject.put("meta", recObject);
				jsonObject.put("rec_" + i, metaObject);
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			MTErrorHandler
					.reportError(
							"",
							"Unable to create JSON Object inside RecordObjectList.",
							e);
		}

		return jsonObject;
	}

	private JSONObject getDBRecordJSONObj(Record record) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", record.getId() + "");
			jsonObject.put("uid", record.getUid() + "");
			jsonObject.put("owner_type", record.getSvr_rec_type());
			jsonObject.put("owner_id", record.getSvr_rec_id() + "");
			jsonObject.put("group", record.getSvr_group_id() + "");
			jsonObject.put("local_group", record.getLocal_group_id() + "");
			jsonObject.put("record_date", record.getRecord_date() + "");
			jsonObject.put("name", record.getName());
			jsonObject.put("diagnosis", record.getDiagnosis());
			jsonObject.put("doctor", record.getDoctor());
			jsonObject.put("page_ids", record.getPage_ids());
			jsonObject.put("raw_response", record.getRaw_response());
			jsonObject.put("digital_record", record.getDigital_record());
			jsonObject.put("meta_download_time",
					record.getMeta_download_time() + "");
			jsonObject.put("review_status", record.getReview_status() + "");
			// getStatus() is dereferenced, so a record with a null status throws. The fields added
			// up to that point are still returned.
			jsonObject.put("status", record.getStatus().toString());
			jsonObject.put("source_type", record.getSource_type());
		} catch (Exception e) {
			e.printStackTrace();
			MTErrorHandler
					.reportError(
							"",
							"Unable to create JSON Object inside RecordObjectList.",
							e);
		}

		return jsonObject;
	}

	/**
	 * Wraps a single record's JSON as rec_0 inside an {"ok":"1","rsp":{"meta":{}}} envelope. If
	 * metaJsonString is not valid JSON, the envelope is returned with an empty meta.
	 */
	public static String getFullResponseFromMetaList(String metaJsonString) {
		JSONObject fullJsonObject = new JSONObject();
		JSONObject metaObject = new JSONObject();

		try {
			// "rsp" holds the "meta" object that collects the records
			fullJsonObject = new JSONObject("{\"ok\":\"1\",\"rsp\":{\"meta\":{}}}");
			metaObject = fullJsonObject.getJSONObject("rsp").getJSONObject(
					"meta");

		} catch (Exception e) {
			MTErrorHandler
					.reportError(TAG,
							"Could not parse the result string to JSONOBJECT - "
									+ "{\"ok\":\"1\",\"rsp\":{\"meta\":{}}}",
							e);
			return (fullJsonObject.toString()); // return empty by default;
		}		

		JSONObject recJSONObj = new JSONObject();

		try {
			
			int recNum = 0;
			recJSONObj = new JSONObject(metaJsonString);
			metaObject.put("rec_" + recNum, recJSONObj);
		} catch (Exception e) {
			return (fullJsonObject.toString()); // return empty by default;
		}

		

		return (fullJsonObject.toString());

	}

	/**
	 * Builds RecordObjects from the server JSON {"rsp":{"meta":{key:record,...}}}. The method
	 * returns null if the envelope cannot be parsed. A single bad record is reported and skipped,
	 * and the remaining records are still parsed. When "meta" is absent, the result is an empty
	 * list.
	 */
	private List<RecordObject> parseWebResponse(String responseString) {
		List<RecordObject> objectList = new ArrayList<RecordObject>();
		// All records parsed from one response share the same download timestamp.
		Long meta_download_time = System.currentTimeMillis();

		try {
			JSONObject jsonObject = new JSONObject(responseString);
			JSONObject rspJSONObj = jsonObject.getJSONObject("rsp");

			// meta is present only when the server has one or more records
			if(rspJSONObj.has("meta")){
				// Parse the list of all the records
				JSONObject metaObject = rspJSONObj.getJSONObject("meta");
				Iterator<String> metaKeys = metaObject.keys();
	
				String raw_response = "";
				while (metaKeys.hasNext()) {// if meta has more than one keys
					try {
						JSONObject recObject = metaObject.getJSONObject(metaKeys
								.next()); // JSONOBject for this records
	
						raw_response = recObject.toString(); // Raw Response
	
						String svr_rec_type = "";
						String svr_group_id = "";
						String record_date = "";
						Long recordDateInLong = 0L;
	
						short status = 1;
						
						Long aliveTillDateInLong = 0L;
						Long signoffTimeMs = 0L;
						Long lastModifiedTime = 0L;
						String sourceType = "b2c_prs";
						
						String id = "";
						String uid = recObject.getString("uid");
	
						if (!MTProfiles.isValidUid(uid)) {
	
							// if user id is not present in server profile or
							// active
							// profile
							// list then ignore
							continue;
						}
	
						if (recObject.has("signoff_time_ms")) {
							String signOffTimeMsString = recObject
									.getString("signoff_time_ms");
	
							if (signOffTimeMsString == null
									|| signOffTimeMsString.equals("")) {
								signOffTimeMsString = "0";
							}
	
							signoffTimeMs = Utils
									.getStringToLong(signOffTimeMsString);
						}
	
						if (recObject.has("last_modified_time_ms")) {
							String lastModifiedTimeString = recObject
									.getString("last_modified_time_ms");
	
							if (lastModifiedTimeString == null
									|| lastModifiedTimeString.equals("")) {
								lastModifiedTimeString = "0";
							}
	
							lastModifiedTime = Utils
									.getStringToLong(lastModifiedTimeString);
						}
	
						Boolean no_alerts_on_app = false;
						if (recObject.has("no_alerts_on_app")) {
							no_alerts_on_app = Utils
									.getStringtoBoolean(recObject
											.getString("no_alerts_on_app"));
							if (no_alerts_on_app == null) {
								no_alerts_on_app = false;
							}
						}
	
						if (recObject.has("source_type")) {
							sourceType = recObject.getString("source_type");
						}
	
						// record_date arrives as a date only, so " 00:00:00" is appended to match
						// the pattern. For example, "2020-01-05" becomes midnight of that day in
						// the device time zone. A record whose date fails to parse is skipped.
						record_date = recObject.getString("record_date");
	
						SimpleDateFormat sdFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
	
						try {
							record_date = record_date + " 00:00:00";
							Date rec_date = sdFormat.parse(record_date);
							recordDateInLong = rec_date.getTime();
	
							if (recObject.has("alive_till_date")) {
								String aliveTillDateString = recObject
										.getString("alive_till_date");
								// A missing alive_till_date, given as "0", is mapped to a string
								// that fails strict parsing, which leaves
								// aliveTillDateInLong at 0.
								if (aliveTillDateString == null
										|| aliveTillDateString.equals("0")) {
									aliveTillDateString = "0000-00-00";
								}
	
								sdFormat.setLenient(false);
								try {
									aliveTillDateString = aliveTillDateString
											+ " 00:00:00";
									aliveTillDateInLong = sdFormat.parse(
											aliveTillDateString).getTime();
								} catch (ParseException e) {
									aliveTillDateInLong = 0L;
								}
							}
	
						} catch (Exception e) {
							e.printStackTrace();
							MTErrorHandler.reportError("",
									"caught exception for raw_response="
											+ raw_response, e);
							continue;
						}
	
						svr_rec_type = recObject.getString("type");
						id = recObject.getString("id");
						svr_group_id = recObject.getString("group");
						Long svrGroupLocalID = Utils
								.getStringToLong(svr_group_id);
						String name = recObject.getString("name");
						String svr_page_ids = recObject.getString("pages");
	
						ArrayList<String> page_map = Utils
								.convertSvrPageIdsStringToLongArray(svr_page_ids);
						// The local page_ids string gets one "0" placeholder per server page. For
						// example, 3 server pages give "0 0 0". The real image row ids replace
						// these in saveMetaDataOnDB.
						String page_ids = "";
	
						for (int i = 0; i < page_map.size(); i++) {
							page_ids = page_ids + "0 ";
						}
						page_ids = page_ids.trim();
	
						String doctor = recObject.getString("doctor");
						// The server sends "0" for an empty doctor or diagnosis, and it is stored
						// as "".
						if (doctor.equals("0")) {
							doctor = "";
						}
	
						String diagnosis = recObject.getString("diagnosis");
						if (diagnosis.equals("0")) {
							diagnosis = "";
						}
	
						short reviewStatus = 0;
						if (recObject.getString("reviewed").equals("1")) {
							reviewStatus = 1;
						}
	
						// The uid goes into the Record's uid slot. A non-numeric uid throws here,
						// and the record is skipped.
						Long svrLocalGroupIdValue = Long.valueOf(uid);
						String digital = recObject.getString("digital_record");
	
						objectList.add(new RecordObject(null, svrLocalGroupIdValue, svr_rec_type,
								Long.valueOf(id), svrGroupLocalID, 0L,
								recordDateInLong, name, diagnosis, doctor, page_ids,
								svr_page_ids, raw_response, digital,
								meta_download_time, "", reviewStatus, status, aliveTillDateInLong, signoffTimeMs, lastModifiedTime,
								no_alerts_on_app, sourceType));
					} catch (Exception e) {
						e.printStackTrace();
						MTErrorHandler.reportError("",
								"caught exception for raw_response="
										+ raw_response, e);
						continue;
					}
				}
			}

		} catch (JSONException e) {

			e.printStackTrace();
			MTErrorHandler
					.reportError(
							"",
							"Unable to parse json response from server at time "
									+ meta_download_time
									+ "\nResponse recvd was: " + responseString
									+ "\n\nStack trace: " + e.getMessage());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			MTErrorHandler.reportError("", "caught exception ", e);
			return null;
		}

		return objectList;
	}
	
	
	
	/**
	 * Carries the local-only fields (row id, local group, client key and alert flag) over to the
	 * server copy, so that insertOrReplace overwrites the same row rather than adding a new one.
	 */
	public Record updateRetainableOldRecordDataToNewRecord(Record oldRecord, Record newRecord){
		newRecord.setId(oldRecord.getId());
		newRecord.setLocal_group_id(oldRecord.getLocal_group_id());
		newRecord.setClient_key(oldRecord.getClient_key());
		newRecord.setNo_alerts_on_app(oldRecord.getNo_alerts_on_app());
		
		return newRecord;
	}

	/**
	 * Writes every parsed record to the DB and returns {records inserted or updated, records
	 * deleted}. Both counts stay 0 when the list is null, which happens when the response could
	 * not be parsed.
	 */
	public Integer[] saveMetaDataOnDB(Boolean fullFetch) {

		Integer numNewRecords = 0;
		Integer numOldRecordsDeleted = 0;
		
		if (recordObjectList == null) {
			return new Integer[] { numNewRecords, numOldRecordsDeleted };
		}

		Bundle recordSvrIdGroupBundle = new Bundle();   //Used for removing old records
		
		for (RecordObject recObj : recordObjectList) {
			boolean isNewReord = false;
			boolean saveRecord = false;
			Record newRecord = recObj.getDbRecord();
			Long svr_owner_id = newRecord.getSvr_rec_id();
			String svr_rec_type = newRecord.getSvr_rec_type();
			Long newRecordLastModifiedTime = newRecord.getLast_modified_time();
			
			if(!MTProfiles.isValidUid(newRecord.getUid()+"")){
				//If user is not valid then ignore this record and continue
				continue;
			}
			
			// The type:owner_id key is recorded for every record with a valid uid, including ones
			// that are not saved. The delta-sync pass below keeps any DB record whose key appears
			// here, so it is not removed just because its local copy was kept.
			recordSvrIdGroupBundle.putBoolean(svr_rec_type+":"+svr_owner_id, true);

			if (RecordDbProxy.getRecordCountForOwner(svr_rec_type, svr_owner_id) > 0) {
				List<Record> recordList = RecordDbProxy.getRecordListForOwner(
						svr_rec_type, svr_owner_id);
				Record oldRecord = recordList.get(0);
				Long oldRecordLastModifiedTime = oldRecord
						.getLast_modified_time();

				// Update only if the server copy is newer and no locally captured page is still waiting for upload
				if (newRecordLastModifiedTime > oldRecordLastModifiedTime
						&& MTRecords.isAllLocallyCapturedPagesUploaded(oldRecord)) {
					//Now retain the data from oldRecord and update it to newRecord and update only that
					newRecord = updateRetainableOldRecordDataToNewRecord(oldRecord, newRecord);
					saveRecord = true;
				} else {
					isNewReord = false;
					// The DB row is put back into the RecordObject, so callers that read the list
					// after saving see the stored record and not the server copy that was skipped.
					recObj.setDbRecord(oldRecord);
				}
			} else {
				isNewReord = true;
				saveRecord = true;
			}

			// Now finally if a record has to be either updated or inserted
			if (saveRecord) {
				
				//Only in case there is no local group for this new record when inserting then check for group svr id and get the
				//local group from selected records group id and update in record
				if(isNewReord && newRecord.getLocal_group_id() == 0){
					Long local_group_id = MTRecords.getLocalGroupIdForSvrGroupId(newRecord.getSvr_group_id());
					if(local_group_id != null && local_group_id > 0){
						newRecord.setLocal_group_id(local_group_id);
					}
					
				}
				
				// The first insertOrReplace produces the row id that the image rows need as their
				// foreign key. page_ids is still the server placeholder at this point and is
				// rewritten after the images are inserted.
				Long record_id = RecordDbProxy.insertOrReplace(newRecord);

				if (record_id == null) {
					throw new MTException(
							"Unable to insert records for be_owner_id="
									+ svr_owner_id + " and be_owner_type="
									+ svr_rec_type);
				}

				recordIDs.add(record_id);

				// Any image rows already tied to this record id are deleted before the new pages
				// are inserted. Without this step, updating a record would add a second set of
				// pages. A mismatch in the delete count is reported but does not stop the save.
				Long noOfRecordImagesForDeletion = RecordImageDbProxy
						.getRecordImagesCountForRecordID(record_id);

				if (noOfRecordImagesForDeletion > 0) {

					Long noOfRecordImagesDeleted = RecordImageDbProxy
							.deleteRecordImagesForRecordID(record_id);

					if (!noOfRecordImagesDeleted
							.equals(noOfRecordImagesForDeletion)) {
						MTErrorHandler
								.reportError(
										"",
										"While inserting a new record="
												+ record_id
												+ ", it was found that record_images for this already existed which could not be deleted. Count="
												+ noOfRecordImagesForDeletion
												+ " Deleted="
												+ noOfRecordImagesDeleted);

					}

				}

				// Insert the entry in record_images table

				// Insert each pages from the list
				ArrayList<Long> page_map = new ArrayList<Long>();
				// One image row is inserted per server page id, in server order. The local
				// page_ids string is rebuilt from the new row ids in that same order.
				ArrayList<String> pageIdsArray = recObj.getSvrPageIdsArray();
				for (int i = 0; i < pageIdsArray.size(); i++) {
					String be_page_id = pageIdsArray.get(i);
					String client_page_path = "";
					Short status = 1;
					Long meta_download_time = 0L;
					Long upload_request_time = 0L;
					Long page_upload_time = 0L;
					Short type = 0;
					Boolean page_order_changed = false;
					Short moved_record_id = 1;

					RecordImage recordImage = new RecordImage(null, be_page_id,
							record_id, client_page_path, status,
							meta_download_time, upload_request_time,
							page_upload_time, type, page_order_changed,
							moved_record_id);
					Long recordImageId = RecordImageDbProxy
							.insertOrReplace(recordImage);

					if (recordImageId == null) {
						throw new MTException(
								"Unable to insert records images for be_owner_id="
										+ svr_owner_id
										+ " and be_owner_type="
										+ svr_rec_type);
					}
					page_map.add(recordImageId);
					recordImageIDs.add(recordImageId);
				}

				recObj.setpageIdsArray(page_map);
				newRecord.setPage_ids(Utils.convertPageIdsLongArrayToString(page_map));

				// The second write saves the page_ids string built from the new image row ids,
				// replacing the placeholder written by the first insert.
				RecordDbProxy.insertOrReplace(newRecord);
				
				numNewRecords++;
			}
		}
		
		// This pass runs only when fullFetch is false. Every DB record with a server id above 0
		// whose type:owner_id key was not in this response is removed. Records with no server id
		// are local-only and are never touched here.
		if(!fullFetch){
			//Do the Deepfetch - where records in the list (single fetches) that were fetched are compared with the records in DB
			//the records in DB if not present in the list of this new fetch should be removed
			
			for(Record rec: RecordDbProxy.getAllRecords()){
				if(rec.getSvr_rec_id() <= 0){
					continue;
				}
				
				if(!recordSvrIdGroupBundle.containsKey(rec.getSvr_rec_type()+":"+rec.getSvr_rec_id())){
					//Remove the record since this id was not present in the fetched list in this delta sync
					MTRecords.removeRecord(rec);
					numOldRecordsDeleted++;
				}
			}
			
		}

		return new Integer[] { numNewRecords, numOldRecordsDeleted };
	}

	/**
	 * Builds a group key that prefers the local group. For example, local 7 gives "0:7", server 12
	 * with no local group gives "12:0", and neither gives "0:0:type". getGroupsFromKey reads only
	 * the first two fields, so it returns {0,0} for the third form.
	 */
	public static String getGroupKey(Long svrGroupId, Long localGroupId, String type){
		String groupKey;
		
		if(localGroupId > 0){
			groupKey = "0:"+localGroupId;
		}
		else if(svrGroupId > 0){
			groupKey = ""+svrGroupId+":"+"0";
		}	
		else{
			//Both local group id and server group id is 0, so it will be a tab
			groupKey = "0:0:"+type;
		}
		
		return groupKey;
	}
	
	/**
	 * Expects at least two ':'-separated fields. A key without a colon makes the array index
	 * throw.
	 */
	public static Long[] getGroupsFromKey(String groupKey){
		String[] splitArray = TextUtils.split(groupKey, ":");
		String svrGroup = splitArray[0];
		String localGroup = splitArray[1];
		
		return new Long[]{Utils.getStringToLong(svrGroup), Utils.getStringToLong(localGroup)};
	}
	
	/**
	 * Groups the rec_N entries produced by getJSONObject into nested Bundles: data → uid →
	 * groupKey → owner_type → owner_id → record id → record data. It also sets "recCond": no
	 * records at all, records without prs, or records with prs. A null or invalid string yields
	 * NO_RECORDS_ANY_USER, or just the condition with no data.
	 */
	public static Bundle createMetaBundle(String jsonString) {
		Bundle metaBundle = new Bundle();
		JSONObject recsObject;
		String recKey;

		String doctor = "";
		String info_str_long = "";
		String info_str_short = "";
		String page_ids = "";
		Long record_date = 0L;
		Short review_status = 0;

		try {
			recsObject = new JSONObject();

			if (jsonString != null) {
				recsObject = new JSONObject(jsonString);
			}

			Iterator<String> recObjectsIterator = recsObject.keys();

			if (!recObjectsIterator.hasNext()) {
				metaBundle.putInt("recCond",
						MTConstants.MT_REC_COND.NO_RECORDS_ANY_USER);
			} else {
				metaBundle.putInt("recCond",
						MTConstants.MT_REC_COND.RECORDS_NO_PRS);
			}

			Bundle recordsBundle = new Bundle();
			metaBundle.putBundle("data", recordsBundle);

			
			recKey = "";
			while (recObjectsIterator.hasNext()) {

				try {
					recKey = recObjectsIterator.next();
					JSONObject recObject, metaObject;
					short numOfPages = Utils
							.getStringToShort(recsObject.getJSONObject(recKey)
									.getString("num_pages"));
					// Records with zero pages, or with an empty page_ids string, are left out of
					// the bundle.
					if (numOfPages == 0) {
						continue;
					}
					recObject = recsObject.getJSONObject(recKey);
					metaObject = recObject.getJSONObject("meta");

					info_str_long = "";
					info_str_short = "";

					String date = Utils.getDateFromTimeStampInMillis(
							metaObject.getLong("record_date"), "dd MMM, yyyy");

					record_date = Utils.getStringToLong(metaObject
							.getString("record_date"));

					Long owner_id = Utils.getStringToLong(metaObject
							.getString("owner_id"));

					String owner_type = metaObject.getString("owner_type");

					Long uid = Utils
							.getStringToLong(metaObject.getString("uid"));
					Long group = Utils.getStringToLong(metaObject
							.getString("group"));

					Long local_group = Utils.getStringToLong(metaObject
							.getString("local_group"));

					doctor = metaObject.getString("doctor");
					String name = metaObject.getString("name");
					String source_type2 = metaObject.getString("source_type");
					Long rec_id = Utils.getStringToLong(metaObject.getString("id"));

					page_ids = metaObject.getString("page_ids");

					if (page_ids == null || page_ids.equals("")) {
						MTErrorHandler
								.reportError(TAG,
										"For record_id=" + rec_id
												+ ", No pages in record_images were found");
						continue;
					}

					info_str_long = name + "  " + date;

					info_str_short = Utils.getRecordInfoTextShort(name);

					if (metaObject.has("review_status")) {
						review_status = Short.valueOf(metaObject
								.getString("review_status"));
					} else {
						review_status = 0;
						MTErrorHandler.reportError("RECORDOBJECTLIST",
								"Unable to get review status for key " + recKey);
					}

					Bundle recBundle = createDataBundle(rec_id, owner_id, info_str_long,
							info_str_short, record_date, review_status,
							page_ids, doctor, source_type2);

					if (owner_type.equals("prs")) {
						metaBundle.putInt("recCond",
								MTConstants.MT_REC_COND.RECORDS_WITH_PRS);
					}
					if (group == 0 && local_group == 0
							&& !MTRecords.isAllowedSpecialGroup(owner_type)) {
						MTErrorHandler
								.reportError(
										TAG,
										"Got a condition with group=0 and localgroup=0 and svr_rec_type=prs. Should not happen. For dataBundle="
												+ recBundle);
					}

					String groupKey = getGroupKey(group, local_group,
							owner_type);

					if (!recordsBundle.containsKey(uid.toString())) {
						Bundle groupBundle = new Bundle();
						Bundle typeBundle = new Bundle();
						Bundle ownerIdBundle = new Bundle();
						Bundle recBundle2 = new Bundle();

						recBundle2.putBundle("" + rec_id, recBundle);
						ownerIdBundle.putBundle(owner_id.toString(), recBundle2);
						typeBundle.putBundle(owner_type, ownerIdBundle);
						
						// A freshly created typeBundle never contains latest_timestamp, so this
						// always stores the current record_date. Later records of the group raise
						// it below.
						if (typeBundle.containsKey("latest_timestamp")) {
							if (record_date > typeBundle
									.getLong("latest_timestamp")) {
								typeBundle.putLong("latest_timestamp",
										record_date);
							}
						} else {
							typeBundle
									.putLong("latest_timestamp", record_date);
						}
						
						groupBundle.putBundle(groupKey, typeBundle);
						recordsBundle.putBundle(uid.toString(), groupBundle);

					} else {
						Bundle groupBundle = recordsBundle.getBundle(uid
								.toString());
						if (!groupBundle.containsKey(groupKey)) {
							Bundle typeBundle = new Bundle();
							Bundle ownerIdBundle = new Bundle();
							Bundle recBundle2 = new Bundle();

							recBundle2.putBundle("" + rec_id, recBundle);
							ownerIdBundle.putBundle(owner_id.toString(),
									recBundle2);
							typeBundle.putBundle(owner_type, ownerIdBundle);
							
							if (typeBundle.containsKey("latest_timestamp")) {
								if (record_date > typeBundle
										.getLong("latest_timestamp")) {
									typeBundle.putLong("latest_timestamp",
											record_date);
								}
							} else {
								typeBundle.putLong("latest_timestamp",
										record_date);
							}
							
							groupBundle.putBundle(groupKey, typeBundle);
						} else {
							Bundle typeBundle = groupBundle
									.getBundle(groupKey);
							if (record_date > typeBundle.getLong("latest_timestamp")) {
								typeBundle.putLong("latest_timestamp", record_date);
							}
							if (!typeBundle.containsKey(owner_type)) {
								Bundle ownerIdBundle = new Bundle();
								Bundle recBundle2 = new Bundle();

								// The two levels are filled in the order owner_id → rec_id → data,
								// the same nesting as the other branches, even though the local
								// names are swapped.
								ownerIdBundle.putBundle("" + rec_id, recBundle);
								recBundle2.putBundle(owner_id.toString(),
										ownerIdBundle);
								typeBundle.putBundle(owner_type, recBundle2);

							} else {
								Bundle ownerIdBundle = typeBundle
										.getBundle(owner_type);
								if (!ownerIdBundle.containsKey(owner_id
										.toString())) {
									Bundle recBundle2 = new Bundle();
									recBundle2.putBundle(rec_id.toString(),
											recBundle);
									ownerIdBundle.putBundle(owner_id.toString(),
											recBundle2);

								} else {

									// An owner id of -1 is allowed to repeat without a report. In
									// every case the record is added under the existing owner id
									// entry.
									if (owner_id != -1) {
										MTErrorHandler
												.reportError(
														TAG,
														"This particular json object had multiple ownerid (ex. iid) for same ownertype (ex. prs) which is not allowed. For example prs:123 is repeated as is two times. For prs you can only have one 123 for unqiue iid. Owner id="
																+ owner_id
																+ " And response is: "
																+ jsonString);
									}

									ownerIdBundle.getBundle(
											"" + owner_id.toString())
											.putBundle("" + rec_id, recBundle);

								}

							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					MTErrorHandler.reportError("RECORDOBJECTLIST",
							"MetaData response parse error for key " + recKey,
							e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MTErrorHandler.reportError("RECORDOBJECTLIST", "MetaData response parse error", e);
		}

		return metaBundle;
	}

	private static Bundle createDataBundle(Long svr_rec_id, Long owner_id,
			String info_str_long, String info_str_short, Long record_date,
			Short review_status, String page_ids, String doctor,
			String source_type2) {
		Bundle bundle = new Bundle();
		bundle.putString("info_str_long", info_str_long);
		bundle.putString("info_str_short", info_str_short);
		bundle.putLong("record_date", record_date);
		bundle.putShort("review_status", review_status);
		bundle.putString("page_ids", page_ids);
		bundle.putLong("record_id", svr_rec_id);
		bundle.putLong("owner_id", owner_id);
		bundle.putString("doctor", doctor);
		bundle.putString("source_type", source_type2);

		return bundle;
	}

	public class RecordObject {

		private Record dbRecord;
		private Integer num_pages = null;
		private ArrayList<Long> pageIdsArray;
		private ArrayList<String> svrPageIdsArray;

		public RecordObject() {
			this.dbRecord = new Record();
		}

		public RecordObject(Long id, Long uid, String svr_rec_type,
				Long svr_rec_id, Long svr_group_id, Long local_group_id,
				Long record_date, String name, String diagnosis,
				String doctor, String page_ids, String svr_page_ids,
				String raw_response, String digital_record,
				Long meta_download_time, String client_key, Short reivew_status, 
				Short status, Long alive_till_date, Long signoff_time_ms, Long last_modified_time, Boolean no_alerts_on_app, String source_type) {
			super();

			this.dbRecord = new Record(id, uid, svr_rec_type, svr_rec_id,
					svr_group_id, local_group_id, record_date, name, diagnosis,
					doctor, page_ids, raw_response, digital_record,
					meta_download_time, client_key, reivew_status, status, alive_till_date, signoff_time_ms, 
					last_modified_time, no_alerts_on_app, source_type);

			// num_pages counts the local page ids. For a freshly parsed record these are the "0"
			// placeholders, so the count equals the number of server pages.
			this.pageIdsArray = Utils
					.convertPageIdsStringToLongArray(page_ids);
			this.svrPageIdsArray = Utils
					.convertSvrPageIdsStringToLongArray(svr_page_ids);
			this.num_pages = pageIdsArray.size();
		}

		public Integer getNum_pages() {
			return num_pages;

		}

		public Record getDbRecord() {
			return dbRecord;
		}

		public ArrayList<Long> getpageIdsArray() {
			return pageIdsArray;
		}

		public ArrayList<String> getSvrPageIdsArray() {
			return svrPageIdsArray;
		}

		public void setDbRecord(Record dbRecord) {
			this.dbRecord = dbRecord;
		}

		public void setNum_pages(Integer num_pages) {
			this.num_pages = num_pages;
		}

		/**
		 * Setting the local page id list also rewrites the Record's page_ids string, so the two
		 * always stay in step.
		 */
		public void setpageIdsArray(ArrayList<Long> pageIdsArray) {
			this.pageIdsArray = pageIdsArray;
			this.dbRecord.setPage_ids(Utils
					.convertPageIdsLongArrayToString(this.pageIdsArray));
		}

		public void setSvrPageIdsArray(ArrayList<String> svrPageIdsArray) {
			this.svrPageIdsArray = svrPageIdsArray;
		}

	}

	public class RecordImageObject {
		private RecordImage dbRecordImage;

		public RecordImageObject() {
			this.dbRecordImage = new RecordImage();
		}

		public RecordImageObject(Long id, String be_page_id, Long record_id,
				String client_page_path, Short status,
				Long meta_download_time, Long upload_request_time,
				Long page_upload_time, Short type, Boolean page_order_changed,
				Short moved_record_id) {
			super();
			this.dbRecordImage = new RecordImage(id, be_page_id, record_id,
					client_page_path, status, meta_download_time,
					upload_request_time, page_upload_time, type,
					page_order_changed, moved_record_id);
		}

		public RecordImage getDbRecordImage() {
			return dbRecordImage;
		}

		public void setDbRecordImage(RecordImage dbRecordImage) {
			this.dbRecordImage = dbRecordImage;
		}

	}

}
