/*
 * Stand-in for the servers the SDK calls (the per-game config, the BMS switch config, the date
 * service and the ID-check service): one local HTTPS server on 127.0.0.1:443 that answers from
 * the data files in stubs/data. The SDK's host names reach it through -Djdk.net.hosts.file
 * (stubs/hosts); its certificate is made at build time and trusted through the JVM's trust store
 * settings (see pom.xml).
 */
package com.mellador.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Settings, read at each request: system property stub.data (the data folder), stub.now (the
 * server's clock, epoch milliseconds; unset: the machine's clock), stub.configDelayMs (how
 * long the per-game config takes) and stub.down (true: the servers are out of reach, each new
 * connection is cut at once).
 */
public class StubServer extends Dispatcher {
    private static final Pattern GAME_CONFIG = Pattern.compile(".*/union_sdk/v1\\.1/pro/game/common/([^/]+)\\.json$");
    private static MockWebServer server;

    /** Starts the server once per JVM; a server already listening on 443 is kept. */
    public static synchronized void ensureStarted() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        MockWebServer candidate = new MockWebServer();
        candidate.useHttps(tls.getSocketFactory(), false);
        candidate.setDispatcher(new StubServer());
        try {
            candidate.start(InetAddress.getByName("127.0.0.1"), 443);
        } catch (BindException alreadyRunning) {
            // another class loader of this JVM started it
        }
        server = candidate;
    }

    @Override
    public MockResponse peek() {
        return Boolean.getBoolean("stub.down") ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) : super.peek();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            return answer(request);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        Map<String, String> form = formOf(request);
        Matcher game = GAME_CONFIG.matcher(path);
        if (game.matches()) {
            Thread.sleep(Long.getLong("stub.configDelayMs", 0L));
            File config = data("config/" + game.group(1) + ".json");
            return config.isFile() ? json(read(config)) : new MockResponse().setResponseCode(404);
        }
        if (path.endsWith("/common/config/v2/info")) {
            JsonObject apps = JsonParser.parseString(read(data("bms.json"))).getAsJsonObject();
            JsonObject answer = new JsonObject();
            String app = form.get("app_name");
            if (app != null && apps.has(app) && form.get("version") != null) {
                answer.addProperty("code", 0);
                answer.addProperty("msg", "ok");
                answer.add("data", apps.get(app));
            } else {
                answer.addProperty("code", 404);
                answer.addProperty("msg", "unknown app: " + app);
            }
            return json(answer.toString());
        }
        if (path.equals("/union_sdk/date.json")) {
            return json("{}");
        }
        if (path.equals("/union_sdk/v1.1/date.json")) {
            return json(read(data("holidays.json")));
        }
        if (path.equals("/eid/check")) {
            Person[] people = new Gson().fromJson(read(data("people.json")), Person[].class);
            int res = 2;
            for (Person person : people) {
                if (person.idcard.equalsIgnoreCase(form.get("idcard"))) {
                    res = person.name.equals(form.get("name")) ? 1 : 2;
                }
            }
            return json("{\"code\":0,\"msg\":\"ok\",\"result\":{\"res\":" + res + "}}");
        }
        return new MockResponse().setResponseCode(404);
    }

    private static Map<String, String> formOf(RecordedRequest request) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        String body = request.getBody().readUtf8();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static MockResponse json(String body) {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = Long.getLong("stub.now", System.currentTimeMillis());
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("Date", http.format(new Date(now))).setBody(body);
    }

    private static File data(String name) {
        return new File(System.getProperty("stub.data", "stubs/data"), name);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static class Person {
        String name;
        String idcard;
    }
}
