// Stand-in for the app's server: records and their page images (/emr/gmeta, /emr/uimage, /emr/gimage, /emr/umeta, /emr/dlrec, page delete).
package com.lanberel.healthpie.stubserver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.lanberel.healthpie.stubserver.StubServer.rsp;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

/** Records and their page images: uploaded pages are kept as JPEG bytes and served back, a whole record as one PDF. */
class RecordsArea {

    private final SignInArea signIn;
    private final EmrStore emr;
    /** Page image bytes by server page id. */
    final Map<String, byte[]> images = new HashMap<>();
    /** The record made for each account's upload key (uuid + clientkey), so retried pages join it. */
    private final Map<String, Map<String, Object>> byClientKey = new HashMap<>();
    private long nextPageId = 1;

    RecordsArea(SignInArea signIn, EmrStore emr) {
        this.signIn = signIn;
        this.emr = emr;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("emr/gmeta", this::meta);
        endpoints.put("emr/uimage", this::upload);
        endpoints.put("emr/gimage", this::image);
        endpoints.put("emr/umeta", this::edit);
        endpoints.put("emr/rimage", this::removePage);
        endpoints.put("emr/dlrec", this::download);
    }

    private Map<String, Object> meta(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        if (account == null) {
            return null;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        for (String uid : account.profiles.keySet()) {
            for (Map<String, Object> record : emr.records(uid)) {
                meta.put(String.valueOf(record.get("id")), record);
            }
        }
        return meta.isEmpty() ? rsp() : rsp("meta", meta);
    }

    /** One page at its 1-based position of the record that the upload key names; the same position again replaces it. */
    private Map<String, Object> upload(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        String uid = f.get("uid");
        if (account == null || !account.profiles.containsKey(uid) || !f.containsKey("uFile")) {
            return null;
        }
        Map<String, Object> record = byClientKey.get(account.uuid + "|" + f.get("clientkey"));
        if (record == null || !emr.records(uid).contains(record)) {
            String id = String.valueOf(emr.nextRecordId++);
            String type = f.get("type");
            String group = f.getOrDefault("group", "0");
            record = rsp("uid", uid, "type", type, "id", id, "group", group.equals("0") && type.equals("prs") ? id : group,
                    "name", f.getOrDefault("name", ""), "pages", "", "doctor", "0", "diagnosis", "0", "reviewed", "0",
                    "digital_record", "", "record_date", f.get("record_date"), "source_type", "b2c_prs", "no_alerts_on_app", "0");
            emr.records(uid).add(record);
            byClientKey.put(account.uuid + "|" + f.get("clientkey"), record);
        }
        List<String> pages = pages(record);
        int position = Integer.parseInt(f.get("page"));
        String pageId = position <= pages.size() ? pages.get(position - 1) : String.valueOf(nextPageId++);
        if (position > pages.size()) {
            pages.add(pageId);
        }
        images.put(pageId, f.get("uFile").getBytes(ISO_8859_1));
        changed(record, pages);
        return rsp("id", record.get("id"), "page", pageId);
    }

    private Map<String, Object> image(Map<String, String> f) {
        Map<String, Object> record = record(f);
        byte[] image = record == null || !pages(record).contains(f.get("page")) ? null : images.get(f.get("page"));
        return image == null ? null : rsp(StubServer.RAW, image, "type", "image/jpeg");
    }

    private Map<String, Object> edit(Map<String, String> f) {
        Map<String, Object> record = record(f);
        if (record == null || f.getOrDefault("name", "").trim().isEmpty() || f.get("record_date") == null) {
            return null;
        }
        record.put("name", f.get("name"));
        record.put("record_date", f.get("record_date"));
        changed(record, pages(record));
        return rsp();
    }

    /** Deletes one page (the record with its last page); a page already gone is no error. */
    private Map<String, Object> removePage(Map<String, String> f) {
        Map<String, Object> record = record(f);
        if (record == null) {
            return null;
        }
        List<String> pages = pages(record);
        if (pages.remove(f.get("page"))) {
            images.remove(f.get("page"));
        }
        if (pages.isEmpty()) {
            emr.records((String) record.get("uid")).remove(record);
        }
        changed(record, pages);
        return rsp();
    }

    /** A page (1-based "page") or a one-page record as JPEG; a record of several pages as one PDF. */
    private Map<String, Object> download(Map<String, String> f) {
        Map<String, Object> record = record(f);
        List<String> pages = record == null ? new ArrayList<>() : pages(record);
        String page = f.get("page");
        if (page != null) {
            int n = Integer.parseInt(page);
            pages = n >= 1 && n <= pages.size() ? pages.subList(n - 1, n) : new ArrayList<>();
        }
        if (pages.isEmpty()) {
            return null;
        }
        if (pages.size() == 1) {
            return rsp(StubServer.RAW, images.get(pages.get(0)), "type", "image/jpeg");
        }
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String pageId : pages) {
                PDImageXObject image = JPEGFactory.createFromByteArray(pdf, images.get(pageId));
                PDPage pdfPage = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                pdf.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    content.drawImage(image, 0, 0);
                }
            }
            pdf.save(out);
            return rsp(StubServer.RAW, out.toByteArray(), "type", "application/pdf");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void review(String id, String digitalRecord) {
        for (List<Map<String, Object>> records : emr.recordsByUid.values()) {
            for (Map<String, Object> record : records) {
                if (String.valueOf(record.get("id")).equals(id)) {
                    record.put("reviewed", "1");
                    record.put("digital_record", digitalRecord);
                    changed(record, pages(record));
                }
            }
        }
    }

    /** The record of this type and id among the profiles of the request's account, or null. */
    private Map<String, Object> record(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        if (account == null) {
            return null;
        }
        for (String uid : account.profiles.keySet()) {
            for (Map<String, Object> record : emr.records(uid)) {
                if (String.valueOf(record.get("id")).equals(f.get("id")) && String.valueOf(record.get("type")).equals(f.get("type"))) {
                    return record;
                }
            }
        }
        return null;
    }

    private static List<String> pages(Map<String, Object> record) {
        String pages = String.valueOf(record.get("pages")).trim();
        return pages.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(pages.split("[,\\s]+")));
    }

    private static void changed(Map<String, Object> record, List<String> pages) {
        record.put("pages", String.join(" ", pages));
        record.put("last_modified_time_ms", String.valueOf(System.currentTimeMillis()));
    }
}
