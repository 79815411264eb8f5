package com.lanberel.healthpie;

import android.content.Intent;

import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.ProfilesDownloadIntentService;
import com.lanberel.healthpie.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** Tests of jobs that talk to the app's server: the stand-in server runs on 127.0.0.1 and the app is pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        // The base URL is read back from the server rather than built from the port number passed
        // in.
        server = StubServer.start(0);
        // This must run before anything reads MTAppLiveSingleton.MT_BASE_URL. signedInUser asserts
        // that the two match.
        System.setProperty("healthpie.base_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so that a later test class cannot pick up the URL of a stopped server.
        System.clearProperty("healthpie.base_url");
    }

    /** Posts a form to the server as another device would (for setting up accounts); returns the reply. */
    protected static String post(String path, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // The arguments alternate key and value, and an odd count throws on the last key. Only
        // values are URL-encoded, so ("note", "a b") sends "note=a+b".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a failed post fails the test instead of
        // returning an error body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String field(String json, String key) {
        // This works on single-line JSON and takes the last string value for the key, so
        // {"uuid":"u1","tid":"t9"} with "tid" gives "t9". If the key is absent, the whole JSON
        // comes back unchanged.
        return json.replaceAll(".*\"" + key + "\":\"([^\"]*)\".*", "$1");
    }

    /**
     * A user registered and verified on the server and signed in on this device, as the sign-in flow
     * leaves them: credentials and tid saved, the language chosen, the overview seen, the profiles downloaded.
     */
    protected static String signedInUser(String email) throws Exception {
        // Fails early if the app fixed its base URL before startServer set the property.
        assertEquals(server.baseUrl(), MTAppLiveSingleton.MT_BASE_URL);
        String reply = post("/usr/login", "email", email, "password", "pass1234", "country_code", "IN", "country_name", "India");
        // Verifies with the code the server last issued for this email.
        post("/open/verif", "owner", email, "code", server.lastCodeFor(email));
        MTSettings.saveAppPreferredLanguage("eng");
        MTSettings.setAppOverviewShown();
        MTSettings.saveCredentials(field(reply, "uuid"), field(reply, "cookie"), true, field(reply, "tid"));
        ProfilesDownloadIntentService.enqueueWork(RuntimeEnvironment.getApplication(), new Intent());
        // Runs the queued profiles download now, so the user is fully signed in on return.
        Host.runJobs();
        return field(reply, "uuid");
    }
}
