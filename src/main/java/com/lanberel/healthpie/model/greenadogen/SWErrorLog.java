/*
 * Holds one row of the SWERROR_LOG table as a mutable bean. SWErrorLogDao fills it from a cursor
 * and reads it back when binding a statement. Every field is a nullable wrapper, so a null field
 * is written as SQL NULL and a NULL column comes back as null.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "SWERROR_LOG".
 */
public class SWErrorLog {

    /**
     * Null until the entity is inserted. The DAO then stores the row id that SQLite assigned.
     */
    private Long id;
    private String tag;
    private String time;
    private String msg;
    /**
     * Kept in an INTEGER column as 1 or 0. Null is distinct from false.
     */
    private Boolean is_synced;
    private String sync_status;

    public SWErrorLog() {
    }

    /**
     * Parameter order is the column order that SWErrorLogDao.readEntity passes in, so the two must
     * change together.
     */
    public SWErrorLog(Long id, String tag, String time, String msg, Boolean is_synced, String sync_status) {
        this.id = id;
        this.tag = tag;
        this.time = time;
        this.msg = msg;
        this.is_synced = is_synced;
        this.sync_status = sync_status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Boolean getIs_synced() {
        return is_synced;
    }

    public void setIs_synced(Boolean is_synced) {
        this.is_synced = is_synced;
    }

    public String getSync_status() {
        return sync_status;
    }

    public void setSync_status(String sync_status) {
        this.sync_status = sync_status;
    }

}
