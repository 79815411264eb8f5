// Stand-in for the app's server: push messages queued for a user and topics (/gcm/fetch, /gcm/topics).
package com.lanberel.healthpie.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.lanberel.healthpie.stubserver.StubServer.rsp;

/** Push messages queued per user and handed out once by /gcm/fetch; topics; engagement images under /pie/img/. */
class GcmArea {

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private final SignInArea signIn;
    private final EmrStore emr;
    private final Map<String, List<Map<String, Object>>> queued = new HashMap<>();

    GcmArea(SignInArea signIn, EmrStore emr) {
        this.signIn = signIn;
        this.emr = emr;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("gcm/fetch", this::fetch);
        endpoints.put("gcm/topics", this::topics);
    }

    /** One command element {cmd: {gid, gty, exp, ...}} for the user with this uuid. */
    void queue(String uuid, Map<String, Object> message) {
        queued.computeIfAbsent(uuid, k -> new ArrayList<>()).add(message);
    }

    /** True when the signed-in user of the request has messages waiting: replies then carry "gcm":"1". */
    boolean pending(Map<String, String> f) {
        SignInArea.Account account = signIn.user(f);
        return account != null && !queued.getOrDefault(account.uuid, List.of()).isEmpty();
    }

    /** Hands out the user's waiting messages that have not expired; asks for a token when none is stored for the tid. */
    private Map<String, Object> fetch(Map<String, String> f) {
        String now = new SimpleDateFormat(TIME).format(new Date());
        List<Map<String, Object>> gcm = new ArrayList<>();
        SignInArea.Account account = signIn.user(f);
        List<Map<String, Object>> waiting = account == null ? null : queued.remove(account.uuid);
        for (Map<String, Object> message : waiting == null ? List.<Map<String, Object>>of() : waiting) {
            Object params = message.values().iterator().next();
            Object exp = params instanceof Map ? ((Map<?, ?>) params).get("exp") : null;
            if (exp == null || exp.toString().compareTo(now) > 0) {
                gcm.add(message);
            }
        }
        return rsp("now", now, "need_token", signIn.tokens.containsKey(f.get("tid")) ? "0" : "1", "gcm", gcm);
    }

    /** The topics to subscribe to are the engagement types the user allows. */
    private Map<String, Object> topics(Map<String, String> f) {
        List<String> topics = new ArrayList<>();
        for (String type : f.getOrDefault("wlist", "").split(",")) {
            if (!type.trim().isEmpty()) {
                topics.add(type.trim());
            }
        }
        return rsp("topics", topics);
    }

    /** Serves GET /pie/img/<name>.png: a small PNG drawn for that name, as engagement messages link to. */
    void serveImages(HttpServer http) {
        http.createContext("/pie/img/", this::image);
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 96, 64);
        g.setColor(Color.WHITE);
        g.drawString(name, 4, 36);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
