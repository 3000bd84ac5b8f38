// A stand-in for the app's server, which cannot be had: a small in-memory HTTP server on 127.0.0.1
// that answers every call NetTool makes from its own state, seeded from stubs/server/seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    /**
     * Held around every route and every public mutator, so table rows are changed one request at a
     * time; start() itself uses the class monitor instead.
     */
    private static final Object LOCK = new Object();
    /**
     * Array names read from the seed into T; a name missing from the seed becomes an empty table,
     * because list() turns a null array into an empty list.
     */
    private static final String[] TABLES = {"patients", "doctors", "records", "cases", "tasks", "paylog", "notices",
            "consults", "health", "devices", "feedback"};
    /**
     * Table name to its rows; handlers change these JSONObjects in place, so a row returned by
     * find() is the stored row, not a copy.
     */
    private static final Map<String, List<JSONObject>> T = new HashMap<>();
    /**
     * hospitalid to hospital object, each given an "areaid" equal to the city key it was listed
     * under; publishTask compares these to choose the task type.
     */
    private static final Map<String, JSONObject> HOSP = new HashMap<>();
    /**
     * Child department id to parent id, so searchDoctors with a parent department also finds
     * doctors filed under its children.
     */
    private static final Map<String, String> DEPT_PARENT = new HashMap<>();
    /**
     * Served under /files/<name>: ad.png loaded at start plus every upload, kept only in memory
     * for the life of the JVM.
     */
    private static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * "mobile|type" to the latest code; a new request for the same pair overwrites the old code.
     */
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Random RND = new Random();
    /**
     * base stays null until start() succeeds and doubles as the started flag.
     */
    private static String base, version;
    private static JSONObject seed, stat;
    /**
     * Cached zip for the current version; publishVersion clears it.
     */
    private static byte[] apk;
    /**
     * One counter for every table, so ids never repeat across tasks, notices, cases, devices and
     * the other tables.
     */
    private static int nextId = 1000;

    private StubServer() {}

    // ---- public API ----

    /** Starts the server once and returns its base URL; sets the system property route.url. */
    public static synchronized String start() {
        // Later calls return at once, so seed state is loaded only once per JVM.
        if (base != null) return base;
        try {
            Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
            while (dir != null && !Files.exists(dir.resolve("stubs/server/seed.json"))) dir = dir.getParent();
            if (dir == null) throw new IOException("stubs/server/seed.json not found above " + System.getProperty("user.dir"));
            dir = dir.resolve("stubs/server");
            seed = new JSONObject(new String(Files.readAllBytes(dir.resolve("seed.json")), UTF_8));
            FILES.put("ad.png", Files.readAllBytes(dir.resolve("ad.png")));
            // Tables are built before "static" and "version" are read; a seed without either key
            // makes start() throw.
            for (String t : TABLES) T.put(t, list(seed.optJSONArray(t)));
            stat = seed.getJSONObject("static");
            version = seed.getString("version");
            JSONObject hs = seed.getJSONObject("hospitals");
            for (Iterator<String> it = hs.keys(); it.hasNext(); ) {
                String city = it.next();
                // h.put returns h, so the stored hospital already carries its city as areaid.
                for (JSONObject h : list(hs.getJSONArray(city))) HOSP.put(h.getString("hospitalid"), h.put("areaid", city));
            }
            for (JSONObject d : list(stat.getJSONArray("department")))
                for (JSONObject c : list(d.optJSONArray("childs"))) DEPT_PARENT.put(c.getString("id"), d.getString("id"));
            // Port 0 lets the OS pick a free port; only the loopback address is bound.
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            s.createContext("/", StubServer::handle);
            // Request handlers run on daemon threads, so an open connection never keeps the JVM
            // alive.
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            Thread t = new Thread(s::start); // the dispatcher thread inherits daemon status: it never holds the JVM
            t.setDaemon(true);
            t.start();
            // HttpServer.start returns once the dispatcher is running; joining ensures the server
            // accepts requests before base is published.
            t.join();
            base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            // The route.php reply gives base back as its data.
            System.setProperty("route.url", base + "route.php?");
            return base;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    /** Makes {@code v} the current version: checkVersion then offers it to any older app. */
    public static void publishVersion(String v) {
        // start() comes first so a later first start() cannot reload the seed's version over the
        // one set here.
        start();
        synchronized (LOCK) {
            version = v;
            // Drops the cached zip, so the next download and md5 are built for the new version.
            apk = null;
        }
    }

    /** Adds a notice (action task/consult/money/system) for the patient with this mobile; returns its logid. */
    public static String addNotice(String mobile, String action, String actionid, String content) {
        start();
        synchronized (LOCK) {
            JSONObject a = byMobile(mobile);
            if (a == null) throw new IllegalArgumentException("no patient " + mobile);
            try {
                return notice(a.optString("patientid"), action, actionid, content);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Tops up the balance of the patient with this mobile (充值, which the app cannot do) and logs it. */
    public static void topUp(String mobile, double amount) {
        start();
        synchronized (LOCK) {
            JSONObject a = byMobile(mobile);
            if (a == null) throw new IllegalArgumentException("no patient " + mobile);
            try {
                a.put("balance", a.optDouble("balance") + amount);
                T.get("paylog").add(o("id", id(), "patientid", a.optString("patientid"), "addtime", now(), "price", money(amount),
                        "balance", money(a.optDouble("balance")), "type", "1", "purpose", "1"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        // Repeated slashes collapse; only the last segment picks the handler, so
        // "/mobile/patient_controller/healthList" is handled as "healthList".
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] bin = null;
        String type = "application/json;charset=utf-8", body = null;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> f = new LinkedHashMap<>();
            query(ex.getRequestURI().getRawQuery(), p);
            byte[] in = ex.getRequestBody().readAllBytes();
            // A missing header gives "null" here, so such a body is ignored.
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/")) multipart(in, ct, p, f);
            else if (ct.contains("urlencoded")) query(new String(in, UTF_8), p);
            synchronized (LOCK) {
                if (path.startsWith("/files/")) {
                    bin = FILES.get(name);
                    type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
                            : name.endsWith(".webp") ? "image/webp" : "image/jpeg";
                } else if (path.startsWith("/apk/")) {
                    // Only the current version's name is served; a link to an older apk gets 404.
                    if (name.equals(apkName())) bin = apk();
                    type = "application/vnd.android.package-archive";
                } else {
                    // null from route means an unknown name, which becomes a 404 below.
                    body = route(name, p, f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = fail("服务器错误: " + e);
        }
        if (body != null) {
            bin = body.getBytes(UTF_8);
            // Web-page handlers return HTML starting with "<", which switches the type from JSON
            // to HTML.
            if (body.startsWith("<")) type = "text/html;charset=utf-8";
        }
        if (bin == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        else send(ex, 200, type, bin);
    }

    /** Sends bytes; a "Range: bytes=a-b" on a 200 answer becomes a 206 with exactly the clamped bytes. */
    private static void send(HttpExchange ex, int st, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long from = 0, to = b.length - 1;
        String r = ex.getRequestHeaders().getFirst("Range");
        // Only ranges on a 200 answer are honoured; a 404 always goes out whole.
        if (st == 200 && r != null && r.trim().startsWith("bytes=")) {
            String[] a = (r.trim().substring(6) + " ").split(",")[0].split("-", 2);
            try {
                // A suffix range longer than the body clamps to the whole body: "bytes=-5000" on
                // 1000 bytes starts at 0.
                if (a[0].isBlank()) from = Math.max(0, b.length - Long.parseLong(a[1].trim()));
                else {
                    from = Long.parseLong(a[0].trim());
                    if (a.length > 1 && !a[1].isBlank()) to = Math.min(to, Long.parseLong(a[1].trim()));
                }
                st = 206;
            } catch (RuntimeException e) {
                // The end offset is assigned only after a good parse, so resetting the start is
                // enough to send everything.
                from = 0;
            }
            // A start beyond the last byte (e.g. "bytes=2000-" on 1000 bytes) and any range on an
            // empty body end here.
            if (st == 206 && from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            if (st == 206) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        int n = (int) (to - from + 1);
        // Length -1 tells HttpServer there is no body, so the real size goes into Content-Length
        // by hand; an empty 200 body takes this branch as well.
        if (ex.getRequestMethod().equals("HEAD") || n == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
            ex.sendResponseHeaders(st, -1);
        } else {
            ex.sendResponseHeaders(st, n);
            // The offsets fit in an int because they were clamped to the array's length.
            ex.getResponseBody().write(b, (int) from, n);
        }
        ex.close();
    }

    /**
     * A pair without "=" maps its key to ""; pairs with an empty key are dropped.
     */
    private static void query(String q, Map<String, String> p) {
        if (q == null) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = dec(i < 0 ? kv : kv.substring(0, i));
            if (!k.isEmpty()) p.put(k, i < 0 ? "" : dec(kv.substring(i + 1))); // the last duplicate wins
        }
    }

    private static String dec(String s) {
        try {
            // Also turns "+" into a space; a malformed escape such as "%zz" keeps the raw text.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Parses multipart/form-data: text parts (UTF-8) go to p; file parts go to f, with their file name in p. */
    private static void multipart(byte[] b, String ct, Map<String, String> p, Map<String, byte[]> f) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!m.find()) return;
        byte[] d = ("--" + m.group(1)).getBytes(UTF_8);
        int i = indexOf(b, d, 0);
        while (i >= 0) {
            int s = i + d.length;
            // "--" right after a boundary marks the final one.
            if (s + 1 >= b.length || (b[s] == '-' && b[s + 1] == '-')) break;
            int he = indexOf(b, "\r\n\r\n".getBytes(UTF_8), s);
            int next = he < 0 ? -1 : indexOf(b, d, he + 4);
            if (next < 0) break;
            String head = new String(b, s, he - s, UTF_8);
            // The name pattern needs a start, ";" or space before it, so it does not match inside
            // "filename".
            String name = attr(head, "(?:^|[;\\s])name"), fn = attr(head, "filename");
            // Strips the CRLF before the next boundary; the max keeps the range from turning
            // negative on an empty part.
            byte[] c = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
            if (name != null) {
                if (fn != null) f.put(name, c);
                p.put(name, fn != null ? fn : new String(c, UTF_8));
            }
            i = next;
        }
    }

    private static String attr(String head, String key) {
        // Only quoted values match; an unquoted name="..." alternative gives null.
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] w, int from) {
        // A plain scan; a start past the last possible match position returns -1.
        outer:
        for (int i = Math.max(0, from); i <= b.length - w.length; i++) {
            for (int j = 0; j < w.length; j++) if (b[i + j] != w[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Keys are last path segments; the names must match the app's requests exactly as spelled, and
     * unknown names return null for a 404.
     */
    private static String route(String n, Map<String, String> p, Map<String, byte[]> f) throws Exception {
        switch (n) {
            case "route.php": return ok(base);
            case "getAD": return getAD();
            case "updateData": return updateData(p);
            case "login": return login(p);
            case "regitser": return register(p);
            case "getValidateCode": return getValidateCode(p);
            case "checkValidateCode": return checkValidateCode(p);
            case "resetPassWord": return resetPassWord(p);
            case "editPassWord": return editPassWord(p);
            case "editInfo": return editInfo(p);
            case "checkVersion": return checkVersion(p);
            case "addDeviceToken": return addDevice(p);
            case "removeDeviceToken": return removeDevice(p);
            case "getPatientAccount": return account(p);
            case "getMessage": return getMessage(p);
            case "getPatientTaskList": return taskList(p);
            case "publishTask": return publishTask(p);
            case "viewReport": return viewReport(p);
            case "getPrePayInfo": return prePay(p);
            case "getPayInfo": return pay(p);
            case "paylog": return paylog(p);
            case "proxyPay": return proxyPay(p);
            case "getLeaderDoctor": return myDoctors(p);
            case "upload": return upload(p, f);
            case "patientConsult": return consult(p);
            case "addHealthRecord": return addHealthRecord(p);
            case "getPatientMedicalList": return myCases(p);
            case "searchMedial": return searchCases(p);
            case "bindMedical": return bind(p);
            case "unbindMedical": return unbind(p);
            // An unknown areaid gives "", the same empty-data reply as a city with no hospitals.
            case "getCityHospital": return ok(rows(list(seed.getJSONObject("hospitals").optJSONArray(g(p, "areaid")))));
            case "patientSearchLeaderDoctor": return searchDoctors(p);
            case "index": return expertPage();
            case "healthList": return healthPage(p);
            case "healthDetail": return healthDetail(p);
            case "consultReply": return consultPage(p);
            case "webPages": return webPages(p);
            case "help": return textPage("帮助", "创建任务：在“任务”页点“+”，选择病历、医院、科室、医生和专家级别后提交。",
                    "付款：在任务列表点“付款”，可使用余额、支付宝或微信。", "查看报告：任务完成后点“已完成”。");
            case "feedBack": return feedBack(p);
            case "helpPayment": return textPage("代付说明", "在“设置-代付”中输入对方的账号或病历号，即可为其未支付的任务付款。",
                    "代付的金额从您的余额或您选择的支付方式中扣除。");
            case "systemNotify.html": return systemNotify(p);
            case "patientLicence.html": return textPage("用户协议", "本协议是您与本平台之间关于使用本应用服务的约定。",
                    "您应提供真实的个人信息；平台依法保护您的个人信息与病历资料。", "平台提供的咨询意见仅供参考，不能替代线下诊疗。");
            default: return null;
        }
    }

    // ---- shared helpers ----

    private static JSONObject o(Object... kv) throws JSONException {
        // Arguments alternate key, value. With org.json, putting a null value removes the key, so
        // ok(null) sends a reply with no "data" field.
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static String ok(Object data) throws JSONException {
        return o("code", "0", "msg", "成功", "data", data).toString();
    }

    private static String fail(String msg) {
        try {
            return o("code", "1", "msg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String g(Map<String, String> p, String k) {
        return p.getOrDefault(k, "");
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    private static JSONArray arr(String json) {
        // Text that is not a JSON array (including an empty parameter) is stored as an empty
        // array.
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** A list as the "data" of a reply: "" when empty (the app's empty-data path), else an array. */
    private static Object rows(List<?> l) {
        return l.isEmpty() ? "" : new JSONArray(l);
    }

    /** Ten rows from the offset "start". */
    private static Object page(List<JSONObject> l, Map<String, String> p) {
        int s;
        try {
            s = Math.max(0, Integer.parseInt(g(p, "start").trim()));
        } catch (NumberFormatException e) {
            s = 0;
        }
        return rows(l.subList(Math.min(s, l.size()), Math.min(s + 10, l.size())));
    }

    /**
     * Compares with optString, so a missing key matches "": a request without the parameter
     * matches rows that lack that field.
     */
    private static List<JSONObject> where(String table, String key, String val) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject j : T.get(table)) if (j.optString(key).equals(val)) l.add(j);
        return l;
    }

    /**
     * The first match in insertion order, or null.
     */
    private static JSONObject find(String table, String key, String val) {
        List<JSONObject> l = where(table, key, val);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Newest first (by addtime; among equals, the later added first). */
    private static List<JSONObject> newest(List<JSONObject> l) {
        // List.sort is stable, so reversing first puts later-added rows ahead of earlier rows with
        // the same addtime.
        List<JSONObject> c = new ArrayList<>(l);
        Collections.reverse(c);
        c.sort(Comparator.comparingLong(j -> -j.optLong("addtime")));
        return c;
    }

    private static JSONObject pat(String id) {
        return find("patients", "patientid", id);
    }

    private static JSONObject byMobile(String m) {
        return find("patients", "mobile", m);
    }

    /**
     * An unknown doctor gives an empty object, so views show "" names instead of failing.
     */
    private static JSONObject doctor(String id) {
        JSONObject d = find("doctors", "doctorid", id);
        return d != null ? d : new JSONObject();
    }

    private static String hospName(String id) {
        JSONObject h = HOSP.get(id);
        return h == null ? "" : h.optString("name");
    }

    private static String id() {
        // Not synchronized itself; every caller runs under LOCK.
        return String.valueOf(nextId++);
    }

    /**
     * Epoch seconds, the unit of every addtime, bindtime and completetime here.
     */
    private static long now() {
        return Instant.now().getEpochSecond(); // not System.currentTimeMillis(): Robolectric fakes that
    }

    private static String money(double d) {
        // Locale.ROOT keeps the decimal point a "." whatever the default locale is; 5 gives
        // "5.00".
        return String.format(Locale.ROOT, "%.2f", d);
    }

    /**
     * Names already holding an absolute URL pass through unchanged.
     */
    private static String file(String name) {
        return name.startsWith("http") ? name : base + "files/" + name;
    }

    /** "y-m-d" to "yyyy-MM-dd"; anything else is kept. */
    private static String date(String s) {
        String[] a = s.trim().split("-");
        try {
            return String.format("%04d-%02d-%02d", Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        } catch (RuntimeException e) {
            return s;
        }
    }

    /**
     * Whole years from the birthday to today; a date that does not parse gives "".
     */
    private static String age(String birthday) {
        try {
            return String.valueOf(Period.between(LocalDate.parse(date(birthday)), LocalDate.now()).getYears());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String md5(byte[] b) throws Exception {
        // The %032x pad restores leading zero digits that BigInteger drops, so the hash is always
        // 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    /**
     * Any action other than task, consult or money gets the system title. Callers must hold LOCK,
     * since this mutates the notices table.
     */
    private static String notice(String pid, String action, String actionid, String content) throws JSONException {
        String title = action.equals("task") ? "任务通知" : action.equals("consult") ? "咨询回复"
                : action.equals("money") ? "账户变动" : "系统通知";
        String id = id();
        T.get("notices").add(o("logid", id, "patientid", pid, "title", title, "content", content, "action", action,
                "actionid", actionid, "addtime", now()));
        return id;
    }

    /**
     * Compares dot-separated parts as numbers, with non-digits stripped and missing parts counting
     * as 0. "1.10" is newer than "1.9", and "1.2" equals "1.2.0". A part too long for an int
     * throws, which handle turns into an error reply.
     */
    private static int cmp(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] a, int i) {
        String s = i < a.length ? a[i].replaceAll("\\D", "") : "";
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    private static String apkName() {
        return "patient-" + version + ".apk";
    }

    /** A small zip holding the version text plus some filler, built once per version. */
    private static byte[] apk() throws IOException {
        // Built lazily and kept until publishVersion clears it.
        if (apk == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                byte[] pad = new byte[100_000];
                // Seeding the filler from the version, and fixing entry times at 0, makes one
                // version always produce the same bytes, so the md5 from checkVersion matches the
                // downloaded file.
                new Random(version.hashCode()).nextBytes(pad);
                for (String n : new String[]{"version.txt", "filler.bin"}) {
                    ZipEntry e = new ZipEntry(n);
                    e.setTime(0);
                    z.putNextEntry(e);
                    z.write(n.equals("filler.bin") ? pad : ("stub patient app " + version + "\n").getBytes(UTF_8));
                }
            }
            apk = out.toByteArray();
        }
        return apk;
    }

    // ---- JSON views ----

    private static JSONObject doctorJson(String id, int role) throws JSONException {
        JSONObject d = doctor(id);
        String h = d.optString("hospitalid");
        return o("doctorid", id, "truename", d.optString("truename"), "headimg", file("ad.png"),
                "departmentname", d.optString("departmentname"), "role", role, "intentid", d.optString("intentid"),
                "hospital", o("hospitalid", h, "name", hospName(h)));
    }

    /**
     * Copied fields use opt, so a field missing from the stored task is absent from the reply, not
     * null.
     */
    private static JSONObject taskJson(JSONObject t) throws JSONException {
        JSONObject j = o("age", age(t.optString("birthday")), "self_intent", o("intentid", "", "role", ""),
                "doctors", new JSONArray().put(doctorJson(t.optString("creator"), 1)).put(doctorJson(t.optString("expert"), 3)));
        for (String k : new String[]{"taskid", "tasktype", "status", "orderid", "name", "sex", "birthday", "medicalno", "addtime"})
            j.put(k, t.opt(k));
        return j;
    }

    /**
     * Works on both cases and raw records: a record has no medicalid or patientid, so those come
     * out "", and its bindtime comes out 0.
     */
    private static JSONObject caseJson(JSONObject c) throws JSONException {
        JSONObject j = o("age", age(c.optString("birthday")), "hospitalname", hospName(c.optString("hospitalid")));
        for (String k : new String[]{"medicalid", "medicalno", "name", "sex", "birthday", "hospitalid", "patientid"})
            j.put(k, c.optString(k));
        return j.put("addtime", c.optLong("addtime")).put("bindtime", c.optLong("bindtime"));
    }

    // ---- API handlers ----

    private static String getAD() throws JSONException {
        JSONObject ad = seed.getJSONObject("ad");
        // The seed stores relative names; pic and url are made absolute against this server.
        return ok(o("action", ad.optString("action"), "pic", file(ad.optString("pic")),
                "extras", o("type", ad.optString("type"), "url", base + ad.optString("url"))));
    }

    /**
     * For each static category, the client sends the md5 it holds under the category's name. A
     * match gets data "" (unchanged); anything else, including no parameter, gets the whole array
     * with its md5.
     */
    private static String updateData(Map<String, String> p) throws Exception {
        JSONObject d = new JSONObject();
        for (Iterator<String> it = stat.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray a = stat.getJSONArray(k);
            String m = md5(a.toString().getBytes(UTF_8));
            d.put(k, o("md5", m, "data", m.equals(g(p, k)) ? "" : a));
        }
        return ok(d);
    }

    private static String login(Map<String, String> p) throws JSONException {
        // The username parameter is the mobile; passwords are compared as plain strings.
        JSONObject a = byMobile(g(p, "username"));
        if (a == null) return fail("账号不存在");
        if (!a.optString("password").equals(g(p, "password"))) return fail("密码错误");
        JSONObject d = o("mobile", g(p, "username"));
        // The profile fields only; balance and password stay on the server.
        for (String k : new String[]{"patientid", "truename", "sex", "birthday", "address", "areaid", "tags"}) d.put(k, a.optString(k));
        return ok(d);
    }

    /**
     * The mobile must be "1" plus ten digits after trimming; the password is taken untrimmed. A
     * new patient starts with a zero balance, no doctors and a default birthday.
     */
    private static String register(Map<String, String> p) throws JSONException {
        String m = g(p, "mobile").trim(), pw = g(p, "password");
        if (!m.matches("1\\d{10}")) return fail("请输入正确的手机号码");
        if (pw.isEmpty()) return fail("请输入密码");
        if (byMobile(m) != null) return fail("该手机号已注册");
        T.get("patients").add(o("patientid", id(), "mobile", m, "password", pw, "truename", "", "sex", "",
                "birthday", "1990-01-01", "address", "", "areaid", "", "tags", "patient", "balance", 0, "doctors", new JSONArray()));
        return ok(null);
    }

    /**
     * Type "1" is refused for a registered number and type "2" for an unknown one; any other type
     * is not checked. The six-digit code is printed and also returned in the reply's data.
     */
    private static String getValidateCode(Map<String, String> p) throws JSONException {
        String m = g(p, "mobile").trim(), ty = g(p, "type");
        if (!m.matches("1\\d{10}")) return fail("请输入正确的手机号码");
        boolean known = byMobile(m) != null;
        if (ty.equals("1") && known) return fail("该手机号已注册");
        if (ty.equals("2") && !known) return fail("该手机号未注册");
        String c = String.format("%06d", RND.nextInt(1_000_000));
        CODES.put(m + "|" + ty, c);
        System.out.println("[StubServer] SMS code for " + m + " (type " + ty + "): " + c);
        return ok("验证码已发送：" + c);
    }

    private static String checkValidateCode(Map<String, String> p) throws JSONException {
        // Keyed by the same trimmed mobile and type used when the code was sent.
        String c = CODES.get(g(p, "mobile").trim() + "|" + g(p, "type"));
        return c != null && c.equals(g(p, "code").trim()) ? ok(null) : fail("验证码错误");
    }

    private static String resetPassWord(Map<String, String> p) throws JSONException {
        // Looks the patient up by trimmed mobile and sets the new password as sent.
        JSONObject a = byMobile(g(p, "mobile").trim());
        if (a == null) return fail("该手机号未注册");
        if (g(p, "password").isEmpty()) return fail("请输入新密码");
        a.put("password", g(p, "password"));
        return ok(null);
    }

    private static String editPassWord(Map<String, String> p) throws JSONException {
        // Here the patient id arrives as clientid.
        JSONObject a = pat(g(p, "clientid"));
        if (a == null) return fail("用户不存在");
        if (!a.optString("password").equals(g(p, "oldpassword"))) return fail("旧密码错误");
        if (g(p, "newpassword").isEmpty()) return fail("新密码不能为空");
        a.put("password", g(p, "newpassword"));
        return ok(null);
    }

    /**
     * Only non-empty parameters are applied, so a field cannot be cleared this way. A new mobile
     * already used by another patient is refused; the birthday is normalised by date().
     */
    private static String editInfo(Map<String, String> p) throws JSONException {
        JSONObject a = pat(g(p, "patientid"));
        if (a == null) return fail("用户不存在");
        String m = g(p, "mobile");
        if (!m.isEmpty() && !m.equals(a.optString("mobile")) && byMobile(m) != null) return fail("该手机号已被使用");
        for (String k : new String[]{"mobile", "truename", "sex", "birthday", "address", "areaid"})
            if (!g(p, k).isEmpty()) a.put(k, k.equals("birthday") ? date(g(p, k)) : g(p, k));
        return ok(null);
    }

    private static String checkVersion(Map<String, String> p) throws Exception {
        // A missing client version counts as all zeros, so any non-zero server version is offered.
        // Server "1.2.0" against client "1.1.9" returns the download.
        if (cmp(version, g(p, "version")) <= 0) return fail("已经是最新版本");
        return ok(o("url", base + "apk/" + apkName(), "md5", md5(apk()), "version", version));
    }

    private static String addDevice(Map<String, String> p) throws JSONException {
        if (g(p, "clientid").isEmpty()) return fail("缺少clientid");
        // Clears rows for the same clientid, type and jpushid first, so registering twice leaves
        // one row.
        removeDevice(p);
        String id = id();
        T.get("devices").add(o("deviceid", id, "patientid", g(p, "clientid"), "devicetype", g(p, "devicetype"), "jpushid", g(p, "jpushid")));
        return ok(id);
    }

    private static String removeDevice(Map<String, String> p) throws JSONException {
        // An empty devicetype or jpushid matches any value: clientid alone removes every device of
        // that patient.
        String c = g(p, "clientid"), ty = g(p, "devicetype"), j = g(p, "jpushid");
        T.get("devices").removeIf(d -> d.optString("patientid").equals(c) && (ty.isEmpty() || d.optString("devicetype").equals(ty))
                && (j.isEmpty() || d.optString("jpushid").equals(j)));
        return ok(null);
    }

    private static String account(Map<String, String> p) throws JSONException {
        JSONObject a = pat(g(p, "patientid"));
        return a == null ? fail("用户不存在") : ok(o("balance", money(a.optDouble("balance"))));
    }

    private static String getMessage(Map<String, String> p) throws JSONException {
        // the offline messages: each notice once
        List<JSONObject> l = new ArrayList<>();
        // Newest first; the flag is stored on the notice row, so a second call leaves out what the
        // first returned.
        for (JSONObject n : newest(where("notices", "patientid", g(p, "clientid"))))
            if (!n.optBoolean("fetched")) l.add(n.put("fetched", true));
        return ok(rows(l));
    }

    private static String taskList(Map<String, String> p) throws JSONException {
        String s = g(p, "status");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : newest(where("tasks", "patientid", g(p, "patientid")))) {
            int x = t.optInt("status");
            // status "1" keeps unpaid tasks (1), "2" keeps 2 to 4, "3" keeps 5, and any other
            // value (including none) keeps all tasks; the result is then paged by start.
            if (s.equals("1") ? x == 1 : s.equals("2") ? x >= 2 && x <= 4 : !s.equals("3") || x == 5) l.add(taskJson(t));
        }
        return ok(page(l, p));
    }

    /**
     * Checks the required fields in a fixed order and fails on the first blank one. The chosen
     * doctor must exist, and the level must match a doctorgroup id. The new task starts unpaid
     * (status 1).
     */
    private static String publishTask(Map<String, String> p) throws JSONException {
        JSONObject a = pat(g(p, "patientid"));
        if (a == null) return fail("用户不存在");
        String[][] req = {{"medicalno", "请选择病历"}, {"name", "请输入姓名"}, {"sex", "请选择性别"}, {"birthday", "请选择生日"},
                {"hospitalid", "请选择医院"}, {"departmentid", "请选择科室"}, {"doctorid", "请选择医生"}, {"level", "请选择专家级别"}};
        for (String[] r : req) if (g(p, r[0]).trim().isEmpty()) return fail(r[1]);
        JSONObject exp = find("doctors", "doctorid", g(p, "doctorid"));
        if (exp == null) return fail("医生不存在");
        JSONObject lvl = null;
        for (JSONObject gr : list(stat.getJSONArray("doctorgroup"))) if (gr.optString("id").equals(g(p, "level"))) lvl = gr;
        if (lvl == null) return fail("专家级别不存在");
        // The creator is a doctor of the case's own hospital; the chosen doctor leads.
        JSONObject c = find("cases", "medicalid", g(p, "medicalid"));
        String caseHosp = c != null ? c.optString("hospitalid") : "";
        // The first doctor filed under the case's hospital; with no case, or no such doctor, the
        // chosen doctor is the creator as well.
        JSONObject creator = find("doctors", "hospitalid", caseHosp);
        if (creator == null) creator = exp;
        JSONObject h1 = HOSP.get(creator.optString("hospitalid")), h2 = HOSP.get(exp.optString("hospitalid"));
        // Type 1 when both doctors share a hospital object, including when neither hospital is
        // known (both null). Type 2 when the two hospitals share an area. Type 3 otherwise.
        int type = h1 == h2 ? 1 : h1 != null && h2 != null && h1.optString("areaid").equals(h2.optString("areaid")) ? 2 : 3;
        String id = id();
        // The order id is the current local time to the second followed by the task id; the price
        // comes from the level, else 100.
        JSONObject t = o("taskid", id, "patientid", a.optString("patientid"), "tasktype", type, "status", 1,
                "orderid", DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()) + id,
                "name", g(p, "name"), "sex", g(p, "sex"), "birthday", date(g(p, "birthday")), "medicalno", g(p, "medicalno"),
                "medicalid", g(p, "medicalid"), "level", g(p, "level"), "price", lvl.optDouble("price", 100),
                "creator", creator.optString("doctorid"), "expert", exp.optString("doctorid"), "addtime", now());
        T.get("tasks").add(t);
        return ok(taskJson(t));
    }

    /**
     * Only the task's own patient may view the report; a task not yet finished (status other than
     * 5), or one without a report, gets data "".
     */
    private static String viewReport(Map<String, String> p) throws JSONException {
        JSONObject t = find("tasks", "taskid", g(p, "taskid"));
        if (t == null) return fail("任务不存在");
        if (!t.optString("patientid").equals(g(p, "patientid"))) return fail("无权查看该报告");
        JSONObject r = t.optJSONObject("report");
        if (t.optInt("status") != 5 || r == null) return ok("");
        JSONObject e = doctor(t.optString("expert")), con = r.optJSONObject("conclusion"), med = r.optJSONObject("medical");
        StringBuilder img = new StringBuilder();
        JSONArray ims = med.optJSONArray("images");
        // Image names become absolute URLs joined by commas.
        for (int i = 0; ims != null && i < ims.length(); i++) img.append(i > 0 ? "," : "").append(file(ims.optString(i)));
        return ok(o("base_info", o("name", t.optString("name"), "age", age(t.optString("birthday")), "sex", t.optString("sex"),
                        "medicalno", t.optString("medicalno"), "orderid", t.optString("orderid"), "tasktype", t.optString("tasktype"),
                        "completetime", r.optLong("completetime"), "expert", e.optString("truename"),
                        "leader_doctor", o("truename", e.optString("truename"), "department_name", e.optString("departmentname"),
                                "hospital_name", hospName(e.optString("hospitalid")))),
                "conclusion", o("truename", doctor(con.optString("doctorid")).optString("truename"),
                        "addtime", con.optLong("addtime"), "text", con.optString("text")),
                "medical", o("truename", doctor(med.optString("doctorid")).optString("truename"),
                        "text", med.optString("text"), "image", img.toString())));
    }

    /**
     * payprice is what the balance leaves to pay: price 100 with balance 30 gives "70.00", and
     * with balance 150 gives "0.00".
     */
    private static String prePay(Map<String, String> p) throws JSONException {
        JSONObject t = find("tasks", "taskid", g(p, "taskid")), a = pat(g(p, "clientid"));
        if (t == null || a == null) return fail("任务不存在");
        if (t.optInt("status") != 1) return fail("该任务已支付");
        double tot = t.optDouble("price"), bal = a.optDouble("balance");
        return ok(o("totalprice", money(tot), "balance", money(bal), "payprice", money(Math.max(0, tot - bal))));
    }

    /**
     * With no apitype, the balance pays the whole price at once. Otherwise this only returns a
     * signed order for the chosen channel; the task stays unpaid and the balance is untouched.
     */
    private static String pay(Map<String, String> p) throws Exception {
        JSONObject t = find("tasks", "taskid", g(p, "taskid")), a = pat(g(p, "clientid"));
        if (t == null || a == null) return fail("任务不存在");
        if (t.optInt("status") != 1) return fail("该任务已支付");
        String api = g(p, "apitype"), ord = t.optString("orderid");
        double tot = t.optDouble("price"), bal = a.optDouble("balance");
        if (api.isEmpty()) { // balance only
            // The 0.001 margin lets a balance that equals the price despite double rounding still
            // pay.
            if (bal + 0.001 < tot) return fail("余额不足");
            // Rounded to cents: balance 120 and price 100 leave 20.0, and the task moves to status
            // 2.
            double left = Math.round((bal - tot) * 100) / 100.0;
            a.put("balance", left);
            t.put("status", 2);
            T.get("paylog").add(o("id", id(), "patientid", a.optString("patientid"), "addtime", now(), "price", money(tot),
                    "balance", money(left), "type", "2", "purpose", "3"));
            notice(a.optString("patientid"), "money", t.optString("taskid"), "订单" + ord + "余额支付" + money(tot) + "元");
            return ok("支付成功");
        }
        double m;
        try {
            m = Double.parseDouble(g(p, "apimoney"));
        } catch (NumberFormatException e) {
            // A missing or non-numeric apimoney charges the full price.
            m = tot;
        }
        if (m <= 0) return fail("支付金额错误");
        // The signature mixes order, channel, amount and current second, so each call gives a new
        // value.
        String sign = md5((ord + api + money(m) + now()).getBytes(UTF_8));
        if (api.equals("alipay"))
            return ok(o("result", "partner=\"stub\"&out_trade_no=\"" + ord + "\"&subject=\"问诊费用\"&total_fee=\"" + money(m)
                    + "\"&sign=\"" + sign + "\""));
        if (api.equals("wechatpay"))
            return ok(o("result", o("appid", "stub-appid", "partnerid", "stub-partner", "prepayid", "wx" + ord,
                    "noncestr", sign.substring(0, 16), "timestamp", String.valueOf(now()), "package", "Sign=WXPay", "sign", sign)));
        return fail("不支持的支付方式");
    }

    private static String paylog(Map<String, String> p) throws JSONException {
        // type "1" (top-ups) or "2" (balance payments) filters the log; anything else lists every
        // row, newest first.
        String ty = g(p, "type");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : newest(where("paylog", "patientid", g(p, "patientid"))))
            if (ty.equals("1") || ty.equals("2") ? r.optString("type").equals(ty) : true) l.add(r);
        return ok(page(l, p));
    }

    /**
     * The keyword matches either all tasks of the patient with that mobile or tasks whose
     * medicalno equals it exactly. Tasks of every status are listed, paged by start.
     */
    private static String proxyPay(Map<String, String> p) throws JSONException {
        String k = g(p, "keyword").trim();
        if (k.isEmpty()) return fail("请输入用户账号或病历号");
        JSONObject other = byMobile(k);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : newest(T.get("tasks")))
            if (other != null && t.optString("patientid").equals(other.optString("patientid")) || k.equals(t.optString("medicalno")))
                l.add(taskJson(t));
        return ok(page(l, p));
    }

    private static String myDoctors(Map<String, String> p) throws JSONException {
        JSONObject a = pat(g(p, "patientid"));
        if (a == null) return fail("用户不存在");
        // Insertion order keeps the patient's own doctors first, then task experts, each id once.
        Set<String> ids = new LinkedHashSet<>();
        JSONArray own = a.optJSONArray("doctors");
        for (int i = 0; own != null && i < own.length(); i++) ids.add(own.optString(i));
        for (JSONObject t : where("tasks", "patientid", a.optString("patientid"))) ids.add(t.optString("expert"));
        JSONArray r = new JSONArray();
        for (String id : ids) r.put(o("doctorid", id, "truename", doctor(id).optString("truename")));
        return ok(r); // always an array
    }

    /**
     * Each file part gets a fresh name "u<id>" with its original image extension, or ".jpg"
     * otherwise, and the reply maps each form field to its URL.
     */
    private static String upload(Map<String, String> p, Map<String, byte[]> f) throws JSONException {
        if (f.isEmpty()) return fail("没有上传图片");
        JSONObject d = new JSONObject();
        for (Map.Entry<String, byte[]> e : f.entrySet()) {
            String fn = g(p, e.getKey()).toLowerCase(Locale.ROOT);
            // Case is folded first, so "A.PNG" keeps ".png".
            String ext = fn.matches(".*\\.(png|jpe?g|gif|webp)") ? fn.substring(fn.lastIndexOf('.')) : ".jpg";
            String n = "u" + id() + ext;
            FILES.put(n, e.getValue());
            d.put(e.getKey(), file(n));
        }
        return ok(d);
    }

    /**
     * Needs a known patient and doctor; pics come from the "pic" parameter as a JSON array, and
     * the reply starts empty.
     */
    private static String consult(Map<String, String> p) throws JSONException {
        if (pat(g(p, "patientid")) == null) return fail("用户不存在");
        if (find("doctors", "doctorid", g(p, "doctorid")) == null) return fail("请选择咨询的医生");
        String id = id();
        T.get("consults").add(o("id", id, "patientid", g(p, "patientid"), "doctorid", g(p, "doctorid"), "name", g(p, "name"),
                "age", g(p, "age"), "sex", g(p, "sex"), "details", g(p, "details"), "pics", arr(g(p, "pic")), "reply", "", "addtime", now()));
        return ok(id);
    }

    private static String addHealthRecord(Map<String, String> p) throws JSONException {
        if (pat(g(p, "patientid")) == null) return fail("用户不存在");
        String ty = g(p, "healthtype");
        // Only types "1" and "2" exist; the details must not be blank.
        if (!ty.equals("1") && !ty.equals("2")) return fail("请选择一个类型");
        if (g(p, "details").trim().isEmpty()) return fail("请输入备注信息!");
        String id = id();
        T.get("health").add(o("id", id, "patientid", g(p, "patientid"), "healthtype", ty, "details", g(p, "details"),
                "images", arr(g(p, "images")), "addtime", now()));
        return ok(id);
    }

    private static String myCases(Map<String, String> p) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : where("cases", "patientid", g(p, "patientid"))) l.add(caseJson(c));
        return ok(rows(l));
    }

    /**
     * medicalno matches as a substring, the name exactly when one is given. When this patient has
     * already bound the same record (same number and hospital), the bound case is shown instead,
     * so the reply carries its medicalid and bindtime.
     */
    private static String searchCases(Map<String, String> p) throws JSONException {
        String no = g(p, "medicalno").trim(), nm = g(p, "patientname").trim(), pid = g(p, "patientid");
        if (no.isEmpty()) return fail("请输入病历号");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : T.get("records")) {
            if (!r.optString("medicalno").contains(no) || !nm.isEmpty() && !r.optString("name").equals(nm)) continue;
            JSONObject b = null;
            for (JSONObject c : where("cases", "patientid", pid))
                if (c.optString("medicalno").equals(r.optString("medicalno")) && c.optString("hospitalid").equals(r.optString("hospitalid"))) b = c;
            l.add(caseJson(b != null ? b : r));
        }
        return ok(rows(l));
    }

    /**
     * Refuses a second bind of the same number and hospital. A known record must carry the same
     * name. An unknown one is created from the request, dated by its addtime parameter or, failing
     * that, now.
     */
    private static String bind(Map<String, String> p) throws JSONException {
        JSONObject a = pat(g(p, "patientid"));
        if (a == null) return fail("用户不存在");
        String no = g(p, "medicalno").trim(), hid = g(p, "hospitalid"), nm = g(p, "name").trim();
        if (no.isEmpty()) return fail("请输入病历号码");
        if (!HOSP.containsKey(hid)) return fail("请选择医院");
        if (nm.isEmpty()) return fail("请输入姓名");
        for (JSONObject c : where("cases", "patientid", a.optString("patientid")))
            if (c.optString("medicalno").equals(no) && c.optString("hospitalid").equals(hid)) return fail("该病历已绑定");
        JSONObject r = null;
        for (JSONObject x : where("records", "medicalno", no)) if (x.optString("hospitalid").equals(hid)) r = x;
        if (r != null && !r.optString("name").equals(nm)) return fail("姓名与医院病历不符");
        if (r == null) {
            long at;
            try {
                at = LocalDate.parse(date(g(p, "addtime"))).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            } catch (RuntimeException e) {
                at = now();
            }
            r = o("medicalno", no, "name", nm, "sex", g(p, "sex"), "birthday", date(g(p, "birthday")), "hospitalid", hid, "addtime", at);
            T.get("records").add(r);
        }
        // Re-parsing the record's text makes the case a separate object, so adding medicalid,
        // patientid and bindtime leaves the record untouched.
        JSONObject c = new JSONObject(r.toString()).put("medicalid", id()).put("patientid", a.optString("patientid")).put("bindtime", now());
        T.get("cases").add(c);
        return ok(o("medicalid", c.optString("medicalid"), "age", age(c.optString("birthday")), "addtime", c.optLong("addtime"),
                "bindtime", c.optLong("bindtime")));
    }

    private static String unbind(Map<String, String> p) throws JSONException {
        String pid = g(p, "patientid"), mid = g(p, "medicalid");
        // Fails unless a case with both this patient and this medicalid was removed.
        return T.get("cases").removeIf(c -> c.optString("patientid").equals(pid) && c.optString("medicalid").equals(mid))
                ? ok(null) : fail("病历不存在");
    }

    private static String searchDoctors(Map<String, String> p) throws JSONException {
        String dep = g(p, "departmentid");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject d : where("doctors", "hospitalid", g(p, "hospitalid"))) {
            String x = d.optString("departmentid");
            // Matches the exact department or its parent: asking for a parent id finds doctors
            // filed under any of its children.
            if (x.equals(dep) || dep.equals(DEPT_PARENT.get(x)))
                l.add(o("doctorid", d.optString("doctorid"), "truename", d.optString("truename"), "headimg", file("ad.png")));
        }
        return ok(rows(l));
    }

    // ---- web pages ----

    private static String esc(String s) {
        // "&" is replaced first so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Only the title is escaped; the script and body go in as raw HTML, so callers escape their
     * own values.
     */
    private static String html(String title, String script, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title><script>" + script + "</script></head><body><h3>" + esc(title) + "</h3>"
                + body + "</body></html>";
    }

    private static String textPage(String title, String... paras) {
        StringBuilder b = new StringBuilder();
        for (String s : paras) b.append("<p>").append(esc(s)).append("</p>");
        return html(title, "", b.toString());
    }

    private static String when(long s) {
        // Formats in the server's default time zone.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.ofInstant(Instant.ofEpochSecond(s), ZoneId.systemDefault()));
    }

    /** Thumbnails, each linking to the image pager: hospital://I/<i>&<u1>@<u2>… */
    private static String images(JSONArray a) {
        StringBuilder all = new StringBuilder(), b = new StringBuilder();
        // Every link carries the whole "@"-joined list; only the index differs, so two images give
        // I/0&a@b and I/1&a@b.
        for (int i = 0; a != null && i < a.length(); i++) all.append(i > 0 ? "@" : "").append(file(a.optString(i)));
        for (int i = 0; a != null && i < a.length(); i++)
            b.append("<a href=\"").append(esc("hospital://I/" + i + "&" + all)).append("\"><img src=\"")
                    .append(esc(file(a.optString(i)))).append("\" width=\"72\" height=\"72\"></a> ");
        return b.toString();
    }

    /**
     * Lists every doctor in the table, then links to the feature page, since webPages shows it for
     * any pageid other than 9.
     */
    private static String expertPage() {
        StringBuilder b = new StringBuilder();
        for (JSONObject d : T.get("doctors"))
            b.append("<p><b>").append(esc(d.optString("truename"))).append("</b> ").append(esc(d.optString("departmentname")))
                    .append(" · ").append(esc(hospName(d.optString("hospitalid")))).append("</p>");
        b.append("<p><a href=\"").append(esc("hospital://W/" + base + "mobile/common_controller/webPages?client=patient&pageid=8"))
                .append("\">平台介绍</a></p>");
        return html("专家团队", "", b.toString());
    }

    /**
     * An empty or "0" type shows every record; the page's pulldownRefresh reloads the list
     * filtered by the type it is given.
     */
    private static String healthPage(Map<String, String> p) {
        String pid = g(p, "patientid"), ty = g(p, "type");
        StringBuilder b = new StringBuilder();
        for (JSONObject r : newest(where("health", "patientid", pid))) {
            if (!ty.isEmpty() && !ty.equals("0") && !ty.equals(r.optString("healthtype"))) continue;
            b.append("<div class=\"record\"><b>").append(r.optString("healthtype").equals("1") ? "门诊记录" : "体检报告").append("</b> ")
                    .append(when(r.optLong("addtime"))).append("<p>").append(esc(r.optString("details"))).append("</p>")
                    .append(images(r.optJSONArray("images"))).append("<p><a href=\"")
                    .append(esc("hospital://W/" + base + "mobile/patient_controller/healthDetail?id=" + r.optString("id")))
                    .append("\">详情</a></p></div>");
        }
        String js = "function pulldownRefresh(t){location.replace('" + base + "mobile/patient_controller/healthList?patientid="
                + esc(pid) + "&type='+t);}";
        return html("健康档案", js, "<p><a href=\"hospital://S/只看体检报告@pulldownRefresh(2)\">筛选</a></p>"
                + (b.length() == 0 ? "<p>暂无健康档案</p>" : b.toString()));
    }

    /** One record, opened in the browser by the list's W link; its B link refreshes the list with the record's type. */
    private static String healthDetail(Map<String, String> p) {
        JSONObject r = find("health", "id", g(p, "id"));
        if (r == null) return textPage("健康档案", "记录不存在");
        String ty = r.optString("healthtype");
        return html(ty.equals("1") ? "门诊记录" : "体检报告", "", "<p>" + when(r.optLong("addtime")) + "</p><p>" + esc(r.optString("details"))
                + "</p>" + images(r.optJSONArray("images")) + "<p><a href=\"hospital://B/pulldownRefresh(" + esc(ty) + ")\">返回列表</a></p>");
    }

    /**
     * Newest first; a consult without a reply gets a T link instead of reply text.
     */
    private static String consultPage(Map<String, String> p) {
        StringBuilder b = new StringBuilder();
        for (JSONObject c : newest(where("consults", "patientid", g(p, "patientid")))) {
            String reply = c.optString("reply");
            b.append("<div class=\"consult\" id=\"c").append(esc(c.optString("id"))).append("\"><b>咨询 ")
                    .append(esc(doctor(c.optString("doctorid")).optString("truename"))).append("</b> ").append(when(c.optLong("addtime")))
                    .append("<p>").append(esc(c.optString("details"))).append("</p>").append(images(c.optJSONArray("pics")))
                    .append(reply.isEmpty() ? "<p><a href=\"hospital://T/医生尚未回复\">等待医生回复</a></p>" : "<p>回复：" + esc(reply) + "</p>")
                    .append("</div>");
        }
        // refresh ignores its id and reloads the whole page.
        return html("我的咨询", "function refresh(id){location.reload();}", b.length() == 0 ? "<p>暂无咨询</p>" : b.toString());
    }

    /**
     * pageid "9" gives the privacy page; any other value gives the feature page with a privacy
     * link added before its closing body tag.
     */
    private static String webPages(Map<String, String> p) {
        return g(p, "pageid").equals("9")
                ? textPage("隐私政策", "我们只收集提供服务所必需的信息：手机号、姓名、性别、生日、地址和您上传的病历资料。",
                        "这些信息仅用于问诊与会诊服务，未经您同意不会提供给第三方。")
                : textPage("功能介绍", "专家团队：浏览平台的专家。", "任务：创建会诊任务、付款并查看报告。",
                        "健康档案：保存门诊记录与体检报告。", "我的医生：向医生咨询并查看回复。")
                        .replace("</body>", "<p><a href=\"" + esc(base + "mobile/common_controller/webPages?client=patient&pageid=9")
                                + "\">隐私政策</a></p></body>");
    }

    /**
     * With text, the feedback is stored and a thank-you page returned. Without it, a form that
     * submits back to feedBack, keeping sourceid in a hidden field.
     */
    private static String feedBack(Map<String, String> p) throws JSONException {
        String text = g(p, "text").trim();
        if (!text.isEmpty()) {
            T.get("feedback").add(o("sourceid", g(p, "sourceid"), "text", text, "addtime", now()));
            return textPage("意见反馈", "感谢您的反馈！");
        }
        return html("意见反馈", "", "<form action=\"feedBack\"><input type=\"hidden\" name=\"client\" value=\"patient\">"
                + "<input type=\"hidden\" name=\"sourceid\" value=\"" + esc(g(p, "sourceid")) + "\">"
                + "<textarea name=\"text\" rows=\"5\"></textarea><p><button type=\"submit\">提交</button></p></form>");
    }

    private static String systemNotify(Map<String, String> p) {
        StringBuilder b = new StringBuilder();
        // Matches on actionid and the system action only, whichever patient the notice was for.
        for (JSONObject n : where("notices", "actionid", g(p, "id")))
            if (n.optString("action").equals("system"))
                b.append("<p>").append(esc(n.optString("content"))).append("</p><p>").append(when(n.optLong("addtime"))).append("</p>");
        return html("系统通知", "", b.length() == 0 ? "<p>暂无通知</p>" : b.toString());
    }
}
