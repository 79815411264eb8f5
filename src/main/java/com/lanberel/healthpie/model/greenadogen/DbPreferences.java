/*
 * Mutable holder for three strings (key, type and value), filled by the constructor or the setters
 * and returned unchanged by the getters; nothing here converts value according to type.
 */
package com.lanberel.healthpie.model.greenadogen;

/**
 * Entity mapped to table "DB_PREFERENCES".
 */
public class DbPreferences {

    private String key;
    private String type;
    private String value;

    public DbPreferences() {
    }

    public DbPreferences(String key, String type, String value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
