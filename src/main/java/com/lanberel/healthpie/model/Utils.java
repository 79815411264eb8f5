/*
 * Static helpers used across the app: number parsers, date parsing and arithmetic, sign-in
 * navigation, background work, notifications and exact alarms, analytics hits, and small view,
 * image, location and link utilities. The number parsers and the shared parseDate return null
 * instead of throwing, and the date helpers build on parseDate. Navigation saves the screen to
 * reopen in MTSettings, and moveToLoginScreen reads it back after sign-in. The only mutable shared
 * state is the download-notification page counter, which recordDownloadNotif increments after each
 * post. Several helpers read the application context held in MTAppLiveSingleton, so that context
 * must be set before they run.
 */
package com.lanberel.healthpie.model;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.GetInfoDialogFragment;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.loginRegistration.ConsentB2BRecordsActivity;
import com.lanberel.healthpie.loginRegistration.InitializeActivity;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.loginRegistration.OverviewSlidesActivity;
import com.lanberel.healthpie.loginRegistration.SplashScreenActivity;
import com.lanberel.healthpie.records.RecordsBwrActivity;
import com.lanberel.healthpie.scheduler.NotificationReceiver;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static helpers shared by the whole app: parsing, dates, navigation, background jobs,
 * notifications, analytics and small view utilities.
 */
public class Utils {

    /**
     * Tag for the log line in checkForGcmUpdateInWebResponse and for the MTErrorHandler reports
     * sent from this class.
     */
    private static final String TAG = "MTUTILS";

    /**
     * A fixed 24 hours (24 * 60 * 60 * 1000). diffTwoDateTimesInDays divides by it, so days are
     * counted by elapsed time, not by calendar dates.
     */
    public static final long oneDayIntervalInMillis = 86400000L;
    /**
     * Seven fixed days, 604800000 ms.
     */
    public static final long oneWeekIntervalInMillis = 7 * oneDayIntervalInMillis;

    /** Pages counted in the "record pages downloaded" notification; reset when it is opened. */
    public static int RECORD_DOWNLOAD_NOTIF_TEXT_COUNT = 1;
    /**
     * The forWhat value that makes getActionBarProfileNamesAdapter add the leading "all" entry;
     * any other value leaves that entry out.
     */
    public static final int FOR_RECORDS = 1;

    /**
     * Used as the notification id, as the channel id (as a string) and as the PendingIntent
     * request code, so each call of recordDownloadNotif replaces the one notification instead of
     * adding another.
     */
    private static final int RECORD_DOWNLOAD_NOTIF_ID = 2147482646;
    /**
     * Broadcast action that showInfoDialogAfterTimeInMillis passes to LocalBroadcastMessageIS.
     */
    private static final String PROMPT_DIALOG_BROADCAST = "com.lanberel.healthpie.broadcast.promptdialog";
    /**
     * getDisplayFormatDate tries these patterns in this order with strict parsing. The first
     * pattern that consumes the whole string wins, so a value with a time part never matches a
     * date-only pattern.
     */
    private static final String[] DISPLAY_DATE_INPUT_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd", "dd/MM/yyyy"};

    // Names of the path parameters of an in-app ad link (component/command); null skips a position.
    private static final HashMap<String, String[]> IAD_PARAM_NAMES = new HashMap<String, String[]>() {{
        // The first parameter after the command is skipped; the second and third carry the server
        // record type and the uid under RecordsBwrActivity's extra names.
        put("records/addrec", new String[]{null, RecordsBwrActivity.ACTION_ADD_REC_SVR_TYPE, RecordsBwrActivity.ACTION_FOR_UID});
        // The only parameter is skipped, so viewrec always ends up with empty data and its view
        // command is blanked.
        put("records/viewrec", new String[]{null});
        // Both parameters are kept, so a link that fills type and id opens that schedule entry.
        put("scheduler/viewsch", new String[]{"type", "id"});
        put("scheduler/addsch", new String[]{"uid"});
        put("vital_charts/aentry", new String[]{"uid", "gvid"});
        put("vital_charts/gchart", new String[]{"uid", "gvid"});
        put("profile/viewpro", new String[]{"uid"});
    }};

    /**
     * Private constructor: the class is used only through its static members.
     */
    private Utils() {
    }

    /**
     * Lifecycle stages a fragment can report, listed in lifecycle order from INIT to DETACH.
     */
    public enum FragmentStatus {INIT, ATTACH, CREATE, CREATEVIEW, START, RESUME, PAUSE, STOP, DESTROYVIEW, DESTROY, DETACH}

    /** Spinner adapter whose label at position i belongs to ids[i]. */
    public static class NavAdapterDataWithId {
        /**
         * Must stay index-aligned with ids; getActionBarProfileNamesAdapter fills both lists in
         * the same order.
         */
        public ArrayAdapter<String> adapter;
        /**
         * Parallel to the adapter labels: "0" is the "all" entry, "-1" the "add profile" entry,
         * and the rest are profile uids.
         */
        public String[] ids;
    }

    // ---------------------------------------------------------------- parsing

    public static Long getStringToLong(String s) {
        // trim() throws on null, and the catch turns that, like any NumberFormatException, into
        // null. So " 42 " gives 42, while "4.2" or "" gives null.
        try {
            return Long.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same rules as getStringToLong. A value outside the int range, such as "3000000000", gives
     * null.
     */
    public static Integer getStringtoInteger(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts whatever Float.valueOf accepts: "1e3" gives 1000.0, and "NaN" gives NaN rather than
     * null.
     */
    public static Float getStringToFloat(String s) {
        try {
            return Float.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Range -32768 to 32767; "40000" gives null.
     */
    public static Short getStringToShort(String s) {
        try {
            return Short.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** "1"/"true" give TRUE, "0"/"false" give FALSE, anything else null. */
    public static Boolean getStringtoBoolean(String s) {
        if (s == null) return null;
        String v = s.trim();
        // Only these exact words, after trimming. "yes" or "2" give null, which callers can tell
        // apart from FALSE.
        if (v.equals("1") || v.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (v.equals("0") || v.equalsIgnoreCase("false")) return Boolean.FALSE;
        return null;
    }

    public static String getBooleanToString(Boolean b) {
        // Null maps to "0", the same as FALSE, so a round trip through getStringtoBoolean turns
        // null into FALSE.
        return (b != null && b) ? "1" : "0";
    }

    // ---------------------------------------------------------------- dates

    private static Date parseDate(String value, String javaFormat, boolean strict) {
        // The shared parser behind every string-to-date helper here. It gives null for a null
        // value or pattern, an invalid pattern, or text that does not parse.
        if (value == null || javaFormat == null) return null;
        try {
            String v = value.trim();
            // A new formatter on every call, since SimpleDateFormat keeps parse state between
            // uses; it uses the default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(javaFormat);
            // Strict mode turns off lenient rollover, so a month of 13 is rejected instead of
            // becoming January of the next year.
            sdf.setLenient(!strict);
            // parse(String, ParsePosition) does not throw on failure; it returns null and leaves
            // the index where parsing stopped.
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(v, pos);
            // In strict mode any text left after the pattern also fails. Lenient callers accept a
            // matching prefix followed by extra text.
            if (d == null || (strict && pos.getIndex() != v.length())) return null;
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDateFromTimeStampInMillis(Long millis, String javaFormat) {
        if (millis == null) return null;
        // Formats in the default locale, so month names follow the device language;
        // getEnglishDateFromTimeStampInMillis fixes them to English.
        return new SimpleDateFormat(javaFormat).format(new Date(millis));
    }

    public static String getEnglishDateFromTimeStampInMillis(Long millis, String javaFormat) {
        if (millis == null) return null;
        return new SimpleDateFormat(javaFormat, Locale.ENGLISH).format(new Date(millis));
    }

    public static Long getTimeInMillisFromDateTime(String dateTime, String javaFormat) {
        // Lenient: a matching prefix is enough, and out-of-range fields roll over into the next
        // unit.
        Date d = parseDate(dateTime, javaFormat, false);
        return d == null ? null : d.getTime();
    }

    /** Null when the value does not parse in fromFormat. */
    public static String convertDateTimeFormat(String value, String fromFormat, String toFormat) {
        Date d = parseDate(value, fromFormat, false);
        return d == null ? null : new SimpleDateFormat(toFormat).format(d);
    }

    public static boolean isValidDateString(String s, String javaFormat) {
        // Strict, unlike the other helpers: the whole string must match and every field must be in
        // range.
        return parseDate(s, javaFormat, true) != null;
    }

    /** Positive if d1 is after d2, 0 if equal, negative if before; null if either does not parse. */
    public static Integer compareDates(String d1, String format1, String d2, String format2) {
        Date a = parseDate(d1, format1, false);
        Date b = parseDate(d2, format2, false);
        if (a == null || b == null) return null;
        return a.compareTo(b);
    }

    public static long diffTwoDateTimesInDays(String d1, String format1, String d2, String format2) {
        Date a = parseDate(d1, format1, false);
        Date b = parseDate(d2, format2, false);
        // If either date does not parse, the result is 0.
        if (a == null || b == null) return 0;
        // Integer division truncates toward zero: 36 hours gives 1, and -36 hours gives -1.
        return (a.getTime() - b.getTime()) / oneDayIntervalInMillis;
    }

    public static String addTimeFromDateTime(String date, String javaFormat, Long millis) {
        Date d = parseDate(date, javaFormat, false);
        if (d == null || millis == null) return null;
        // The result is formatted in the input pattern, so a date-only pattern drops the time of
        // day. For example, adding 36 hours to a date-only value gives the next day.
        return new SimpleDateFormat(javaFormat).format(new Date(d.getTime() + millis));
    }

    /** A negative value moves the date forward. */
    public static String subtractTimeFromDateTime(String date, String javaFormat, Long millis) {
        return millis == null ? null : addTimeFromDateTime(date, javaFormat, -millis);
    }

    public static String getCurrentTime(String javaFormat) {
        return new SimpleDateFormat(javaFormat).format(new Date());
    }

    /** Date in display form "dd MMM, yyyy"; an unknown input format is returned unchanged. */
    public static String getDisplayFormatDate(String date) {
        for (String fmt : DISPLAY_DATE_INPUT_FORMATS) {
            Date d = parseDate(date, fmt, true);
            // The display form uses the default locale for the month name.
            if (d != null) return new SimpleDateFormat("dd MMM, yyyy").format(d);
        }
        // Input that matches no pattern, including null, comes back unchanged.
        return date;
    }

    /** 930 gives "09:30". */
    public static String convertIntTimeToString(Integer hhmm) {
        if (hhmm == null) return "";
        // Splits a decimal hhmm: 1745 / 100 = 17 and 1745 % 100 = 45 give "17:45". No range check
        // is made, so 2560 gives "25:60".
        return String.format(Locale.ENGLISH, "%02d:%02d", hhmm / 100, hhmm % 100);
    }

    /** Next Saturday 10:00 that is still ahead. */
    public static Long getNextWeekendMorningTime() {
        Calendar cal = Calendar.getInstance();
        // Starts today at 10:00:00.000 and steps one day at a time; the loop adds at most seven
        // days.
        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A Saturday whose 10:00 has already passed is skipped, so on a Saturday at 11:00 the
        // result is the following Saturday.
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY || cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }

    /** True between the breakfast and sleeping times of the routine settings; null if unreadable. */
    public static Boolean isUserUpTime() {
        // Times are compared as hhmm integers: the current "0930" becomes 930.
        Integer now = getStringtoInteger(getCurrentTime("HHmm"));
        // Settings are stored as "HH:mm", so removing the colon gives the same hhmm integer form,
        // e.g. "07:30" gives 730.
        Integer up = getStringtoInteger(MTSettings.getBreakFastTime().replace(":", ""));
        Integer sleep = getStringtoInteger(MTSettings.getSleepingTime().replace(":", ""));
        if (now == null || up == null || sleep == null) return null;
        // Window within one day: up 700 and sleep 2300 give true from 700 through 2259.
        if (up <= sleep) return now >= up && now < sleep;
        // Window past midnight: up 900 and sleep 100 give true from 900 to 2359 and from 0 to 59.
        return now >= up || now < sleep;
    }

    // ---------------------------------------------------------------- arrays and maps

    public static int arrayContainsElement(String[] a, String e) {
        if (a == null) return -1;
        for (int i = 0; i < a.length; i++) {
            // Null-aware equality, so a null element matches a null e; the index of the first
            // match is returned.
            if (a[i] == null ? e == null : a[i].equals(e)) return i;
        }
        return -1;
    }

    public static int arrayContainsElement(int[] a, int e) {
        if (a == null) return -1;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == e) return i;
        }
        return -1;
    }

    /**
     * Shared by the two typed wrappers below. Values must be non-null, since compareTo is called
     * on them.
     */
    private static <K, V extends Comparable<V>> List<K> sortKeysByValue(Map<K, V> map, final boolean ascending) {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                int c = a.getValue().compareTo(b.getValue());
                // Negating the comparison reverses the order. Collections.sort is stable, so equal
                // values keep the map's iteration order.
                return ascending ? c : -c;
            }
        });
        List<K> keys = new ArrayList<K>();
        for (Map.Entry<K, V> entry : entries) keys.add(entry.getKey());
        return keys;
    }

    /** Keys ordered by value; ascending false gives the largest value first. */
    public static List<String> sortMapKeysByValue(Map<String, Long> map, boolean ascending) {
        return sortKeysByValue(map, ascending);
    }

    public static List<Long> sortChartMapKeysByValue(Map<Long, Float> map, boolean ascending) {
        return sortKeysByValue(map, ascending);
    }

    /**
     * Every key mapped to value, in the map's iteration order; an empty list when none match.
     */
    public static List<String> getHashMapKeysByValue(Map<String, String> map, String value) {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() == null ? value == null : entry.getValue().equals(value)) keys.add(entry.getKey());
        }
        return keys;
    }

    /** Reduces several values to one: 1 sum, 2 average, 3 maximum, 4 minimum, otherwise the last value. */
    public static Float getArrayOperation(ArrayList<Float> values, Integer operation) {
        // One pass gathers all the results. max starts at -Float.MAX_VALUE, not Float.MIN_VALUE
        // (the smallest positive float), so all-negative lists still give the right maximum.
        float sum = 0f, max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
        for (Float v : values) {
            sum += v;
            max = Math.max(max, v);
            min = Math.min(min, v);
        }
        // A null or unknown code falls to the default branch. For [2, 4, 9], codes 1 to 4 give 15,
        // 5, 9 and 2, and any other code gives 9.
        switch (operation == null ? 0 : operation) {
            case 1:
                return sum;
            case 2:
                return sum / values.size();
            case 3:
                return max;
            case 4:
                return min;
            default:
                return values.get(values.size() - 1);
        }
    }

    // ---------------------------------------------------------------- records

    /** Parses Record.page_ids ("12 13 14"; commas are accepted too). */
    public static ArrayList<Long> convertPageIdsStringToLongArray(String pageIds) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Tokens that do not parse as a long are dropped, so "12 x 14" gives [12, 14].
        for (String token : convertSvrPageIdsStringToLongArray(pageIds)) {
            Long id = getStringToLong(token);
            if (id != null) ids.add(id);
        }
        return ids;
    }

    public static String convertPageIdsLongArrayToString(List<Long> pageIds) {
        // Joins with single spaces, the inverse of convertPageIdsStringToLongArray: [12, 13] gives
        // "12 13", and an empty list gives "".
        return TextUtils.join(" ", pageIds);
    }

    /** Splits the server "pages" field (whitespace and/or comma separated) into page ids. */
    public static ArrayList<String> convertSvrPageIdsStringToLongArray(String pages) {
        ArrayList<String> ids = new ArrayList<String>();
        if (pages == null) return ids;
        // A leading separator makes split return an empty first token, which the check below
        // drops: " 5, 6" gives ["5", "6"].
        for (String token : pages.split("[,\\s]+")) {
            if (!token.equals("")) ids.add(token);
        }
        return ids;
    }

    public static String createUniqueRecordImageKey(String ownerType, Long ownerId, Long recordId, Long recordImageId) {
        // Parts are joined by "_": ("u", 3, 7, 2) gives "u_3_7_2". A null part appears as "null"
        // through string concatenation.
        return ownerType + "_" + ownerId + "_" + recordId + "_" + recordImageId;
    }

    public static String getRecordInfoText(Long recordDateMillis, Integer totalPages, Integer pageNum, String name) {
        // Name and date are separated by two spaces. The page counter is added only for records
        // with more than one page, e.g. page 2 of 3 ends the text with "  (2/3)".
        String text = (name == null || name.equals("") ? "" : name + "  ") + getDateFromTimeStampInMillis(recordDateMillis, "dd MMM, yyyy");
        if (totalPages != null && totalPages > 1) text = text + "  (" + pageNum + "/" + totalPages + ")";
        return text;
    }

    public static String getRecordInfoTextShort(String name) {
        if (name == null) return "";
        // Names longer than 15 characters are cut to 13 and followed by "..", so a 16-character
        // name becomes 15 characters.
        return name.length() > 15 ? name.substring(0, 13) + ".." : name;
    }

    /** Posts or updates the "record pages downloaded" notification, then counts one more page. */
    public static void recordDownloadNotif(Context ctx) {
        Intent openIntent = new Intent(ctx, RecordsBwrActivity.class);
        openIntent.putExtra(MTGcm.ACTION_STRING, RecordsBwrActivity.ACTION_RECORD_DOWNLOADED_NOTIF);
        String title = ctx.getString(R.string.app_name);
        // The channel id equals the notification id string; createNotifChannel registers the
        // channel before notify on API 26 and up.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, String.valueOf(RECORD_DOWNLOAD_NOTIF_ID));
        b.setSmallIcon(R.drawable.ic_square_logo_no_bg);
        b.setContentTitle(title);
        // Shows the counter before this call's increment, so the first post reads 1 and each later
        // update reads one more.
        b.setContentText(RECORD_DOWNLOAD_NOTIF_TEXT_COUNT + " record page(s) downloaded");
        // Updates posted under the same id do not sound or vibrate again.
        b.setOnlyAlertOnce(true);
        b.setAutoCancel(true);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and refreshes its
        // extras.
        b.setContentIntent(PendingIntent.getActivity(ctx, RECORD_DOWNLOAD_NOTIF_ID, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotifChannel(nm, String.valueOf(RECORD_DOWNLOAD_NOTIF_ID), title).notify(RECORD_DOWNLOAD_NOTIF_ID, b.build());
        // Incremented after posting. It is static process state, so it starts again at 1 in a new
        // process.
        RECORD_DOWNLOAD_NOTIF_TEXT_COUNT++;
    }

    /**
     * Profile names for the action-bar list, then an "add profile" entry. For records the list
     * starts with an "all" entry whose id "0" means every owner.
     */
    public static NavAdapterDataWithId getActionBarProfileNamesAdapter(ActionBar ab, int forWhat) {
        // The action bar's themed context makes the spinner rows inflate with its theme.
        Context ctx = ab.getThemedContext();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> ids = new ArrayList<String>();
        if (forWhat == FOR_RECORDS) {
            names.add(ctx.getString(R.string.record_all_name));
            ids.add("0");
        }
        // The two profile arrays must come in the same order; labels and ids are added in step so
        // that adapter index i maps to ids[i].
        names.addAll(Arrays.asList(MTProfiles.getAllUidDisplayNames()));
        ids.addAll(Arrays.asList(MTProfiles.getAllUids()));
        names.add(ctx.getString(R.string.add_new_profile));
        // The "add profile" entry is always last, with id "-1".
        ids.add("-1");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, android.R.id.text1, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        NavAdapterDataWithId data = new NavAdapterDataWithId();
        data.adapter = adapter;
        data.ids = ids.toArray(new String[ids.size()]);
        return data;
    }

    // ---------------------------------------------------------------- dialogs and views

    public static void showInfoDialog(int titleRes, int msgRes, String tag, Activity act) {
        showInfoDialog(act.getString(titleRes), act.getString(msgRes), tag, act);
    }

    public static void showInfoDialog(String title, String msg, String tag, Activity act) {
        GetInfoDialogFragment infoDialog = new GetInfoDialogFragment();
        // A null title becomes an empty string; msg is passed as given.
        infoDialog.setTitleNMessage(title == null ? "" : title, msg);
        // commit() runs asynchronously and throws if the activity has already saved its state, so
        // call this while the activity is active.
        act.getFragmentManager().beginTransaction().add(infoDialog, tag).commit();
    }

    public static ProgressDialog showProgressDialog(Activity act, String title, int msgRes) {
        return showProgressDialog(act, title, act.getString(msgRes));
    }

    public static ProgressDialog showProgressDialog(Activity act, String title, String msg) {
        // Indeterminate spinner; with this overload the dialog cannot be cancelled by the user.
        return ProgressDialog.show(act, title, msg, true);
    }

    /** Replaces the content of an MTDialogFragment dialog with a status message. */
    public static void mtDialogSetSuccessContent(Dialog dialog, String msg) {
        // A view missing from the dialog is skipped, so a dialog without these ids is left
        // unchanged.
        TextView statusTV = (TextView) dialog.findViewById(R.id.mt_dialog_status_text);
        if (statusTV != null) {
            statusTV.setVisibility(View.VISIBLE);
            statusTV.setText(msg);
        }
        View content = dialog.findViewById(R.id.lanberel_dialog_content_layout);
        if (content != null) content.setVisibility(View.GONE);
    }

    public static void startDatePickerOnEditText(String initDate, String javaFormat, Activity act, EditText et, String title) {
        startDatePickerOnEditText(initDate, javaFormat, act, et, title, null, null);
    }

    /** A tap on the EditText opens a date picker; minDate/maxDate (in javaFormat) bound it when given. */
    public static void startDatePickerOnEditText(final String initDate, final String javaFormat, final Activity act, final EditText et,
                                                 final String title, final String minDate, final String maxDate) {
        // Not focusable, so a tap never brings up the keyboard and the text changes only through
        // the picker.
        et.setFocusable(false);
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the date already in the field, else on initDate, else on
                // today.
                Long shown = getTimeInMillisFromDateTime(et.getText().toString(), javaFormat);
                if (shown == null) shown = getTimeInMillisFromDateTime(initDate, javaFormat);
                if (shown != null) cal.setTimeInMillis(shown);
                DatePickerDialog dpd = new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        // Keeps the current time of day from Calendar.getInstance(); the chosen
                        // pattern decides whether it shows.
                        picked.set(year, month, dayOfMonth);
                        et.setText(getDateFromTimeStampInMillis(picked.getTimeInMillis(), javaFormat));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // Bounds are parsed each time the picker opens; a null or unparsable bound is left
                // unset.
                Long min = getTimeInMillisFromDateTime(minDate, javaFormat);
                Long max = getTimeInMillisFromDateTime(maxDate, javaFormat);
                if (min != null) dpd.getDatePicker().setMinDate(min);
                if (max != null) dpd.getDatePicker().setMaxDate(max);
                if (title != null) dpd.setTitle(title);
                dpd.show();
            }
        });
    }

    /** Suggests names of the given server type from the local name list as the user types. */
    public static void setUpMeddbNameAutocomplete(Activity act, AutoCompleteTextView tv, final String svrType, int threshold) {
        // Starts with a null cursor; the filter below supplies a new cursor for each typed
        // constraint.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(act, android.R.layout.simple_dropdown_item_1line, null,
                new String[]{"NAME"}, new int[]{android.R.id.text1}, 0);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint is queried as an empty string and is passed with svrType to
                // MeddbNameDbProxy.
                return MeddbNameDbProxy.getMeddbNameCursor(constraint == null ? "" : constraint.toString(), svrType);
            }
        });
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // The NAME column fills the text field when a suggestion is picked. The cursor
                // must have this column, or getColumnIndexOrThrow throws.
                return cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
            }
        });
        tv.setAdapter(adapter);
        // Suggestions appear only after threshold characters have been typed.
        tv.setThreshold(threshold);
    }

    public static int dpToPx(Context ctx, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 5 (4.5
        // rounds up).
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** Drops drawable callbacks and child views so a destroyed screen can be collected. */
    public static void unbindDrawables(View view) {
        if (view == null) return;
        // Clearing the callback removes the drawable's reference back to its view.
        if (view.getBackground() != null) view.getBackground().setCallback(null);
        // AdapterView children are left alone, because AdapterView throws on removeAllViews.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) unbindDrawables(vg.getChildAt(i));
            // Runs after the recursive pass, so each child is visited while it is still attached.
            vg.removeAllViews();
        }
    }

    public static void removeView(View view) {
        // A view without a ViewGroup parent, or a null view, is left as is.
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    private static void setViewVisibility(Activity act, int id, int visibility) {
        View v = act.findViewById(id);
        // Ids missing from this activity's layout are skipped.
        if (v != null) v.setVisibility(visibility);
    }

    /** MTNavDrawerActivity layout: shows the content frame, hides the error page and centre progress. */
    public static void turnOnContentFrame(Activity act) {
        setViewVisibility(act, R.id.mt_content_frame, View.VISIBLE);
        setViewVisibility(act, R.id.mt_error_page_container, View.GONE);
        setViewVisibility(act, R.id.mt_center_indeterministic_progressbar_quick, View.GONE);
    }

    /** MTNavDrawerActivity layout: shows only the centre progress while content reloads. */
    public static void turnOnCommonCenterQuickBarOnly(Activity act) {
        setViewVisibility(act, R.id.mt_content_frame, View.GONE);
        setViewVisibility(act, R.id.mt_error_page_container, View.GONE);
        setViewVisibility(act, R.id.mt_center_indeterministic_progressbar_quick, View.VISIBLE);
    }

    public static boolean isActivityAlive(Activity act) {
        // isDestroyed needs API 17 or later.
        return act != null && !act.isFinishing() && !act.isDestroyed();
    }

    public static String getCurrentActivityName(Activity act) {
        return act.getClass().getSimpleName();
    }

    /** Upper-cases the first letter only. */
    public static String capitalize(String s) {
        if (s == null || s.equals("")) return s;
        // Only the first character changes, using the default locale: "aBC" gives "ABC", and " x"
        // stays " x".
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /** Stored food condition to its display label ("" when unknown). */
    public static String getFoodCondDisplay(String storedFoodCond) {
        // Display labels and stored values are parallel string arrays: the index of the stored
        // value picks the label.
        Context ctx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        String[] display = ctx.getResources().getStringArray(R.array.food_cond_display);
        int i = arrayContainsElement(ctx.getResources().getStringArray(R.array.food_cond_values), storedFoodCond);
        // The length check covers a display array shorter than the values array.
        return (i >= 0 && i < display.length) ? display[i] : "";
    }

    public static String convertCountToGEZDisplayCount(long count) {
        // Negative counts are shown as "0".
        return String.valueOf(count < 0 ? 0 : count);
    }

    /** e.g. "Female, 34 yrs, 05 Mar, 1990"; parts that are not set are left out. */
    public static String createAgeDOBGenderTVString(Context ctx, String gender, String dd, String mm, String yyyy) {
        ArrayList<String> parts = new ArrayList<String>();
        if (gender != null && !gender.equals("")) parts.add(capitalize(gender));
        String age = getUserAge(ctx, dd, mm, yyyy);
        if (!age.equals("")) parts.add(age + " yrs");
        // A null part appears as "null" in this string and fails strict validation, so the date is
        // left out.
        String dob = dd + "/" + mm + "/" + yyyy;
        if (isValidDateString(dob, "dd/MM/yyyy")) parts.add(convertDateTimeFormat(dob, "dd/MM/yyyy", "dd MMM, yyyy"));
        // With no gender, age or valid date, the date-of-birth label followed by " ?" is shown.
        if (parts.isEmpty()) return ctx.getString(R.string.date_of_birth) + " ?";
        return TextUtils.join(", ", parts);
    }

    /** Age in whole years; day and month refine it when present. "" without a valid year. */
    public static String getUserAge(Context ctx, String dd, String mm, String yyyy) {
        Integer year = getStringtoInteger(yyyy);
        if (year == null || year <= 0) return "";
        Calendar now = Calendar.getInstance();
        // Starts from the year difference, then takes one off if this year's birthday has not come
        // yet.
        int age = now.get(Calendar.YEAR) - year;
        Integer month = getStringtoInteger(mm);
        Integer day = getStringtoInteger(dd);
        // Month and day are compared as one number: 5 March is 305, so on 1 March (301) a person
        // born on 5 March is still one year younger.
        if (month != null && day != null
                && (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < month * 100 + day) {
            age--;
        }
        // A birth year in the future gives a negative age, which is shown as "".
        return age < 0 ? "" : String.valueOf(age);
    }

    /** {first name, rest of the name}; never null, always two entries. */
    public static String[] splitUidDisplayName(String fullName) {
        String name = fullName == null ? "" : fullName.trim();
        // Splits at the first space only: "A B C" gives {"A", "B C"}.
        int i = name.indexOf(' ');
        if (i < 0) return new String[]{name, ""};
        // The trim drops extra spaces after the first one, so "A  B" gives {"A", "B"}.
        return new String[]{name.substring(0, i), name.substring(i + 1).trim()};
    }

    public static boolean isEmailValid(String email) {
        // Matches Patterns.EMAIL_ADDRESS against the trimmed value; null gives false.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Video id from a YouTube link or a bare id; null when none is found. */
    public static String extractYoutubeVideoId(String url) {
        if (url == null) return null;
        String u = url.trim();
        // A bare 11-character id made of letters, digits, "_" and "-" is returned as is.
        if (u.matches("[A-Za-z0-9_-]{11}")) return u;
        // Looks for the 11-character id after one of the URL forms in the pattern; the first match
        // wins.
        Matcher m = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/|/v/|/shorts/)([A-Za-z0-9_-]{11})").matcher(u);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- navigation

    /** A screen that needs sign-in is shown only to a user registered on this phone. */
    public static boolean isShowActivity(String activityNameInView) {
        // Screens that need no login are always shown.
        return !MTNavDrawerActivity.isActivityNeedsLogin(activityNameInView) || MTSettings.isUserAlreadyRegisteredOnThisPhone();
    }

    /** Remembers the screen to open after sign-in and goes to the splash screen. */
    public static void showSplashScreenOnActivityViewNotAllowed(Activity act, String activityName, String actionCmd, String dataForAction) {
        // Saved so that moveToLoginScreen can reopen this screen after sign-in.
        MTSettings.saveActivityOpenOnLoginParams(activityName, actionCmd, dataForAction);
        // Uses the application context, so the toast outlives the finishing activity.
        Toast.makeText(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, R.string.need_login_first, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(act, SplashScreenActivity.class);
        // CLEAR_TOP brings back an existing splash screen in the task and drops the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.startActivity(intent);
        // Finishing the caller keeps the blocked screen off the back stack.
        act.finish();
    }

    /** Restarts the app through the splash screen in a new task and reopens the given screen after. */
    public static void showSplashScreenClearTask(Activity act, String activityName, String actionCmd, String dataForAction, String msg) {
        MTSettings.saveActivityOpenOnLoginParams(activityName, actionCmd, dataForAction);
        if (msg != null && !msg.equals("")) {
            Toast.makeText(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, msg, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(act, SplashScreenActivity.class);
        // CLEAR_TASK with NEW_TASK empties the whole task, so the splash screen becomes its only
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }

    public static void moveToInitializeScreen(Activity act) {
        Intent intent = new Intent(act, InitializeActivity.class);
        // Clears the task the same way, so back never returns to the calling screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }

    /**
     * Landing after sign-in: the records consent first, then the overview slides once, then a
     * screen saved to open on login (cleared once used), else the main menu.
     */
    public static void moveToLoginScreen(Activity act) {
        Intent intent;
        String openOnLogin = MTSettings.getActivityOpenOnLogin();
        // The checks run in this order, so the consent screen comes before everything else.
        if (!MTSettings.isB2BRecordsConsentAgree()) {
            intent = new Intent(act, ConsentB2BRecordsActivity.class);
        } else if (!MTSettings.isAppOverViewShown()) {
            intent = new Intent(act, OverviewSlidesActivity.class);
        } else if (openOnLogin != null && !openOnLogin.equals("")) {
            // The action and data saved with the screen name travel as extras, so the reopened
            // screen can act on them.
            intent = MTGcm.getActivityIntentFreshOpen(act, openOnLogin);
            intent.putExtra(MTGcm.ACTION_STRING, MTSettings.getActivityOpenOnLoginActionCmd());
            intent.putExtra(MTGcm.DATA_STRING, MTSettings.getActivityOpenOnLoginDataForAction());
            // Cleared after use, so the saved screen opens only once.
            MTSettings.saveActivityOpenOnLoginParams("", "", "");
        } else {
            intent = OnLoginMainActivity.getThisActivityIntent(act);
        }
        act.startActivity(intent);
        act.finish();
    }

    public static void startActivity(Activity act, String activityName) {
        // MTGcm.getActivityIntentFreshOpen builds the intent from a screen key; the wrappers below
        // pass the keys of MTConstants.MT_ACTIVITIES plus "about".
        act.startActivity(MTGcm.getActivityIntentFreshOpen(act, activityName));
    }

    public static void startRecordsActivity(Activity act) {
        startActivity(act, "records");
    }

    public static void startScheduleActivity(Activity act) {
        startActivity(act, "scheduler");
    }

    public static void startHealthInfoActivity(Activity act) {
        startActivity(act, "health_info");
    }

    public static void startVitalsActivity(Activity act) {
        startActivity(act, "vital_charts");
    }

    public static void startVaccActivity(Activity act) {
        startActivity(act, "vacc_charts");
    }

    public static void startProfileActivity(Activity act) {
        startActivity(act, "profile");
    }

    public static void startAboutActivity(Activity act) {
        startActivity(act, "about");
    }

    /** fragKey ("contact_frag", "howto_list_frag") goes as the action command. */
    public static void startAboutActivity(Activity act, String fragKey) {
        Intent intent = MTGcm.getActivityIntentFreshOpen(act, "about");
        intent.putExtra(MTGcm.ACTION_STRING, fragKey);
        act.startActivity(intent);
    }

    public static boolean isPackageInstalled(Context ctx, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // that exception is the only signal used.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- background jobs

    public static void clearActionQueueAlways() {
        Context ctx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        Intent intent = new Intent(ctx, ClearActionQueueIS.class);
        // Queues ClearActionQueueIS with the RUN_ALWAYS trigger event.
        intent.putExtra(ClearActionQueueIS.TRIGGER_EVENT_STRING, MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS);
        ClearActionQueueIS.enqueueWork(ctx, intent);
    }

    /** A response flagged with "gcm" asks the client to poll for push commands now. */
    public static void checkForGcmUpdateInWebResponse(JSONObject fullResponse) {
        try {
            // The key must be present and its value must read as true: "1" or "true" start a
            // forced poll, while "0", "false" or other text do nothing.
            if (fullResponse != null && fullResponse.has(MTBaseHttpRequestIS.RESPONSE_GET_UPDATE_FROM_SERVER)
                    && Boolean.TRUE.equals(getStringtoBoolean(fullResponse.getString(MTBaseHttpRequestIS.RESPONSE_GET_UPDATE_FROM_SERVER)))) {
                DownloadDataReceiver.downloadGCMData(GcmPollingIS.FORCE_DOWNLOAD);
            }
        } catch (Exception e) {
            // A JSON error is only logged, so this check never fails the caller's response
            // handling.
            Log.e(TAG, "Could not read gcm flag in response", e);
        }
    }

    /**
     * Each of these start helpers queues work through the service's enqueueWork on the application
     * context.
     */
    public static void startMeddbNameListDownloadIS() {
        Context ctx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        MeddbNameListDownloadIS.enqueueWork(ctx, new Intent(ctx, MeddbNameListDownloadIS.class));
    }

    public static void startEnggNotifClearIS() {
        Context ctx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        EnggNotifClearIS.enqueueWork(ctx, new Intent(ctx, EnggNotifClearIS.class));
    }

    public static void starttLocationServiceCheckIS(String actionName, String actionOnId) {
        Context ctx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        Intent intent = new Intent(ctx, LocationServiceCheckIS.class);
        // LocationServiceCheckIS reads these literal extra keys.
        intent.putExtra("action_name", actionName);
        intent.putExtra("action_on_id", actionOnId);
        LocationServiceCheckIS.enqueueWork(ctx, intent);
    }

    public static void startHowToWPListDownloadIS(Context ctx) {
        HowToWPListDownloadIS.enqueueWork(ctx, new Intent(ctx, HowToWPListDownloadIS.class));
    }

    /** Fetches the article of an info item (posts type, id, lang); the result comes on broadcast.infoarticlefetch. */
    public static Intent startDownloadArticleIS(Context ctx, Bundle infoItemBundle, String lang) {
        String type = infoItemBundle.getString(MTInfo.SVR_INFO_TYPE_KEY);
        // Bundle.getLong gives 0 when the id is missing.
        long id = infoItemBundle.getLong(MTInfo.SVR_INFO_ID_KEY);
        Intent intent = new Intent(ctx, InfoArticleDownloadIS.class);
        intent.putExtra(InfoArticleDownloadIS.SVR_INFO_TYPE_STRING, type);
        intent.putExtra(InfoArticleDownloadIS.SVR_INFO_ID_STRING, id);
        intent.putExtra(InfoArticleDownloadIS.SVR_INFO_ITEM_BUNDLE_STRING, infoItemBundle);
        // Request parameters for the server call: type, id as a string, and lang.
        Bundle params = new Bundle();
        params.putString("type", type);
        params.putString("id", String.valueOf(id));
        params.putString("lang", lang);
        intent.putExtra(MTBaseHttpRequestIS.EXTRA_PARAM_STRING, params);
        InfoArticleDownloadIS.enqueueWork(ctx, intent);
        return intent;
    }

    /** Fetches an index (TOC) article by keyword; the result comes on broadcast.infoarticlefetch. */
    public static Intent startDownloadTOCArticleIS(Context ctx, String keyword, String lang) {
        Intent intent = new Intent(ctx, InfoTOCArticleDownloadIS.class);
        Bundle item = new Bundle();
        item.putString(MTInfo.SVR_INFO_TYPE_KEY, MTInfo.INFOTYPES.TOC);
        // The keyword item is filled with a fixed id of 0 and an empty title.
        item.putLong(MTInfo.SVR_INFO_ID_KEY, 0L);
        item.putString(MTInfo.TITLE_KEY, "");
        intent.putExtra(InfoArticleDownloadIS.SVR_INFO_ITEM_BUNDLE_STRING, item);
        // Flag extra set to true on every TOC request.
        intent.putExtra(InfoArticleDownloadIS.ARTICLE_TYPE_TOC, true);
        Bundle params = new Bundle();
        params.putString("keyword", keyword);
        params.putString("lang", lang);
        intent.putExtra(MTBaseHttpRequestIS.EXTRA_PARAM_STRING, params);
        InfoTOCArticleDownloadIS.enqueueWork(ctx, intent);
        return intent;
    }

    /** Fetches the meta of one article (type, id, lang); the result comes on broadcast.infoarticlemeta. */
    public static void startInfoArticleMetaDownloadIs(Context ctx, String svrInfoType, String svrInfoId, String lang) {
        Intent intent = new Intent(ctx, InfoArticleMetaDownloadIS.class);
        // The language is sent both as its own extra and inside the request parameters.
        intent.putExtra(InfoArticleMetaDownloadIS.LANGUAGE_STRING, lang);
        Bundle params = new Bundle();
        params.putString("type", svrInfoType);
        params.putString("id", svrInfoId);
        params.putString("lang", lang);
        intent.putExtra(MTBaseHttpRequestIS.EXTRA_PARAM_STRING, params);
        InfoArticleMetaDownloadIS.enqueueWork(ctx, intent);
    }

    /** Downloads url into the public Downloads folder through the system DownloadManager. */
    public static void downloadFileFromServer(Context ctx, String url, String fileName, String mimeType) {
        try {
            // Any exception from building or enqueueing the request is reported to MTErrorHandler,
            // and no download starts.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.setTitle(fileName);
            // The system shows progress and a notification when the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            ((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not start download of " + fileName, e);
        }
    }

    // ---------------------------------------------------------------- notifications

    /** Creates the channel on API 26+ and returns nm so that the caller can notify on it. */
    public static NotificationManager createNotifChannel(NotificationManager nm, String channelId, String channelName) {
        // Channels exist only from API 26. Creating an existing channel again does not reset the
        // user's settings, so this can run before every notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return nm;
    }

    private static void setExactAlarm(Context ctx, long atMillis, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // SDK_INT > M means API 24 and up use setExactAndAllowWhileIdle, which can fire in idle
        // mode; API 23 and below use setExact.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
        }
    }

    /** Schedules a notification at atMillis that opens screen with actionCmd; shown by NotificationReceiver. */
    public static void fireNotification(Context ctx, String content, String bigText, String title, boolean tone, String screen,
                                        int notifId, String notifType, Long atMillis, String actionCmd) {
        Intent openIntent = MTGcm.getActivityIntentFreshOpen(ctx, screen);
        openIntent.putExtra(MTGcm.ACTION_STRING, actionCmd);
        // notifId is used as the channel id, the content request code and the alarm request code.
        // A second call with the same notifId replaces the earlier alarm and its extras.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, String.valueOf(notifId));
        b.setSmallIcon(R.drawable.ic_square_logo_no_bg);
        b.setContentTitle(title);
        b.setContentText(content);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        b.setAutoCancel(true);
        b.setContentIntent(PendingIntent.getActivity(ctx, notifId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (tone) {
            // The sound comes from a raw resource through an android.resource URI; on API 26 and
            // up the channel's settings decide the sound instead.
            b.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.bell_original_button));
        }
        Intent fireIntent = new Intent(ctx, NotificationReceiver.class);
        fireIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, notifId);
        // The notification is built now, so its text is fixed when it is scheduled, not when it
        // fires.
        fireIntent.putExtra(NotificationReceiver.NOTIFICATION, b.build());
        fireIntent.putExtra(NotificationReceiver.NOTIFICATION_TYPE, notifType);
        setExactAlarm(ctx, atMillis, PendingIntent.getBroadcast(ctx, notifId, fireIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * After delayMillis, LocalBroadcastMessageIS stores the prompt in db preferences and sends
     * broadcast.promptdialog (status 1), which MTNavDrawerActivity turns into a dialog.
     */
    public static void showInfoDialogAfterTimeInMillis(Context ctx, Long delayMillis, Bundle broadcastBundle, String title, String content,
                                                       int command, String targetActivity, String targetAction, String targetData,
                                                       String pbText, String nbText, Integer requestCode) {
        Intent intent = new Intent(ctx, LocalBroadcastMessageIS.class);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_ACTION, PROMPT_DIALOG_BROADCAST);
        intent.putExtra(LocalBroadcastMessageIS.BROADCAST_STATUS, 1);
        intent.putExtra(LocalBroadcastMessageIS.BROADCAST_BUNDLE, broadcastBundle);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_DLG_TITLE, title);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_DLG_CONTENT, content);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_COMMAND, command);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_TARGET_ACTIVITY, targetActivity);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_TARGET_ACTION, targetAction);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_TARGET_DATA, targetData);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_PB_TEXT, pbText);
        intent.putExtra(LocalBroadcastMessageIS.DBPREF_FIRE_BROADCAST_NB_TEXT, nbText);
        // JobIntentServiceReceiver wraps the service intent so the alarm broadcast can queue it. A
        // different requestCode keeps prompts apart, while the same code replaces the pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode,
                JobIntentServiceReceiver.getIntent(ctx, intent), PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay counts from the moment of scheduling.
        setExactAlarm(ctx, System.currentTimeMillis() + delayMillis, pendingIntent);
    }

    // ---------------------------------------------------------------- analytics

    private static void sendGAScreen(Context app, String screenName) {
        // Only MTApplicationClass provides a tracker; any other context, or null, sends nothing.
        Tracker tracker = (app instanceof MTApplicationClass) ? ((MTApplicationClass) app).getDefaultTracker() : null;
        if (tracker == null) return;
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private static void sendGAEvent(Context app, String category, String action, String label) {
        Tracker tracker = (app instanceof MTApplicationClass) ? ((MTApplicationClass) app).getDefaultTracker() : null;
        if (tracker == null) return;
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    private static Application appOf(Activity act) {
        // A null activity gives a null application, which the senders treat as having no tracker.
        return act == null ? null : act.getApplication();
    }

    public static void setGATrackerOnActivityStart(Activity act, String screenName) {
        sendGAScreen(appOf(act), screenName);
    }

    public static void setGATrackerOnFragEnter(Activity act, String screenName) {
        sendGAScreen(appOf(act), screenName);
    }

    public static void setGATrackerOnButtonPress(Activity act, String label) {
        // The event action is the activity's simple class name, or "" when there is no activity.
        sendGAEvent(appOf(act), "button_press", act == null ? "" : getCurrentActivityName(act), label);
    }

    public static void setGATrackerOnCodePoint(Activity act, String label) {
        sendGAEvent(appOf(act), "code_point", act == null ? "" : getCurrentActivityName(act), label);
    }

    public static void setGATrackerOnFailAction(Activity act, String label) {
        sendGAEvent(appOf(act), "fail_action", act == null ? "" : getCurrentActivityName(act), label);
    }

    public static void setGATrackerOnNotifShown(String label) {
        // Uses the application context, since a shown notification has no activity.
        sendGAEvent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, "notif_shown", "notification", label);
    }

    // ---------------------------------------------------------------- device and images

    public static boolean checkCameraHardware(Context ctx) {
        // FEATURE_CAMERA refers to a back-facing camera.
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static long getFreeSpaceOnExternalStorageInMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Whole MB, truncated: 1.9 MB free gives 1.
        return stat.getAvailableBytes() / (1024L * 1024L);
    }

    /** Heap still available to the app, in MB. */
    public static Long freeMemAvailable() {
        Runtime rt = Runtime.getRuntime();
        // Used heap is totalMemory minus freeMemory. With a 256 MB limit, 100 MB total and 20 MB
        // free, the result is 256 - 80 = 176.
        return (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024L * 1024L);
    }

    public static String getCurrentMemory() {
        Runtime rt = Runtime.getRuntime();
        return "used=" + (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L) + "MB, max=" + rt.maxMemory() / (1024L * 1024L) + "MB";
    }

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenSize() {
        DisplayMetrics dm = MTAppLiveSingleton.MTAPPLICATION_CONTEXT.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** Bytes of one full-screen ARGB bitmap. */
    public static int getScreenSizeinBytes(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // 4 bytes per pixel: 1080 x 1920 gives 8294400.
        return dm.widthPixels * dm.heightPixels * 4;
    }

    /** Size of the primary side after scaling into maxPrimary x maxSecondary, keeping the aspect ratio. */
    public static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary, ImageView.ScaleType scaleType) {
        // With no bounds the actual size is kept.
        if (maxPrimary == 0 && maxSecondary == 0) return actualPrimary;
        // FIT_XY stretches the image, so the primary bound is used as is.
        if (scaleType == ImageView.ScaleType.FIT_XY) return maxPrimary == 0 ? actualPrimary : maxPrimary;
        // Only the secondary side is bounded, so the primary side scales with it: actual 400x200
        // with a secondary max of 100 gives 400 * 0.5 = 200.
        if (maxPrimary == 0) return (int) (actualPrimary * ((double) maxSecondary / actualSecondary));
        // Only the primary side is bounded, so it is taken as is.
        if (maxSecondary == 0) return maxPrimary;
        double ratio = (double) actualSecondary / actualPrimary;
        int resized = maxPrimary;
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // CENTER_CROP must cover both bounds: max 100x100 and actual 400x200 give a ratio of
            // 0.5; 100 * 0.5 = 50 < 100, so the primary side grows to 200.
            if (resized * ratio < maxSecondary) resized = (int) (maxSecondary / ratio);
            return resized;
        }
        // Otherwise the image fits inside: max 100x100 and actual 200x400 give a ratio of 2; 100 *
        // 2 = 200 > 100, so the primary side shrinks to 50.
        if (resized * ratio > maxSecondary) resized = (int) (maxSecondary / ratio);
        return resized;
    }

    /** Largest power of two that keeps the decoded image at least the desired size. */
    public static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // The smaller ratio keeps both sides at least as large as asked: 4000x3000 to 1000x1000
        // gives min(4, 3) = 3, and the loop stops at n = 2.
        double ratio = Math.min((double) actualWidth / desiredWidth, (double) actualHeight / desiredHeight);
        int n = 1;
        while (n * 2 <= ratio) n *= 2;
        return n;
    }

    /** Deletes the files directly inside dir and returns how many were deleted. */
    public static int deleteFileInDirectory(File dir) {
        int deleted = 0;
        // listFiles is null for a missing path or a non-directory; subdirectories and their
        // contents are not touched.
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            // Counts only the files whose delete succeeded.
            if (f.isFile() && f.delete()) deleted++;
        }
        return deleted;
    }

    public static String getUniqueDeviceId() {
        // Returns a new random UUID on each call, so the value stays the same only if a caller
        // stores it.
        return UUID.randomUUID().toString();
    }

    /** Credentials stored by app version 2.0 ("login"/"passwd"). */
    public static boolean hasV20Credentials() {
        Context ctx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        String login = MTKeyValuePreferences.mTGetSharedPreferenceString(ctx, "login");
        String passwd = MTKeyValuePreferences.mTGetSharedPreferenceString(ctx, "passwd");
        // Both stored values must be present and non-empty.
        return login != null && !login.equals("") && passwd != null && !passwd.equals("");
    }

    // ---------------------------------------------------------------- location and links

    public static boolean isLocationJsonObjValid(JSONObject location) {
        // optDouble gives NaN for a missing or non-numeric key, so both coordinates must be
        // present and numeric.
        return location != null && !Double.isNaN(location.optDouble(LocationModel.LATTITUDE))
                && !Double.isNaN(location.optDouble(LocationModel.LONGITUDE));
    }

    /** Metres between two location objects, -1 when either is missing or invalid. */
    public static float findDistance(JSONObject from, JSONObject to) {
        // A real distance is never negative, so -1 tells callers that no distance was computed.
        if (!isLocationJsonObjValid(from) || !isLocationJsonObjValid(to)) return -1;
        float[] results = new float[1];
        Location.distanceBetween(from.optDouble(LocationModel.LATTITUDE), from.optDouble(LocationModel.LONGITUDE),
                to.optDouble(LocationModel.LATTITUDE), to.optDouble(LocationModel.LONGITUDE), results);
        // distanceBetween writes the distance in metres into results[0]; one slot is enough when
        // no bearings are wanted.
        return results[0];
    }

    /** POST parameters for /open/myloc, named as the location object's keys. */
    public static Bundle getLocationDataBundle(JSONObject location) {
        Bundle b = new Bundle();
        for (String key : new String[]{LocationModel.LATTITUDE, LocationModel.LONGITUDE, LocationModel.COUNTRYCODE, LocationModel.CITY,
                LocationModel.STATE, LocationModel.POSTALCODE, LocationModel.KNOWNNAME, LocationModel.SUBLOCALITY}) {
            // optString gives "" for a missing key, so every key is present in the bundle.
            b.putString(key, location.optString(key));
        }
        return b;
    }

    /**
     * Links between articles have the path /gart/type/id/lang or /gtoc/keyword/-/lang and give
     * {cmd, p1, p2, lang}; any other link gives null.
     */
    public static String[] parseWebViewURLForInternalArticleOpen(Context ctx, String url, String svrInfoType, String svrInfoId) {
        // Only the path segments are used; host and query play no part. A path of command, "T",
        // "7", "en" gives {command, "T", "7", "en"}.
        List<String> seg = Uri.parse(url).getPathSegments();
        // Links with any other first segment return null without an error report.
        if (seg.isEmpty() || !(seg.get(0).equals(MTInfo.MTINFOURL_CMD_GTOC) || seg.get(0).equals(MTInfo.MTINFOURL_CMD_GART))) {
            return null;
        }
        // A recognised command with fewer than four segments is reported with the article's type
        // and id, then gives null.
        if (seg.size() < 4) {
            MTErrorHandler.reportError(TAG, MTErrorHandler.ERR_TAGS.INFOURL_PARSE_ERROR, svrInfoType + ":" + svrInfoId,
                    "Could not parse internal article url=" + url);
            return null;
        }
        // Segments beyond the fourth are ignored.
        return new String[]{seg.get(0), seg.get(1), seg.get(2), seg.get(3)};
    }

    /**
     * Opens an in-app ad link (/iad/lang/component/command/params..., built by MTInfo.getAdString).
     * TRUE when opened, FALSE when the link is not an ad link, null when it could not be handled.
     */
    public static Boolean parseWebViewURLAndOpenInternalAd(Activity act, Context ctx, String url) {
        List<String> seg = Uri.parse(url).getPathSegments();
        // A link that is not an ad link gives FALSE, which callers can tell apart from the null of
        // an ad link that failed.
        if (seg.isEmpty() || !seg.get(0).equals(MTInfo.INTERNAL_AD_URL_PREFIX)) return Boolean.FALSE;
        try {
            // Segment 1 holds the language and is not used here. A link with fewer than three
            // segments throws and ends in the catch below.
            String component = seg.get(2);
            // A missing command becomes "".
            String command = seg.size() > 3 ? seg.get(3) : "";
            JSONObject data = new JSONObject();
            // Parameters start at segment 4 and are named by position from IAD_PARAM_NAMES; an
            // unknown component/command pair carries no data.
            String[] names = IAD_PARAM_NAMES.get(component + "/" + command);
            for (int i = 4; names != null && i < seg.size() && i - 4 < names.length; i++) {
                // A null name, or the not-applicable marker in the segment, leaves that parameter
                // out. For vital_charts/aentry with segments "u1" and the marker, the data is
                // {"uid":"u1"}.
                if (names[i - 4] != null && !seg.get(i).equals(MTInfo.INTERNAL_AD_URL_PARAM_NA)) data.put(names[i - 4], seg.get(i));
            }
            // profile/addpro opens the separate add_profile screen with no command.
            if (component.equals("profile") && command.equals("addpro")) {
                component = "add_profile";
                command = "";
            }
            // A view command without a target just opens the screen.
            if (command.startsWith("view") && data.length() == 0) command = "";
            Intent intent = MTGcm.getActivityIntentFreshOpen(ctx, component);
            intent.putExtra(MTGcm.ACTION_STRING, command);
            // Empty data is sent as "" rather than "{}".
            intent.putExtra(MTGcm.DATA_STRING, data.length() == 0 ? "" : data.toString());
            act.startActivity(intent);
            return Boolean.TRUE;
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, MTErrorHandler.ERR_TAGS.IADURL_PARSE_ERROR, "", "Could not open in-app ad url=" + url, e);
            // Returns null rather than FALSE, so callers can tell a broken ad link from a link
            // that is not an ad link.
            return null;
        }
    }
}
