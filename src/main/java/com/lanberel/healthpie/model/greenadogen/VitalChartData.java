/*
 * Holds one row of the VITAL_CHART_DATA table as a mutable bean with nullable fields that
 * VitalChartDataDao binds from and reads into. A null field is stored as SQL NULL and read back as
 * null.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "VITAL_CHART_DATA".
 */
public class VitalChartData {

    private Long id;
    private String svr_vital_id;
    private String uid;
    private Long datetime;
    /**
     * Stored in a REAL column and read back with getFloat, so it stays in float precision.
     */
    private Float value;

    public VitalChartData() {
    }

    public VitalChartData(Long id, String svr_vital_id, String uid, Long datetime, Float value) {
        this.id = id;
        this.svr_vital_id = svr_vital_id;
        this.uid = uid;
        this.datetime = datetime;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSvr_vital_id() {
        return svr_vital_id;
    }

    public void setSvr_vital_id(String svr_vital_id) {
        this.svr_vital_id = svr_vital_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Long getDatetime() {
        return datetime;
    }

    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

}
