// Stand-in for the app's server: HTTP front, dispatch by path and the API used by tests and the start command.
package com.lanberel.healthpie.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** In-memory stand-in for the app's server; each area registers its endpoints by their last two path segments. */
public class StubServer {

    /** One endpoint: form fields in, the rsp object out, or null for an ok "0" reply. */
    interface Endpoint {
        Map<String, Object> handle(Map<String, String> form);
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private final SignInArea signIn = new SignInArea();
    private final EmrStore emr = new EmrStore();
    final ProfileArea profiles = new ProfileArea(signIn, emr);
    final RecordsArea records = new RecordsArea(signIn, emr);
    final ScheduleArea schedules = new ScheduleArea(signIn, emr);
    final VitalArea vitals = new VitalArea(signIn, emr);
    final VaccArea vaccinations = new VaccArea(signIn, emr);
    final InfoArea info = new InfoArea(signIn, emr);
    final GcmArea gcm = new GcmArea(signIn, emr);

    private StubServer(HttpServer http) {
        this.http = http;
        signIn.register(endpoints);
        profiles.register(endpoints);
        records.register(endpoints);
        schedules.register(endpoints);
        vitals.register(endpoints);
        vaccinations.register(endpoints);
        info.register(endpoints);
        gcm.register(endpoints);
        gcm.serveImages(http);
        http.createContext("/", this::serve);
    }

    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StubServer server = new StubServer(http);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] a) {
        StubServer server = start(a.length > 0 ? Integer.parseInt(a[0]) : 0);
        System.out.println(server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/pie/hpapp1";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code made for an e-mail or mobile owner, used or not; null if none. */
    public synchronized String lastCodeFor(String owner) {
        return signIn.lastCodes.get(owner);
    }

    /** Form fields of every request made to a path such as "/open/open" or "open/open", oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        return new ArrayList<>(requests.getOrDefault(path.replaceFirst("^/", ""), new ArrayList<>()));
    }

    /** Queues a push command {cmd: {gid, gty, exp, ...}} for the user; /gcm/fetch hands it out once. */
    public synchronized void queueMessage(String uuid, Map<String, Object> message) {
        gcm.queue(uuid, message);
    }

    /** Marks a record reviewed with its typed text (its "digital record"), as the service's reviewers do. */
    public synchronized void reviewRecord(String id, String digitalRecord) {
        records.review(id, digitalRecord);
    }

    public synchronized boolean consentOf(String uuid) {
        SignInArea.Account account = signIn.accounts.get(uuid);
        return account != null && account.consent;
    }

    /** The push token stored for a tid, or for the tid of the account with this uuid. */
    public synchronized String tokenOf(String tidOrUuid) {
        SignInArea.Account account = signIn.accounts.get(tidOrUuid);
        return signIn.tokens.get(account != null ? account.tid : tidOrUuid);
    }

    /** The key of an endpoint's result that holds a file to send as it is (with "type"), not JSON. */
    static final String RAW = "raw";

    static Map<String, Object> rsp(Object... keysAndValues) {
        Map<String, Object> rsp = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            rsp.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return rsp;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] segments = exchange.getRequestURI().getRawPath().split("/"); // raw, so fields in the path are decoded once, by parseForm
        byte[] in = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = type.startsWith("multipart/") ? parseMultipart(in, type) : parseForm(new String(in, UTF_8));
        if (segments.length > 3 && segments[segments.length - 1].contains("=")) { // fields in the last path segment (/emr/dlrec/k=v&..)
            form.putAll(parseForm(segments[segments.length - 1]));
            segments = java.util.Arrays.copyOf(segments, segments.length - 1);
        }
        String path = segments.length > 1 ? segments[segments.length - 2] + "/" + segments[segments.length - 1] : "";
        Endpoint endpoint;
        Map<String, Object> rsp = null;
        boolean poll;
        synchronized (this) {
            requests.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
            endpoint = endpoints.get(path);
            try {
                rsp = endpoint == null ? null : endpoint.handle(form);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            poll = gcm.pending(form);
        }
        if (rsp != null && rsp.get(RAW) instanceof byte[]) { // a file: its bytes as they are
            reply(exchange, 200, (String) rsp.get("type"), (byte[]) rsp.get(RAW));
            return;
        }
        Map<String, Object> reply = rsp("ok", rsp == null ? "0" : "1", "rsp", rsp == null ? rsp() : rsp);
        if (rsp == null) {
            reply.put("err", endpoint == null ? "no endpoint " + path : "refused");
        }
        if (poll) {
            reply.put("gcm", "1");
        }
        reply(exchange, endpoint == null ? 404 : 200, "application/json; charset=utf-8", Json.write(reply).getBytes(UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fields of a multipart body; a file part's bytes are kept as an ISO-8859-1 string under its name. */
    private static Map<String, String> parseMultipart(byte[] body, String type) {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(body, ISO_8859_1);
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            String head = start > 0 ? part.substring(0, start) : "";
            String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            if (start > 0 && !name.equals(head)) {
                form.put(name, part.substring(start + 4, part.length() - 2));
            }
        }
        return form;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                form.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }
}
