/*
 * Holds one EXPANDED_SCHEDULE row as mutable, nullable boxed fields that ExpandedScheduleDao reads
 * and writes; the full constructor's parameter order matches the DAO's column order.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "EXPANDED_SCHEDULE".
 */
public class ExpandedSchedule {

    /**
     * Null until the row is inserted, at which point the DAO's updateKeyAfterInsert sets it from
     * SQLite's row id; while it is null, the DAO's getKey returns null.
     */
    private Long id;
    private Long schedule_item_id;
    private String abs_when;
    private Integer when_time;
    private Integer when_date;
    /**
     * Boxed so that null, stored as SQL NULL, stays distinct from false; the DAO stores true and
     * false as 1 and 0.
     */
    private Boolean missed;
    private Integer notif_intent_id;

    public ExpandedSchedule() {
    }

    /**
     * Sets only the key and leaves every other field null, which the DAO writes as NULL columns.
     */
    public ExpandedSchedule(Long id) {
        this.id = id;
    }

    public ExpandedSchedule(Long id, Long schedule_item_id, String abs_when, Integer when_time, Integer when_date, Boolean missed, Integer notif_intent_id) {
        this.id = id;
        this.schedule_item_id = schedule_item_id;
        this.abs_when = abs_when;
        this.when_time = when_time;
        this.when_date = when_date;
        this.missed = missed;
        this.notif_intent_id = notif_intent_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSchedule_item_id() {
        return schedule_item_id;
    }

    public void setSchedule_item_id(Long schedule_item_id) {
        this.schedule_item_id = schedule_item_id;
    }

    public String getAbs_when() {
        return abs_when;
    }

    public void setAbs_when(String abs_when) {
        this.abs_when = abs_when;
    }

    public Integer getWhen_time() {
        return when_time;
    }

    public void setWhen_time(Integer when_time) {
        this.when_time = when_time;
    }

    public Integer getWhen_date() {
        return when_date;
    }

    public void setWhen_date(Integer when_date) {
        this.when_date = when_date;
    }

    public Boolean getMissed() {
        return missed;
    }

    public void setMissed(Boolean missed) {
        this.missed = missed;
    }

    public Integer getNotif_intent_id() {
        return notif_intent_id;
    }

    public void setNotif_intent_id(Integer notif_intent_id) {
        this.notif_intent_id = notif_intent_id;
    }

}
