/*
 * Stand-in for the backend server that the app and the PEIG library talk to, for runs and tests on
 * this machine. Plain JDK; keeps all its state in memory and computes every reply from it.
 *
 * Start: java stubs/backend/BackendServer.java PORT   (then set the app's "server" setting to
 * http://localhost:PORT)
 *
 * It also plays the outside parties of the flows:
 * - the lock: GET /Lock/Qr?lockId=N hands out the QR text dralenia://callback?authId=… of a new
 *   authentication at lock N; once a user confirms it, an action is recorded on that lock;
 * - the PEIG service: GET /Peig/Confirm?authId=…&user=… and /Peig/Reject?authId=… decide an
 *   authentication as PEIG does once its user has answered.
 * Starting an authentication (/Home/StartAuthentication, /Peig/Authenticate) opens a new session
 * with its own cookie; confirming it signs that session in. /Account and /Locks need a signed-in
 * session (401 otherwise), except /Locks/GetShareAuthStatus.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    static final int WORKING = 0, ERROR = 1, AUTHENTICATED = 2, NOT_AUTHENTICATED = 4;
    /** How long /Peig/AuthenticateCheck waits for PEIG's decision. */
    static final long CHECK_WAIT_MS = 20000;

    static class User {
        final String id;
        String firstName;
        User(String id, String firstName) { this.id = id; this.firstName = firstName; }
    }

    static class Lock {
        final int id;
        final String name;
        final Map<String, Boolean> members = new LinkedHashMap<>(); // user id -> admin
        final List<String> actions = new ArrayList<>(); // JSON objects
        Lock(int id, String name) { this.id = id; this.name = name; }
    }

    static class Auth {
        final String id = UUID.randomUUID().toString();
        int status = WORKING;
        String user;
        Integer lockId;
        String session;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Lock> locks = new LinkedHashMap<>();
    private final Map<String, Auth> auths = new HashMap<>();
    private final Map<String, String> authKeys = new HashMap<>(); // authKey -> authId
    private final Map<String, String> sessions = new HashMap<>(); // cookie -> user id, or ""
    private int nextActionId = 100;
    private final HttpServer server;

    public BackendServer(int port) throws IOException {
        for (String[] u : new String[][] {{"alice", "Alice"}, {"bob", "Bob"}, {"carol", "Carol"},
                {"dave", "4711"}, {"erin", "Erin"}}) {
            users.put(u[0], new User(u[0], u[1]));
        }
        Lock front = new Lock(1, "Front door");
        front.members.put("alice", true);
        front.members.put("bob", false);
        front.members.put("carol", false);
        Lock garage = new Lock(2, "Garage");
        garage.members.put("alice", true);
        garage.members.put("dave", true);
        locks.put(front.id, front);
        locks.put(garage.id, garage);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int getPort() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]));
        backend.start();
        System.out.println("Backend stand-in on http://localhost:" + backend.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        String cookie = cookie(ex);
        int code = 200;
        String body;
        synchronized (this) {
            String user = cookie == null ? null : sessions.get(cookie);
            boolean signedIn = user != null && !user.isEmpty();
            if ((path.startsWith("/Account/") || path.startsWith("/Locks/"))
                    && !path.equals("/Locks/GetShareAuthStatus") && !signedIn) {
                code = 401;
                body = "not signed in";
            } else {
                body = route(ex, path, p, user);
                if (body == null) {
                    code = 404;
                    body = "not found";
                }
            }
        }
        if (path.equals("/Peig/AuthenticateCheck") && code == 200) {
            body = check(p.get("authKey"));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply to a request, or null for 404. Called with the lock held. */
    private String route(HttpExchange ex, String path, Map<String, String> p, String user) {
        Auth auth = p.get("authId") != null ? auths.get(p.get("authId")) : auths.get(p.get("AuthId"));
        switch (path) {
            case "/Lock/Qr": {
                Lock lock = locks.get(intParam(p, "lockId"));
                if (lock == null) return null;
                Auth a = newAuth();
                a.lockId = lock.id;
                return "dralenia://callback?authId=" + enc(a.id);
            }
            case "/Peig/Confirm":
            case "/Peig/Reject":
                if (auth == null || auth.status != WORKING) return null;
                if (path.equals("/Peig/Confirm") && !users.containsKey(p.get("user"))) return null;
                decide(auth, path.equals("/Peig/Confirm") ? users.get(p.get("user")) : null);
                return "true";
            case "/Home/RawAuthStatus":
                return "{\"Status\":" + (auth == null ? ERROR : auth.status) + "}";
            case "/Home/AuthStatus": {
                if (auth == null) return "{\"Status\":" + ERROR + "}";
                User u = users.get(auth.user);
                return "{\"Status\":" + auth.status + (u == null ? "" : ",\"userName\":" + str(u.id)
                        + ",\"firstName\":" + str(u.firstName) + ",\"draleniaId\":" + str(u.id)) + "}";
            }
            case "/Home/StartAuthentication": {
                Auth a = newSessionAuth(ex);
                return "{\"Status\":" + a.status + ",\"authId\":" + str(a.id)
                        + ",\"redirectUrl\":" + str("dralenia://callback?authId=" + enc(a.id)) + "}";
            }
            case "/Peig/Authenticate": {
                Auth a = newSessionAuth(ex);
                String key = UUID.randomUUID().toString();
                authKeys.put(key, a.id);
                String checkUrl = "http://" + ex.getRequestHeaders().getFirst("Host")
                        + "/Peig/AuthenticateCheck?authKey=" + enc(key);
                String redirect = "dralenia://callback?authId=" + enc(a.id) + "&checked_uri=" + enc(checkUrl);
                return "{\"status\":\"OK\",\"data\":{\"authId\":" + str(a.id) + ",\"redirectUrl\":" + str(redirect) + "}}";
            }
            case "/Peig/AuthenticateCheck":
                return authKeys.containsKey(p.get("authKey")) ? "" : null;
            case "/Account/HasUserPeig":
                return account(users.get(user));
            case "/Account/ChangeName": {
                User u = users.get(user);
                if (p.get("name") != null) u.firstName = p.get("name");
                return account(u);
            }
            case "/Locks/GetDevices": {
                StringBuilder sb = new StringBuilder();
                for (Lock lock : locks.values()) {
                    if (!lock.members.containsKey(user)) continue;
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"Id\":").append(lock.id)
                            .append(",\"Name\":").append(str(lock.name))
                            .append(",\"IsAdmin\":").append(lock.members.get(user))
                            .append(",\"RentalDevice\":false,\"Actions\":[")
                            .append(String.join(",", lock.actions)).append("]}");
                }
                return "{\"devices\":[" + sb + "]}";
            }
            case "/Locks/GetActions": {
                List<String> found = new ArrayList<>();
                for (Lock lock : locks.values()) {
                    for (String action : lock.actions) {
                        if (lock.members.containsKey(user) && auth != null
                                && action.contains("\"AuthId\":" + str(auth.id))) found.add(action);
                    }
                }
                return "[" + String.join(",", found) + "]";
            }
            case "/Locks/GetUsers": {
                Lock lock = locks.get(intParam(p, "lockId"));
                if (lock == null || !lock.members.containsKey(user)) return null;
                List<String> list = new ArrayList<>();
                for (Map.Entry<String, Boolean> m : lock.members.entrySet()) {
                    User u = users.get(m.getKey());
                    list.add("{\"Id\":" + str(u.id) + ",\"UserName\":" + str(u.id) + ",\"FirstName\":"
                            + str(u.firstName) + ",\"IsAdmin\":" + m.getValue() + "}");
                }
                return "[" + String.join(",", list) + "]";
            }
            case "/Locks/GetShareAuthStatus":
                if (auth == null) return null;
                return "{\"Status\":" + auth.status + (auth.user == null ? "" : ",\"userId\":" + str(auth.user)) + "}";
            case "/Locks/AddUserToLock":
            case "/Locks/RemoveUserFromLock": {
                Lock lock = locks.get(intParam(p, "lockId"));
                String id = p.get("id");
                if (lock == null || !Boolean.TRUE.equals(lock.members.get(user)) || !users.containsKey(id)) return "false";
                if (path.equals("/Locks/AddUserToLock")) {
                    if (lock.members.containsKey(id)) return "false";
                    lock.members.put(id, Boolean.parseBoolean(p.get("admin")));
                    return "true";
                }
                return String.valueOf(lock.members.remove(id) != null);
            }
            default:
                return null;
        }
    }

    private Auth newAuth() {
        Auth a = new Auth();
        auths.put(a.id, a);
        return a;
    }

    /** A new authentication with a new session, whose cookie goes out with the reply. */
    private Auth newSessionAuth(HttpExchange ex) {
        Auth a = newAuth();
        a.session = UUID.randomUUID().toString();
        sessions.put(a.session, "");
        ex.getResponseHeaders().add("Set-Cookie", "session=" + a.session + "; Path=/");
        return a;
    }

    /** PEIG's decision: confirmed by user, or rejected when user is null. */
    private void decide(Auth auth, User user) {
        if (user == null) {
            auth.status = NOT_AUTHENTICATED;
        } else {
            auth.status = AUTHENTICATED;
            auth.user = user.id;
            if (auth.session != null) sessions.put(auth.session, user.id);
            if (auth.lockId != null) {
                Lock lock = locks.get(auth.lockId);
                lock.actions.add("{\"Id\":" + (nextActionId++) + ",\"Type\":1,\"AuthId\":" + str(auth.id)
                        + ",\"User\":" + str(user.id) + ",\"Ident\":" + str(lock.name)
                        + ",\"Message\":\"opened\",\"Created\":" + str(new java.util.Date().toString()) + "}");
            }
        }
        notifyAll();
    }

    /** Waits for PEIG's decision on the authentication behind authKey, then replies in PEIG's envelope. */
    private synchronized String check(String authKey) {
        Auth auth = auths.get(authKeys.get(authKey));
        long end = System.currentTimeMillis() + CHECK_WAIT_MS;
        while (auth.status == WORKING && System.currentTimeMillis() < end) {
            try {
                wait(end - System.currentTimeMillis());
            } catch (InterruptedException e) {
                break;
            }
        }
        return "{\"status\":" + str(auth.status == AUTHENTICATED ? "OK" : "ERROR") + ",\"data\":{\"authId\":"
                + str(auth.id) + ",\"Status\":" + auth.status + (auth.user == null ? "" : ",\"userName\":" + str(auth.user)) + "}}";
    }

    private static String account(User u) {
        return "{\"UserName\":" + str(u.id) + ",\"FirstName\":" + str(u.firstName) + ",\"PeigId\":" + str("peig-" + u.id)
                + ",\"RentalMaster\":false,\"HasPeig\":true}";
    }

    private static Integer intParam(Map<String, String> p, String name) {
        try {
            return Integer.valueOf(p.get(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                Matcher m = Pattern.compile("(?:^|;\\s*)session=([^;]+)").matcher(header);
                if (m.find()) return m.group(1);
            }
        }
        return null;
    }

    /** Query and body parameters; a body is a form or a flat JSON object. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String body = buf.toString(StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([\\w.-]+))").matcher(body);
            while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        } else {
            parseForm(body, p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
