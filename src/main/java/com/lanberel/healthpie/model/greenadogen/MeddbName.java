/*
 * Plain mutable holder for a name with svr_type and svr_id values, an is_info flag and a tags
 * string. It has no logic, and every field is a wrapper type that may be null.
 */
package com.lanberel.healthpie.model.greenadogen;

public class MeddbName {

    private Long id;
    private String name;
    private String svr_type;
    private Long svr_id;
    private Boolean is_info;
    /**
     * Stored as a single String; nothing here splits it or checks its format.
     */
    private String tags;

    public MeddbName() {
    }

    public MeddbName(Long id) {
        this.id = id;
    }

    /**
     * Copies the six arguments by position into the fields of the same names. The other two
     * constructors leave the remaining fields null.
     */
    public MeddbName(Long id, String name, String svr_type, Long svr_id, Boolean is_info, String tags) {
        this.id = id;
        this.name = name;
        this.svr_type = svr_type;
        this.svr_id = svr_id;
        this.is_info = is_info;
        this.tags = tags;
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

    public String getSvr_type() {
        return svr_type;
    }

    public void setSvr_type(String svr_type) {
        this.svr_type = svr_type;
    }

    public Long getSvr_id() {
        return svr_id;
    }

    public void setSvr_id(Long svr_id) {
        this.svr_id = svr_id;
    }

    public Boolean getIs_info() {
        return is_info;
    }

    public void setIs_info(Boolean is_info) {
        this.is_info = is_info;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

}
