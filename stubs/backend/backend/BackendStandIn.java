// Stand-in for the app's server (its scripts under /callforhelp/App/), which can't be had here: a small
// in-memory HTTP server on the JDK's com.sun.net.httpserver. Push notifications are a Google service that
// is not rebuilt: the stand-in records each one it would push and prints a line for it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStandIn {

    /** The setting that points the app's https hosts at this machine: the stand-in's port. */
    public static final String PORT = "callforhelp.backend.port";

    public static final List<Map<String, String>> users = new CopyOnWriteArrayList<>();
    /** Each user's last position ("lat,lng") by FCM token. */
    public static final Map<String, String> locations = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> markers = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> alerts = new CopyOnWriteArrayList<>();
    /** The notifications it would push, each with the script ("path") that asked for it. */
    public static final List<Map<String, String>> notifications = new CopyOnWriteArrayList<>();

    private static HttpServer server;

    /**
     * Starts the server on a free loopback port and, once in the JVM, opens every https URL as
     * http://127.0.0.1:&lt;port&gt; with the same path, the port read from the PORT property.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/callforhelp/App/", BackendStandIn::handle);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        if (System.getProperty(PORT + ".routed") == null) {
            System.setProperty(PORT + ".routed", "true");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                            Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            });
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/callforhelp/App/".length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        String answer;
        switch (path) {
            case "fcm_insert.php":
                users.add(form);
                answer = "Registered";
                break;
            case "permissionscheck.php":
                answer = "{\"userInfo\":[{\"jsonPermission\":\"" + (isUser(form) ? "1" : "0") + "\"}]}";
                break;
            case "updateLocation.php":
                locations.put(form.get("fcm_token"), form.get("Lat") + "," + form.get("Lng"));
                answer = "Location updated";
                break;
            case "send_notification.php":
            case "send_notification_to_security.php":
            case "send_alert.php":
                form.put("path", path);
                notifications.add(form);
                System.out.println("Backend stand-in, push not sent: " + form);
                answer = "Notification sent";
                break;
            case "map_markers/save.php":
                form.put("date", now());
                markers.add(form);
                answer = "Marker saved";
                break;
            case "map_markers/save_live_alert.php":
                form.put("date", now());
                alerts.add(form);
                answer = "Alert saved";
                break;
            case "map_markers/retrieve.php":
                answer = json("markers", markers, "lat", "lng", "type", "creator", "date");
                break;
            case "map_markers/retrieve_live_alert.php":
                answer = json("alerts", alerts, "lat", "lng", "description", "creator", "date");
                break;
            default:
                status = 404;
                answer = "Not found";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static boolean isUser(Map<String, String> form) {
        for (Map<String, String> user : users) {
            if (user.get("Name").equals(form.get("Name")) && user.get("Surname").equals(form.get("Surname"))
                    && user.get("fcm_token").equals(form.get("token"))) {
                return true;
            }
        }
        return false;
    }

    /** Reads a form body; Volley ends it with a '&amp;'. */
    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The rows as a JSON array under the name; with no rows, only a message (the app reads none). */
    private static String json(String name, List<Map<String, String>> rows, String... keys) {
        if (rows.isEmpty()) {
            return "{\"message\":\"No " + name + " found\"}";
        }
        StringBuilder sb = new StringBuilder("{\"" + name + "\":[");
        for (Map<String, String> row : rows) {
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "{" : ",{");
            for (String key : keys) {
                String value = String.valueOf(row.get(key)).replace("\\", "\\\\").replace("\"", "\\\"");
                sb.append(key.equals(keys[0]) ? "" : ",").append('"').append(key).append("\":\"").append(value).append('"');
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
