// Stand-in for the app's server: vital-chart readings (/vtl/grdg, /vtl/ardg, /vtl/rrdg).
package com.lanberel.healthpie.stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import static com.lanberel.healthpie.stubserver.StubServer.rsp;

/** Readings of each profile uid and vid, keyed by "yyyy-MM-dd HH:mm:ss", values in the vid's default unit. */
class VitalArea {

    private final SignInArea signIn;
    private final EmrStore emr;
    private final Map<String, TreeMap<String, String>> readings = new HashMap<>();

    VitalArea(SignInArea signIn, EmrStore emr) {
        this.signIn = signIn;
        this.emr = emr;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("vtl/grdg", this::get);
        endpoints.put("vtl/ardg", this::add);
        endpoints.put("vtl/rrdg", this::remove);
    }

    /** The readings of the request's uid and this vid, or null if the uid is not a profile of the signed-in account. */
    private TreeMap<String, String> readings(Map<String, String> f, String vid) {
        SignInArea.Account account = signIn.user(f);
        String uid = f.getOrDefault("uid", "");
        if (account == null || !account.profiles.containsKey(uid) || defaultUnit(vid) == null) {
            return null;
        }
        return readings.computeIfAbsent(uid + ";" + vid, k -> new TreeMap<>());
    }

    private static String defaultUnit(String vid) {
        for (String[] v : SignInArea.VITALS) {
            if (v[0].equals(vid)) {
                return v[5].split(":")[0];
            }
        }
        return null;
    }

    /** All readings (empty dates), or those whose day lies between from_date and to_date (yyyy-MM-dd). */
    private Map<String, Object> get(Map<String, String> f) {
        String vid = f.getOrDefault("vid", "");
        TreeMap<String, String> stored = readings(f, vid);
        if (stored == null) {
            return null;
        }
        String from = f.getOrDefault("from_date", ""), to = f.getOrDefault("to_date", "");
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : stored.entrySet()) {
            String day = e.getKey().substring(0, 10);
            if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                values.put(e.getKey(), e.getValue());
            }
        }
        return rsp(defaultUnit(vid), values);
    }

    /** Stores (or overwrites) each "vid:value" pair of doubles at date_time; refused whole if any pair is bad. */
    private Map<String, Object> add(Map<String, String> f) {
        String dateTime = f.getOrDefault("date_time", "");
        String[] pairs = f.getOrDefault("doubles", "").split(",");
        if (!dateTime.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            return null;
        }
        for (String pair : pairs) {
            String[] p = pair.split(":");
            if (p.length != 2 || readings(f, p[0].trim()) == null || !p[1].trim().matches("-?\\d+(\\.\\d+)?")) {
                return null;
            }
        }
        for (String pair : pairs) {
            String[] p = pair.split(":");
            readings(f, p[0].trim()).put(dateTime, p[1].trim());
        }
        return rsp();
    }

    /** Removes the reading of uid and vid at date_time if there is one. */
    private Map<String, Object> remove(Map<String, String> f) {
        TreeMap<String, String> stored = readings(f, f.getOrDefault("vid", ""));
        if (stored == null) {
            return null;
        }
        stored.remove(f.getOrDefault("date_time", ""));
        return rsp();
    }
}
