/*
 * GameServerStub: a stand-in for the game's server, which can't be had here. It is our own code,
 * binds 127.0.0.1 only, and answers what the SDK asks of the game's server:
 * GET /sdk/config, POST /sdk/login, GET /sdk/heartbeat and /sdk/heartbeat_test. Every answer is
 * computed from the request and the server's own state (accounts, issued tokens, play time per day).
 *
 * Run: java stubs/gameserver/GameServerStub.java --port 8080 --account 1001:tok1:Alice:minor
 * Options: --port N (0 = free port), --account uid:token:nick:kind (repeatable; kind = minor |
 * verified | banned), --allowance SECONDS (default 3600), --interval SECONDS (default 60),
 * --tip-before SECONDS (default 60), --curfew HH:MM-HH:MM (server local time, may wrap midnight),
 * --maintenance GID (repeatable), --status N (the config's status, default 1).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServerStub implements HttpHandler {

    /** A JSON text that is inserted as is. */
    record Raw(String s) { }

    /** One known account: kind is minor, verified or banned. */
    record Account(String uid, String token, String nick, String kind) { }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> maintenance = new HashSet<>();
    private final Map<String, String> issued = new HashMap<>();
    private final Map<String, Integer> lastDuration = new HashMap<>();
    private final Map<String, Integer> played = new HashMap<>();
    private final Map<String, Integer> beats = new HashMap<>();
    private int allowance = 3600;
    private int interval = 60;
    private int tipBefore = 60;
    private int curfewStart = -1;
    private int curfewEnd = -1;
    private int status = 1;
    private HttpServer server;

    public static GameServerStub start(String... args) throws IOException {
        GameServerStub stub = new GameServerStub();
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--allowance": stub.allowance = Integer.parseInt(value); break;
                case "--interval": stub.interval = Integer.parseInt(value); break;
                case "--tip-before": stub.tipBefore = Integer.parseInt(value); break;
                case "--maintenance": stub.maintenance.add(value); break;
                case "--status": stub.status = Integer.parseInt(value); break;
                case "--curfew": {
                    String[] span = value.split("-");
                    stub.curfewStart = LocalTime.parse(span[0]).toSecondOfDay();
                    stub.curfewEnd = LocalTime.parse(span[1]).toSecondOfDay();
                    break;
                }
                case "--account": {
                    String[] f = value.split(":");
                    if (f.length != 4 || !f[3].matches("minor|verified|banned")) {
                        throw new IllegalArgumentException("--account uid:token:nick:minor|verified|banned, not " + value);
                    }
                    stub.accounts.put(f[0], new Account(f[0], f[1], f[2], f[3]));
                    break;
                }
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("option without a value: " + args[args.length - 1]);
        }
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServerStub stub = start(args);
        System.out.println("listening on http://127.0.0.1:" + stub.port());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        int status = 200;
        String body;
        if (method.equals("GET") && path.equals("/sdk/config")) {
            body = config(q.get("gid"));
        } else if (method.equals("POST") && path.equals("/sdk/login")) {
            body = login(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else if (method.equals("GET") && (path.equals("/sdk/heartbeat") || path.equals("/sdk/heartbeat_test"))) {
            body = heartbeat(q.get("uid"), q.getOrDefault("token", ""), number(q.get("duration")));
        } else {
            status = 404;
            body = answer(404, "no such endpoint: " + method + " " + path, null);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String config(String gid) {
        if (gid == null || gid.isEmpty()) {
            return answer(400, "gid missing", null);
        }
        String base = "http://127.0.0.1:" + port();
        String html = "<p>Game " + gid + " 正在维护，详见 <a href=\"" + base + "/notice\">公告</a>，"
                + "或拨打 <a href=\"tel:4000000000\">客服电话</a></p>";
        Raw result = obj("name", "Game " + gid, "icon", base + "/icon/" + gid + ".png",
                "policy_url", base + "/policy", "policy_text", "请阅读《防沉迷规定》",
                "warm_tip_text", "未成年人每日可玩 " + allowance / 60 + " 分钟", "status", status,
                "maintenance_content", maintenance.contains(gid) ? html : null);
        return answer(100, "config of game " + gid, result);
    }

    private String login(String body) {
        String uid = field(body, "uid");
        Account account = accounts.get(uid);
        if (account == null || !account.token().equals(field(body, "token"))) {
            return answer(2001, "token invalid", null);
        }
        if (account.kind().equals("banned")) {
            return answer(1100, "account " + uid + " is banned", obj("content", "账号 " + uid + " 已被封禁，如有疑问请联系客服",
                    "negative_text", "退出游戏", "positive_text", "联系客服", "negative_action", 20003, "positive_action", 20002));
        }
        return answer(100, "login ok: " + account.nick(), null);
    }

    private String heartbeat(String uid, String token, int duration) {
        Account account = uid == null ? null : accounts.get(uid);
        if (account == null) {
            return answer(401, "unknown uid " + uid, null);
        }
        // a beat without a token starts a new session, as the first beat does
        boolean fresh = token.isEmpty();
        if (!fresh && duration > 0 && !token.equals(issued.get(uid))) {
            return answer(402, "token does not match the one issued to " + uid, null);
        }
        int tipCount = beats.merge(uid, 1, Integer::sum);
        if (account.kind().equals("verified")) {
            return answer(100, "verified account: no limit", null);
        }
        String dayKey = uid + "|" + LocalDate.now();
        // a duration is the SDK's running count of seconds: one above the last adds the difference,
        // one no larger is a count that started again from 0 (a new login, or a restart)
        Integer last = lastDuration.get(uid);
        if (duration > 0) {
            played.merge(dayKey, last == null || duration <= last ? duration : duration - last, Integer::sum);
            lastDuration.put(uid, duration);
        }
        if (fresh || duration == 0) {
            issued.put(uid, UUID.randomUUID().toString().replace("-", ""));
        }
        String newToken = issued.get(uid);
        int now = LocalTime.now().toSecondOfDay();
        if (inCurfew(now)) {
            int wait = (curfewEnd - now + 86400) % 86400;
            Raw item = obj("type", 1, "warm_tips", arr("<p>当前为禁止游戏时段</p>"), "seconds", wait,
                    "countdown_template", "%min%分%sec%秒", "warm_tip_template", "距离可玩时间还有%before_start%",
                    "public_policy_text", policyText(), "buttons", arr(button("exit_game", "退出游戏")));
            return answer(203, "curfew: play resumes in " + wait + " seconds", obj("token", newToken,
                    "tip_count", tipCount, "interval", interval, "pending", arr(item)));
        }
        int remaining = allowance - played.getOrDefault(dayKey, 0);
        if (remaining > 0) {
            Raw tip = obj("type", 2, "tip", "<p>今日游戏时间还剩 " + (tipBefore + 59) / 60 + " 分钟</p>",
                    "detail", detail(), "sort", 2, "trigger", tipBefore);
            Raw end = obj("type", 1, "trigger", 0, "sort", 1, "public_policy_text", policyText(),
                    "warm_tips", arr("<p>今日游戏时间已用完</p>", "<p>未成年人每日可玩 " + allowance / 60 + " 分钟</p>"),
                    "detail", detail(), "buttons", arr(button("wssfxx", "实名认证"), button("exit_game", "退出游戏")),
                    "policy", obj("enabled", true, "text", "切换账号"));
            return answer(200, remaining + " seconds of play left today", obj("token", newToken, "tip_count", tipCount,
                    "total_seconds", remaining, "interval", interval, "beans", arr(tip, end)));
        }
        if (duration > 0) {
            Raw dialog = obj("type", 1, "public_policy_text", policyText(), "warm_tips", arr("<p>今日游戏时间已用完，请注意休息</p>"),
                    "buttons", arr(button("exit_popup", "知道了"), button("exit_game", "退出游戏")));
            String exit = "<p>游戏时间已用完，即将退出</p>";
            Raw exitTip = obj("type", 2, "tip", exit, "public_policy_text", exit);
            return answer(201, "daily allowance used up while playing", obj("token", newToken, "tip_count", tipCount,
                    "total_seconds", 0, "interval", interval, "pending", arr(dialog, exitTip)));
        }
        Raw fallback = obj("type", 1, "public_policy_text", policyText(), "warm_tips", arr("<p>今日游戏时间已用完，明天再来吧</p>"),
                "buttons", arr(button("exit_game", "退出游戏")));
        return answer(202, "no play time left today", obj("token", newToken, "tip_count", tipCount,
                "total_seconds", 0, "interval", interval, "pending", arr(), "beans", arr(), "fallback", fallback));
    }

    private boolean inCurfew(int now) {
        if (curfewStart < 0) {
            return false;
        }
        return curfewStart <= curfewEnd ? now >= curfewStart && now < curfewEnd : now >= curfewStart || now < curfewEnd;
    }

    private Raw detail() {
        return obj("title", "详情", "text", "查看防沉迷规定", "url", "http://127.0.0.1:" + port() + "/rules");
    }

    private static Raw button(String action, String text) {
        return obj("action", action, "text", text);
    }

    private static String policyText() {
        return "<p>根据国家防沉迷规定，未成年人仅可在规定时段内游戏</p>";
    }

    private static String answer(int code, String message, Raw result) {
        return obj("code", code, "message", message, "result", result).s();
    }

    /** Builds a JSON object from key, value pairs; a null value leaves its key out. */
    static Raw obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                sb.append(sb.length() == 1 ? "" : ",").append(value(kv[i])).append(':').append(value(kv[i + 1]));
            }
        }
        return new Raw(sb.append('}').toString());
    }

    static Raw arr(Object... items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "" : ",").append(value(items[i]));
        }
        return new Raw(sb.append(']').toString());
    }

    static String value(Object v) {
        if (v == null) return "null";
        if (v instanceof Raw) return ((Raw) v).s();
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        return "\"" + escape(v.toString()) + "\"";
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.toString();
    }

    /** Reads one string (or bare number) field of a flat JSON body, its escapes undone. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? unescape(m.group(1)) : m.group(2);
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
