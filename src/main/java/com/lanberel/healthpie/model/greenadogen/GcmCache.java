/*
 * Plain mutable holder of thirteen nullable boxed fields, with a getter and a setter for each. It
 * does no validation or computation, so every getter returns exactly the last value passed to the
 * constructor or setter.
 */
package com.lanberel.healthpie.model.greenadogen;

public class GcmCache {

    /**
     * Boxed types let null mean "not set" apart from 0 or false, and the no-argument constructor
     * leaves every field null.
     */
    private Long id;
    private Long gid;
    private Integer notif_id;
    private String gcm_type;
    private String cmd;
    private String param_str;
    /**
     * Null, true and false are three distinct states here; a caller that unboxes this to boolean
     * gets a NullPointerException while it is still null.
     */
    private Boolean is_executed;
    /**
     * download_time and expiry_time are plain Long values; nothing here compares them or checks
     * that one comes before the other.
     */
    private Long download_time;
    private Long expiry_time;
    private String image_file_path;
    private Integer image_download_status;
    /**
     * Both counters start as null, not 0, after the no-argument or id-only constructor, so
     * incrementing one needs a null check first; the setters apply no range limits.
     */
    private Integer image_download_failed_count;
    private Integer image_download_trials_count;

    public GcmCache() {
    }

    /**
     * Sets only id, and all other fields stay null.
     */
    public GcmCache(Long id) {
        this.id = id;
    }

    /**
     * Arguments are stored in declaration order without checks, so swapping two arguments of the
     * same type, such as the two Integer counters, still compiles but stores them in each other's
     * fields.
     */
    public GcmCache(Long id, Long gid, Integer notif_id, String gcm_type, String cmd, String param_str, Boolean is_executed, Long download_time, Long expiry_time, String image_file_path, Integer image_download_status, Integer image_download_failed_count, Integer image_download_trials_count) {
        this.id = id;
        this.gid = gid;
        this.notif_id = notif_id;
        this.gcm_type = gcm_type;
        this.cmd = cmd;
        this.param_str = param_str;
        this.is_executed = is_executed;
        this.download_time = download_time;
        this.expiry_time = expiry_time;
        this.image_file_path = image_file_path;
        this.image_download_status = image_download_status;
        this.image_download_failed_count = image_download_failed_count;
        this.image_download_trials_count = image_download_trials_count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getGid() {
        return gid;
    }

    public void setGid(Long gid) {
        this.gid = gid;
    }

    public Integer getNotif_id() {
        return notif_id;
    }

    public void setNotif_id(Integer notif_id) {
        this.notif_id = notif_id;
    }

    public String getGcm_type() {
        return gcm_type;
    }

    public void setGcm_type(String gcm_type) {
        this.gcm_type = gcm_type;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getParam_str() {
        return param_str;
    }

    public void setParam_str(String param_str) {
        this.param_str = param_str;
    }

    public Boolean getIs_executed() {
        return is_executed;
    }

    public void setIs_executed(Boolean is_executed) {
        this.is_executed = is_executed;
    }

    public Long getDownload_time() {
        return download_time;
    }

    public void setDownload_time(Long download_time) {
        this.download_time = download_time;
    }

    public Long getExpiry_time() {
        return expiry_time;
    }

    public void setExpiry_time(Long expiry_time) {
        this.expiry_time = expiry_time;
    }

    public String getImage_file_path() {
        return image_file_path;
    }

    public void setImage_file_path(String image_file_path) {
        this.image_file_path = image_file_path;
    }

    public Integer getImage_download_status() {
        return image_download_status;
    }

    public void setImage_download_status(Integer image_download_status) {
        this.image_download_status = image_download_status;
    }

    public Integer getImage_download_failed_count() {
        return image_download_failed_count;
    }

    public void setImage_download_failed_count(Integer image_download_failed_count) {
        this.image_download_failed_count = image_download_failed_count;
    }

    public Integer getImage_download_trials_count() {
        return image_download_trials_count;
    }

    public void setImage_download_trials_count(Integer image_download_trials_count) {
        this.image_download_trials_count = image_download_trials_count;
    }

}
