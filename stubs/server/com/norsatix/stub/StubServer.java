// Stand-in for the app's two web servers (lessons API with its media files, and the aMember
// check-access API): one small HTTP server on 127.0.0.1 serving the files in stubs/data.
package com.norsatix.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the topics, lessons, check-access and media paths from data loaded at start, plus any
 * lessons and members that tests add while it runs. Each request is logged first, then routed in
 * order: the failing flag gives 500 to everything, a non-GET gives 405, and an unknown path gives
 * 404. Lessons are filtered by modifiedsince using a plain string compare, and media starting with
 * "/" is rewritten onto this server's own origin.
 */
public final class StubServer {

    private static final String TOPICS_PATH = "/api/lessons_categories_get.php";
    private static final String LESSONS_PATH = "/api/lessons_jsonLOZ2017.php";
    private static final String CHECK_ACCESS_PATH = "/aMember/api/check-access/by-login-pass";
    private static final String MEDIA_PREFIX = "/media/";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Path mMediaDir;
    private final JsonObject mTopics;
    /** Lessons as loaded (media as a server path), in file order; guarded by this. */
    private final List<JsonObject> mLessons = new ArrayList<>();
    /** login -> member; guarded by this. */
    private final Map<String, Member> mMembers = new LinkedHashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean mFailing;

    private HttpServer mServer;
    private ExecutorService mExecutor;

    private static final class Member {
        int userId;
        String login;
        String pass;
        String name;
        boolean access;
        String product;
        String expires;
    }

    private StubServer(String dataDir) throws IOException {
        Path dir = Paths.get(dataDir);
        mMediaDir = dir.resolve("media");
        mTopics = mGson.fromJson(readUtf8(dir.resolve("topics.json")), JsonObject.class);
        JsonObject lessons = mGson.fromJson(readUtf8(dir.resolve("lessons.json")), JsonObject.class);
        for (JsonElement e : lessons.getAsJsonArray("lessons")) {
            mLessons.add(e.getAsJsonObject());
        }
    }

    /**
     * Loads dataDir/topics.json and dataDir/lessons.json (dataDir is stubs/data), binds 127.0.0.1
     * on a free port and starts serving.
     */
    public static StubServer start(String dataDir) {
        try {
            StubServer stub = new StubServer(dataDir);
            // Port 0 lets the system pick a free port, so baseUrl is only known once start has
            // bound it.
            stub.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stub.mExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            });
            stub.mServer.setExecutor(stub.mExecutor);
            stub.mServer.createContext("/", stub::handle);
            stub.mServer.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("StubServer could not start: " + e, e);
        }
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Test hook: adds a member; access false means no valid membership ("subscriptions" {}). */
    public synchronized void addMember(String login, String pass, String name, boolean access,
                                       String product, String expires) {
        Member m = new Member();
        m.userId = mMembers.size() + 1;
        m.login = login;
        m.pass = pass;
        m.name = name;
        m.access = access;
        m.product = product;
        m.expires = expires;
        mMembers.put(login, m);
    }

    /** Test hook: adds the lesson, or replaces the one with the same id. Media as "/media/x" or "". */
    public synchronized void putLesson(String lessonJson) {
        JsonObject lesson = mGson.fromJson(lessonJson, JsonObject.class);
        int id = lesson.get("id").getAsInt();
        for (int i = 0; i < mLessons.size(); i++) {
            if (mLessons.get(i).get("id").getAsInt() == id) {
                mLessons.set(i, lesson);
                return;
            }
        }
        mLessons.add(lesson);
    }

    /** Test hook: while set, every request answers HTTP 500. */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    /** Test hook: decoded path and query ("/a/b?x=1") of each request received, in order. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            mRequests.add(uri.getQuery() == null ? path : path + "?" + uri.getQuery());

            if (mFailing) {
                sendJson(exchange, 500, "{\"error\":\"stub server failing\"}");
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
            } else if (TOPICS_PATH.equals(path)) {
                sendJson(exchange, 200, mGson.toJson(mTopics));
            } else if (LESSONS_PATH.equals(path)) {
                sendJson(exchange, 200, lessonsJson(query(uri).get("modifiedsince")));
            } else if (CHECK_ACCESS_PATH.equals(path)) {
                Map<String, String> q = query(uri);
                sendJson(exchange, 200, checkAccessJson(q.get("login"), q.get("pass")));
            } else if (path.startsWith(MEDIA_PREFIX)) {
                sendMedia(exchange, path.substring(MEDIA_PREFIX.length()));
            } else {
                sendJson(exchange, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String lessonsJson(String modifiedSince) {
        String origin = baseUrl().substring(0, baseUrl().length() - 1);
        JsonArray array = new JsonArray();
        for (JsonObject lesson : mLessons) {
            if (modifiedSince != null
                    && lesson.get("modified").getAsString().compareTo(modifiedSince) <= 0) {
                continue;
            }
            JsonObject copy = lesson.deepCopy();
            String media = copy.has("media") && !copy.get("media").isJsonNull()
                    ? copy.get("media").getAsString() : "";
            if (media.startsWith("/")) {
                copy.addProperty("media", origin + media);
            }
            array.add(copy);
        }
        JsonObject result = new JsonObject();
        result.add("lessons", array);
        return mGson.toJson(result);
    }

    private synchronized String checkAccessJson(String login, String pass) {
        Member m = login == null ? null : mMembers.get(login);
        JsonObject result = new JsonObject();
        // An unknown login and a wrong password get the same ok:false answer, while a member with
        // access false still gets ok:true and empty subscriptions.
        if (m == null || !m.pass.equals(pass)) {
            result.addProperty("ok", false);
            result.addProperty("code", -1);
            result.addProperty("msg", "Incorrect login or password");
            return mGson.toJson(result);
        }
        result.addProperty("ok", true);
        result.addProperty("user_id", m.userId);
        result.addProperty("login", m.login);
        result.addProperty("name", m.name);
        result.addProperty("access", m.access);
        JsonObject subscriptions = new JsonObject();
        if (m.access) {
            subscriptions.addProperty(m.product, m.expires);
        }
        result.add("subscriptions", subscriptions);
        return mGson.toJson(result);
    }

    private void sendMedia(HttpExchange exchange, String fileName) throws IOException {
        Path file = mMediaDir.resolve(fileName).normalize();
        // A name with a slash or backslash, or one that leaves the media folder after normalize,
        // gets 404, so only files lying directly in media are served.
        if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")
                || !file.startsWith(mMediaDir.normalize()) || !Files.isRegularFile(file)) {
            sendJson(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String lower = fileName.toLowerCase();
        String type = lower.endsWith(".wav") ? "audio/wav"
                : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(URI uri) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String readUtf8(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
