/*
 * Stand-in for the SDK's back end: not the real service. A small HTTPS server on the JDK alone that keeps
 * games, accounts, SMS codes, questions, orders and game logs in memory and answers every endpoint the
 * SDK's pages call, computed from the request. For tests and local runs:
 *   java stubs/server/stubserver/SdkBackend.java [port] [keystore.p12] [password]
 * It routes on the path alone (all hosts share one state); of the signs it checks only the login's.
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SdkBackend {
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789", HEX = "0123456789abcdef";
    static final String[] SORTS = {"其他", "儲值", "活動獎勵", "帳號相關", "遊戲問題", "BUG", "檢舉"};
    static final String NO_GAME = "查無此遊戲", NO_ACC = "查無此帳號，請重新登入", BAD_TOKEN = "帳號驗證失敗，請重新登入",
            NO_CODE = "請先取得驗證碼", BAD_CODE = "驗證碼錯誤，請重新輸入";
    static final Pattern KV = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    /** A known game: servers, items (id -> points), fans page, latest version code, float flags. */
    static class Game {
        final String id, fans;
        int version = 1;
        final Map<String, String> servers = new LinkedHashMap<>(), flags = new LinkedHashMap<>();
        final Map<String, Integer> items = new LinkedHashMap<>();

        Game(String id, String fans) {
            this.id = id;
            this.fans = fans;
            for (String f : "Acc Order Service Fans News Award".split(" ")) flags.put("Float_" + f, "1");
            flags.put("Float_Award_Hami", "0");
        }
    }

    /** One request: method, path, query and body fields, names of the uploaded files per field. */
    static class Req {
        String method, path;
        final Map<String, String> p = new HashMap<>();
        final Map<String, List<String>> files = new HashMap<>();
    }

    // accounts, questions and orders are maps; keys starting with "_" are kept back from answers
    final Map<String, Game> games = new LinkedHashMap<>();
    final List<Map<String, String>> accounts = new ArrayList<>(), orders = new ArrayList<>(), logs = new ArrayList<>();
    final List<Map<String, Object>> questions = new ArrayList<>();
    final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>();
    final List<String> paths = new ArrayList<>();
    final Random rnd = new Random();
    int seq, nid;
    volatile boolean down;
    SSLServerSocket server;
    ExecutorService pool;
    Thread acceptor;

    SdkBackend() {
        Game g = new Game("ABC", "https://www.facebook.com/ABCgame.fans");
        g.servers.put("1", "青龍服");
        g.servers.put("2", "白虎服");
        g.items.put("abc_item_30", 30);
        g.items.put("abc_item_150", 150);
        games.put(g.id, g);
    }

    public static SdkBackend start(int port, String keystorePath, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        SdkBackend b = new SdkBackend();
        b.server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        b.server.setReuseAddress(true);
        b.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        b.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "sdk-backend");
            t.setDaemon(true);
            return t;
        });
        b.acceptor = new Thread(b::acceptLoop, "sdk-backend-accept");
        b.acceptor.setDaemon(true);
        b.acceptor.start();
        return b;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    public synchronized List<Map<String, String>> gameLogs() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> x : logs) l.add(new LinkedHashMap<>(x));
        return l;
    }

    /** The paths asked so far, in order. */
    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    public synchronized boolean orderPaid(String orderId) {
        Map<String, String> o = order(orderId);
        return o != null && !o.get("PayDate").isEmpty();
    }

    /** While down, each connection is closed unanswered, as when the network fails. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public synchronized void setLatestVersion(String gameId, int code) {
        Game g = games.get(gameId);
        if (g != null) g.version = code;
    }

    public static void main(String[] args) {
        try {
            SdkBackend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                    args.length > 1 ? args[1] : "stub.p12", args.length > 2 ? args[2] : "changeit");
            System.out.println("SDK back end stand-in on https://127.0.0.1:" + b.server.getLocalPort());
            b.acceptor.join();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    // ---- transport: HTTP/1.1 over an SSLServerSocket, one answer per connection ----

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (down) s.close();
                else pool.execute(() -> serve(s));
            } catch (IOException | RejectedExecutionException e) {
                if (server.isClosed()) return;
            }
        }
    }

    void serve(Socket s) {
        try (s) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] res;
            try {
                res = handle(read(in, out));
            } catch (RuntimeException e) {
                res = new String[]{"400 Bad Request", JSON, no("請求格式錯誤")};
            }
            byte[] body = res[2].getBytes(UTF_8);
            out.write(("HTTP/1.1 " + res[0] + "\r\nContent-Type: " + res[1] + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(body);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    static Req read(InputStream in, OutputStream out) throws IOException {
        String t = line(in);
        if (t == null) throw new EOFException();
        t = t.trim();
        int a = t.indexOf(' '), z = t.lastIndexOf(' ');
        String target = a < 0 ? "/" : z > a ? t.substring(a + 1, z) : t.substring(a + 1);
        Map<String, String> h = new HashMap<>();
        for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
            int c = l.indexOf(':');
            if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
            out.flush();
        }
        byte[] body;
        if (h.getOrDefault("transfer-encoding", "").toLowerCase().contains("chunked")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
            for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) ; // trailers
            body = b.toByteArray();
        } else {
            body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0").trim()));
        }
        Req r = new Req();
        r.method = a < 0 ? t : t.substring(0, a);
        int q = target.indexOf('?');
        r.path = dec(q < 0 ? target : target.substring(0, q));
        if (q >= 0) form(target.substring(q + 1), r.p);
        String ct = h.getOrDefault("content-type", "");
        if (ct.toLowerCase().startsWith("multipart/")) multipart(body, ct, r);
        else form(new String(body, UTF_8), r.p);
        return r;
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) {
            if (b.size() == 0) return null;
            break;
        }
        String s = b.toString(UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Query string or url-encoded body: split on & and the first =, decoded where decoding works. */
    static void form(String s, Map<String, String> p) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            p.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void multipart(byte[] body, String ct, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
            int e = part.indexOf("\r\n\r\n");
            if (e < 0) continue;
            String head = part.substring(0, e), val = part.substring(e + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            Matcher n = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher f = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            String name = utf8(n.group(1));
            if (f.find()) r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(utf8(f.group(1)));
            else r.p.put(name, utf8(val));
        }
    }

    static String utf8(String latin) {
        return new String(latin.getBytes(ISO_8859_1), UTF_8);
    }

    // ---- routes ----

    synchronized String[] handle(Req r) {
        Map<String, String> q = r.p;
        paths.add(r.path);
        String p = r.path.replaceAll("/+$", "");
        String[] seg = p.split("/");
        switch (p) {
            case "/auth_login/auth_game": return j(login(q));
            case "/auth_sdk/sendPhoneAuth": return j(sendCode(q));
            case "/auth_sdk/accBind": return j(bind(q));
            case "/auth_sdk/service_list": return j(serviceList(q));
            case "/auth_sdk/service_detail": return j(serviceDetail(q));
            case "/auth_sdk/service_new/-1": return j(serviceNew(q, r.files));
            case "/mobile_main/api_askpay": return j(askPay(q, false));
            case "/pay/google/verify": return j(verify(q));
            case "/auth_sdk/payTracking": return j(payTracking(q));
            case "/auth_sdk/game_loginlog":
                logs.add(new LinkedHashMap<>(q));
                return j(ok("OK"));
            case "/mobile_main/index":
                String answer = Base64.getEncoder().encodeToString(askPay(q, true).getBytes(UTF_8));
                return html("儲值", "<p>訂單處理中…</p><script>objResult.showResult(\"" + answer + "\");</script>");
            case "/mobile_main/reward":
                return games.containsKey(q.get("GameID")) ? html("獎勵領取", "<h1>獎勵領取</h1><p>UID " + esc(q.get("Uid"))
                        + "，伺服器 " + esc(q.get("ServerID")) + "：目前沒有可領取的獎勵</p>") : html("獎勵領取", NO_GAME);
        }
        Game g = games.get(seg[seg.length - 1]);
        if (p.startsWith("/auth_sdk/FansUrl/")) return j(g == null ? no(NO_GAME) : ok(g.fans));
        if (p.startsWith("/api_service/Get_GameNo/Android/")) return j(g == null ? no(NO_GAME) : ok(String.valueOf(g.version)));
        if (p.startsWith("/news/")) return html("最新消息", g == null ? NO_GAME : "<h1>" + g.id + " 最新消息</h1><p>新版本上線，歡迎回來冒險！</p>");
        if (p.startsWith("/fac_service/ServerList/")) {
            g = games.get(seg.length > 3 ? seg[3] : "");
            if (g == null) return j(no(NO_GAME));
            List<Object> l = new ArrayList<>();
            g.servers.forEach((id, name) -> l.add(m("ServerID", id, "ServerName", name)));
            return j(ok(l));
        }
        return new String[]{"404 Not Found", JSON, no("找不到此服務")};
    }

    String login(Map<String, String> q) {
        Game g = games.get(q.get("GameID"));
        if (g == null) return no(NO_GAME);
        String id = q.getOrDefault("AccID", ""), pwd = dec(q.getOrDefault("Pwd", ""));
        // the login page and the phone page sign with their own keys, over the LoginType they send
        String signed = id + q.getOrDefault("Pwd", "") + q.get("timecall") + g.id;
        if (!md5(signed + "YOUR_SIGN_SECRET" + q.get("LoginType")).equals(q.get("sign"))
                && !md5(signed + "YOUR_SDK_SIGN_KEY" + q.get("LoginType")).equals(q.get("sign"))) return no("簽章驗證失敗");
        Map<String, String> a;
        switch (q.getOrDefault("LoginType", "")) {
            case "0":
                a = newAccount(g, "0");
                break;
            case "3":
                a = find("AccID", id);
                if (a == null) return no(NO_ACC);
                if (!a.get("Token").equals(pwd)) return no(BAD_TOKEN);
                break;
            case "6":
                a = find("Uid", id);
                if (a == null) a = find("AccID", id);
                if (a == null) return no(NO_ACC);
                if (!a.get("RecoveryID").equals(pwd)) return no("密碼錯誤，請重新輸入");
                break;
            case "7":
                String key = json(q.get("Desc")).getOrDefault("Codes", "") + " " + id, code = codes.get("Login " + key);
                if (code == null) return no(NO_CODE);
                if (!code.equals(pwd)) return no(BAD_CODE);
                codes.remove("Login " + key);
                a = find("_phone", key);
                if (a == null) a = newAccount(g, "0");
                a.put("_phone", key);
                break;
            case "4":
                if (id.isEmpty()) return no(NO_ACC);
                a = find("_fb", id);
                if (a == null) {
                    a = newAccount(g, "1");
                    a.put("_fb", id);
                    a.put("PartnerName", "FaceBook");
                }
                break;
            default:
                return no("不支援的登入方式");
        }
        a.put("LastLogin", now());
        Map<String, Object> d = pub(a);
        d.putAll(g.flags);
        return ok(d);
    }

    Map<String, String> newAccount(Game g, String fb) {
        String uid;
        do uid = String.valueOf(10000000 + rnd.nextInt(90000000)); while (find("Uid", uid) != null);
        Map<String, String> a = new LinkedHashMap<>();
        a.put("Uid", uid);
        a.put("Guid", rand("0123456789", 10));
        a.put("AccID", "A" + uid);
        a.put("SGAccID", "");
        a.put("RecoveryID", rand(ALNUM, 8));
        a.put("Token", rand(HEX, 32));
        a.put("ProjectID", g.id);
        a.put("CreateDate", now());
        a.put("LastLogin", now());
        a.put("AccWSGFlag", "0");
        a.put("SocialLoginStatus", "{\"4\":\"" + fb + "\"}");
        a.put("PartnerName", "");
        accounts.add(a);
        return a;
    }

    String sendCode(Map<String, String> q) {
        String phone = q.getOrDefault("Phone", "").trim(), region = q.getOrDefault("Codes", "");
        if (!phone.matches("\\d+")) return no("請輸入正確的手機號碼");
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(q.getOrDefault("Type", "Login") + " " + region + " " + phone, code);
        lastCodes.put(phone, code);
        System.out.println("SMS to +" + region + " " + phone + ": " + code);
        return ok("驗證碼已發送至 " + phone + "，請於時限內輸入");
    }

    String bind(Map<String, String> q) {
        Map<String, String> a = auth(q), d = json(q.get("Desc"));
        if (a == null) return no(BAD_TOKEN);
        String key = d.getOrDefault("Codes", "") + " " + q.getOrDefault("BindUid", ""), code = codes.get("AccBind " + key);
        if (code == null) return no(NO_CODE);
        if (!code.equals(d.get("AuthCodes"))) return no(BAD_CODE);
        codes.remove("AccBind " + key);
        a.put("_phone", key);
        a.put("SGAccID", "SG" + a.get("Uid"));
        a.put("AccWSGFlag", "1");
        a.put("PartnerName", "MobilePhone");
        return ok(m("SGAccID", a.get("SGAccID"), "AccWSGFlag", "1", "PartnerName", "MobilePhone"));
    }

    String serviceList(Map<String, String> q) {
        Map<String, String> a = auth(q);
        if (a == null) return no(BAD_TOKEN);
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> x : questions)
            if (x.get("_uid").equals(a.get("Uid")) && x.get("_game").equals(q.get("GameID")))
                l.add(m("nid", x.get("nid"), "Subject", x.get("Subject"), "SortName", x.get("SortName"),
                        "CreateDate", x.get("CreateDate"), "Status", x.get("Status")));
        return l.isEmpty() ? no("目前沒有客服紀錄") : ok(l);
    }

    String serviceDetail(Map<String, String> q) {
        Map<String, String> a = auth(q);
        if (a == null) return no(BAD_TOKEN);
        for (Map<String, Object> x : questions)
            if (x.get("nid").equals(q.get("nid")) && x.get("_uid").equals(a.get("Uid"))) return ok(pub(x));
        return no("查無此客服紀錄");
    }

    String serviceNew(Map<String, String> q, Map<String, List<String>> files) {
        Map<String, String> a = auth(q);
        if (a == null) return no(BAD_TOKEN);
        if (!games.containsKey(q.get("GameID"))) return no(NO_GAME);
        if (q.getOrDefault("Subject", "").trim().isEmpty()) return no("請輸入問題主旨");
        String sort, now = now(), reply = "您的問題已收到，客服人員將盡快為您處理，謝謝。";
        try {
            sort = SORTS[Integer.parseInt(q.get("Sort").trim())];
        } catch (RuntimeException e) {
            sort = SORTS[0];
        }
        Map<String, Object> x = m("nid", String.valueOf(++nid), "Subject", q.get("Subject"), "SortName", sort,
                "Content", q.getOrDefault("Content", ""), "CreateDate", now, "Status", "0",
                "Images", new ArrayList<>(files.getOrDefault("UploadImg[]", List.of())),
                "Replies", new ArrayList<>(List.of(m("Content", reply, "CreateDate", now))),
                "_uid", a.get("Uid"), "_game", q.get("GameID"));
        questions.add(0, x);
        return ok(reply);
    }

    String askPay(Map<String, String> q, boolean page) {
        Map<String, String> a = find("Uid", q.get("Uid"));
        Game g = games.get(q.get("GameID"));
        if (a == null) return no(NO_ACC);
        if (g == null) return no(NO_GAME);
        String item = q.getOrDefault("CardPayID", ""), ch = q.getOrDefault("ChannelID", ""), sid = q.getOrDefault("ServerID", "");
        if (page && item.isEmpty()) item = g.items.keySet().iterator().next();
        if (!g.items.containsKey(item)) return no("查無此商品");
        if (!ch.equals("G") && !ch.equals("A")) return no("不支援的付款方式");
        String id = g.id + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++seq);
        Map<String, String> o = new LinkedHashMap<>();
        o.put("OrderID", id);
        o.put("Uid", a.get("Uid"));
        o.put("GameID", g.id);
        o.put("FacPayID", item);
        o.put("Point", String.valueOf(g.items.get(item)));
        o.put("ServerName", g.servers.getOrDefault(sid, sid));
        o.put("PayDate", ch.equals("A") ? now() : "");
        orders.add(o);
        if (ch.equals("A")) return ok("訂單 " + id + " 儲值成功，" + o.get("Point") + " 點已發送至遊戲");
        return ok(m("FacPayID", item, "OrderID", id, "Uid", a.get("Uid"), "GoogleKey", rand(ALNUM, 24)));
    }

    String verify(Map<String, String> q) {
        String id = q.getOrDefault("OrderID", "").trim();
        Map<String, String> d = json(q.get("Desc")), o = order(id);
        if (o == null && (id.isEmpty() || id.equals("null")))
            for (Map<String, String> x : orders) // the newest unpaid order of that Uid for that item
                if (x.get("Uid").equals(q.get("Uid")) && x.get("PayDate").isEmpty() && x.get("FacPayID").equals(d.get("FacPayID"))) o = x;
        if (o == null) return no("查無此訂單");
        if (o.get("PayDate").isEmpty()) o.put("PayDate", now());
        return ok("訂單 " + o.get("OrderID") + " 儲值成功，" + o.get("Point") + " 點已發送至遊戲");
    }

    String payTracking(Map<String, String> q) {
        Map<String, String> a = auth(q);
        if (a == null) return no(BAD_TOKEN);
        List<Object> l = new ArrayList<>();
        for (Map<String, String> o : orders)
            if (!o.get("PayDate").isEmpty() && o.get("Uid").equals(a.get("Uid")) && o.get("GameID").equals(q.get("GameID")))
                l.add(m("OrderID", o.get("OrderID"), "PayDate", o.get("PayDate"), "Point", o.get("Point"), "ServerName", o.get("ServerName")));
        return l.isEmpty() ? no("目前沒有儲值紀錄") : ok(l);
    }

    // ---- helpers ----

    /** The account named by AccID (or Uid) whose Token matches, else null. */
    Map<String, String> auth(Map<String, String> q) {
        Map<String, String> a = find("AccID", dec(q.getOrDefault("AccID", "")));
        if (a == null) a = find("Uid", q.get("Uid"));
        return a != null && a.get("Token").equals(q.get("Token")) ? a : null;
    }

    Map<String, String> find(String field, String v) {
        for (Map<String, String> a : accounts) if (v != null && !v.isEmpty() && v.equals(a.get(field))) return a;
        return null;
    }

    Map<String, String> order(String id) {
        for (Map<String, String> o : orders) if (o.get("OrderID").equals(id)) return o;
        return null;
    }

    String rand(String chars, int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(chars.charAt(rnd.nextInt(chars.length())));
        return b.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String[] j(String json) {
        return new String[]{"200 OK", JSON, json};
    }

    static String[] html(String title, String body) {
        return new String[]{"200 OK", HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + body + "</body></html>"};
    }

    static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String ok(Object desc) {
        return js(m("auth", "1", "desc", desc));
    }

    static String no(String reason) {
        return js(m("auth", "0", "desc", reason));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> pub(Map<String, ?> x) {
        Map<String, Object> m = new LinkedHashMap<>();
        x.forEach((k, v) -> { if (!k.startsWith("_")) m.put(k, v); });
        return m;
    }

    /** Minimal JSON writer: maps, lists, everything else as a string. */
    static String js(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() > 0 ? "," : "").append(js(e.getKey())).append(':').append(js(e.getValue()));
            return "{" + b + "}";
        }
        if (o instanceof List) {
            for (Object x : (List<?>) o) b.append(b.length() > 0 ? "," : "").append(js(x));
            return "[" + b + "]";
        }
        for (char c : String.valueOf(o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return "\"" + b + "\"";
    }

    /** Minimal reader of a flat JSON object (the Desc fields): name -> string or bare value. */
    static Map<String, String> json(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (Matcher x = KV.matcher(s); x.find(); )
                m.put(unesc(x.group(1)), x.group(2) != null ? unesc(x.group(2)) : x.group(3));
        return m;
    }

    static String unesc(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }
}
