/*
 * Static helpers over two SharedPreferences stores. The private file "ispFile" serves containsKey
 * and the mT* methods, and the app's default preferences serve the setting* methods. A key written
 * through one group is never seen by the other. Reads return a fixed default when a key is absent.
 * Writes go through apply(), which updates memory at once, persists in the background and reports
 * no result. A stored value of another type makes a typed getter throw ClassCastException.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;
import java.util.TreeSet;

public class MTKeyValuePreferences
{

    private MTKeyValuePreferences()
    {

    }

    public static boolean containsKey(String key, Context con){
        return getSetting(con).contains(key);
    }

    /**
     * containsKey and every mT* method reach the store through here, so changing the file name
     * here moves all of them together.
     */
    private static SharedPreferences getSetting(Context context){
        return context.getSharedPreferences("ispFile", Context.MODE_PRIVATE);
    }

    /**
     * Per SharedPreferences rules, the contents of the map from getAll must not be modified, so
     * copy this key set before changing it.
     */
    public static Set<String> mTGetAllSharedPreferenceKeys(Context context){
        return getSetting(context).getAll().keySet();
    }

    /**
     * An absent key yields null, so callers can tell a missing key from an empty string.
     */
    public static String mTGetSharedPreferenceString(Context context, String key){
        SharedPreferences sharedPreference = getSetting(context);

        return sharedPreference.getString(key, null);
    }

    /**
     * Absent long and int keys read as 0, which cannot be told apart from a stored 0. An absent
     * boolean reads as false.
     */
    public static Long mTGetSharedPreferenceLong(Context context, String key){
        SharedPreferences sharedPref = getSetting(context);

        return sharedPref.getLong(key, 0);
    }

    public static Integer mTGetSharedPreferenceInt(Context context, String key){
        SharedPreferences sharedPref = getSetting(context);

        return sharedPref.getInt(key, 0);
    }

    public static Boolean mTGetSharedPreferenceBoolean(Context context, String key){
        SharedPreferences sp = getSetting(context);

        return sp.getBoolean(key, false);
    }
    /**
     * Returns null when the key is absent. SharedPreferences forbids modifying the returned set,
     * so copy it before editing.
     */
    public static Set<String> mTGetSharedPreferenceStringSet(Context context, String key){
        SharedPreferences sharedPreference = getSetting(context);

        return sharedPreference.getStringSet(key, null);
    }


    public static void  mTSaveSharedPreferenceString(Context context,String key, String value){
        SharedPreferences sharedPreferences = getSetting(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void mTSaveSharedPreferenceLong(Context context,String key,long value){
        SharedPreferences settings = getSetting(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void mTSaveSharedPreferenceInt(Context context,String key,int value){
        SharedPreferences settings = getSetting(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * A null Boolean throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void mTSaveSharedPreferenceBoolean(Context context, String key, Boolean passed)
    {
        SharedPreferences sp = getSetting(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, passed);
        editor.apply();
    }


    /**
     * Writes just as mTSaveSharedPreferenceString does and replaces any existing value. It returns
     * false only when getSetting yields null.
     */
    public static boolean mTSaveOneTimeSharedPreferenceString(Context context,String key, String value){

        SharedPreferences sharedPreferences = getSetting(context);
        if (sharedPreferences == null)
            return false;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
        return true;
    }

    /**
     * Returns true whatever happens to the write, since apply() reports no failure.
     */
    public static boolean mTSaveSharedPreferenceStringSet(Context context,String key, Set<String> value){
        SharedPreferences sharedPreferences = getSetting(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(key, value);
        editor.apply();
        return true;
    }


    public static void mTRemoveSharedPreference(Context context, String key){
        SharedPreferences settings = getSetting(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    /*
    use certain method to save setting preferences
     */
    public static Boolean settingPreferencesContainsKey(Context context,String key)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        return sp.contains(key);

    }


    /**
     * A missing key returns "", unlike mTGetSharedPreferenceString, which returns null.
     */
    public static String getSettingPreferenceString(Context context,String key){
        String value ="";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.contains(key))
            value = sp.getString(key, "");
        return value;
    }

    public static void saveSettingPreferenceString(Context context,String key,String value)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefsEditor = sp.edit();
        sharedPrefsEditor.putString(key, value);
        sharedPrefsEditor.apply();
    }

    /**
     * A missing key returns 0, the same as a stored 0.
     */
    public static Integer getSettingPreferenceInt(Context context,String key){
        int value = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.contains(key))
            value = sp.getInt(key, 0);
        return value;
    }
    /**
     * A null Integer throws NullPointerException when it is unboxed for putInt.
     */
    public static void saveSettingPreferenceInt(Context context,String key,Integer value)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefsEditor = sp.edit();
        sharedPrefsEditor.putInt(key, value);
        sharedPrefsEditor.apply();
    }


    /**
     * Returns null for a missing key, giving callers three states: true, false or unset. Unboxing
     * the result into a boolean throws when the key is missing.
     */
    public static Boolean getSettingPreferenceBoolean(Context context,String key){
        boolean value ;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(sp.contains(key)){
            value = sp.getBoolean(key, false);
        }else
            return null;

        return value;
    }

    public static void saveSettingPreferenceBoolean(Context context,String key, Boolean value)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefsEditor = sp.edit();
        sharedPrefsEditor.putBoolean(key, value);
        sharedPrefsEditor.apply();
    }

    /**
     * Returns null when the key is absent. When it is present, the TreeSet default is never used
     * and the stored set is returned as SharedPreferences' own instance.
     */
    public static Set<String> getSettingPreferenceStringSet(Context context,String key) {
        Set<String> value = new TreeSet<>();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(sp.contains(key)){
            value = sp.getStringSet(key, new TreeSet<String>());
        }else
            return null;

        return value;
    }

    public static  void saveSettingPreferenceStringSet(Context context, String key, Set<String> value)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefsEditor = sp.edit();
        sharedPrefsEditor.putStringSet(key, value);
        sharedPrefsEditor.apply();
    }


}
