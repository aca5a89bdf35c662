/*
 * Stand-in for the app's server, which can't be had here. It serves the paths that ServerHelper
 * posts to, keeps accounts, codes, tokens, feedback and profiles in memory and answers with the
 * state codes the app's helpers switch on. A verification code, which the real server sends by SMS
 * or e-mail, is printed on standard output instead.
 *
 *   java stubs/server/StubServer.java [port]        (port 18089 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    static final int SUCCESS = 0, FAIL = 1, TOKEN_INVALID = 2, ACCOUNT_TAKEN = 256, BAD_PASSWORD_FORMAT = 257,
            WRONG_CODE = 258, WRONG_ACCOUNT = 512, TOO_FREQUENT = 513, NOT_REGISTERED = 768,
            WRONG_PASSWORD = 1024, OPEN_ID_UNBOUND = 1025, OPEN_ID_BOUND = 1026;
    static final long CODE_INTERVAL_MS = 60_000;

    final SecureRandom random = new SecureRandom();
    final Map<String, String> passwords = new HashMap<>();      // account -> MD5 of the password
    final Map<String, String> codes = new HashMap<>();          // account -> code last sent
    final Map<String, Long> codeTimes = new HashMap<>();        // account and purpose -> when it was sent
    final Map<String, String> tokens = new HashMap<>();         // token -> account
    final Map<String, String> openIds = new HashMap<>();        // open id -> account
    final Map<String, String> profiles = new HashMap<>();       // account -> profile text
    final List<String> feedback = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        StubServer stub = new StubServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("stub server on port " + port);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply;
        try {
            Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(exchange.getRequestURI().getPath(), request);
        } catch (IllegalArgumentException e) {
            reply = state(FAIL);
        }
        byte[] body = toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized Map<String, Object> answer(String path, Map<String, String> q) {
        String account = q.getOrDefault("user_name", "");
        switch (path) {
            case "/Verification": {
                boolean known = passwords.containsKey(account);
                if (!account.matches("\\d{11}|[^@\\s]+@[^@\\s]+") || ("forget_password".equals(q.get("type")) && !known)) {
                    return state(WRONG_ACCOUNT);
                }
                long now = System.currentTimeMillis();
                String purpose = account + " " + q.get("type");
                if (now - codeTimes.getOrDefault(purpose, 0L) < CODE_INTERVAL_MS) {
                    return state(TOO_FREQUENT);
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(account, code);
                codeTimes.put(purpose, now);
                System.out.println("verification code for " + account + ": " + code);
                System.out.flush();
                return state(SUCCESS);
            }
            case "/Register": {
                if (passwords.containsKey(account)) return state(ACCOUNT_TAKEN);
                if (!checkCode(account, q.get("verification"))) return state(WRONG_CODE);
                if (q.getOrDefault("password", "").isEmpty()) return state(BAD_PASSWORD_FORMAT);
                String openId = q.get("open_id");
                if (openId != null && openIds.containsKey(openId)) return state(OPEN_ID_BOUND);
                passwords.put(account, q.get("password"));
                if (openId != null) openIds.put(openId, account);
                return state(SUCCESS);
            }
            case "/Login": {
                if ("1".equals(q.get("type"))) {
                    String bound = openIds.get(q.get("open_id"));
                    return bound == null ? state(OPEN_ID_UNBOUND) : signIn(bound);
                }
                if (!passwords.containsKey(account)) return state(FAIL);
                if (!passwords.get(account).equals(q.get("password"))) return state(WRONG_PASSWORD);
                String openId = q.get("open_id");
                if (openId != null) {
                    if (openIds.containsKey(openId) && !openIds.get(openId).equals(account)) return state(OPEN_ID_BOUND);
                    openIds.put(openId, account);
                }
                return signIn(account);
            }
            case "/ForgetPassword": {
                if (!passwords.containsKey(account)) return state(NOT_REGISTERED);
                if (!checkCode(account, q.get("verification"))) return state(WRONG_CODE);
                passwords.put(account, q.get("password"));
                return state(SUCCESS);
            }
            case "/ChangePassword": {
                String owner = tokens.get(q.get("token"));
                if (owner == null) return state(TOKEN_INVALID);
                if (!passwords.get(owner).equals(q.get("old_password"))) return state(WRONG_PASSWORD);
                passwords.put(owner, q.get("new_password"));
                return state(SUCCESS);
            }
            case "/BBT/Feedback": {
                if (!tokens.containsKey(q.get("token"))) return state(TOKEN_INVALID);
                if (q.getOrDefault("content", "").isEmpty()) return state(FAIL);
                feedback.add(tokens.get(q.get("token")) + ": " + q.get("content"));
                return state(SUCCESS);
            }
            case "/BBT/UploadBBTProfile": {
                String owner = tokens.get(q.get("token"));
                if (owner == null) return state(TOKEN_INVALID);
                profiles.put(owner, q.getOrDefault("profile", "{}"));
                return state(SUCCESS);
            }
            case "/BBT/DownloadBBTProfile": {
                String owner = tokens.get(q.get("token"));
                if (owner == null) return state(TOKEN_INVALID);
                Map<String, Object> reply = state(SUCCESS);
                reply.put("profile", profiles.getOrDefault(owner, "{}"));
                return reply;
            }
            default:
                return null;
        }
    }

    /** A code is good once: the one last sent to that account. */
    boolean checkCode(String account, String code) {
        boolean good = code != null && code.equals(codes.get(account));
        if (good) codes.remove(account);
        return good;
    }

    Map<String, Object> signIn(String account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        Map<String, Object> reply = state(SUCCESS);
        reply.put("token", token);
        reply.put("character", "user");
        return reply;
    }

    static Map<String, Object> state(int state) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("state", state);
        return reply;
    }

    /** A flat JSON object whose values are strings, numbers, booleans or null. */
    static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<>();
        int[] at = {skip(json, 0)};
        expect(json, at, '{');
        if (json.charAt(skip(json, at[0])) == '}') return map;
        while (true) {
            at[0] = skip(json, at[0]);
            String key = readString(json, at);
            expect(json, at, ':');
            at[0] = skip(json, at[0]);
            String value;
            if (json.charAt(at[0]) == '"') {
                value = readString(json, at);
            } else {
                int end = at[0];
                while (end < json.length() && ",} \t\r\n".indexOf(json.charAt(end)) < 0) end++;
                value = json.substring(at[0], end);
                at[0] = end;
                if (value.equals("null")) value = null;
            }
            if (value != null) map.put(key, value);
            at[0] = skip(json, at[0]);
            if (json.charAt(at[0]) == '}') return map;
            expect(json, at, ',');
        }
    }

    static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
        return i;
    }

    static void expect(String s, int[] at, char c) {
        at[0] = skip(s, at[0]);
        if (s.charAt(at[0]) != c) throw new IllegalArgumentException("expected " + c);
        at[0]++;
    }

    static String readString(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder out = new StringBuilder();
        int i = at[0];
        while (true) {
            if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') break;
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        at[0] = i;
        return out.toString();
    }

    static String toJson(Map<String, Object> map) {
        if (map == null) return "{}";
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append(quote(entry.getKey())).append(':');
            Object value = entry.getValue();
            out.append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
        }
        return out.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
