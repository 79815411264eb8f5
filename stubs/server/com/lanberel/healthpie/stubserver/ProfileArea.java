// Stand-in for the app's server: profiles, contact us and the first-login prompt (/usr/aprof, /usr/uprof, /usr/ruvme, /usr/support, /gconst/ftlconst).
package com.lanberel.healthpie.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.lanberel.healthpie.stubserver.StubServer.rsp;

/** profiles, contact us and the first-login prompt (/usr/aprof, /usr/uprof, /usr/ruvme, /usr/support, /gconst/ftlconst). */
class ProfileArea {

    /** Profile fields that the app sets as they are; e-mail and mobile go through verification. */
    private static final String[] FIELDS = {"firstname", "lastname", "gender", "city", "dobdate", "dobmonth", "dobyear"};

    private final SignInArea signIn;
    private final EmrStore emr;

    ProfileArea(SignInArea signIn, EmrStore emr) {
        this.signIn = signIn;
        this.emr = emr;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("usr/aprof", this::addProfile);
        endpoints.put("usr/uprof", this::updateProfile);
        endpoints.put("usr/ruvme", this::removeUnverified);
        endpoints.put("usr/support", this::support);
        endpoints.put("gconst/ftlconst", this::firstLoginPrompt);
    }

    private Map<String, Object> addProfile(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        if (account == null) {
            return null;
        }
        Map<String, String> profile = new LinkedHashMap<>();
        for (String key : FIELDS) {
            profile.put(key, f.getOrDefault(key, "").trim());
        }
        profile.put("relation", f.getOrDefault("relation", "dependent"));
        String uid = signIn.newUid();
        profile.put("sp_pvt_email", signIn.recordsEmail(uid));
        account.profiles.put(uid, profile);
        return rsp("uid", uid);
    }

    /** Sets the given fields; a new e-mail or mobile is answered per key: registered, already_verified or exists. */
    private Map<String, Object> updateProfile(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        Map<String, String> profile = account == null ? null : account.profiles.get(f.get("uid"));
        if (profile == null) {
            return null;
        }
        for (String key : FIELDS) {
            if (f.containsKey(key)) {
                profile.put(key, f.get(key).trim());
            }
        }
        Map<String, Object> rsp = rsp();
        for (String key : new String[]{"email", "mobile"}) {
            if (f.containsKey("unverified_" + key)) {
                rsp.put(key, unverified(account, profile, key, f.get("unverified_" + key).trim()));
            }
        }
        return rsp;
    }

    private String unverified(SignInArea.Account account, Map<String, String> profile, String key, String owner) {
        if (account.verified.contains(owner)) {
            profile.put(key, owner);
            profile.put("unverified_" + key, "");
            return "already_verified";
        }
        for (SignInArea.Account other : signIn.accounts.values()) {
            if (other != account && (other.verified.contains(owner) || owner.equals(other.master().get(key)))) {
                return "exists";
            }
        }
        profile.put("unverified_" + key, owner);
        signIn.makeCode(owner);
        return "registered";
    }

    private Map<String, Object> removeUnverified(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        Map<String, String> profile = account == null ? null : account.profiles.get(f.get("uid"));
        String key = f.getOrDefault("key", "");
        if (profile == null || !(key.equals("email") || key.equals("mobile"))) {
            return null;
        }
        profile.put("unverified_" + key, "");
        return rsp("status", "completed");
    }

    private Map<String, Object> support(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        String note = f.getOrDefault("note", "").trim();
        if (account == null || note.isEmpty()) {
            return null;
        }
        System.out.println("[stub-server] support request (issue " + f.get("issue") + ") from " + account.uuid + ": " + note);
        return rsp();
    }

    /** Text and delay of the prompt a signed-in user sees once, pointing at the records e-mail in the profile. */
    private Map<String, Object> firstLoginPrompt(Map<String, String> f) {
        return signIn.user(f) == null ? null : rsp("sea_ttl", "Records by e-mail", "sea_del", "120");
    }
}
