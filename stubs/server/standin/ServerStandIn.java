/*
 * Stand-in for the desktop server of the data collector, which cannot be had here. Written from the
 * app's calls (ActExport, Cs_UDP) alone:
 *  - UDP port 4546: on "servername" it answers the sender at port 8887 with
 *    {"servername": <name>, "serverip": <ip>}.
 *  - HTTP port 8282, basic authentication (user, password; 401 otherwise):
 *    GET /api/rest/TCallbackhelper/ChannelClients/LormedorDataCollector lists its devices;
 *    GET .../ChannelNotifyObject/LormedorDataCollector//<callback id>/<names>/<json> delivers the
 *    JSON (Start, item blocks, End) to that device; at End the list is shown and kept.
 * Start: java stubs/server/standin/ServerStandIn.java [name=N] [ip=A] [user=U] [password=P]
 *        device=<callback id>,<compid>,<userid>,<username>,<listtypeid>,<pcname> ...
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URLDecoder;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {

    static final String CLIENTS = "/api/rest/TCallbackhelper/ChannelClients/LormedorDataCollector";
    static final String NOTIFY = "/api/rest/TCallbackhelper/ChannelNotifyObject/LormedorDataCollector//";

    public String name = "Desktop server";
    public String ip = "127.0.0.1";
    public String user = "datacollector";
    public String password = "YOUR_PASSWORD";
    /** callback id to the device's names (compid, userid, username, listtypeid, pcname). */
    final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    /** callback id to the items of the list being received, and of the last list received whole. */
    final Map<String, List<Object>> receiving = new LinkedHashMap<>();
    final Map<String, List<Object>> received = new LinkedHashMap<>();
    private DatagramSocket udp;
    private ServerSocket http;

    public static void main(String[] args) throws Exception {
        ServerStandIn server = new ServerStandIn();
        for (String arg : args) {
            String key = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            switch (key) {
                case "name": server.name = value; break;
                case "ip": server.ip = value; break;
                case "user": server.user = value; break;
                case "password": server.password = value; break;
                case "device":
                    String[] d = value.split(",", 6);
                    server.addDevice(d[0], Integer.parseInt(d[1]), d[2], d[3], Integer.parseInt(d[4]), d[5]);
                    break;
                default: throw new IllegalArgumentException("unknown setting " + key);
            }
        }
        server.start();
        System.out.println(server.name + " at " + server.ip + ": UDP 4546, HTTP 8282");
        Thread.currentThread().join(); // serves until the program is stopped
    }

    public void addDevice(String callbackId, int compid, String userid, String username, int listtypeid, String pcname) {
        Map<String, Object> names = new LinkedHashMap<>();
        names.put("compid", compid);
        names.put("userid", userid);
        names.put("username", username);
        names.put("listtypeid", listtypeid);
        names.put("pcname", pcname);
        devices.put(callbackId, names);
    }

    /** The items of the last list that reached this device whole, or null. */
    public synchronized List<Object> received(String callbackId) {
        return received.get(callbackId);
    }

    public void start() throws IOException {
        udp = new DatagramSocket(4546);
        http = new ServerSocket(8282);
        thread(() -> {
            byte[] buffer = new byte[4096];
            while (!udp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).equals("servername")) {
                    byte[] answer = ("{\"servername\":" + quote(name) + ",\"serverip\":" + quote(ip) + "}")
                            .getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, packet.getAddress(), 8887));
                }
            }
        });
        thread(() -> {
            while (!http.isClosed()) {
                Socket socket = http.accept();
                thread(() -> {
                    try (Socket s = socket) {
                        answer(new BufferedInputStream(s.getInputStream()), s.getOutputStream());
                    }
                });
            }
        });
    }

    public void stop() throws IOException {
        udp.close();
        http.close();
    }

    interface Job {
        void run() throws IOException;
    }

    private static void thread(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the socket was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads one request; the request line is split by hand and its target percent-decoded. */
    private void answer(InputStream in, OutputStream out) throws IOException {
        String requestLine = line(in);
        String authorization = null;
        for (String header = line(in); !header.isEmpty(); header = line(in))
            if (header.toLowerCase().startsWith("authorization:"))
                authorization = header.substring(14).trim();
        String target = URLDecoder.decode(requestLine.substring(requestLine.indexOf(' ') + 1,
                requestLine.lastIndexOf(" HTTP/")).replace("+", "%2B"), StandardCharsets.UTF_8);
        String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!("Basic " + credentials).equals(authorization))
            respond(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"server\"\r\n", "");
        else if (requestLine.startsWith("GET ") && target.equals(CLIENTS))
            respond(out, "200 OK", "", result(clients()));
        else if (requestLine.startsWith("GET ") && target.startsWith(NOTIFY))
            respond(out, "200 OK", "", result(notify(target.substring(NOTIFY.length()))));
        else
            respond(out, "404 Not Found", "", "");
    }

    private String clients() {
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, Map<String, Object>> device : devices.entrySet())
            items.append(items.length() == 0 ? "" : ",").append("{\"value\":").append(quote(device.getKey()))
                    .append(",\"names\":").append(quote(json(device.getValue()))).append('}');
        return "{\"items\":[" + items + "]}";
    }

    /** rest: <callback id>/<names>/<json>. */
    private synchronized String notify(String rest) {
        String callbackId = rest.substring(0, rest.indexOf('/'));
        Map<String, Object> names = devices.get(callbackId);
        if (names == null)
            return "unknown device " + callbackId;
        Json parser = new Json(rest, rest.indexOf('/') + 1);
        parser.value();
        parser.pos++;
        @SuppressWarnings("unchecked")
        Map<String, Object> message = (Map<String, Object>) parser.value();
        List<Object> items = receiving.get(callbackId);
        if ("Start".equals(message.get("Key"))) {
            receiving.put(callbackId, new ArrayList<>());
        } else if (items == null) {
            return "no list started";
        } else if ("End".equals(message.get("Key"))) {
            receiving.remove(callbackId);
            received.put(callbackId, items);
            System.out.println("List received by " + names.get("pcname") + " (" + callbackId + "): " + items.size() + " items");
            for (Object item : items)
                System.out.println("  " + json(item));
        } else {
            items.addAll((List<?>) message.get("items"));
        }
        return "done";
    }

    private static String result(String text) {
        return "{\"result\":[" + quote(text) + "]}";
    }

    private static void respond(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: application/json\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0)
                throw new IOException("request ended early");
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                quoted.append('\\').append(c);
            else if (c < ' ')
                quoted.append(String.format("\\u%04x", (int) c));
            else
                quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    static String json(Object value) {
        if (value instanceof String)
            return quote((String) value);
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                text.append(text.length() == 0 ? "{" : ",").append(quote((String) entry.getKey())).append(':').append(json(entry.getValue()));
            return text.length() == 0 ? "{}" : text.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder text = new StringBuilder();
            for (Object item : (List<?>) value)
                text.append(text.length() == 0 ? "[" : ",").append(json(item));
            return text.length() == 0 ? "[]" : text.append(']').toString();
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Doubles or Longs. */
    static class Json {
        final String text;
        int pos;

        Json(String text, int pos) {
            this.text = text;
            this.pos = pos;
        }

        Object value() {
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (text.charAt(pos) != '}') {
                    String key = (String) value();
                    pos++; // ':'
                    map.put(key, value());
                    if (text.charAt(pos) == ',')
                        pos++;
                }
                pos++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (text.charAt(pos) != ']') {
                    list.add(value());
                    if (text.charAt(pos) == ',')
                        pos++;
                }
                pos++;
                return list;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    string.append(ch);
                }
                pos++;
                return string.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}]".indexOf(text.charAt(pos)) < 0)
                pos++;
            String word = text.substring(start, pos).trim();
            if (word.equals("true") || word.equals("false"))
                return Boolean.valueOf(word);
            if (word.equals("null"))
                return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }
    }
}
