/*
 * Stand-in for the console web service the teacher app logs in to: a small HTTP server on
 * 127.0.0.1 answering the mcservice requests from a plain data file (stubs/console.txt:
 * teachers, PINs, groups and their members, ports, schedule sections), and recording what the
 * app posts to it.
 */
package console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ConsoleServer {
    // login -> password, PIN, user name, host name, group password, groups
    private final Map<String, String[]> teachers = new HashMap<>();
    private final Map<String, List<String>> members = new HashMap<>();
    private final List<String> schedule = new ArrayList<>();
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Random random = new Random();
    private String ports = "";
    private final HttpServer server;

    public ConsoleServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("teacher")) {
                teachers.put(f[1].toLowerCase(), new String[] {f[2], f[3], f[4], f[5], f[6], f[7]});
            } else if (f[0].equals("ports")) {
                ports = f[1];
            } else if (f[0].equals("member")) {
                members.computeIfAbsent(f[1], k -> new ArrayList<String>()).add(f[2] + "@@" + f[3] + "@@" + f[4]);
            } else if (f[0].equals("schedule")) {
                schedule.add(f[1]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mcservice/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // What the app posted, each with its script under "script"
    public List<Map<String, String>> received() {
        return received;
    }

    // The PIN issued to a registered e-mail, or null
    public String pinOf(String login) {
        String[] teacher = teachers.get(login);
        return teacher == null ? null : teacher[1];
    }

    private static Map<String, String> fields(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String script = exchange.getRequestURI().getPath().substring("/mcservice/".length());
        Map<String, String> get = fields(exchange.getRequestURI().getRawQuery());
        String reply;
        if (script.equals("mcteacherlogin.php")) {
            reply = login(get.getOrDefault("login", "").toLowerCase(), get.getOrDefault("pass", ""));
        } else if (script.equals("mcgroups2.php")) {
            String group = get.getOrDefault("extra", "").isEmpty() ? get.getOrDefault("group", "") : get.get("extra");
            reply = "1\n" + String.join("\n", members.getOrDefault(group, new ArrayList<String>()));
        } else if (script.equals("mcteacherregister.php")) {
            String login = get.getOrDefault("login", "").toLowerCase();
            if (login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                String pin = String.format("%04d", random.nextInt(10000));
                String[] old = teachers.get(login);
                teachers.put(login, old == null ? new String[] {"", pin, login, login, "", ""}
                        : new String[] {old[0], pin, old[2], old[3], old[4], old[5]});
                reply = "1";
            } else {
                reply = "-1";
            }
        } else if (script.equals("mcpresence.php") || script.equals("mcblockurl.php")) {
            Map<String, String> post = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            post.put("script", script);
            received.add(post);
            reply = "{\"result\":1}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String login(String login, String pass) {
        String[] t = teachers.get(login);
        if (t == null) {
            return "-1";
        }
        if (pass.isEmpty() || !(pass.equals(t[0]) || pass.equals(t[1]))) {
            return "3";
        }
        return "1\n" + t[2] + "\n" + t[3] + "\n" + t[4] + "\n" + t[5] + "\n" + ports + "\n" + String.join("\n", schedule);
    }
}
