/*
 * Holds one row's five values as a mutable data object: a nullable Long id and four strings, set
 * through the all-argument constructor or the setters and read back through the getters, with no
 * validation or conversion.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "CACHE_ITEMS".
 */
public class CacheItems {

    /**
     * Boxed Long, so the id can stay null until one is assigned; no constructor or setter checks
     * it.
     */
    private Long id;
    private String type;
    private String name;
    private String time;
    private String tags;

    public CacheItems() {
    }

    public CacheItems(Long id, String type, String name, String time, String tags) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.time = time;
        this.tags = tags;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

}
