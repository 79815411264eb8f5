/*
 * Key-value preference store kept in the DbPreferences table through the application's DAO
 * session. Each setter writes a row of key, type tag and string value with insertOrReplace, so an
 * earlier row for the key is replaced. Each typed getter reads the first row for the key and
 * converts its string through Utils, returning null when the key is absent.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.DbPreferences;
import com.lanberel.healthpie.model.greenadogen.DbPreferencesDao;

import java.util.List;

public class DbPreferencesDbProxy {

    private static DbPreferencesDao getDbPreferencesDao(){
        // Fetches the DAO from the application's session on every call, so MTAPPLICATION_CONTEXT
        // must already hold the MTApplicationClass instance.
        return ((MTApplicationClass)MTAppLiveSingleton.MTAPPLICATION_CONTEXT).getDaoSession().getDbPreferencesDao();
    }

    public static Long insertOrReplace(DbPreferences dbPreferences){
        return getDbPreferencesDao().insertOrReplace(dbPreferences);
    }

    public static boolean containsKey(String key){
        // Counts matching rows instead of loading them; forCurrentThread gives a query instance
        // usable on the calling thread.
        return getDbPreferencesDao().queryBuilder().where(DbPreferencesDao.Properties.Key.eq(key))
                .buildCount().forCurrentThread().count() > 0;
    }

    public static List<DbPreferences> getDbPreferences(String key){
        return getDbPreferencesDao().queryBuilder()
                .where(DbPreferencesDao.Properties.Key.eq(key))
                .build().forCurrentThread().list();
    }

    public static DbPreferences getDbPreferencesForKey(String key){
        return getDbPreferencesDao().load(key);
    }

    public static void setDbPreferenceBoolean(String key,boolean value){
        // Getters convert by which getter is called, not by the stored type tag.
        insertOrReplace(new DbPreferences(key, "boolean", Utils.getBooleanToString(value)));
    }

    public static void setDbPreferenceInt(String key,int value){
        insertOrReplace(new DbPreferences(key,"integer",""+value));
    }
    public static void setDbPreferenceString(String key,String value){
        insertOrReplace(new DbPreferences(key,"String",value));
    }

    public static void setDbPreferenceLong(String key,long value){
        insertOrReplace(new DbPreferences(key,"long",""+value));
    }

    public static Boolean getDbPreferenceBoolean(String key){
        List<DbPreferences> dbPreferences1 = getDbPreferences(key);
        if(dbPreferences1.size() > 0){
            return Utils.getStringtoBoolean(dbPreferences1.get(0).getValue());
        }else{
            return null;
        }
    }

    /**
     * Falls back to defaultValue both when the key is missing and when the stored value is null.
     */
    public static String getDbPreferenceString(String key, String defaultValue){
        String retValue = getDbPreferenceString(key);
        if(retValue == null)retValue = defaultValue;
        return retValue;
    }

    public static String getDbPreferenceString(String key){
        List<DbPreferences> dbPreferences1 = getDbPreferences(key);
        if(dbPreferences1.size() > 0){
            return dbPreferences1.get(0).getValue();
        }else{
            return null;
        }
    }

    public static Integer getDbPreferenceInt(String key){
        List<DbPreferences> dbPreferences1 = getDbPreferences(key);
        if(dbPreferences1.size() > 0){
            // Conversion is left to Utils.getStringtoInteger, so a key written by another setter,
            // e.g. a boolean, hands that string to it unchanged.
            return Utils.getStringtoInteger(dbPreferences1.get(0).getValue());
        }else{
            return null;
        }
    }

    public static Long getDbPreferenceLong(String key){
        List<DbPreferences> dbPreferences1 = getDbPreferences(key);
        if(dbPreferences1.size() > 0){
            return Utils.getStringToLong(dbPreferences1.get(0).getValue());
        }else{
            return null;
        }
    }

    public static Long getDbPreferencesCount(){
        return getDbPreferencesDao().count();
    }

    public static void clearDbPreferences(){
        getDbPreferencesDao().deleteAll();
    }

    /**
     * Looks the row up by key first, so deleting a missing key returns without calling delete.
     */
    public static void deleteDbPreferencesWithKey(String key){
        DbPreferences dbPreferences = getDbPreferencesForKey(key);
        if(dbPreferences == null)return;
        getDbPreferencesDao().delete(dbPreferences);
    }
}
