/*
 * Stores the user's and dependents' profiles in key-value preferences: one JSON string per uid
 * under "profile_<uid>", plus a string set under "profileUidSet" that lists the known uids.
 * Profiles come from a server response through saveWebJsonResponse, which parses every entry
 * before replacing the stored ones. They can also be created locally with addProfile and edited
 * key by key through saveProfileChanges and saveAsAlreadyVerifiedEmailPhone. Readers load a
 * profile with getProfile and derive names, birth dates and the master uid, which is the one whose
 * relation is "self". saveProfile and addProfile write both the profile entry and the uid set, and
 * most writers synchronize on the class object.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public class MTProfiles {

    /**
     * Keys used inside each stored profile JSON; the server response uses different names (for
     * example "firstname" rather than "fname"), which saveWebJsonResponse maps onto these.
     */
    public static final String FIRSTNAME = "fname";
    public static final String LASTNAME = "lname";
    public static final String EMAIL = "email";

    public static final String UV_EMAIL = "uv_email"; // unverified-email
    public static final String SP_EMAIL = "sp_email";
    public static final String SP_PVT_EMAIL = "sp_pvt_email";
    public static final String MOBILE = "mobile";

    public static final String UV_MOBILE = "uv_mobile"; // unverified-mobile
    public static final String GENDER = "gender";
    public static final String CITY = "city";
    public static final String COUNTRY = "country";
    public static final String DOB_DATE = "dob_date";
    public static final String DOB_MONTH = "dob_month";
    public static final String DOB_YEAR = "dob_year";
    /**
     * Fallback names from getUidToDisplayName when a profile's first and last names are both
     * blank; the master variant goes to the profile whose relation is "self".
     */
    public static final String MASTER_PROFILE_DEFAULT_NAME = "Guest (Master Profile)";
    public static final String OTHER_PROFILE_DEFAULT_NAME = "Guest";
    public static final String RELATION = "relation";


    /**
     * Read once when the class is first initialized, so whatever context the singleton holds at
     * that moment is the one every preference call here uses.
     */
    private static Context appContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
    private static String TAG = "MTUIDOBJECT";

    private MTProfiles() {
    }

    /**
     * Each profile has its own preference key, e.g. uid "42" is stored at "profile_42".
     */
    private static String profileKey(String uid) {
        return "profile_" + uid;
    }


    /**
     * Reverse lookup over MMMtoMM by linear scan, e.g. "03" gives "March"; it needs the exact
     * two-digit form, so "3" or any unknown value returns "".
     */
    public static String getMMtoMMM(String mm) {
        for (String mmm : MMMtoMM.keySet()) {
            if (MMMtoMM.get(mmm).equals(mm))
                return mmm;
        }
        return "";
    }

    /**
     * Double-brace initialization builds an anonymous HashMap subclass mapping full English month
     * names to two-digit numbers; the map is public and mutable, and lookups are case-sensitive.
     */
    public static HashMap<String, String> MMMtoMM = new HashMap<String, String>() {{
        put("January", "01");
        put("February", "02");
        put("March", "03");
        put("April", "04");
        put("May", "05");
        put("June", "06");
        put("July", "07");
        put("August", "08");
        put("September", "09");
        put("October", "10");
        put("November", "11");
        put("December", "12");

    }};


    /**
     * Works in two phases: every uid object is first parsed into a Bundle, and only after the loop
     * are the profiles written through saveProfile. Returns false only when "rsp" is missing or
     * not an object; per-uid failures are reported but the method still returns true.
     */
    public static boolean saveWebJsonResponse(JSONObject response) {
        // Locks the same monitor as the static synchronized methods, so the nested saveProfile
        // calls re-enter it and other synchronized writers wait until the whole replacement is
        // done.
        synchronized (MTProfiles.class) {
            // Expected shape: {"rsp": {<uid>: {"firstname": ..., "lastname": ..., "relation": ..., ...}}}

            JSONObject responseParentChild = null;
            try {
                responseParentChild = response.getJSONObject("rsp");
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "Could not parse web response and save it in sharedpreferences";
                MTErrorHandler.reportError(TAG, msg, e);
                return false;
            }

            Iterator<String> keys = responseParentChild.keys();
            // Declared outside the loop so the catch block can name the entry that failed.
            String uid = "";
            // Cleared by any per-uid failure; it alone decides whether the old profiles are wiped
            // below.
            boolean areAllValuesParsedSuccessfully = true;

            List<Bundle> bundleList = new ArrayList<>();
            while (keys.hasNext()) {
                try {
                    uid = keys.next();
                    JSONObject uid_object = responseParentChild.getJSONObject(uid);
                    String firstName;
                    String lastName;
                    String email;
                    String spEmail ;
                    String spPvtEmail;
                    String unverifiedEmail;
                    String mobile;
                    String unverifiedMobile;
                    String gender;
                    String city;
                    String country;
                    String dobDate;
                    String dobMonth;
                    String dobYear;
                    String relation;

                    // Each absent field becomes "" rather than null, so every value packed into
                    // the Bundle is a string.
                    if (uid_object.has("firstname")) {
                        firstName = uid_object.getString("firstname").trim();
                    } else {
                        firstName = "";
                    }

                    if (uid_object.has("lastname")) {
                        lastName = uid_object.getString("lastname").trim();
                    } else {
                        lastName = "";
                    }

                    if (uid_object.has("email")) {
                        email = uid_object.getString("email").trim();
                    } else {
                        email = "";
                    }

                    if (uid_object.has("sp_email")) {
                        spEmail = uid_object.getString("sp_email").trim();
                    } else {
                        spEmail = "";
                    }

                    if (uid_object.has("sp_pvt_email")) {
                        spPvtEmail= uid_object.getString("sp_pvt_email").trim();
                    } else {
                        spPvtEmail= "";
                    }

                    if (uid_object.has("mobile")) {
                        mobile = uid_object.getString("mobile").trim();
                    } else {
                        mobile = "";
                    }

                    if (uid_object.has("unverified_email")) {
                        unverifiedEmail = uid_object.getString("unverified_email").trim();
                    } else {
                        unverifiedEmail = "";
                    }


                    if (uid_object.has("unverified_mobile")) {
                        unverifiedMobile = uid_object.getString("unverified_mobile").trim();
                    } else {
                        unverifiedMobile = "";
                    }

                    if (uid_object.has("gender")) {
                        gender = uid_object.getString("gender").trim();
                    } else {
                        gender = "";
                    }

                    if (uid_object.has("city")) {
                        city = uid_object.getString("city").trim();
                    } else {
                        city = "";
                    }

                    if (uid_object.has("country")) {
                        country = uid_object.getString("country").trim();
                    } else {
                        country = "";
                    }

                    if (uid_object.has("dobdate")) {
                        dobDate = uid_object.getString("dobdate").trim();
                    } else {
                        dobDate = "";
                    }

                    if (uid_object.has("dobmonth")) {
                        dobMonth = uid_object.getString("dobmonth").trim();
                    } else {
                        dobMonth = "";
                    }

                    if (uid_object.has("dobyear")) {
                        dobYear = uid_object.getString("dobyear").trim();
                    } else {
                        dobYear = "";
                    }

                    // Server months arrive as full English names and are stored as two digits,
                    // e.g. "March" becomes "03"; anything else, including an already numeric "03"
                    // or a lower-case "march", is stored as "".
                    if (MTProfiles.MMMtoMM.containsKey(dobMonth))
                        dobMonth = MTProfiles.MMMtoMM.get(dobMonth);
                    else dobMonth = "";


                    if (uid_object.has("relation")) {
                        relation = uid_object.getString("relation").trim();
                    } else {
                        relation = "";
                    }

                    // The Bundle uses "first_name"/"last_name" keys instead of the
                    // FIRSTNAME/LASTNAME constants; the save loop below reads those same keys, so
                    // the two must change together.
                    Bundle bd = getSaveBundle(uid, firstName, lastName, email,
                            unverifiedEmail,spEmail,spPvtEmail, mobile, unverifiedMobile, gender, city, country, dobDate, dobMonth, dobYear, relation);
                    bundleList.add(bd);

                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = "Could not parse web response for uid:" + uid;
                    MTErrorHandler.reportError(TAG, msg, e);

                    areAllValuesParsedSuccessfully = false;
                }
            }

            // Old profiles are wiped only when every uid parsed; if one failed, existing entries
            // stay and the parsed ones are written over or beside them, so a single bad entry
            // cannot empty the store.
            if (areAllValuesParsedSuccessfully) {
                MTProfiles.removeAllProfiles();
            }


            // Runs after the wipe so the uid set is rebuilt through saveToUidSet; a saveProfile
            // failure is reported inside that call and does not stop the loop.
            for (Bundle b : bundleList) {
                MTProfiles.saveProfile(b.getString("uid"), b.getString("first_name"),
                        b.getString("last_name"), b.getString(MTProfiles.EMAIL),
                        b.getString(MTProfiles.UV_EMAIL),b.getString(MTProfiles.SP_EMAIL),b.getString(MTProfiles.SP_PVT_EMAIL), b.getString(MTProfiles.MOBILE),
                        b.getString(MTProfiles.UV_MOBILE), b.getString(MTProfiles.GENDER),
                        b.getString(MTProfiles.CITY), b.getString(MTProfiles.COUNTRY), b.getString(MTProfiles.DOB_DATE),
                        b.getString(MTProfiles.DOB_MONTH), b.getString(MTProfiles.DOB_YEAR), b.getString(MTProfiles.RELATION));
            }


        }
        return true;
    }

    /**
     * The uid set is read before its key is removed because it is the only list of profile keys to
     * delete; if the set key is absent nothing is removed, and profile keys whose uid is not in
     * the set are left in place.
     */
    public static void removeAllProfiles() {
        Set<String> uids = MTKeyValuePreferences.mTGetSharedPreferenceStringSet(appContext, uidSetKey());
        String uidSetKey = uidSetKey();
        if (MTKeyValuePreferences.containsKey(uidSetKey, appContext)) {
            MTKeyValuePreferences.mTRemoveSharedPreference(appContext, uidSetKey);
            for (String uid : uids) {
                String profileKey = MTProfiles.profileKey(uid);
                MTKeyValuePreferences.mTRemoveSharedPreference(appContext, profileKey);
            }
        }
    }


    /**
     * Packs the parsed fields into a Bundle so that parsing and saving stay separate steps in
     * saveWebJsonResponse.
     */
    private static Bundle getSaveBundle(String uid, String first_name, String last_name, String email, String uv_email,String sp_email, String sp_pvt_email,
                                        String mobile, String uv_mobile, String gender, String city, String country,
                                        String dob_date, String dob_month, String dob_year, String relation) {
        Bundle b = new Bundle();
        b.putString("uid", uid);
        b.putString("first_name", first_name);
        b.putString("last_name", last_name);
        b.putString(MTProfiles.EMAIL, email);
        b.putString(MTProfiles.UV_EMAIL, uv_email);
        b.putString(MTProfiles.SP_EMAIL, sp_email);
        b.putString(MTProfiles.SP_PVT_EMAIL, sp_pvt_email);
        b.putString(MTProfiles.MOBILE, mobile);
        b.putString(MTProfiles.UV_MOBILE, uv_mobile);

        b.putString(MTProfiles.GENDER, gender);
        b.putString(MTProfiles.CITY, city);
        b.putString(MTProfiles.COUNTRY, country);
        b.putString(MTProfiles.DOB_DATE, dob_date);
        b.putString(MTProfiles.DOB_MONTH, dob_month);
        b.putString(MTProfiles.DOB_YEAR, dob_year);
        b.putString(MTProfiles.RELATION, relation);

        return b;
    }

    /**
     * Adds the uid to the stored set and writes the set back only when the uid is new, so repeated
     * saves of one profile cause no extra write; a null uid is ignored.
     */
    private static synchronized void saveToUidSet(String uid) {
        if (uid == null)
            return;
        Set<String> uids = MTKeyValuePreferences.mTGetSharedPreferenceStringSet(appContext, uidSetKey());
        if (uids == null) {
            uids = new HashSet<String>();
        }
        if (uids.contains(uid))
            return;
        uids.add(uid);
        MTKeyValuePreferences.mTSaveSharedPreferenceStringSet(appContext, uidSetKey(), uids);
    }

    /**
     * Creates a local profile from a Bundle keyed by the stored names (FIRSTNAME, GENDER, the DOB
     * keys), forcing relation "Dependent" and blanking the contact, city and country fields.
     * Failures are only printed, not reported, and nothing is returned to signal them.
     */
    public static void addProfile(String uid, Bundle bd) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put(FIRSTNAME, bd.getString(FIRSTNAME));
            jsObj.put(LASTNAME, bd.getString(LASTNAME));

            jsObj.put(EMAIL, "");
            jsObj.put(UV_EMAIL, "");
            jsObj.put(SP_EMAIL, "");
            jsObj.put(SP_PVT_EMAIL, "");

            jsObj.put(MOBILE, "");
            jsObj.put(UV_MOBILE, "");

            jsObj.put(GENDER, bd.getString(GENDER));
            jsObj.put(CITY, "");
            jsObj.put(COUNTRY, "");
            jsObj.put(DOB_DATE, bd.getString(DOB_DATE));
            jsObj.put(DOB_MONTH, bd.getString(DOB_MONTH));
            jsObj.put(DOB_YEAR, bd.getString(DOB_YEAR));

            jsObj.put(RELATION, "Dependent");
            String profile_str = jsObj.toString();
            // The profile is written before the uid joins the set, so by the time a uid is listed
            // its entry is already saved.
            MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, profileKey(uid), profile_str);
            saveToUidSet(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes every field into one JSON string under profileKey(uid), replacing any earlier
     * profile for that uid as a whole, then registers the uid in the set. Returns false and
     * reports the partly built object if building the JSON throws.
     */
    public static synchronized boolean saveProfile(String uid, String first_name, String last_name, String email,
                                                   String uv_email,String sp_email, String sp_pvt_email, String mobile, String uv_mobile,
                                                   String gender, String city, String country, String dob_date,
                                                   String dob_month, String dob_year, String relation) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put(MTProfiles.FIRSTNAME, first_name);
            jsObj.put(MTProfiles.LASTNAME, last_name);
            jsObj.put(MTProfiles.EMAIL, email);
            jsObj.put(MTProfiles.UV_EMAIL, uv_email);
            jsObj.put(MTProfiles.SP_EMAIL, sp_email);
            jsObj.put(MTProfiles.SP_PVT_EMAIL, sp_pvt_email);
            jsObj.put(MTProfiles.MOBILE, mobile);
            jsObj.put(MTProfiles.UV_MOBILE, uv_mobile);

            jsObj.put(MTProfiles.GENDER, gender);
            jsObj.put(MTProfiles.CITY, city);
            jsObj.put(MTProfiles.COUNTRY, country);
            jsObj.put(MTProfiles.DOB_DATE, dob_date);
            jsObj.put(MTProfiles.DOB_MONTH, dob_month);
            jsObj.put(MTProfiles.DOB_YEAR, dob_year);
            jsObj.put(MTProfiles.RELATION, relation);
            String profile_str = jsObj.toString();
            MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, profileKey(uid), profile_str);
            saveToUidSet(uid);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Could not save profile for jsObj: " + jsObj;
            MTErrorHandler.reportError(TAG, msg, e);
            return false;
        }
    }

    /**
     * Merges a Bundle into an existing profile: every key except "uid" is written with its trimmed
     * value, so the Bundle must use the stored key names (e.g. FIRSTNAME, not "first_name"). The
     * uid set is not touched, and a missing profile starts from getProfile's empty object.
     */
    public static synchronized void saveProfileChanges(Bundle bd) {
        String uid = bd.getString("uid");
        JSONObject jsObj = getProfile(uid);
        try {
            for (String key : bd.keySet()) {
                if (key.equals("uid"))
                    continue;
                // An entry that is null or not a String makes getString return null and trim
                // throw; the exception skips the write below, so no partial change is saved.
                jsObj.put(key, bd.getString(key).trim());
            }
            String profile_str = jsObj.toString();
            MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, profileKey(uid), profile_str);
        } catch (Exception e) {
            String msg = "Error in saveprofilechanges function for bundle=" + bd;
            MTErrorHandler.reportError(TAG, msg, e);
            e.printStackTrace();
        }
    }

    /**
     * Promotes unverified values to verified ones, e.g. {"uid":"7","uv_mobile":" 123 "} gives the
     * profile mobile "123" and uv_mobile "". Any other key is reported and left unchanged.
     */
    public static synchronized void saveAsAlreadyVerifiedEmailPhone(Bundle bd) {
        String uid = bd.getString("uid");
        JSONObject jsObj = getProfile(uid);


        try {
            String normal_key;
            for (String key : bd.keySet()) {
                if (key.equals("uid"))
                    continue;
                if (key.equals(MTProfiles.UV_EMAIL))
                    normal_key = "email";
                else if (key.equals(MTProfiles.UV_MOBILE))
                    normal_key = "mobile";
                else {
                    String msg = "This function shd never be called for except" +
                            " UV_EMAIL and UV_MOBILE. But is called for " + key;
                    MTErrorHandler.reportError(TAG, msg);
                    continue;
                }

                // Both fields are set on the same object, which is saved once after the loop.
                jsObj.put(key, "");
                jsObj.put(normal_key, bd.getString(key).trim());
            }
            String profile_str = jsObj.toString();

            MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, profileKey(uid), profile_str);
        } catch (Exception e) {
            String msg = "Error in saveasalreadyverifiedemailphone function for bundle=" + bd;
            MTErrorHandler.reportError(TAG, msg, e);
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a missing or unparseable entry is reported and yields an empty
     * JSONObject, so the callers' getString calls then throw JSONException and fall into their own
     * catch blocks.
     */
    public static JSONObject getProfile(String uid) {
        String profile_str = MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, profileKey(uid));
        if (profile_str == null) {
            String msg = "Trying to access uid " + uid + " which does not exists in settings preference";
            MTErrorHandler.reportError(TAG, msg);
            return new JSONObject();
        }
        try {
            return new JSONObject(profile_str);

        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Unable to parse json from profile_str=" + profile_str;
            MTErrorHandler.reportError(TAG, msg, e);
            return new JSONObject();
        }

    }


    /**
     * Checks the profile entry itself rather than the uid set, so the answer can differ from
     * getAllUids if the two ever diverge.
     */
    public static boolean isValidUid(String uid) {
        return MTKeyValuePreferences.containsKey(profileKey(uid), appContext);
    }

    private static String uidSetKey() {
        return "profileUidSet";
    }


    /**
     * Scans uids in numeric order and returns the first whose relation equals "self" ignoring
     * case; returns "" when there are no uids or none match.
     */
    public static String getMasterProfileUid() {
        String[] uids = getAllUids();
        if (uids == null || uids.length == 0)
            return "";
        else {
            for (String uid : uids) {
                JSONObject profile = getProfile(uid);
                try {
                    String rel = profile.getString(MTProfiles.RELATION);
                    if (rel.equalsIgnoreCase("self"))
                        return uid;

                } catch (Exception e) {
                    // A profile without a relation field ends the whole search with "", even if a
                    // later uid is the master.
                    String msg = "Could not get relation for master uid";
                    MTErrorHandler.reportError(TAG, msg, e);
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * Empty string when no master exists; otherwise the same name getUidToDisplayName gives,
     * including its guest fallback.
     */
    public static String getMasterProfileDisplayName() {
        String uid = getMasterProfileUid();
        if (uid != null && !uid.equals("")) {
            return MTProfiles.getUidToDisplayName(uid);
        }
        return "";
    }

    public static String getUidToDOB(String uid, String format) { // format is the output date pattern
        if (uid == null)
            return "";
        JSONObject profile = getProfile(uid);

        try {
            String dobDate = profile.getString(MTProfiles.DOB_DATE);
            String dobMonth = profile.getString(MTProfiles.DOB_MONTH);
            String dobYear = profile.getString(MTProfiles.DOB_YEAR);
            // Any blank part means there is no usable birth date; a missing key instead throws and
            // is reported below.
            if (dobDate == null || dobDate.equals("") || dobMonth == null ||
                    dobMonth.equals("") || dobYear == null || dobYear.equals(""))

                return "";
            // Joins the stored parts as day/month/year, e.g. "15", "03", "1990" becomes
            // "15/03/1990"; the string is checked against "dd/MM/yyyy" before it is converted to
            // the caller's pattern, and an invalid date or empty conversion yields "".
            String dobString = dobDate+"/"+dobMonth+"/"+dobYear;
            if (Utils.isValidDateString(dobString, "dd/MM/yyyy")) {
                String dob = Utils.convertDateTimeFormat(dobString, "dd/MM/yyyy", format);
                if(dob == null || dob.equals(""))
                    return "";
                return dob;
            }
            return "";
        } catch (Exception e) {
            String msg = "Could not get date of birth for uid=" + uid;
            MTErrorHandler.reportError(TAG, msg, e);
            return "";
        }

    }


    /**
     * Capitalizes the first and last names and joins them with one space. When both names are
     * blank, the result is whitespace only and becomes a guest name. The guest check calls
     * getMasterProfileUid, which reads every profile, so listing names costs a full scan for each
     * blank-named profile.
     */
    public static String getUidToDisplayName(String uid) {
        if (uid == null)
            return "";
        JSONObject profile = getProfile(uid);
        try {
            String fname = profile.getString(MTProfiles.FIRSTNAME);
            String lname = profile.getString(MTProfiles.LASTNAME);
            String displayName = Utils.capitalize(fname.trim()) + " " + Utils.capitalize(lname.trim());
            // e.g. first "" and last "" give " ", which matches the whitespace-only pattern.
            if (displayName == null || displayName.matches("^\\s*$")) {
                if (MTProfiles.getMasterProfileUid().equals(uid))
                    displayName = MASTER_PROFILE_DEFAULT_NAME;
                else displayName = OTHER_PROFILE_DEFAULT_NAME;
            }
            return displayName;
        } catch (Exception e) {
            String msg = "Could not get displayname for uid=" + uid;
            MTErrorHandler.reportError(TAG, msg, e);
            return "";
        }

    }

    /**
     * Same lookup as the display name but for the first name only; a blank one becomes "Guest"
     * whether or not the uid is the master.
     */
    public static String getUidToFirstName(String uid) {
        if (uid == null)
            return "";
        JSONObject profile = getProfile(uid);
        try {
            String fname = profile.getString(MTProfiles.FIRSTNAME);

            if (fname == null || fname.matches("^\\s*$")) {
                if (MTProfiles.getMasterProfileUid().equals(uid))
                    fname = "Guest";
                else fname = "Guest";
            } else {
                fname = Utils.capitalize(fname.trim());
            }
            return fname;

        } catch (Exception e) {
            String msg = "Could not get firstname for uid=" + uid;
            MTErrorHandler.reportError(TAG, msg, e);
            return "";
        }

    }

    /**
     * Returns stored uids sorted numerically rather than as text, e.g. {"12","3"} gives
     * ["3","12"]. The strings are rebuilt from the parsed numbers, so uids that parse to the same
     * number appear once and the array can be shorter than getProfilesCount.
     */
    public static String[] getAllUids() {
        Set<String> uids = MTKeyValuePreferences.mTGetSharedPreferenceStringSet(appContext, uidSetKey());
        if (uids == null || uids.size() == 0) {
            return new String[0];
        }
        Set<Long> uids_long = new TreeSet<Long>();
        for (String uid : uids) {
            uids_long.add(Utils.getStringToLong(uid));
        }
        TreeSet<Long> ts = new TreeSet<Long>(uids_long);
        String[] arr = new String[ts.size()];
        int i = 0;
        for (Long uidLong : ts) {
            arr[i] = "" + uidLong;
            i++;
        }
        return arr;
    }

    /**
     * Counts the raw stored set, without the numeric de-duplication that getAllUids applies.
     */
    public static Integer getProfilesCount() {
        Set<String> uids = MTKeyValuePreferences.mTGetSharedPreferenceStringSet(appContext, uidSetKey());
        if (uids == null || uids.size() == 0) {
            return 0;
        }
        return uids.size();
    }

    /**
     * Names line up index by index with getAllUids, so a caller can map a chosen position back to
     * its uid.
     */
    public static String[] getAllUidDisplayNames() {
        String[] uids = getAllUids();
        String[] arr = new String[uids.length];
        int i = 0;
        for (String uid : uids) {
            arr[i] = MTProfiles.getUidToDisplayName(uid);
            i++;
        }
        return arr;
    }


    /**
     * Returns every uid except the master one, in numeric order. The array is sized as one fewer
     * than all uids when a master is found, and as all uids otherwise.
     */
    public static String[] getAllDependentUids() {
        // With fewer than two uids the result is empty, even when the single uid is not the
        // master.
        String[] uids = getAllUids();
        if (uids.length <= 1)
            return new String[0];
        String masterUid = getMasterProfileUid();
        String[] arr = new String[masterUid.equals("") ? uids.length : uids.length - 1];
        int i = 0;
        for (String uid : uids) {
            // masterUid comes from the same getAllUids list, so at most one entry is skipped and
            // the array fills exactly in both sizing cases.
            if (uid.equalsIgnoreCase(masterUid))
                continue;
            arr[i] = uid;
            i++;
        }
        return arr;
    }


    /**
     * Names line up index by index with getAllDependentUids.
     */
    public static String[] getAllDependentUidDisplayNames() {
        String[] uids = getAllDependentUids();
        String[] arr = new String[uids.length];
        int i = 0;
        for (String uid : uids) {
            arr[i] = MTProfiles.getUidToDisplayName(uid);
            i++;
        }
        return arr;
    }

    /**
     * Reverses getUidToDisplayName by comparing each stored uid's computed name ignoring case.
     * Returns null for a null name, a missing uid set or no match. When several profiles share a
     * name, such as two blank ones both shown as "Guest", whichever uid the set yields first is
     * returned.
     */
    public static String getUidFromDisplayName(String displayName) {
        if (displayName == null)
            return null;

        // Iterates the raw set rather than getAllUids, so the order among equal names is not
        // numeric.
        Set<String> uids = MTKeyValuePreferences.mTGetSharedPreferenceStringSet(appContext, uidSetKey());
        if (uids == null)
            return null;
        for (String uid : uids) {
            String display_name = MTProfiles.getUidToDisplayName(uid);
            if (display_name.equalsIgnoreCase(displayName))
                return uid;
        }

        return null;
    }
}
