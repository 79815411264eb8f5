/*
 * Holds one row of the SCHEDULE_ITEM table as a mutable bean with nineteen nullable fields that
 * ScheduleItemDao binds from and reads into. Nothing here checks or converts values.
 * Numeric-looking data such as quantity and duration_amount stays text, while record_id and the
 * two time fields are Long and no_alerts is a Boolean, matching the column types the DAO creates.
 * A null field is stored as SQL NULL, and a NULL column comes back as null.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "SCHEDULE_ITEM".
 */
public class ScheduleItem {

    /**
     * Null until the entity is inserted, when the DAO writes in the row id SQLite assigned. A
     * non-null value is bound as the row's _id.
     */
    private Long id;
    /**
     * The DAO declares no foreign key for this column, so it is a plain INTEGER value.
     */
    private Long record_id;
    private String schedule_name;
    private String schedule_type;
    private String med_type;
    private String item_code;
    /**
     * Kept as text, so no numeric check happens when storing or loading it.
     */
    private String quantity;
    private String food_condition;
    private String note;
    /**
     * Saved as INTEGER 1 or 0. On read, any nonzero value becomes true.
     */
    private Boolean no_alerts;
    private String when_desc;
    private String duration_desc;
    private String freq;
    private String duration_amount;
    private String duration_unit;
    /**
     * Both Long times go to INTEGER columns unchanged. This code fixes no unit for them.
     */
    private Long signoff_time;
    private Long last_modified_time;
    /**
     * Both dates are TEXT columns, so queries compare them as strings, not as dates.
     */
    private String start_date;
    private String date;

    public ScheduleItem() {
    }

    /**
     * Parameter order equals the column order 0 to 18 that ScheduleItemDao.readEntity passes, so
     * any reordering here needs the same change there. Many neighbouring parameters are String, so
     * a swap still compiles but puts data in the wrong field.
     */
    public ScheduleItem(Long id, Long record_id, String schedule_name, String schedule_type, String med_type, String item_code, String quantity, String food_condition, String note, Boolean no_alerts, String when_desc, String duration_desc, String freq, String duration_amount, String duration_unit, Long signoff_time, Long last_modified_time, String start_date, String date) {
        this.id = id;
        this.record_id = record_id;
        this.schedule_name = schedule_name;
        this.schedule_type = schedule_type;
        this.med_type = med_type;
        this.item_code = item_code;
        this.quantity = quantity;
        this.food_condition = food_condition;
        this.note = note;
        this.no_alerts = no_alerts;
        this.when_desc = when_desc;
        this.duration_desc = duration_desc;
        this.freq = freq;
        this.duration_amount = duration_amount;
        this.duration_unit = duration_unit;
        this.signoff_time = signoff_time;
        this.last_modified_time = last_modified_time;
        this.start_date = start_date;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRecord_id() {
        return record_id;
    }

    public void setRecord_id(Long record_id) {
        this.record_id = record_id;
    }

    public String getSchedule_name() {
        return schedule_name;
    }

    public void setSchedule_name(String schedule_name) {
        this.schedule_name = schedule_name;
    }

    public String getSchedule_type() {
        return schedule_type;
    }

    public void setSchedule_type(String schedule_type) {
        this.schedule_type = schedule_type;
    }

    public String getMed_type() {
        return med_type;
    }

    public void setMed_type(String med_type) {
        this.med_type = med_type;
    }

    public String getItem_code() {
        return item_code;
    }

    public void setItem_code(String item_code) {
        this.item_code = item_code;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getFood_condition() {
        return food_condition;
    }

    public void setFood_condition(String food_condition) {
        this.food_condition = food_condition;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Boolean getNo_alerts() {
        return no_alerts;
    }

    public void setNo_alerts(Boolean no_alerts) {
        this.no_alerts = no_alerts;
    }

    public String getWhen_desc() {
        return when_desc;
    }

    public void setWhen_desc(String when_desc) {
        this.when_desc = when_desc;
    }

    public String getDuration_desc() {
        return duration_desc;
    }

    public void setDuration_desc(String duration_desc) {
        this.duration_desc = duration_desc;
    }

    public String getFreq() {
        return freq;
    }

    public void setFreq(String freq) {
        this.freq = freq;
    }

    public String getDuration_amount() {
        return duration_amount;
    }

    public void setDuration_amount(String duration_amount) {
        this.duration_amount = duration_amount;
    }

    public String getDuration_unit() {
        return duration_unit;
    }

    public void setDuration_unit(String duration_unit) {
        this.duration_unit = duration_unit;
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

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
