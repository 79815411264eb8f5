/*
 * Holds one row of the RECORD_IMAGE table as a mutable object that RecordImageDao fills from a
 * cursor and reads when binding statements. Every field is boxed, so null stands for an SQL NULL
 * column. record_id is a plain Long in an INTEGER column, and the table definition places no
 * foreign-key constraint on it.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "RECORD_IMAGE".
 */
public class RecordImage {

    /**
     * Null until the row is inserted, when RecordImageDao.updateKeyAfterInsert sets it to the new
     * row id.
     */
    private Long id;
    private String svr_page_id;
    private Long record_id;
    private String file_path;
    private Short source;
    private Long picture_taken_time;
    private Long downloaded_time;
    private Long uploaded_time;
    private Short download_status;
    /**
     * Stored as 1 or 0, and read back as true for any nonzero value and as null for NULL.
     */
    private Boolean is_uploaded;
    private Short status;

    public RecordImage() {
    }

    /**
     * Parameter order matches the column order RecordImageDao.readEntity passes, from ordinal 0
     * (id) to 10 (status). Reordering parameters of the same type would load columns into the
     * wrong fields with no compile error.
     */
    public RecordImage(Long id, String svr_page_id, Long record_id, String file_path, Short source, Long picture_taken_time, Long downloaded_time, Long uploaded_time, Short download_status, Boolean is_uploaded, Short status) {
        this.id = id;
        this.svr_page_id = svr_page_id;
        this.record_id = record_id;
        this.file_path = file_path;
        this.source = source;
        this.picture_taken_time = picture_taken_time;
        this.downloaded_time = downloaded_time;
        this.uploaded_time = uploaded_time;
        this.download_status = download_status;
        this.is_uploaded = is_uploaded;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSvr_page_id() {
        return svr_page_id;
    }

    public void setSvr_page_id(String svr_page_id) {
        this.svr_page_id = svr_page_id;
    }

    public Long getRecord_id() {
        return record_id;
    }

    public void setRecord_id(Long record_id) {
        this.record_id = record_id;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Short getSource() {
        return source;
    }

    public void setSource(Short source) {
        this.source = source;
    }

    public Long getPicture_taken_time() {
        return picture_taken_time;
    }

    public void setPicture_taken_time(Long picture_taken_time) {
        this.picture_taken_time = picture_taken_time;
    }

    public Long getDownloaded_time() {
        return downloaded_time;
    }

    public void setDownloaded_time(Long downloaded_time) {
        this.downloaded_time = downloaded_time;
    }

    public Long getUploaded_time() {
        return uploaded_time;
    }

    public void setUploaded_time(Long uploaded_time) {
        this.uploaded_time = uploaded_time;
    }

    public Short getDownload_status() {
        return download_status;
    }

    public void setDownload_status(Short download_status) {
        this.download_status = download_status;
    }

    public Boolean getIs_uploaded() {
        return is_uploaded;
    }

    public void setIs_uploaded(Boolean is_uploaded) {
        this.is_uploaded = is_uploaded;
    }

    public Short getStatus() {
        return status;
    }

    /**
     * Short values are bound as INTEGER and read back with getShort; a null here is written as a
     * NULL column.
     */
    public void setStatus(Short status) {
        this.status = status;
    }

}
