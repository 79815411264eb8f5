/*
 * Plain holder for one row of the VITAL_CHART_META table; VitalChartMetaDao fills it from a
 * cursor, writes it back, and sets its id after an insert.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "VITAL_CHART_META".
 */
public class VitalChartMeta {

    /**
     * Null until the row is inserted, when VitalChartMetaDao.updateKeyAfterInsert stores the new
     * SQLite row id here.
     */
    private Long id;
    private String name;
    private String display_name;
    private String default_unit;
    private String alias;
    private String unit_options;
    private String description;
    /**
     * Every field uses a boxed type so that a SQL NULL column can be held as null; the DAO binds
     * nothing for a null field and reads NULL back as null.
     */
    private Long sticky_group;
    /**
     * Stored in a REAL column but held as a Float, so the DAO narrows the double from SQLite to
     * float on each read.
     */
    private Float order;
    private String misc_settings;

    public VitalChartMeta() {
    }

    /**
     * Arguments follow the column order (0 to 9) that VitalChartMetaDao.readEntity reads, so
     * adding a field means changing both in step.
     */
    public VitalChartMeta(Long id, String name, String display_name, String default_unit, String alias, String unit_options, String description, Long sticky_group, Float order, String misc_settings) {
        this.id = id;
        this.name = name;
        this.display_name = display_name;
        this.default_unit = default_unit;
        this.alias = alias;
        this.unit_options = unit_options;
        this.description = description;
        this.sticky_group = sticky_group;
        this.order = order;
        this.misc_settings = misc_settings;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getDefault_unit() {
        return default_unit;
    }

    public void setDefault_unit(String default_unit) {
        this.default_unit = default_unit;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getUnit_options() {
        return unit_options;
    }

    public void setUnit_options(String unit_options) {
        this.unit_options = unit_options;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getSticky_group() {
        return sticky_group;
    }

    public void setSticky_group(Long sticky_group) {
        this.sticky_group = sticky_group;
    }

    public Float getOrder() {
        return order;
    }

    public void setOrder(Float order) {
        this.order = order;
    }

    public String getMisc_settings() {
        return misc_settings;
    }

    public void setMisc_settings(String misc_settings) {
        this.misc_settings = misc_settings;
    }

}
