/*
 * Holds one schedule entry as a plain mutable object with a getter and setter per field and no
 * logic of its own. It is the entity class that the session registers with EmrScheduleDao. All
 * seventeen fields use wrapper types, so any of them can be null, for example when a column holds
 * no value.
 */
package com.lanberel.healthpie.model.greenadogen;

public class EmrSchedule {

    private Long id;
    private Long svr_id;
    private Long uid;
    private String type;
    private String name;
    private String due_desc;
    /**
     * Dates are kept as Long values with no unit or conversion applied in this class, and the
     * getters and setters pass them through unchanged.
     */
    private Long due_date;
    private Long advised_date;
    private Long done_date;
    /**
     * These are three separate reminder slots; nothing here orders them or requires earlier ones
     * to be set.
     */
    private Long rem_date1;
    private Long rem_date2;
    private Long rem_date3;
    /**
     * Integer rather than int, so an unset value is null rather than 0.
     */
    private Integer instance;
    private String consultby_doc;
    private String details;
    private Boolean is_custom;
    private Boolean is_taken;

    /**
     * Leaves every field null until the setters fill them in.
     */
    public EmrSchedule() {
    }

    /**
     * Sets only id and leaves the other sixteen fields null.
     */
    public EmrSchedule(Long id) {
        this.id = id;
    }

    /**
     * Takes every field in declaration order and stores each argument as given, with no copying or
     * checks, so nulls pass straight through.
     */
    public EmrSchedule(Long id, Long svr_id, Long uid, String type, String name, String due_desc, Long due_date, Long advised_date, Long done_date, Long rem_date1, Long rem_date2, Long rem_date3, Integer instance, String consultby_doc, String details, Boolean is_custom, Boolean is_taken) {
        this.id = id;
        this.svr_id = svr_id;
        this.uid = uid;
        this.type = type;
        this.name = name;
        this.due_desc = due_desc;
        this.due_date = due_date;
        this.advised_date = advised_date;
        this.done_date = done_date;
        this.rem_date1 = rem_date1;
        this.rem_date2 = rem_date2;
        this.rem_date3 = rem_date3;
        this.instance = instance;
        this.consultby_doc = consultby_doc;
        this.details = details;
        this.is_custom = is_custom;
        this.is_taken = is_taken;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSvr_id() {
        return svr_id;
    }

    public void setSvr_id(Long svr_id) {
        this.svr_id = svr_id;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDue_desc() {
        return due_desc;
    }

    public void setDue_desc(String due_desc) {
        this.due_desc = due_desc;
    }

    public Long getDue_date() {
        return due_date;
    }

    public void setDue_date(Long due_date) {
        this.due_date = due_date;
    }

    public Long getAdvised_date() {
        return advised_date;
    }

    public void setAdvised_date(Long advised_date) {
        this.advised_date = advised_date;
    }

    public Long getDone_date() {
        return done_date;
    }

    public void setDone_date(Long done_date) {
        this.done_date = done_date;
    }

    public Long getRem_date1() {
        return rem_date1;
    }

    public void setRem_date1(Long rem_date1) {
        this.rem_date1 = rem_date1;
    }

    public Long getRem_date2() {
        return rem_date2;
    }

    public void setRem_date2(Long rem_date2) {
        this.rem_date2 = rem_date2;
    }

    public Long getRem_date3() {
        return rem_date3;
    }

    public void setRem_date3(Long rem_date3) {
        this.rem_date3 = rem_date3;
    }

    public Integer getInstance() {
        return instance;
    }

    public void setInstance(Integer instance) {
        this.instance = instance;
    }

    public String getConsultby_doc() {
        return consultby_doc;
    }

    public void setConsultby_doc(String consultby_doc) {
        this.consultby_doc = consultby_doc;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Returns a Boolean that may be null. Unboxing it into a boolean, as in if (e.getIs_custom()),
     * throws NullPointerException when no value was set.
     */
    public Boolean getIs_custom() {
        return is_custom;
    }

    public void setIs_custom(Boolean is_custom) {
        this.is_custom = is_custom;
    }

    public Boolean getIs_taken() {
        return is_taken;
    }

    public void setIs_taken(Boolean is_taken) {
        this.is_taken = is_taken;
    }

}
