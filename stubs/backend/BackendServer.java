// Stand-in for the app's backend (the real server can't be had): answers every module/request the app calls, from data.json and in-memory state.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    private static final String SALT = "SECRET_SALT_PLACEHOLDER"; // the salt Encryptor uses
    private static final int RESEND_SECONDS = 60;                 // wait before another SMS code for one number
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    private static final class User {
        int id, credit, appVersion;
        String rand, cell, fullName = "", email = "", uuid, token;
        boolean signedAgreement;
        final Map<Integer, Integer> owned = new LinkedHashMap<>();   // course id -> package version bought
        final List<Ticket> tickets = new ArrayList<>();               // oldest first
        final List<JSONObject> transactions = new ArrayList<>();      // oldest first
    }

    private static final class Ticket { String date, title, text, reply; int catId; boolean replySeen; }

    private static final class SmsCode { String code; long issuedAt; }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final JSONObject data;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, SmsCode> codes = new HashMap<>();
    private final Map<Integer, byte[]> zipCache = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String signatureHash = ""; // what AppUtils.getSignatureHash gives under Robolectric
    private int nextUserId = 1;
    private int nextRefId = 730001;
    private int tokenUpdates;

    private BackendServer(int port) throws IOException, JSONException {
        data = loadData();
        JSONObject s = data.getJSONObject("settings");
        for (java.util.Iterator<String> it = s.keys(); it.hasNext(); ) {
            String k = it.next();
            settings.put(k, s.getString(k));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    private static JSONObject loadData() throws IOException, JSONException {
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IOException("backend/data.json is not on the classpath");
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (text.startsWith("//")) text = text.substring(text.indexOf('\n') + 1); // the file's first-line comment
            return new JSONObject(text);
        }
    }

    // ---------------------------------------------------------------- public API

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("backend/data.json: " + e.getMessage(), e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The code doAuth last issued for this number (no SMS can be sent), or null. */
    public synchronized String smsCode(String cell) {
        SmsCode c = codes.get(normCell(cell));
        return c == null ? null : c.code;
    }

    /** Adds credit (toman) to a user's account and records it as a payment transaction. */
    public synchronized void addCredit(String userId, int toman) {
        User u = userById(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        u.credit += toman;
        addTransaction(u, Integer.toString(toman), "SHETAB", Integer.toString(100000000 + random.nextInt(900000000)));
    }

    /** Gives a user a course's package at its current version, as a purchase made elsewhere would. */
    public synchronized void givePackage(String userId, String courseId) {
        try {
            User u = userById(userId);
            JSONObject c = course(courseId);
            if (u == null || c == null) throw new IllegalArgumentException("no user " + userId + " or course " + courseId);
            u.owned.put(c.getInt("id"), c.getInt("version"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Publishes a new version of a course's package: its owners then need an update. */
    public synchronized void publishUpdate(String courseId) {
        try {
            JSONObject c = course(courseId);
            if (c == null) throw new IllegalArgumentException("no course " + courseId);
            c.put("version", c.getInt("version") + 1);
            zipCache.remove(c.getInt("id"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A signed-in user for tests (cell filled, agreement signed): returns {app_id, rand}. */
    public synchronized String[] createUser(String cell, String fullName) {
        String c = normCell(cell);
        User u = userByCell(c);
        if (u == null) u = newUser(c);
        if (fullName != null) u.fullName = fullName.trim();
        u.signedAgreement = true;
        return new String[]{Integer.toString(u.id), u.rand};
    }

    /** The device id the user last signed in from, as the sign-in stores it. */
    public synchronized String uuid(String userId) { return userById(userId).uuid; }

    /** Records that the user last signed in from the given device. */
    public synchronized void setUuid(String userId, String uuid) { userById(userId).uuid = uuid; }

    /** Answers the user's newest unanswered ticket, as the support staff would. */
    public synchronized void answerTicket(String userId, String reply) {
        User u = userById(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        for (int i = u.tickets.size() - 1; i >= 0; i--) {
            Ticket t = u.tickets.get(i);
            if (t.reply == null) {
                t.reply = reply;
                t.replySeen = false;
                return;
            }
        }
        throw new IllegalStateException("user " + userId + " has no unanswered ticket");
    }

    public synchronized void putSetting(String key, String value) { settings.put(key, value); }

    /** The push token the user last sent with Firebase/updateToken, or null. */
    public synchronized String token(String userId) {
        User u = userById(userId);
        return u == null ? null : u.token;
    }

    /** How many Firebase/updateToken requests arrived, accepted or not. */
    public synchronized int tokenUpdates() { return tokenUpdates; }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("Backend stand-in listening on port " + s.getPort());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
            s.stop();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            // Through a proxy the request line carries an absolute URI (http://host/path?query):
            // only its path and query matter here.
            URI uri = ex.getRequestURI();
            Map<String, String> query = parseForm(uri.getRawQuery());
            Map<String, String> p = new HashMap<>(query);
            p.remove("module");
            p.remove("request");
            p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = uri.getPath();
            if (path == null || !path.endsWith("/service/service.php")) {
                r = new Reply(404, "application/json; charset=utf-8", utf8(fail("آدرس نامعتبر است.").toString()));
            } else {
                synchronized (this) {
                    r = route(String.valueOf(query.get("module")), String.valueOf(query.get("request")), p);
                }
            }
        } catch (Exception e) {
            r = new Reply(500, "application/json; charset=utf-8", utf8(fail("خطای داخلی سرور: " + e).toString()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", utf8(o.toString())); }

    private static Reply binary(String type, byte[] b) { return new Reply(200, type, b); }

    /** Binary downloads are read by status code (DownloadTask wants 200), so a refusal is a 4xx. */
    private static Reply refuse(int code, String message) {
        return new Reply(code, "application/json; charset=utf-8", utf8(fail(message).toString()));
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("status", "failed").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message);
    }

    private static JSONObject success() throws JSONException { return new JSONObject().put("status", "success"); }

    // ---------------------------------------------------------------- routing

    private Reply route(String module, String request, Map<String, String> p) throws Exception {
        switch (module + "/" + request) {
            case "AppV/getGlobalSettings": return json(globalSettings(p));
            case "AppV/signAgreement": return json(signAgreement(p));
            case "AppV/getNotes": return json(data.getJSONObject("notes"));
            case "AppV/getCharts": return json(data.getJSONArray("charts"));
            case "AppV/getUserInfo": return json(userInfo(p));
            case "AppV/updateUserInfo": return json(updateUserInfo(p));
            case "AppV/getCharge": return json(charge(p));
            case "AppV/loadBackgroundAjaxData": return json(backgroundData(p));
            case "AppV/newVersionCheck":
            case "App/newVersionCheck": return json(versionCheck(p));
            case "AppV/newVersionDownload": return apk();
            case "AppV/requestSlider": return json(slider());
            case "AppV/requestSliderImage": return json(sliderImage(p));
            case "AppV/requestApplicationHelp":
                return new Reply(200, "text/html; charset=utf-8", utf8(data.getString("help_html")));
            case "AppV/getCourseDetails": return json(courseDetails(p));
            case "AppV/buyPackage": return json(buyPackage(p));
            case "AppV/getOwnedPackages": return json(ownedPackages(p));
            case "AppV/downloadPackage": return downloadPackage(p);
            case "AppV/createPDF": return createPdf(p);
            case "AppV/getAvailableCharges":
                return json(success().put("result", data.getJSONArray("charges")));
            case "AppV/getTransactions": return json(transactions(p));
            case "AppV/getAppTickets": return json(tickets(p));
            case "AppV/addAppTicket": return json(addTicket(p));
            case "Exam/getAllFaculties": return json(success().put("result", data.getJSONArray("faculties")));
            case "Exam/doSearch": return json(search(p));
            case "Exam/getAllFields": return json(fields(p));
            case "Exam/getCourses": return json(courses(p));
            case "Blog/getBlogPostTitles": return json(titles(data.getJSONArray("news")));
            case "Blog/getEventsTitles": return json(titles(data.getJSONArray("events")));
            case "Blog/getBlogPost": return json(post(data.getJSONArray("news"), p));
            case "Blog/getEventDetails": return json(post(data.getJSONArray("events"), p));
            case "Kabootar/doAuth": return json(doAuth(p));
            case "Kabootar/checkAuth": return json(checkAuth(p));
            case "Kabootar/phase2Auth": return json(phase2Auth(p));
            case "Firebase/updateToken": return json(updateToken(p));
            case "InApp/consume": return json(consume(p));
            default: return json(fail("درخواست نامعتبر است."));
        }
    }

    // ---------------------------------------------------------------- users

    /** The number in a request field, or def when it is missing or not a number. */
    private static int toInt(String v, int def) {
        try {
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private User userById(String id) { return users.get(toInt(id, -1)); }

    /** The user whose id and rand both match, or null. */
    private User user(String id, String rand) {
        User u = userById(id);
        return u != null && rand != null && rand.equals(u.rand) ? u : null;
    }

    private User userByCell(String cell) {
        for (User u : users.values()) if (cell != null && cell.equals(u.cell)) return u;
        return null;
    }

    private User newUser(String cell) {
        User u = new User();
        u.id = nextUserId++;
        u.rand = newRand();
        u.cell = cell;
        users.put(u.id, u);
        return u;
    }

    private String newRand() {
        StringBuilder b = new StringBuilder();
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 12; i++) b.append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    private static void noteVersion(User u, Map<String, String> p) {
        u.appVersion = toInt(p.get("app_version"), u.appVersion);
    }

    private static final String BAD_USER = "اطلاعات حساب کاربری نامعتبر است. لطفا دوباره وارد شوید.";

    private JSONObject globalSettings(Map<String, String> p) throws JSONException {
        User u = user(p.get("app_id"), p.get("rand"));
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, String> e : settings.entrySet())
            arr.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
        JSONObject r = success();
        if (u != null) {
            noteVersion(u, p);
            if (u.cell != null) arr.put(new JSONObject().put("key", "k_cell_filled").put("value", "true"));
            r.put("signed_agreement", u.signedAgreement ? 1 : 0);
        }
        return r.put("result", arr);
    }

    private JSONObject signAgreement(Map<String, String> p) throws JSONException {
        User u = user(p.get("app_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER);
        u.signedAgreement = true;
        return success();
    }

    private JSONObject userInfo(Map<String, String> p) throws JSONException {
        User u = user(p.get("app_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER);
        return success().put("id", u.id).put("fullname", u.fullName).put("email", u.email)
                .put("cell", u.cell == null ? "" : u.cell).put("auth_image", "");
    }

    private JSONObject updateUserInfo(Map<String, String> p) throws JSONException {
        User u = user(p.get("app_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER);
        String type = String.valueOf(p.get("type"));
        String v = p.get(type) == null ? "" : p.get(type).trim();
        if (type.equals("fullname")) {
            if (v.length() < 3) return fail("نام و نام خانوادگی نادرست است.");
            u.fullName = v;
        } else if (type.equals("email")) {
            if (!v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("آدرس ایمیل نادرست است.");
            u.email = v;
        } else {
            return fail("نوع اطلاعات نامعتبر است.");
        }
        return success();
    }

    private JSONObject charge(Map<String, String> p) throws JSONException {
        User u = user(p.get("app_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER);
        noteVersion(u, p);
        return success().put("charge", u.credit).put("extra_charge", 0);
    }

    private JSONObject updateToken(Map<String, String> p) throws JSONException {
        tokenUpdates++;
        User u = user(p.get("app_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER);
        if (p.get("token") == null || p.get("token").trim().isEmpty()) return fail("توکن خالی است.");
        u.token = p.get("token").trim();
        return success();
    }

    /** Store purchases cannot be verified here (no store key), so none is accepted. */
    private JSONObject consume(Map<String, String> p) {
        if (user(p.get("app_id"), p.get("rand")) == null) return fail(BAD_USER);
        return fail("خرید از طریق فروشگاه تایید نشد.");
    }

    // ---------------------------------------------------------------- polling and versions

    private JSONObject backgroundData(Map<String, String> p) throws JSONException {
        User u = userById(p.get("app_id"));
        JSONObject r = new JSONObject();
        if (u == null) {
            r.put("ticket", new JSONObject().put("status", "failed"));
        } else {
            int n = 0;
            for (Ticket t : u.tickets) if (t.reply != null && !t.replySeen) n++;
            r.put("ticket", new JSONObject().put("status", "success").put("count", n));
        }
        r.put("blog", new JSONObject().put("status", "success").put("result", newerThan(data.getJSONArray("news"), p.get("last_id"))));
        r.put("event", new JSONObject().put("status", "success").put("result", newerThan(data.getJSONArray("events"), p.get("last_event_id"))));
        JSONObject latest = latestVersion();
        boolean behind = u != null && u.appVersion > 0 && latest != null && latest.getInt("code") > u.appVersion;
        r.put("update", new JSONObject().put("status", behind ? "success" : "up_to_date"));
        return r;
    }

    private static int newerThan(JSONArray items, String lastId) throws JSONException {
        int last = toInt(lastId, 0), n = 0;
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getInt("id") > last) n++;
        return n;
    }

    /** The newest version published so far: the setting latest_version_code caps the list. */
    private JSONObject latestVersion() throws JSONException {
        int cap = toInt(settings.get("latest_version_code"), Integer.MAX_VALUE);
        JSONObject best = null;
        JSONArray vs = data.getJSONArray("versions");
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            if (v.getInt("code") <= cap && (best == null || v.getInt("code") > best.getInt("code"))) best = v;
        }
        return best;
    }

    private JSONObject versionCheck(Map<String, String> p) throws JSONException {
        int code = toInt(p.get("code"), -1);
        if (code < 0) return fail("کد نسخه نامعتبر است.");
        User u = userById(p.get("app_id"));
        if (u != null) u.appVersion = code;
        JSONObject latest = latestVersion();
        if (latest == null || latest.getInt("code") <= code) return new JSONObject().put("status", "up_to_date");
        StringBuilder f = new StringBuilder();
        JSONArray fs = latest.getJSONArray("features");
        for (int i = 0; i < fs.length(); i++) f.append(i > 0 ? "\\n" : "").append("• ").append(fs.getString(i));
        return success().put("result", new JSONObject().put("code", latest.getInt("code"))
                .put("name", latest.getString("name")).put("features", f.toString()));
    }

    /** The new-version download: a small zip (an APK is one) naming the version. */
    private Reply apk() throws Exception {
        JSONObject latest = latestVersion();
        String text = "Stand-in package for version " + (latest == null ? "?" : latest.getString("name")) + "\n";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(utf8(text));
            z.closeEntry();
        }
        return binary("application/vnd.android.package-archive", bo.toByteArray());
    }

    // ---------------------------------------------------------------- home slider

    private JSONObject slider() throws JSONException {
        JSONArray src = data.getJSONArray("slider"), out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.getJSONObject(i);
            out.put(new JSONObject().put("id", s.getInt("id")).put("action", s.getString("action")));
        }
        return success().put("result", out);
    }

    private JSONObject sliderImage(Map<String, String> p) throws JSONException {
        JSONArray src = data.getJSONArray("slider");
        for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.getJSONObject(i);
            if (s.getString("id").equals(String.valueOf(p.get("id")).trim())) {
                byte[] img = Images.png(720, 300, Integer.parseInt(s.getString("color"), 16));
                return success().put("result", Base64.getEncoder().encodeToString(img));
            }
        }
        return fail("تصویر یافت نشد.");
    }

    // ---------------------------------------------------------------- catalogue

    private JSONObject course(String id) throws JSONException {
        JSONArray cs = data.getJSONArray("courses");
        for (int i = 0; i < cs.length(); i++)
            if (cs.getJSONObject(i).getString("id").equals(String.valueOf(id).trim())) return cs.getJSONObject(i);
        return null;
    }

    private JSONObject field(int id) throws JSONException {
        JSONArray fs = data.getJSONArray("fields");
        for (int i = 0; i < fs.length(); i++) if (fs.getJSONObject(i).getInt("id") == id) return fs.getJSONObject(i);
        return null;
    }

    private JSONObject fields(Map<String, String> p) throws JSONException {
        int fac = toInt(p.get("fac_id"), -1);
        if (fac < 0) return fail("دانشکده نامعتبر است.");
        String grade = String.valueOf(p.get("grade")).trim();
        JSONArray fs = data.getJSONArray("fields"), out = new JSONArray();
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            if (f.getInt("faculty") == fac && f.getString("grade").equals(grade))
                out.put(new JSONObject().put("id", f.getInt("id")).put("title", f.getString("title")).put("field_id", f.getString("field_id")));
        }
        return success().put("result", out);
    }

    private JSONObject courses(Map<String, String> p) throws JSONException {
        int fieldId = toInt(p.get("field_id"), -1);
        if (field(fieldId) == null) return fail("رشته یافت نشد.");
        JSONArray cs = data.getJSONArray("courses"), out = new JSONArray();
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            JSONArray in = c.getJSONArray("fields");
            for (int j = 0; j < in.length(); j++)
                if (in.getInt(j) == fieldId) out.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("name")));
        }
        return success().put("result", out);
    }

    /** Folds Arabic letters and Persian/Arabic digits to one form so a query matches either spelling. */
    private static String norm(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : String.valueOf(s).toLowerCase().toCharArray()) {
            if (ch >= '\u06F0' && ch <= '\u06F9') ch = (char) ('0' + ch - '\u06F0');
            else if (ch >= '\u0660' && ch <= '\u0669') ch = (char) ('0' + ch - '\u0660');
            else if (ch == '\u064A' || ch == '\u0649') ch = '\u06CC';
            else if (ch == '\u0643') ch = '\u06A9';
            else if (ch == '\u200C' || ch == '-' || Character.isWhitespace(ch)) ch = ' ';
            b.append(ch);
        }
        return b.toString().replaceAll(" +", " ").trim();
    }

    private static boolean matches(String[] words, String text) {
        String t = norm(text);
        for (String w : words) if (!t.contains(w)) return false;
        return true;
    }

    private JSONObject search(Map<String, String> p) throws JSONException {
        String q = norm(p.get("query") == null ? "" : p.get("query"));
        if (q.length() < 2) return fail("عبارت جستجو باید دست‌کم دو حرف باشد.");
        String[] words = q.split(" ");
        JSONArray out = new JSONArray();
        JSONArray fs = data.getJSONArray("fields");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            if (matches(words, f.getString("title") + " " + f.getString("field_id") + " " + f.getString("grade")))
                out.put(new JSONObject().put("id", f.getString("id")).put("name", f.getString("title") + " (" + f.getString("grade") + ")")
                        .put("type", "field").put("field_id", f.getString("field_id")));
        }
        JSONArray cs = data.getJSONArray("courses");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            if (matches(words, c.getString("name") + " " + c.getString("id"))) {
                JSONObject f = field(c.getJSONArray("fields").getInt(0));
                out.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                        .put("type", "course").put("field_id", f == null ? "" : f.getString("field_id")));
            }
        }
        return success().put("result", out);
    }

    // ---------------------------------------------------------------- packages

    private JSONObject courseDetails(Map<String, String> p) throws JSONException {
        JSONObject c = course(p.get("course_id"));
        if (c == null) return fail("درس یافت نشد.");
        User u = userById(p.get("user_id"));
        boolean owned = u != null && u.owned.containsKey(c.getInt("id"));
        JSONObject r = success().put("id", c.getString("id")).put("name", c.getString("name"))
                .put("result", c.getJSONArray("semesters")).put("price", c.getInt("price"))
                .put("open_price", c.getInt("open_price")).put("owned", owned ? 1 : 0)
                .put("update_needed", owned && u.owned.get(c.getInt("id")) < c.getInt("version"));
        if (c.has("price_discount")) r.put("price_discount", c.getInt("price_discount"));
        return r;
    }

    /** Toman to pay: the discount price when there is one below the full price (prices are rial). */
    private static int cost(JSONObject c, String full, String discount) throws JSONException {
        int price = c.getInt(full);
        if (c.has(discount) && c.getInt(discount) < price) price = c.getInt(discount);
        return price / 10;
    }

    private JSONObject buyPackage(Map<String, String> p) throws JSONException {
        User u = user(p.get("user_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER).put("result", "AUTH_ERROR");
        JSONObject c = course(p.get("course_id"));
        if (c == null) return fail("درس یافت نشد.").put("result", "NOT_FOUND");
        int id = c.getInt("id");
        boolean update = u.owned.containsKey(id);
        if (update && u.owned.get(id) >= c.getInt("version"))
            return fail("این بسته را قبلا خریده‌اید و به‌روز است.").put("result", "ALREADY_OWNED");
        int toman = update ? cost(c, "update_price", "update_price_discount") : cost(c, "price", "price_discount");
        if (u.credit < toman)
            return fail("شارژ شما جهت خرید کافی نیست.").put("result", "CHARGE_ERROR");
        u.credit -= toman;
        u.owned.put(id, c.getInt("version"));
        zipCache.remove(id);
        addTransaction(u, Integer.toString(-toman), "CREDIT", c.getString("id"));
        return success().put("result", "OK").put("charge", u.credit);
    }

    private JSONObject ownedPackages(Map<String, String> p) throws Exception {
        User u = user(p.get("user_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER);
        JSONObject r = success().put("open_update_price", data.getInt("open_update_price"));
        if (u.owned.isEmpty()) return r;
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, Integer> e : u.owned.entrySet()) {
            JSONObject c = course(e.getKey().toString());
            JSONObject o = new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                    .put("size", (packageZip(c).length + 1023) / 1024 + " KB")
                    .put("update_price", c.getInt("update_price")).put("update", e.getValue() < c.getInt("version"));
            if (c.has("update_price_discount")) o.put("update_price_discount", c.getInt("update_price_discount"));
            out.put(o);
        }
        return r.put("result", out);
    }

    /** The owned course for a download, or a refusal. */
    private Object ownedCourse(String id, String rand, String courseId) throws JSONException {
        User u = user(id, rand);
        if (u == null) return refuse(403, BAD_USER);
        JSONObject c = course(courseId);
        if (c == null) return refuse(404, "درس یافت نشد.");
        if (!u.owned.containsKey(c.getInt("id"))) return refuse(403, "این بسته را خریداری نکرده‌اید.");
        return c;
    }

    private Reply downloadPackage(Map<String, String> p) throws Exception {
        Object c = ownedCourse(p.get("user_id"), p.get("rand"), p.get("course_id"));
        if (c instanceof Reply) return (Reply) c;
        return binary("application/zip", packageZip((JSONObject) c));
    }

    private Reply createPdf(Map<String, String> p) throws Exception {
        Object c = ownedCourse(p.get("app_id"), p.get("rand"), p.get("course_id"));
        if (c instanceof Reply) return (Reply) c;
        JSONObject course = (JSONObject) c;
        List<String> lines = new ArrayList<>();
        lines.add("Question package " + course.getString("id"));
        JSONArray ss = course.getJSONArray("semesters");
        for (int i = 0; i < ss.length(); i++) {
            JSONObject s = ss.getJSONObject(i);
            lines.add("Semester " + s.getString("semi") + ": questions " + s.getString("pages")
                    + ", descriptive answers " + s.getString("anat") + ", test answers " + s.getString("test"));
        }
        return binary("application/pdf", Images.pdf(lines));
    }

    /**
     * The mobile package: <courseId>/<semester>/ page images, each folder with its own directory
     * entry before its files, as zip tools write them. Question pages
     * are q01.png.., descriptive answers p01.png.., test answers t01.png.. (the viewer sorts by the
     * first letter). Stored entries, so the zip has no data descriptors.
     */
    private byte[] packageZip(JSONObject c) throws Exception {
        int id = c.getInt("id");
        byte[] cached = zipCache.get(id);
        if (cached != null) return cached;
        JSONObject counts = data.getJSONObject("page_counts");
        String[][] kinds = {{"pages", "q", "FFFDE7"}, {"anat", "p", "E3F2FD"}, {"test", "t", "E8F5E9"}};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo, StandardCharsets.UTF_8)) {
            JSONArray ss = c.getJSONArray("semesters");
            directoryEntry(z, id + "/");
            for (int i = 0; i < ss.length(); i++) {
                JSONObject s = ss.getJSONObject(i);
                directoryEntry(z, id + "/" + s.getString("semi") + "/");
                for (String[] k : kinds) {
                    if (!s.getString(k[0]).equals("yes")) continue;
                    for (int n = 1; n <= counts.getInt(k[0]); n++) {
                        int rgb = Integer.parseInt(k[2], 16) - 0x080808 * (n - 1);
                        byte[] img = Images.png(200, 280, rgb);
                        ZipEntry e = new ZipEntry(id + "/" + s.getString("semi") + "/" + k[1] + String.format("%02d", n) + ".png");
                        CRC32 crc = new CRC32();
                        crc.update(img);
                        e.setMethod(ZipEntry.STORED);
                        e.setSize(img.length);
                        e.setCompressedSize(img.length);
                        e.setCrc(crc.getValue());
                        z.putNextEntry(e);
                        z.write(img);
                        z.closeEntry();
                    }
                }
            }
        }
        byte[] zip = bo.toByteArray();
        zipCache.put(id, zip);
        return zip;
    }

    private static void directoryEntry(ZipOutputStream z, String name) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(0);
        e.setCompressedSize(0);
        e.setCrc(0);
        z.putNextEntry(e);
        z.closeEntry();
    }

    // ---------------------------------------------------------------- credit and support

    private void addTransaction(User u, String amount, String psp, String saleRefId) {
        String[] now = nowJalali();
        try {
            u.transactions.add(new JSONObject().put("date", now[0]).put("time", now[1]).put("amount", amount)
                    .put("state", "OK").put("refid", Integer.toString(nextRefId++)).put("sale_refid", saleRefId).put("psp", psp));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject transactions(Map<String, String> p) throws JSONException {
        User u = user(p.get("app_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER);
        JSONArray out = new JSONArray();
        for (int i = u.transactions.size() - 1; i >= 0; i--) out.put(u.transactions.get(i));
        return success().put("result", out);
    }

    private JSONObject tickets(Map<String, String> p) throws JSONException {
        User u = user(p.get("app_id"), p.get("rand"));
        if (u == null) return fail(BAD_USER);
        JSONArray out = new JSONArray();
        for (int i = u.tickets.size() - 1; i >= 0; i--) {
            Ticket t = u.tickets.get(i);
            out.put(new JSONObject().put("date", t.date).put("title", t.title).put("text", t.text)
                    .put("reply", t.reply == null ? JSONObject.NULL : t.reply).put("cat_id", t.catId));
            if (t.reply != null) t.replySeen = true;
        }
        return success().put("result", out).put("cats", data.getJSONArray("ticket_categories"));
    }

    private JSONObject addTicket(Map<String, String> p) throws JSONException {
        User u = user(p.get("app_id"), p.get("rand"));
        if (u == null) return error(BAD_USER);
        int cat = toInt(p.get("cat_id"), -1);
        boolean known = false;
        JSONArray cats = data.getJSONArray("ticket_categories");
        for (int i = 0; i < cats.length(); i++) known |= cats.getJSONObject(i).getInt("id") == cat;
        if (!known) return error("موضوع درخواست را انتخاب کنید.");
        String title = p.get("title") == null ? "" : p.get("title").trim();
        String text = p.get("text") == null ? "" : p.get("text").trim();
        if (title.length() < 5) return error("عنوان درخواست خیلی کوتاه است.");
        if (text.length() < 5) return error("متن درخواست خیلی کوتاه است.");
        Ticket t = new Ticket();
        String[] now = nowJalali();
        t.date = now[0] + " " + now[1];
        t.title = title;
        t.text = text;
        t.catId = cat;
        u.tickets.add(t);
        return success();
    }

    // ---------------------------------------------------------------- news and events

    private static JSONObject titles(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject n = items.getJSONObject(i);
            out.put(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
                    .put("datetime", n.getString("datetime")).put("imp", n.getInt("imp")));
        }
        return success().put("result", out);
    }

    private static JSONObject post(JSONArray items, Map<String, String> p) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject n = items.getJSONObject(i);
            if (n.getString("id").equals(String.valueOf(p.get("id")).trim()))
                return success().put("result", new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
                        .put("datetime", n.getString("datetime")).put("text", n.getString("text")));
        }
        return fail("مطلب یافت نشد.");
    }

    // ---------------------------------------------------------------- SMS sign-in (Kabootar)

    /** Undoes Encryptor.encryptWithDefaultKey: AES/ECB/PKCS5 of "{v}" under SHA-1(salt|hash)[0..16]. */
    private String decrypt(String b64) {
        if (b64 == null) return null;
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(utf8(SALT + "|" + signatureHash)), 16);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            String s = new String(c.doFinal(Base64.getDecoder().decode(b64.trim())), StandardCharsets.UTF_8);
            return s.length() >= 2 && s.startsWith("{") && s.endsWith("}") ? s.substring(1, s.length() - 1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 09xxxxxxxxx from local or international forms, Persian digits allowed; null stays null. */
    private static String normCell(String cell) {
        if (cell == null) return null;
        String c = norm(cell).replace(" ", "");
        if (c.startsWith("+98")) c = "0" + c.substring(3);
        else if (c.startsWith("0098")) c = "0" + c.substring(4);
        else if (c.startsWith("98") && c.length() == 12) c = "0" + c.substring(2);
        else if (c.startsWith("9") && c.length() == 10) c = "0" + c;
        return c;
    }

    private JSONObject doAuth(Map<String, String> p) throws JSONException {
        String cell = normCell(decrypt(p.get("cell")));
        if (cell == null) return error("اطلاعات ارسالی نامعتبر است.");
        if (!cell.matches("09[0-9]{9}")) return error("شماره تلفن همراه وارد شده صحیح نیست.");
        long now = System.currentTimeMillis();
        SmsCode old = codes.get(cell);
        if (old != null && now - old.issuedAt < RESEND_SECONDS * 1000L) {
            long left = (RESEND_SECONDS * 1000L - (now - old.issuedAt) + 999) / 1000;
            return new JSONObject().put("status", "penalty").put("penalty", -left)
                    .put("message", "کد تایید به تازگی ارسال شده است. لطفا تا پایان زمان باقی‌مانده صبر کنید.");
        }
        SmsCode c = new SmsCode();
        c.code = Integer.toString(10000 + random.nextInt(90000));
        c.issuedAt = now;
        codes.put(cell, c);
        return success().put("penalty", -RESEND_SECONDS);
    }

    private JSONObject checkAuth(Map<String, String> p) throws JSONException {
        String cell = normCell(decrypt(p.get("cell")));
        String value = decrypt(p.get("value"));
        if (cell == null || value == null) return error("اطلاعات ارسالی نامعتبر است.");
        SmsCode c = codes.get(cell);
        if (c == null || System.currentTimeMillis() - c.issuedAt > CODE_LIFETIME_MS)
            return error("کد تایید منقضی شده است. لطفا دوباره درخواست کد کنید.");
        if (!c.code.equals(norm(value))) return error("کد تایید وارد شده صحیح نیست.");
        String uuid = p.get("uuid") == null ? "" : p.get("uuid").trim();
        boolean forced = "true".equals(p.get("forced"));
        User u;
        if (p.containsKey("app_id") && p.containsKey("rand")) {
            // A signed-in user confirming the number: it is attached to that account.
            u = user(p.get("app_id"), p.get("rand"));
            if (u == null) return error(BAD_USER);
            User other = userByCell(cell);
            if (other != null && other != u) return error("این شماره تلفن به حساب کاربری دیگری متصل است.");
            u.cell = cell;
        } else {
            u = userByCell(cell);
            boolean otherDevice = u != null && u.uuid != null && !u.uuid.isEmpty() && !uuid.isEmpty() && !u.uuid.equals(uuid);
            if (otherDevice && !forced)
                return new JSONObject().put("status", "confirm")
                        .put("message", "این حساب روی گوشی دیگری فعال است. با ادامه، ورود از گوشی قبلی لغو می‌شود.");
            if (u == null) u = newUser(cell);
            else if (otherDevice) u.rand = newRand(); // the other phone's session ends
        }
        codes.remove(cell);
        if (!uuid.isEmpty()) u.uuid = uuid;
        noteVersion(u, p);
        JSONObject r = success().put("k_stat", u.fullName.isEmpty() ? "NOK" : "OK").put("app_id", u.id).put("rand", u.rand);
        if (!u.fullName.isEmpty()) r.put("email", u.email);
        return r;
    }

    private JSONObject phase2Auth(Map<String, String> p) throws JSONException {
        User u = user(p.get("id"), p.get("rand"));
        if (u == null) return error(BAD_USER);
        String name = p.get("fullname") == null ? "" : p.get("fullname").trim();
        if (name.length() < 3) return error("نام و نام خانوادگی را کامل وارد کنید.");
        u.fullName = name;
        return success();
    }

    // ---------------------------------------------------------------- dates

    /** Now in Tehran as Jalali {yyyy/mm/dd, hh:mm}. */
    private static String[] nowJalali() {
        LocalDateTime t = LocalDateTime.now(ZoneId.of("Asia/Tehran"));
        int gy = t.getYear(), gm = t.getMonthValue(), gd = t.getDayOfMonth();
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return new String[]{String.format("%04d/%02d/%02d", jy, jm, jd), String.format("%02d:%02d", t.getHour(), t.getMinute())};
    }
}
