/*
 * Holds one row of the INFO_NNEWS table as a plain mutable object that InfoNNewsDao creates and
 * fills. readEntity passes values to the full constructor in column order, or uses the setters to
 * refill an existing instance, and bindValues reads the getters when writing. Every field is a
 * wrapper type, so a NULL column stays null rather than becoming 0 or false.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "INFO_NNEWS".
 */
public class InfoNNews {

    /**
     * Null until the row is inserted; the DAO then stores the generated row id here.
     */
    private Long id;
    private Long svr_info_id;
    private String svr_info_type;
    /**
     * Kept as text exactly as stored; nothing here parses or checks its format.
     */
    private String article_created_time;
    private String title;
    private String author;
    private String reviewed_by;
    private String brief_desc;
    private String full_text;
    /**
     * Null means the column was NULL, which is distinct from false; unboxing it straight into a
     * boolean would throw a NullPointerException.
     */
    private Boolean is_favorite;
    private Boolean is_liked;
    private Long likes;
    private Long favorites;
    private Long views;

    /**
     * Leaves every field null.
     */
    public InfoNNews() {
    }

    /**
     * Sets only the key, leaving all other fields null.
     */
    public InfoNNews(Long id) {
        this.id = id;
    }

    /**
     * The argument order must match the column order in InfoNNewsDao.readEntity, which passes
     * values by position. Swapping two parameters of the same type, such as likes and views, would
     * compile but silently mix up the data.
     */
    public InfoNNews(Long id, Long svr_info_id, String svr_info_type, String article_created_time, String title, String author, String reviewed_by, String brief_desc, String full_text, Boolean is_favorite, Boolean is_liked, Long likes, Long favorites, Long views) {
        this.id = id;
        this.svr_info_id = svr_info_id;
        this.svr_info_type = svr_info_type;
        this.article_created_time = article_created_time;
        this.title = title;
        this.author = author;
        this.reviewed_by = reviewed_by;
        this.brief_desc = brief_desc;
        this.full_text = full_text;
        this.is_favorite = is_favorite;
        this.is_liked = is_liked;
        this.likes = likes;
        this.favorites = favorites;
        this.views = views;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSvr_info_id() {
        return svr_info_id;
    }

    public void setSvr_info_id(Long svr_info_id) {
        this.svr_info_id = svr_info_id;
    }

    public String getSvr_info_type() {
        return svr_info_type;
    }

    public void setSvr_info_type(String svr_info_type) {
        this.svr_info_type = svr_info_type;
    }

    public String getArticle_created_time() {
        return article_created_time;
    }

    public void setArticle_created_time(String article_created_time) {
        this.article_created_time = article_created_time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getReviewed_by() {
        return reviewed_by;
    }

    public void setReviewed_by(String reviewed_by) {
        this.reviewed_by = reviewed_by;
    }

    public String getBrief_desc() {
        return brief_desc;
    }

    public void setBrief_desc(String brief_desc) {
        this.brief_desc = brief_desc;
    }

    public String getFull_text() {
        return full_text;
    }

    public void setFull_text(String full_text) {
        this.full_text = full_text;
    }

    public Boolean getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(Boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public Boolean getIs_liked() {
        return is_liked;
    }

    public void setIs_liked(Boolean is_liked) {
        this.is_liked = is_liked;
    }

    public Long getLikes() {
        return likes;
    }

    public void setLikes(Long likes) {
        this.likes = likes;
    }

    public Long getFavorites() {
        return favorites;
    }

    public void setFavorites(Long favorites) {
        this.favorites = favorites;
    }

    public Long getViews() {
        return views;
    }

    public void setViews(Long views) {
        this.views = views;
    }

}
