// Stand-in for the app's server: health articles, search, likes, favourites and language (/info/*).
package com.lanberel.healthpie.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.lanberel.healthpie.stubserver.StubServer.rsp;

/** health articles, search, likes, favourites and language (/info/*). */
class InfoArea {

    /** Links between articles, in the form Utils.parseWebViewURLForInternalArticleOpen reads. */
    private static final String SITE = "https://www.healthapp.example";
    private static final int HOME_SIZE = 3;

    /** The article set: type, id, lang, title, author, reviewer, updated, youtube, keywords, then heading and content pairs; each translation has its own id. */
    private static final String[][] ARTICLES = {
            {"df", "12", "eng", "Dengue", "Dr. A. Mehta", "Dr. S. Iyer", "2024-03-10 09:00:00", "", "dengue fever mosquito",
                    "Overview", "<p>Dengue is a viral fever spread by the Aedes mosquito. It brings high fever, headache and joint pain.</p>"
                    + "<p>It is not the same as <a href=\"" + SITE + "/gart/df/14/eng\">malaria</a>. See also <a href=\"" + SITE + "/gtoc/fever/-/eng\">all about fever</a>.</p>",
                    "Prevention", "<p>Empty standing water and use nets and repellents.</p>"},
            {"df", "14", "eng", "Malaria", "Dr. A. Mehta", "", "2024-02-20 09:00:00", "", "malaria fever mosquito parasite",
                    "Overview", "<p>Malaria is a fever caused by a parasite that the Anopheles mosquito carries.</p>",
                    "Treatment", "<p>A blood test confirms it; medicines clear the parasite.</p>"},
            {"wp", "21", "eng", "Managing diabetes: a short video", "HealthPIE team", "", "2024-03-15 09:00:00",
                    "https://www.youtube.com/watch?v=hP1eDiab3t5", "diabetes sugar video",
                    "Video", "<p>Watch how food, walking and medicines keep blood sugar in range.</p>"},
            {"df", "16", "eng", "High blood pressure", "Dr. R. Nair", "", "2024-01-05 09:00:00", "", "blood pressure hypertension bp",
                    "Overview", "<p>High blood pressure rarely shows signs; measure it often.</p>"},
            {"wp", "31", "eng", "How to add a prescription", "HealthPIE team", "", "2023-06-01 09:00:00", "", "howto records prescription",
                    "Steps", "<p>Open Records, tap add and take a photo of the prescription.</p>"},
            {"wp", "32", "eng", "How to set medicine reminders", "HealthPIE team", "", "2023-05-01 09:00:00", "", "howto reminders scheduler",
                    "Steps", "<p>Add a typed prescription; reminders follow its schedule.</p>"},
            {"df", "112", "hin", "डेंगू", "डॉ. ए. मेहता", "", "2024-03-10 09:00:00", "", "डेंगू बुखार मच्छर dengue",
                    "परिचय", "<p>डेंगू एडीज़ मच्छर से फैलने वाला वायरल बुखार है।</p>"
                    + "<p>यह <a href=\"" + SITE + "/gart/df/114/hin\">मलेरिया</a> से अलग है।</p>"},
            {"df", "114", "hin", "मलेरिया", "डॉ. ए. मेहता", "", "2024-02-20 09:00:00", "", "मलेरिया बुखार मच्छर malaria",
                    "परिचय", "<p>मलेरिया एनोफ़िलीज़ मच्छर से फैलने वाले परजीवी से होता है।</p>"},
            {"wp", "121", "hin", "मधुमेह: एक छोटा वीडियो", "हेल्थपाई टीम", "", "2024-03-15 09:00:00",
                    "https://www.youtube.com/watch?v=hP1eDiab3t5", "मधुमेह शुगर वीडियो diabetes",
                    "वीडियो", "<p>देखिए कि खाना, टहलना और दवाएँ शुगर को कैसे संभालते हैं।</p>"},
            {"wp", "131", "hin", "दवा पर्चा कैसे जोड़ें", "हेल्थपाई टीम", "", "2023-06-01 09:00:00", "", "howto records",
                    "तरीका", "<p>रिकॉर्ड खोलें, जोड़ें दबाएँ और पर्चे की फ़ोटो लें।</p>"},
            // the app's built-in how-to list (HowToListFragment), under its titles
            {"wp", "1243", "eng", "Sync/Share HealthPIE Digital Nurse with family", "HealthPIE team", "", "2016-02-20 09:00:00", "", "guide sync share family",
                    "Steps", "<p>Sign in with the same account on each phone of the family; records, reminders and charts sync to all of them.</p>"
                    + "<p>Add a profile for each family member under Profiles, so that each one's records and reminders are kept apart.</p>"},
            {"wp", "1267", "eng", "Use HealthPIE Digital Nurse to take care of loved ones\u2019 health remotely", "HealthPIE team", "", "2016-02-18 09:00:00", "",
                    "guide family care", "Steps", "<p>Add a profile for each loved one under Profiles, then add their prescriptions and reports in Records, choosing them as the owner.</p>"
                    + "<p>Their reminders, vital charts and vaccination chart stay under their profile, so you can follow their health from your phone.</p>"},
            {"wp", "1290", "eng", "Get your prescriptions decoded by HealthPIE Digital Nurse", "HealthPIE team", "", "2016-02-16 09:00:00", "", "guide prescription digital",
                    "Steps", "<p>In Records tap +, take a photo of each page of the prescription and choose Prescription.</p>"
                    + "<p>Our team reads it and types its medicines in; the record then shows as a digital record and its reminders appear in Reminders.</p>"},
            {"wp", "1284", "eng", "HealthPIE nurse to pick up your reports from diagnostic labs", "HealthPIE team", "", "2016-02-14 09:00:00", "", "guide lab report",
                    "Steps", "<p>Keep every lab report in Records: tap +, take a photo of each page, choose Lab report and enter the test name or lab.</p>"
                    + "<p>To have a report picked up from the lab, write to us from Contact us in About with the lab and the test.</p>"},
            {"wp", "580", "hin", "ऐक्मे हेल्थ पाई हेल्थ-ऐप", "हेल्थपाई टीम", "", "2015-06-01 09:00:00", "", "परिचय ऐप",
                    "परिचय", "<p>हेल्थपाई में अपने पर्चों और जाँच रिपोर्टों की फ़ोटो सुरक्षित रखें।</p>"
                    + "<p>दवा के रिमाइंडर पाएँ, टीकाकरण और वाइटल चार्ट देखें, और अपनी भाषा में स्वास्थ्य लेख पढ़ें।</p>"},
            {"wp", "1049", "eng", "Set Medicine Reminders And Monitor Dose In-take For Your Loved Ones Remotely", "HealthPIE team", "", "2015-12-01 09:00:00", "",
                    "guide reminders family", "Steps", "<p>Add a loved one's prescription in Records under their profile; its medicines show in Reminders at their times.</p>"
                    + "<p>Each dose is marked Taken or Missed, and the marks sync, so you can see from your phone whether they took their medicines.</p>"},
            {"wp", "516", "eng", "Vaccination Chart & Immunization Reminders", "HealthPIE team", "", "2015-09-01 09:00:00", "", "guide vaccination immunization",
                    "Steps", "<p>Open Vaccination and enter the child's date of birth; the chart of vaccines and their due dates is made from it.</p>"
                    + "<p>A reminder comes before each due date; enter the date a vaccine was given once it is done.</p>"},
            {"wp", "399", "eng", "Use Health-PIE To Manage Blood Pressure", "HealthPIE team", "", "2015-05-01 09:00:00", "", "guide blood pressure bp vitals",
                    "Steps", "<p>Open Vitals and add each blood pressure reading with its date; the chart shows how it changes.</p>"
                    + "<p>Measure at the same time of day and show the chart to your doctor at each visit.</p>"},
    };

    private final SignInArea signIn;
    private final EmrStore emr;
    private final Map<String, Set<String>> liked = new HashMap<>();
    private final Map<String, Set<String>> faved = new HashMap<>();
    private final Map<String, Integer> views = new HashMap<>();
    final Map<String, String> langs = new HashMap<>();

    InfoArea(SignInArea signIn, EmrStore emr) {
        this.signIn = signIn;
        this.emr = emr;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("info/home", this::home);
        endpoints.put("info/search", this::search);
        endpoints.put("info/gmeta", this::meta);
        endpoints.put("info/gart", this::article);
        endpoints.put("info/gtoc", this::toc);
        endpoints.put("info/like", f -> mark(f, liked, true));
        endpoints.put("info/ulike", f -> mark(f, liked, false));
        endpoints.put("info/fave", f -> mark(f, faved, true));
        endpoints.put("info/ufave", f -> mark(f, faved, false));
        endpoints.put("info/slang", this::slang);
    }

    /** The newest articles in the language, then the user's favourites among the rest. */
    private Map<String, Object> home(Map<String, String> f) {
        String lang = lang(f);
        List<String[]> items = inLang(lang);
        items.sort(Comparator.comparing((String[] a) -> a[6]).reversed());
        List<Map<String, Object>> meta = new ArrayList<>();
        Set<String> mine = marks(faved, f);
        for (int i = 0; i < items.size(); i++) {
            if (i < HOME_SIZE || mine.contains(key(items.get(i)))) meta.add(meta(items.get(i), f));
        }
        return rsp("meta", meta);
    }

    /** Articles whose title, text or keywords hold every word of the phrase. */
    private Map<String, Object> search(Map<String, String> f) {
        String[] words = f.getOrDefault("phrase", "").toLowerCase().trim().split("\\s+");
        List<Map<String, Object>> meta = new ArrayList<>();
        for (String[] a : inLang(lang(f))) {
            String text = (a[3] + " " + excerpt(a) + " " + a[8]).toLowerCase();
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) meta.add(meta(a, f));
        }
        return rsp("meta", meta);
    }

    private Map<String, Object> meta(Map<String, String> f) {
        String[] a = find(f.get("type"), f.get("id"));
        return a == null ? null : rsp("meta", List.of(meta(a, f)));
    }

    private Map<String, Object> article(Map<String, String> f) {
        String[] a = find(f.get("type"), f.get("id"));
        if (a == null) return null;
        views.merge(key(a), 1, Integer::sum);
        List<Map<String, Object>> parts = new ArrayList<>();
        for (int i = 9; i + 1 < a.length; i += 2) parts.add(rsp("heading", a[i], "content", a[i + 1]));
        return rsp("article", parts);
    }

    /** Contents by keyword ("a2z" for all), as meta items or as an index article with one link per article. */
    private Map<String, Object> toc(Map<String, String> f) {
        String keyword = f.getOrDefault("keyword", "");
        String lang = lang(f);
        List<String[]> items = new ArrayList<>();
        for (String[] a : inLang(lang)) {
            if (keyword.equals("a2z") || (" " + a[8] + " ").contains(" " + keyword + " ")) items.add(a);
        }
        items.sort(Comparator.comparing((String[] a) -> a[3]));
        List<Map<String, Object>> meta = new ArrayList<>();
        StringBuilder html = new StringBuilder();
        String letter = "";
        for (String[] a : items) {
            meta.add(meta(a, f));
            if (!a[3].substring(0, 1).equals(letter)) {
                letter = a[3].substring(0, 1);
                html.append("<h4>").append(letter).append("</h4>");
            }
            html.append("<p><a href=\"").append(SITE).append("/gart/").append(a[0]).append('/').append(a[1]).append('/')
                    .append(lang).append("\">").append(a[3]).append("</a></p>");
        }
        if ("meta".equals(f.get("how"))) return rsp("meta", meta);
        String heading = keyword.equals("a2z") ? (lang.equals("hin") ? "अ से ज्ञ" : "A to Z") : keyword;
        return rsp("article", List.of(rsp("heading", heading, "content", html.toString())));
    }

    private Map<String, Object> mark(Map<String, String> f, Map<String, Set<String>> marks, boolean on) {
        SignInArea.Account user = signIn.user(f);
        if (user == null) return null;
        Set<String> mine = marks.computeIfAbsent(user.uuid, k -> new HashSet<>());
        String key = f.get("type") + ":" + f.get("id");
        if (on) mine.add(key);
        else mine.remove(key);
        return rsp();
    }

    private Map<String, Object> slang(Map<String, String> f) {
        SignInArea.Account user = signIn.user(f);
        if (user == null || f.getOrDefault("lang", "").isEmpty()) return null;
        langs.put(user.uuid, f.get("lang"));
        return rsp();
    }

    /** The meta item of an article as the client reads it, with this user's like and favourite. */
    private Map<String, Object> meta(String[] a, Map<String, String> f) {
        String key = key(a);
        return rsp("id", a[1], "type", a[0], "title", a[3], "author", a[4], "reviewer", a[5], "created_at", a[6],
                "updated_at", a[6], "excerpt", excerpt(a), "liked", marks(liked, f).contains(key) ? "1" : "0",
                "likes", "" + count(liked, key), "faved", marks(faved, f).contains(key) ? "1" : "0",
                "faves", "" + count(faved, key), "views", "" + views.getOrDefault(key, 0), "youtube", a[7],
                "wpurl", a[0].equals("wp") ? SITE + "/wpblog/?p=" + a[1] : "");
    }

    private Set<String> marks(Map<String, Set<String>> marks, Map<String, String> f) {
        SignInArea.Account user = signIn.user(f);
        return user == null ? Set.of() : marks.getOrDefault(user.uuid, Set.of());
    }

    private static int count(Map<String, Set<String>> marks, String key) {
        int n = 0;
        for (Set<String> s : marks.values()) n += s.contains(key) ? 1 : 0;
        return n;
    }

    /** The language asked for, else the user's saved one, else English. */
    private String lang(Map<String, String> f) {
        String lang = f.getOrDefault("lang", "");
        SignInArea.Account user = signIn.user(f);
        return !lang.isEmpty() ? lang : user != null ? langs.getOrDefault(user.uuid, "eng") : "eng";
    }

    private static List<String[]> inLang(String lang) {
        List<String[]> list = new ArrayList<>();
        for (String[] a : ARTICLES) if (a[2].equals(lang)) list.add(a);
        return list;
    }

    /** By type and id alone, in whatever language the article is (the ids differ across languages). */
    private static String[] find(String type, String id) {
        for (String[] a : ARTICLES) if (a[0].equals(type) && a[1].equals(id)) return a;
        return null;
    }

    private static String key(String[] a) {
        return a[0] + ":" + a[1];
    }

    /** The first paragraph of the article as plain text. */
    private static String excerpt(String[] a) {
        return a[10].replaceFirst("</p>.*", "").replaceAll("<[^>]+>", "");
    }
}
