// Stand-in for the app's server: the sign-in area (tids, login, codes, profiles, vital catalogue, settings, consent, push tokens).
package com.lanberel.healthpie.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.lanberel.healthpie.stubserver.StubServer.rsp;

/** Sign-in area state: installs and their tids, accounts with profiles and settings, one-time codes, push tokens. */
class SignInArea {

    /** An account: uuid (= master profile uid), session cookie and profiles keyed by numeric uid. */
    static class Account {
        final String uuid;
        final String cookie;
        String password;
        String tid;
        boolean active;
        boolean consent;
        final Set<String> verified = new HashSet<>();
        final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
        final Map<String, Map<String, String>> settings = new HashMap<>();

        Account(String uuid, String cookie) {
            this.uuid = uuid;
            this.cookie = cookie;
        }

        Map<String, String> master() {
            return profiles.get(uuid);
        }
    }

    private static final String[] SETTING_KEYS = {"bftiming", "lunchtiming", "dinnertiming", "bedtiming", "app_settings"};
    private static final String[] SETTING_DEFAULTS = {"0930", "1330", "2000", "2130", "{}"};

    /** Vital catalogue: vid, name, display name, alias, sticky group, unit options "unit:name:scale:decimals" (first = default). */
    private static final String SUGAR = "mg/dL:Milligram per decilitre:1:0,mmol/L:Millimole per litre:0.0555:1";
    private static final String LIPID = "mg/dL:Milligram per decilitre:1:0";
    private static final String BP = "mmHg:Millimetre of mercury:1:0";
    static final String[][] VITALS = {
            {"1", "Weight", "Weight", "wt", "1", "kg:Kilogram:1:1,lb:Pound:2.2046:1"},
            {"5", "Systolic", "Systolic BP", "sys", "5", BP},
            {"6", "Diastolic", "Diastolic BP", "dia", "5", BP},
            {"9", "Fasting sugar", "Fasting sugar", "fbs", "9", SUGAR},
            {"10", "Post-meal sugar", "Post-meal sugar", "ppbs", "9", SUGAR},
            {"11", "Random sugar", "Random sugar", "rbs", "9", SUGAR},
            {"12", "Total cholesterol", "Total cholesterol", "tc", "12", LIPID},
            {"13", "HDL", "HDL", "hdl", "12", LIPID},
            {"14", "LDL", "LDL", "ldl", "12", LIPID},
            {"15", "Triglycerides", "Triglycerides", "tg", "12", LIPID},
            {"16", "HbA1c", "HbA1c", "hba1c", "16", "%:Percent:1:1"},
    };

    private final SecureRandom random = new SecureRandom();
    private long nextTid = 7001;
    private long nextUid = 1001;
    private final Set<String> tids = new HashSet<>();
    private final Map<String, String> tidByDevice = new HashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("open/open", this::open);
        endpoints.put("open/verif", this::verif);
        endpoints.put("open/install", f -> rsp());
        endpoints.put("open/error", f -> rsp());
        endpoints.put("open/myloc", this::myloc);
        endpoints.put("usr/login", this::login);
        endpoints.put("usr/consent", this::consent);
        endpoints.put("gcm/tinit", this::tokenInit);
        endpoints.put("gcm/ack", f -> rsp());
        endpoints.put("usr/gprof", this::profiles);
        endpoints.put("vtl/gmeta", this::vitalMeta);
        endpoints.put("usr/gsett", this::getSettings);
        endpoints.put("usr/usett", this::putSettings);
    }

    /** The active account of the request's uuid/cookie pair, or null. */
    Account user(Map<String, String> f) {
        Account account = accounts.get(f.getOrDefault("uuid", ""));
        return account != null && account.active && account.cookie.equals(f.get("cookie")) ? account : null;
    }

    private Map<String, Object> open(Map<String, String> f) {
        return rsp("tid", tidOf(f));
    }

    private Map<String, Object> verif(Map<String, String> f) {
        String owner = f.getOrDefault("owner", "").trim();
        String code = f.getOrDefault("code", "");
        Account account = user(f);
        if (account == null) {
            account = byOwner(owner);
        }
        if (account == null) {
            return rsp("status", "failed");
        }
        if (useCode(owner, code)) {
            verified(account, owner);
            return rsp("status", "verified");
        }
        boolean again = account.verified.contains(owner) && code.equals(lastCodes.get(owner));
        return rsp("status", again ? "already_verified" : "failed");
    }

    private Map<String, Object> myloc(Map<String, String> f) {
        return rsp("svcs", "IN".equalsIgnoreCase(f.get("country_code")) ? List.of("meddeliv") : List.of());
    }

    private Map<String, Object> login(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        String mobile = f.getOrDefault("mobile", "").trim();
        String owner = email.isEmpty() ? mobile : email;
        if (owner.isEmpty()) {
            return null;
        }
        String tid = tidOf(f);
        Account account = byOwner(owner);
        if (f.containsKey("otp")) {
            if (account == null || !useCode(owner, f.get("otp"))) {
                return rsp("code", "login_failed", "tid", tid);
            }
            verified(account, owner);
            return loggedIn(account, tid);
        }
        if (account == null) {
            return register(f, email, mobile, tid);
        }
        String password = f.getOrDefault("password", "");
        boolean passwordOk = !password.isEmpty() && password.equals(account.password);
        if (passwordOk && account.active) {
            return loggedIn(account, tid);
        }
        if (!password.isEmpty() && !passwordOk && mobile.isEmpty()) {
            return rsp("code", "login_failed", "tid", tid);
        }
        makeCode(owner);
        return rsp("code", mobile.isEmpty() ? "email_exists" : "mobile_exists", "tid", tid);
    }

    private Map<String, Object> register(Map<String, String> f, String email, String mobile, String tid) {
        Account account = new Account(String.valueOf(nextUid++), secret());
        account.password = f.getOrDefault("password", "");
        account.tid = tid;
        Map<String, String> master = new LinkedHashMap<>();
        master.put("email", email);
        master.put("mobile", mobile);
        master.put("country", f.getOrDefault("country_name", ""));
        master.put("relation", "self");
        master.put("sp_pvt_email", recordsEmail(account.uuid));
        account.profiles.put(account.uuid, master);
        accounts.put(account.uuid, account);
        makeCode(email.isEmpty() ? mobile : email);
        return rsp("code", "registered", "uuid", account.uuid, "cookie", account.cookie, "tid", tid,
                "records_consent", consent(account));
    }

    private Map<String, Object> loggedIn(Account account, String tid) {
        account.tid = tid;
        return rsp("code", "logged_in", "uuid", account.uuid, "cookie", account.cookie, "tid", tid,
                "records_consent", consent(account));
    }

    private Map<String, Object> consent(Map<String, String> f) {
        Account account = user(f);
        if (account == null) {
            return null;
        }
        account.consent = true;
        return rsp();
    }

    private Map<String, Object> tokenInit(Map<String, String> f) {
        Account account = user(f);
        String tid = tids.contains(f.get("tid")) ? f.get("tid") : account != null ? account.tid : null;
        if (tid == null) {
            return null;
        }
        tokens.put(tid, f.getOrDefault("token", ""));
        return rsp();
    }

    private Map<String, Object> profiles(Map<String, String> f) {
        Account account = user(f);
        return account == null ? null : new LinkedHashMap<String, Object>(account.profiles);
    }

    private Map<String, Object> vitalMeta(Map<String, String> f) {
        Map<String, Object> vitals = new LinkedHashMap<>();
        for (int i = 0; i < VITALS.length; i++) {
            String[] v = VITALS[i];
            List<Object> units = new ArrayList<>();
            for (String option : v[5].split(",")) {
                String[] u = option.split(":");
                units.add(rsp("unit", u[0], "name", u[1], "scale", u[2], "dcp_v", u[3], "dcp_a", u[3]));
            }
            vitals.put(v[0], rsp("vid", v[0], "name", v[1], "display_name", v[2], "unit", v[5].split(":")[0],
                    "alias", v[3], "note", Json.write(units), "description", "", "sticky_group", v[4],
                    "order", String.valueOf(i + 1), "misc_settings", ""));
        }
        return rsp("vital", vitals);
    }

    private Map<String, Object> getSettings(Map<String, String> f) {
        Account account = user(f);
        String uid = account == null ? null : f.getOrDefault("uid", account.uuid);
        if (uid == null || !account.profiles.containsKey(uid)) {
            return null;
        }
        return rsp(uid, new LinkedHashMap<>(settings(account, uid)));
    }

    private Map<String, Object> putSettings(Map<String, String> f) {
        Account account = user(f);
        String uid = account == null ? null : f.getOrDefault("uid", account.uuid);
        if (uid == null || !account.profiles.containsKey(uid)) {
            return null;
        }
        for (String key : SETTING_KEYS) {
            if (f.containsKey(key)) {
                settings(account, uid).put(key, f.get(key));
            }
        }
        return rsp();
    }

    Map<String, String> settings(Account account, String uid) {
        return account.settings.computeIfAbsent(uid, k -> {
            Map<String, String> defaults = new LinkedHashMap<>();
            for (int i = 0; i < SETTING_KEYS.length; i++) {
                defaults.put(SETTING_KEYS[i], SETTING_DEFAULTS[i]);
            }
            return defaults;
        });
    }

    /** The request's tid if issued here, else the tid of its device_id (made on first sight). */
    private String tidOf(Map<String, String> f) {
        String tid = f.getOrDefault("tid", "");
        if (tids.contains(tid)) {
            return tid;
        }
        String device = f.getOrDefault("device_id", "");
        tid = device.isEmpty() ? null : tidByDevice.get(device);
        if (tid == null) {
            tid = String.valueOf(nextTid++);
            tids.add(tid);
            if (!device.isEmpty()) {
                tidByDevice.put(device, tid);
            }
        }
        return tid;
    }

    /** The account whose master profile has this e-mail or mobile. */
    private Account byOwner(String owner) {
        for (Account account : accounts.values()) {
            if (!owner.isEmpty() && (owner.equals(account.master().get("email")) || owner.equals(account.master().get("mobile")))) {
                return account;
            }
        }
        return null;
    }

    /** Activates the account and moves a matching unverified e-mail/mobile of its profiles to verified. */
    private void verified(Account account, String owner) {
        account.active = true;
        account.verified.add(owner);
        for (Map<String, String> profile : account.profiles.values()) {
            for (String key : new String[]{"email", "mobile"}) {
                if (owner.equals(profile.get("unverified_" + key))) {
                    profile.put(key, owner);
                    profile.put("unverified_" + key, "");
                }
            }
        }
    }

    /** A new numeric uid, unique across accounts (masters and dependents). */
    String newUid() {
        return String.valueOf(nextUid++);
    }

    /** The profile's own address for records sent by e-mail (shown in its profile as the records e-mail). */
    String recordsEmail(String uid) {
        return "records." + uid + "." + secret().substring(0, 6) + "@mail.healthpie.example";
    }

    void makeCode(String owner) {
        String code = String.format("%06d", random.nextInt(1000000));
        pendingCodes.put(owner, code);
        lastCodes.put(owner, code);
        System.out.println("[stub-server] code for " + owner + ": " + code);
    }

    /** True, and the code is spent, when it is the pending code of this owner. */
    private boolean useCode(String owner, String code) {
        boolean ok = code != null && !code.isEmpty() && code.equals(pendingCodes.get(owner));
        if (ok) {
            pendingCodes.remove(owner);
        }
        return ok;
    }

    private String secret() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String consent(Account account) {
        return account.consent ? "agree" : "not_agreed";
    }
}
