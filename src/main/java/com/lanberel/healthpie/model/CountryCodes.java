/*
 * Builds lookup tables between English country names, country codes and ISD codes. Names and codes
 * come from the available locales; ISD codes come from the CountryISDCodes string array resource,
 * whose entries are joined to names through the code-to-name map, so that map must be filled
 * first.
 */
package com.lanberel.healthpie.model;

import android.content.Context;

import com.lanberel.healthpie.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class CountryCodes {
    private HashMap<String, String> countryCodeToName;
    private HashMap<String,Integer> countryNameToISDCode;
    private HashMap<Integer, String> iSDCodeToCountryName;
    private HashMap<String, String> countryNametoCountryCode;
    private ArrayList<String> mCountries;

    public CountryCodes(Context context){
        countryCodeToName = new HashMap<>();
        countryNameToISDCode = new HashMap<>();
        iSDCodeToCountryName = new HashMap<>();
        countryNametoCountryCode = new HashMap<>();
        mCountries = new ArrayList<String>();

        for ( Locale locale : Locale.getAvailableLocales()) {
            String name = locale.getDisplayCountry( Locale.ENGLISH ); //always english
            String countryCode = locale.getCountry();
            // Locales without a country give an empty name and are skipped; a name already added
            // is skipped too, so the first locale seen for a country decides its code.
            if (name.trim().length() > 0 && !mCountries.contains(name) ) {
                countryCodeToName.put(countryCode, name);
                countryNametoCountryCode.put(name, countryCode);
                mCountries.add( name );
            }
        }
        // Sorted so getCountryNameList returns names alphabetically.
        Collections.sort(mCountries);

        String[] isdCodes = context.getResources().getStringArray(R.array.CountryISDCodes);
        String[] fields;
        for(int i=0; i<isdCodes.length; i++){
            // Each entry splits as number,countryCode, e.g. "91,IN" maps the English name for IN
            // to 91 and back; a code with no known name stores a null key or value.
            fields = isdCodes[i].split(",");
            countryNameToISDCode.put(countryCodeToName.get(fields[1]), Integer.valueOf(fields[0]));
            iSDCodeToCountryName.put(Integer.valueOf(fields[0]), countryCodeToName.get(fields[1]));
        }
    }

    public String getCodeToCountryName(String code){
        if(countryCodeToName.containsKey(code)){
            return countryCodeToName.get(code);
        }else{
            return null;
        }
    }

    public String getCountryNametoCountryCode(String countryName){
        if(countryNametoCountryCode.containsKey(countryName)){
            return countryNametoCountryCode.get(countryName);
        }else{
            return null;
        }
    }

    public Integer getCountryNameToISDCode(String countryName){
        if(countryNameToISDCode.containsKey(countryName)){
            return countryNameToISDCode.get(countryName);
        }else{
            // A missing name is reported with its country code, and 0 is returned instead of null.
            MTErrorHandler.reportError("MTCOUNTRYCODES", "isdCode not found for countrycode="+ countryNametoCountryCode.get(countryName));
            return 0;
        }
    }

    public String getISDCodeToCountryName(Integer isdCode){
        if(iSDCodeToCountryName.containsKey(isdCode)){
            return iSDCodeToCountryName.get(isdCode);
        } else{
            return null;
        }
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter later results.
     */
    public ArrayList<String> getCountryNameList(){
        return mCountries;
    }
}
