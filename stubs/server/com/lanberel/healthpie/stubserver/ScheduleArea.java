// Stand-in for the app's server: typed prescriptions, schedules and reminder actions (/emr/uemr, /emr/gactv, /emr/gsched, /emr/amiss, ...).
package com.lanberel.healthpie.stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lanberel.healthpie.stubserver.StubServer.rsp;

/** Typed prescriptions and their items; schedules are made from the items and the user's meal times on each read. */
class ScheduleArea {

    /** The doses of a frequency code "m-a-e-b" in this order, with the meal-time setting of each. */
    private static final String[] ABS_TIMES = {"morning", "afternoon", "evening", "beforesleeping"};
    private static final String[] TIMING_KEYS = {"bftiming", "lunchtiming", "dinnertiming", "bedtiming"};
    private static final String[] WHEN_NAMES = {"Morning", "Afternoon", "Evening", "Bedtime"};
    /** Item fields as AddSelfieRecordFragment posts them: prefix, field, 1-based number (e.g. meddose2). */
    private static final Pattern ITEM_FIELD = Pattern.compile("(med|hr|lab|splrem)([a-z]+?)(\\d+)");
    private static final Map<String, String> TYPES = Map.of("med", "medication", "hr", "hr", "lab", "labscan", "splrem", "splrem");

    /** One item as typed, with what the user set on it since: dose times, stopped alerts, missed doses. */
    private static class Item {
        String type;
        Map<String, String> fields = new HashMap<>();
        final Map<String, String> times = new HashMap<>();
        final Map<String, TreeSet<String>> missed = new TreeMap<>();
        boolean noAlerts;
    }

    private final SignInArea signIn;
    private final EmrStore emr;
    /** Items of each typed prescription by record id, keyed by their stable item key. */
    private final Map<String, Map<String, Item>> items = new HashMap<>();
    private long nextKey = 1;
    /** Medicine orders (record type and id) as they came in. */
    final List<String> orders = new ArrayList<>();

    ScheduleArea(SignInArea signIn, EmrStore emr) {
        this.signIn = signIn;
        this.emr = emr;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("emr/uemr", this::save);
        endpoints.put("emr/gactv", this::active);
        endpoints.put("emr/gsched", f -> items(f) == null ? null : schedule(signIn.user(f), record(f)));
        endpoints.put("emr/amiss", f -> missed(f, true));
        endpoints.put("emr/rmiss", f -> missed(f, false));
        endpoints.put("emr/calrt", this::alertTime);
        endpoints.put("emr/norem", f -> alerts(f, true));
        endpoints.put("emr/enrem", f -> alerts(f, false));
        endpoints.put("emr/meddeliv", this::order);
    }

    /** Adds (uid) or edits (id) a typed prescription; items sent with their key keep it and what was set on them. */
    private Map<String, Object> save(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        Map<String, Object> record = f.containsKey("id") ? record(f) : null;
        boolean known = f.containsKey("id") ? record != null : account != null && account.profiles.containsKey(f.get("uid"));
        if (!known) {
            return null;
        }
        Map<String, Map<String, String>> typed = new TreeMap<>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            Matcher m = ITEM_FIELD.matcher(e.getKey());
            if (m.matches()) {
                typed.computeIfAbsent(m.group(1) + m.group(3), k -> new HashMap<>()).put(m.group(2), e.getValue());
            }
        }
        Map<String, Item> old = record == null ? new HashMap<>() : items.getOrDefault(String.valueOf(record.get("id")), new HashMap<>());
        Map<String, Item> now = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : typed.entrySet()) {
            Map<String, String> fields = e.getValue();
            if (fields.getOrDefault("name", "").trim().isEmpty()) {
                return null;
            }
            String prefix = e.getKey().replaceAll("\\d+$", "");
            String key = fields.remove("key");
            Item item = key != null && old.containsKey(key) ? old.get(key) : new Item();
            item.type = TYPES.get(prefix);
            item.fields = fields;
            now.put(key != null && old.containsKey(key) ? key : prefix + nextKey++, item);
        }
        if (record == null) {
            String id = String.valueOf(emr.nextRecordId++);
            record = rsp("uid", f.get("uid"), "type", "prs", "id", id, "group", id, "pages", "", "doctor", "0",
                    "diagnosis", "0", "reviewed", "1", "source_type", "b2c_selfie", "no_alerts_on_app", "0",
                    "signoff_time_ms", String.valueOf(System.currentTimeMillis()));
            emr.records(f.get("uid")).add(record);
        }
        record.put("name", f.getOrDefault("name", ""));
        record.put("record_date", f.get("record_date"));
        items.put(String.valueOf(record.get("id")), now);
        changed(record);
        Map<String, Object> reply = schedule(account, record);
        reply.put("meta", rsp("r", record));
        return reply;
    }

    /** Every typed prescription of the account's profiles. */
    private Map<String, Object> active(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        if (account == null) {
            return null;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        for (String uid : account.profiles.keySet()) {
            for (Map<String, Object> record : emr.records(uid)) {
                if (items.containsKey(String.valueOf(record.get("id")))) {
                    meta.put(String.valueOf(record.get("id")), record);
                }
            }
        }
        return meta.isEmpty() ? rsp() : rsp("meta", meta);
    }

    private Map<String, Object> missed(Map<String, String> f, boolean missed) {
        Item item = item(f);
        if (item == null || f.get("date") == null || f.get("abstime") == null) {
            return null;
        }
        TreeSet<String> dates = item.missed.computeIfAbsent(f.get("abstime"), k -> new TreeSet<>());
        if (missed) {
            dates.add(f.get("date"));
        } else {
            dates.remove(f.get("date"));
        }
        item.missed.values().removeIf(TreeSet::isEmpty);
        return rsp();
    }

    private Map<String, Object> alertTime(Map<String, String> f) {
        Item item = item(f);
        if (item == null || f.get("abstime") == null || !f.getOrDefault("time", "").matches("\\d{2}:\\d{2}")) {
            return null;
        }
        item.times.put(f.get("abstime"), f.get("time"));
        return rsp();
    }

    private Map<String, Object> alerts(Map<String, String> f, boolean stop) {
        Item item = item(f);
        if (item == null) {
            return null;
        }
        item.noAlerts = stop;
        return rsp();
    }

    private Map<String, Object> order(Map<String, String> f) {
        if (record(f) == null) {
            return null;
        }
        orders.add(f.get("type") + ":" + f.get("id"));
        return rsp();
    }

    /** The items of the request's typed prescription (type, id), or null. */
    private Map<String, Item> items(Map<String, String> f) {
        Map<String, Object> record = record(f);
        return record == null ? null : items.get(String.valueOf(record.get("id")));
    }

    /** The item "schid" of the request's typed prescription, or null. */
    private Item item(Map<String, String> f) {
        Map<String, Item> of = items(f);
        return of == null ? null : of.get(f.get("schid"));
    }

    /** The record of this type and id among the profiles of the request's account, or null. */
    private Map<String, Object> record(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        for (String uid : account == null ? new ArrayList<String>() : account.profiles.keySet()) {
            for (Map<String, Object> record : emr.records(uid)) {
                if (String.valueOf(record.get("id")).equals(f.get("id")) && String.valueOf(record.get("type")).equals(f.get("type"))) {
                    return record;
                }
            }
        }
        return null;
    }

    /** The record's items as schedules (sch_items), with the keys whose alerts are stopped (norem) and the missed doses. */
    private Map<String, Object> schedule(SignInArea.Account account, Map<String, Object> record) {
        Map<String, String> timings = signIn.settings(account, account.uuid);
        Map<String, Object> schItems = new LinkedHashMap<>();
        Map<String, Object> missed = new LinkedHashMap<>();
        List<String> norem = new ArrayList<>();
        for (Map.Entry<String, Item> e : items.get(String.valueOf(record.get("id"))).entrySet()) {
            Item item = e.getValue();
            schItems.put(e.getKey(), json(item, timings));
            if (item.noAlerts) {
                norem.add(e.getKey());
            }
            if (!item.missed.isEmpty()) {
                missed.put(e.getKey(), item.missed);
            }
        }
        return rsp("sch_items", schItems, "norem", String.join(",", norem), "missed", missed);
    }

    /** Medicines and home remedies: one dose per "1" of the frequency (sos: no dated dose) on each day from the start; others: one reminder on their date. */
    private static Map<String, Object> json(Item item, Map<String, String> timings) {
        Map<String, String> f = item.fields;
        Map<String, Object> schedule = new LinkedHashMap<>();
        List<String> whens = new ArrayList<>();
        String days = days(item);
        boolean med = item.type.equals("medication") || item.type.equals("hr");
        List<String> dates = dates(item);
        if (med) {
            String[] doses = f.getOrDefault("freq", "").split("-");
            for (int i = 0; doses.length == ABS_TIMES.length && i < doses.length; i++) {
                if (!doses[i].equals("0")) {
                    schedule.put(ABS_TIMES[i], rsp("time", time(item, ABS_TIMES[i], timings), "dates", dates));
                    whens.add(WHEN_NAMES[i]);
                }
            }
            if (f.getOrDefault("freq", "").equals("sos")) {
                schedule.put("none", rsp("time", time(item, "none", timings)));
                whens.add("When needed");
            } else if (schedule.isEmpty()) {
                schedule.put("oncedaily", rsp("time", time(item, "oncedaily", timings), "dates", dates));
                whens.add("Once daily");
            }
        } else {
            schedule.put("nondaily", rsp("time", time(item, "nondaily", timings), "dates", dates));
        }
        return rsp("name", f.get("name").trim(), "type", item.type, "subtype", f.getOrDefault("type", ""),
                "food_condition", f.getOrDefault("food", "na"), "note", f.getOrDefault("spldir", ""),
                "quantity", f.getOrDefault("dose", ""), "when_desc", med ? String.join(", ", whens) : f.getOrDefault("date", ""),
                "freq", f.getOrDefault("freq", ""), "duration", med ? days + " days" : "", "duration_amount", med ? days : "0",
                "duration_unit", "days", "startdate", f.getOrDefault("startdate", ""), "date", f.getOrDefault("date", ""), "schedule", schedule);
    }

    private static String days(Item item) {
        String days = item.fields.getOrDefault("days", "").replaceAll("\\D", "");
        return days.isEmpty() || Integer.parseInt(days) < 1 ? "1" : days;
    }

    /** Medicines and home remedies: each day from the start date for the number of days; others: their date. */
    private static List<String> dates(Item item) {
        if (!item.type.equals("medication") && !item.type.equals("hr")) {
            return List.of(item.fields.getOrDefault("date", ""));
        }
        List<String> dates = new ArrayList<>();
        for (int d = 0; d < Integer.parseInt(days(item)); d++) {
            dates.add(LocalDate.parse(item.fields.getOrDefault("startdate", "")).plusDays(d).toString());
        }
        return dates;
    }

    /** The time the user set on the item for this time of day, else the meal time it goes with (the breakfast time for the rest). */
    private static String time(Item item, String abs, Map<String, String> timings) {
        if (item.times.containsKey(abs)) {
            return item.times.get(abs);
        }
        int i = Arrays.asList(ABS_TIMES).indexOf(abs);
        String hhmm = String.format("%4s", timings.get(TIMING_KEYS[Math.max(i, 0)]).replaceAll("\\D", "")).replace(' ', '0');
        return hhmm.substring(0, 2) + ":" + hhmm.substring(2);
    }

    /** A change of the record or its schedule: a later last-modified time, the end of its last schedule and its text. */
    private void changed(Map<String, Object> record) {
        long last = Long.parseLong(String.valueOf(record.getOrDefault("last_modified_time_ms", "0")));
        record.put("last_modified_time_ms", String.valueOf(Math.max(System.currentTimeMillis(), last + 1)));
        String end = String.valueOf(record.get("record_date"));
        StringBuilder text = new StringBuilder();
        for (Item item : items.get(String.valueOf(record.get("id"))).values()) {
            for (String date : dates(item)) {
                end = date.compareTo(end) > 0 ? date : end;
            }
            text.append(text.length() == 0 ? "" : "\n").append(item.fields.get("name").trim());
        }
        record.put("alive_till_date", end);
        record.put("digital_record", text.toString());
    }
}
