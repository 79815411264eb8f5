/*
 * Holds one row of the RECORD table as a plain mutable object. RecordDao builds it through the
 * full constructor when reading a cursor, fills it through the setters when refreshing, and reads
 * it through the getters when binding an insert or update. Every field is a boxed type, so null
 * stands for an SQL NULL column in both directions. The no-argument constructor leaves all fields
 * null; RecordDao writes those as NULL columns and, for id, lets SQLite choose the key.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "RECORD".
 */
public class Record {

    /**
     * Primary key, stored in column _id. It is null until the row is inserted, when
     * RecordDao.updateKeyAfterInsert stores the new row id here.
     */
    private Long id;
    private Long uid;
    private String svr_rec_type;
    private Long svr_rec_id;
    private Long svr_group_id;
    private Long local_group_id;
    private Long record_date;
    private String name;
    private String diagnosis;
    private String doctor;
    /**
     * Kept as one TEXT value; the DAO stores and returns it whole and never splits or parses it.
     */
    private String page_ids;
    private String raw_response;
    private String digital_record;
    /**
     * This field, record_date, alive_till, signoff_time and last_modified_time are plain Long
     * values in INTEGER columns; nothing in the shown code converts or checks them.
     */
    private Long meta_download_time;
    private String client_key;
    /**
     * review_status and status are Short values stored in INTEGER columns and read back with
     * Cursor.getShort, so any value written from this type comes back unchanged.
     */
    private Short review_status;
    private Short status;
    private Long alive_till;
    private Long signoff_time;
    private Long last_modified_time;
    /**
     * Stored as 1 or 0. On reading, any nonzero column value becomes true, and a NULL column stays
     * null rather than false.
     */
    private Boolean no_alerts_on_app;
    private String source_type;

    /**
     * Leaves every field null; the in-place RecordDao.readEntity or the setters must fill it.
     */
    public Record() {
    }

    /**
     * Parameter order must match the column order RecordDao.readEntity passes, from ordinal 0 (id)
     * to 21 (source_type). Swapping two parameters of the same type would still compile but would
     * load columns into the wrong fields.
     */
    public Record(Long id, Long uid, String svr_rec_type, Long svr_rec_id, Long svr_group_id, Long local_group_id, Long record_date, String name, String diagnosis, String doctor, String page_ids, String raw_response, String digital_record, Long meta_download_time, String client_key, Short review_status, Short status, Long alive_till, Long signoff_time, Long last_modified_time, Boolean no_alerts_on_app, String source_type) {
        this.id = id;
        this.uid = uid;
        this.svr_rec_type = svr_rec_type;
        this.svr_rec_id = svr_rec_id;
        this.svr_group_id = svr_group_id;
        this.local_group_id = local_group_id;
        this.record_date = record_date;
        this.name = name;
        this.diagnosis = diagnosis;
        this.doctor = doctor;
        this.page_ids = page_ids;
        this.raw_response = raw_response;
        this.digital_record = digital_record;
        this.meta_download_time = meta_download_time;
        this.client_key = client_key;
        this.review_status = review_status;
        this.status = status;
        this.alive_till = alive_till;
        this.signoff_time = signoff_time;
        this.last_modified_time = last_modified_time;
        this.no_alerts_on_app = no_alerts_on_app;
        this.source_type = source_type;
    }

    public Long getId() {
        return id;
    }

    /**
     * RecordDao.updateKeyAfterInsert also calls this after an insert, so any id set here is then
     * replaced with the row id the insert returned.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getSvr_rec_type() {
        return svr_rec_type;
    }

    public void setSvr_rec_type(String svr_rec_type) {
        this.svr_rec_type = svr_rec_type;
    }

    public Long getSvr_rec_id() {
        return svr_rec_id;
    }

    public void setSvr_rec_id(Long svr_rec_id) {
        this.svr_rec_id = svr_rec_id;
    }

    public Long getSvr_group_id() {
        return svr_group_id;
    }

    public void setSvr_group_id(Long svr_group_id) {
        this.svr_group_id = svr_group_id;
    }

    public Long getLocal_group_id() {
        return local_group_id;
    }

    public void setLocal_group_id(Long local_group_id) {
        this.local_group_id = local_group_id;
    }

    public Long getRecord_date() {
        return record_date;
    }

    public void setRecord_date(Long record_date) {
        this.record_date = record_date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getPage_ids() {
        return page_ids;
    }

    public void setPage_ids(String page_ids) {
        this.page_ids = page_ids;
    }

    public String getRaw_response() {
        return raw_response;
    }

    public void setRaw_response(String raw_response) {
        this.raw_response = raw_response;
    }

    public String getDigital_record() {
        return digital_record;
    }

    public void setDigital_record(String digital_record) {
        this.digital_record = digital_record;
    }

    public Long getMeta_download_time() {
        return meta_download_time;
    }

    public void setMeta_download_time(Long meta_download_time) {
        this.meta_download_time = meta_download_time;
    }

    public String getClient_key() {
        return client_key;
    }

    public void setClient_key(String client_key) {
        this.client_key = client_key;
    }

    public Short getReview_status() {
        return review_status;
    }

    public void setReview_status(Short review_status) {
        this.review_status = review_status;
    }

    public Short getStatus() {
        return status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    public Long getAlive_till() {
        return alive_till;
    }

    public void setAlive_till(Long alive_till) {
        this.alive_till = alive_till;
    }

    public Long getSignoff_time() {
        return signoff_time;
    }

    public void setSignoff_time(Long signoff_time) {
        this.signoff_time = signoff_time;
    }

    public Long getLast_modified_time() {
        return last_modified_time;
    }

    public void setLast_modified_time(Long last_modified_time) {
        this.last_modified_time = last_modified_time;
    }

    /**
     * Returns null when the column was NULL, so callers that unbox it without a check get a
     * NullPointerException.
     */
    public Boolean getNo_alerts_on_app() {
        return no_alerts_on_app;
    }

    public void setNo_alerts_on_app(Boolean no_alerts_on_app) {
        this.no_alerts_on_app = no_alerts_on_app;
    }

    public String getSource_type() {
        return source_type;
    }

    /**
     * Setting null makes the next bindValues leave SOURCE_TYPE unbound, so that column is written
     * as NULL.
     */
    public void setSource_type(String source_type) {
        this.source_type = source_type;
    }

}
