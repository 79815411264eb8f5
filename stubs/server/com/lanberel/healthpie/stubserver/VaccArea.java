// Stand-in for the app's server: vaccination charts (/vacc/vacc, /vacc/edit, /vacc/acstm, /vacc/rcstm).
package com.lanberel.healthpie.stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Month;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.lanberel.healthpie.stubserver.StubServer.rsp;

/** Vaccination charts: each profile's schedule made from its date of birth and the table vaccines.tsv, with edits and custom vaccines kept. */
class VaccArea {

    /** The table, one vaccine a line: name, group (due_desc), offset from the date of birth (ISO period), description. */
    static final String TABLE = "stubs/server/com/lanberel/healthpie/stubserver/vaccines.tsv";
    /** Fields the user may set; the reply fills the unset ones from the due date. */
    private static final String[] FIELDS = {"adv_dt", "done_dt", "rem1", "rem2", "rem3", "consultby", "details"};

    private final SignInArea signIn;
    private final EmrStore emr;
    private final List<String[]> table = new ArrayList<>();
    private long nextId = 501;
    private final Map<String, LocalDate> dobs = new HashMap<>();
    /** Per profile uid its items: id, name, due_desc, custom, then offset (table items) or due_dt (custom), and the user's fields. */
    private final Map<String, List<Map<String, String>>> charts = new HashMap<>();

    VaccArea(SignInArea signIn, EmrStore emr) {
        this.signIn = signIn;
        this.emr = emr;
        try {
            for (String line : Files.readAllLines(Paths.get(TABLE))) {
                if (!line.isBlank()) table.add(line.split("\t"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("vacc/vacc", this::chart);
        endpoints.put("vacc/acstm", this::addCustom);
        endpoints.put("vacc/edit", this::edit);
        endpoints.put("vacc/rcstm", this::removeCustom);
    }

    /** The profile of the form's uid when it belongs to the signed-in account, else null. */
    private Map<String, String> profile(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        return account == null ? null : account.profiles.get(f.getOrDefault("uid", ""));
    }

    /** Makes the chart from the posted dob (else the chart's or the profile's), keeping ids, edits and custom items; the profile takes the dob. */
    private Map<String, Object> chart(Map<String, String> f) {
        Map<String, String> profile = profile(f);
        if (profile == null) {
            return null;
        }
        String uid = f.get("uid");
        LocalDate dob = f.containsKey("dob") ? date(f.get("dob")) : dobs.getOrDefault(uid, profileDob(profile));
        if (dob == null) {
            return null;
        }
        dobs.put(uid, dob);
        profile.put("dobdate", String.format("%02d", dob.getDayOfMonth()));
        profile.put("dobmonth", dob.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
        profile.put("dobyear", String.valueOf(dob.getYear()));
        List<Map<String, String>> items = charts.computeIfAbsent(uid, k -> new ArrayList<>());
        if (items.isEmpty()) {
            for (String[] v : table) {
                items.add(new HashMap<>(Map.of("id", String.valueOf(nextId++), "name", v[0], "due_desc", v[1], "custom", "0",
                        "offset", v[2], "details", v.length > 3 ? v[3] : "")));
            }
        }
        List<Object> sch = new ArrayList<>();
        for (Map<String, String> item : items) {
            sch.add(reply(item, dob));
        }
        return rsp("sch", sch);
    }

    /** Adds a custom vaccine, or finds the one already added with the same name, due date and group (a resent add). */
    private Map<String, Object> addCustom(Map<String, String> f) {
        if (profile(f) == null || f.getOrDefault("name", "").isEmpty()) {
            return null;
        }
        List<Map<String, String>> items = charts.computeIfAbsent(f.get("uid"), k -> new ArrayList<>());
        Map<String, String> item = null;
        for (Map<String, String> i : items) {
            if ("1".equals(i.get("custom")) && i.get("name").equals(f.get("name"))
                    && i.get("due_dt").equals(f.getOrDefault("due_dt", "")) && i.get("due_desc").equals(f.getOrDefault("due_desc", ""))) {
                item = i;
            }
        }
        if (item == null) {
            item = new HashMap<>(Map.of("id", String.valueOf(nextId++), "name", f.get("name"), "custom", "1",
                    "due_dt", f.getOrDefault("due_dt", ""), "due_desc", f.getOrDefault("due_desc", "")));
            items.add(item);
        }
        copyFields(f, item);
        Map<String, Object> made = reply(item, null);
        Map<String, Object> added = rsp("id", item.get("id"));
        for (String rem : new String[]{"rem1", "rem2", "rem3"}) {
            if (!"0000-00-00".equals(made.get(rem))) added.put(rem, made.get(rem));
        }
        return rsp("sch", List.of(added));
    }

    /** Sets the posted fields of an item (the name of custom ones only); absent fields keep their value. */
    private Map<String, Object> edit(Map<String, String> f) {
        Map<String, String> item = item(f);
        if (item == null) {
            return null;
        }
        copyFields(f, item);
        if ("1".equals(item.get("custom")) && !f.getOrDefault("name", "").isEmpty()) {
            item.put("name", f.get("name"));
        }
        return rsp();
    }

    /** Deletes a custom vaccine; a vaccine of the table is not deleted. Deleting one already gone is fine. */
    private Map<String, Object> removeCustom(Map<String, String> f) {
        if (profile(f) == null) {
            return null;
        }
        Map<String, String> item = item(f);
        if (item != null && !"1".equals(item.get("custom"))) {
            return null;
        }
        if (item != null) charts.get(f.get("uid")).remove(item);
        return rsp();
    }

    private Map<String, String> item(Map<String, String> f) {
        if (profile(f) == null) {
            return null;
        }
        for (Map<String, String> item : charts.getOrDefault(f.get("uid"), List.of())) {
            if (item.get("id").equals(f.get("id"))) return item;
        }
        return null;
    }

    private static void copyFields(Map<String, String> f, Map<String, String> item) {
        for (String key : FIELDS) {
            if (f.containsKey(key)) item.put(key, f.get(key));
        }
    }

    /** An item as the client reads it: unset dates are 0000-00-00; the advised date defaults to the due date, reminders to a week and a day before. */
    private static Map<String, Object> reply(Map<String, String> item, LocalDate dob) {
        LocalDate due = item.containsKey("offset") ? dob.plus(Period.parse(item.get("offset")))
                : date(item.get("due_dt")) != null ? date(item.get("due_dt")) : date(item.getOrDefault("adv_dt", ""));
        String done = item.getOrDefault("done_dt", "0000-00-00");
        return rsp("id", item.get("id"), "name", item.get("name"), "due_desc", item.get("due_desc"), "due_dt", wire(due),
                "adv_dt", item.getOrDefault("adv_dt", wire(due)), "done_dt", done,
                "rem1", item.getOrDefault("rem1", wire(due == null ? null : due.minusDays(7))),
                "rem2", item.getOrDefault("rem2", wire(due == null ? null : due.minusDays(1))),
                "rem3", item.getOrDefault("rem3", "0000-00-00"), "consultby", item.getOrDefault("consultby", ""),
                "details", item.getOrDefault("details", ""), "custom", item.get("custom"), "is_taken", date(done) != null ? "1" : "0");
    }

    private static LocalDate profileDob(Map<String, String> profile) {
        try {
            return LocalDate.of(Integer.parseInt(profile.get("dobyear")), Month.valueOf(profile.get("dobmonth").toUpperCase(Locale.ENGLISH)),
                    Integer.parseInt(profile.get("dobdate")));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A date given as dd/MM/yyyy or yyyy-MM-dd; null for anything else (0000-00-00 too). */
    private static LocalDate date(String s) {
        for (String pattern : new String[]{"dd/MM/yyyy", "yyyy-MM-dd"}) {
            try {
                return LocalDate.parse(s, DateTimeFormatter.ofPattern(pattern));
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static String wire(LocalDate d) {
        return d == null ? "0000-00-00" : d.toString();
    }
}
