/*
 * Stand-in for the app's server, the "director" at https://director.example: the JSON calls of
 * ServiceInterface under /Broadview/App/Users/, the VPN profile download of DownloadVPNConfig, and
 * the web pages and icons that the events point at. It serves HTTPS on this machine's loopback
 * address; stubs/director/hosts maps the name there, director-trust.p12 makes the JVM trust the
 * certificate and res/raw/broadviewtruststore holds the same certificate for the app. Every answer
 * is computed from the request and the data in events.json.
 */
package director;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DirectorServer {

    static final String HOST = "director.example";
    static final int PORT = 443;
    /** PKCS12 key store with the director's key and self-signed certificate (stubs/director). */
    static final String KEY_STORE = "/director/director.p12";
    static final String KEY_STORE_PASSWORD = "changeit";
    /** stubs/director/director-trust.p12: the certificate only, for -Djavax.net.ssl.trustStore. */
    static final String TRUST_STORE_PASSWORD = "changeit";
    /** src/main/res/raw/broadviewtruststore: the certificate only, BKS, read by SetupHttpsVpnConfig. */
    static final String APP_TRUST_STORE_PASSWORD = "KEYSTORE_PASSWORD";
    static final String DATA = "/director/events.json";
    /** Set once per JVM; static fields would be per class loader. */
    static final String STARTED_PROPERTY = "director.started";

    private static final String USERS = "/Broadview/App/Users/";
    private static final java.util.List<String> ACCESS_LOG = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM-dd-yyyy");
    private static final long MB = 1024L * 1024L;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final KeyStore keyStore;
    private final String certificatePem;

    // State, guarded by this: which devices have checked eligibility for which event
    // ("device/event"), the recorded use per event and device (a device in this map has had a
    // session there), and the open sessions ("device/event" to the connect time in ms).
    private final Set<String> checked = new HashSet<>();
    private final Map<String, Map<String, Long>> use = new HashMap<>();
    private final Map<String, Long> openSessions = new HashMap<>();

    /** Starts the director once per JVM; later calls, from any class loader, return at once. */
    public static void start() {
        // A string constant is one object for the whole JVM, whatever the class loader.
        synchronized (STARTED_PROPERTY) {
            if (System.getProperty(STARTED_PROPERTY) != null) {
                return;
            }
            try {
                new DirectorServer().listen();
            } catch (Exception e) {
                throw new IllegalStateException("director stand-in did not start", e);
            }
            System.setProperty(STARTED_PROPERTY, "https://" + HOST + ":" + PORT);
        }
    }

    DirectorServer() throws Exception {
        try (InputStream in = resource(DATA)) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        // Pinned to the JDK's providers: in the Robolectric sandbox another provider may come first.
        keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = resource(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        Certificate certificate = keyStore.getCertificate(keyStore.aliases().nextElement());
        certificatePem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        if (data.has("recordedUse")) {
            for (JsonElement e : data.getAsJsonArray("recordedUse")) {
                JsonObject seed = e.getAsJsonObject();
                addUse(seed.get("eventId").getAsString(), seed.get("uniqueId").getAsString(),
                        seed.get("bytes").getAsLong());
            }
        }
    }

    private void listen() throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "director");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it, so
        // start it from a daemon thread: the director never keeps a JVM alive.
        Thread starter = new Thread(server::start, "director-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.out.println("director: listening on https://" + HOST + ":" + PORT);
        firstHandshake();
    }

    /**
     * The JDK's TLS code fills its tables of key-exchange groups and signature schemes, once per
     * JVM, on first use, asking the first security provider for EC parameters. Conscrypt, which
     * Robolectric puts first, cannot describe some of those curves, and the tables would then fail
     * for the rest of the JVM. So the first handshake, a request of this server to itself, runs
     * with Conscrypt briefly taken out of the provider list.
     */
    private void firstHandshake() throws Exception {
        Provider[] providers = Security.getProviders();
        int position = 0;
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) {
                position = i + 1;
                Security.removeProvider("Conscrypt");
            }
        }
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
            trusted.load(null, null);
            trusted.setCertificateEntry(HOST,
                    keyStore.getCertificate(keyStore.aliases().nextElement()));
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(null, trust.getTrustManagers(), null);
            Socket socket = tls.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), PORT);
            try {
                socket.getOutputStream().write(bytes("GET /pages/terms?first-handshake HTTP/1.1\r\n"
                        + "Host: " + HOST + "\r\nConnection: close\r\n\r\n"));
                InputStream in = socket.getInputStream();
                while (in.read() != -1) {
                    // the page is not needed
                }
            } finally {
                socket.close();
            }
        } finally {
            if (position > 0) {
                Security.insertProviderAt(providers[position - 1], position);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = route(exchange);
        } catch (Exception e) {
            // Malformed or incomplete JSON surfaces as one of these from Gson or the parsers.
            boolean bad = e instanceof JsonSyntaxException || e instanceof IllegalStateException
                    || e instanceof ClassCastException || e instanceof NumberFormatException
                    || e instanceof NullPointerException || e instanceof UnsupportedOperationException;
            status = bad ? 400 : 500;
            try {
                send(exchange, status, "text/plain",
                        bytes((bad ? "bad request: " : "error: ") + e + "\n"));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status;
        ACCESS_LOG.add(line);
        System.out.println("director: " + line);
    }

    /** How many request lines of the access log start with the given text. */
    public static int served(String requestLineStart) {
        int count = 0;
        synchronized (ACCESS_LOG) {
            for (String line : ACCESS_LOG) {
                if (line.startsWith(requestLineStart)) {
                    count++;
                }
            }
        }
        return count;
    }

    private int route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();

        if (path.startsWith("/pages/") && method.equals("GET")) {
            return page(exchange, path.substring("/pages/".length()), query);
        }
        if (path.startsWith("/icons/") && path.endsWith(".png") && method.equals("GET")) {
            return icon(exchange, path.substring("/icons/".length(), path.length() - 4));
        }
        if (!path.startsWith(USERS)) {
            return notFound(exchange);
        }
        // Setting: -Ddirector.maintenance=true takes the API down, as for maintenance.
        if (Boolean.getBoolean("director.maintenance")) {
            return send(exchange, 503, "text/plain", bytes("down for maintenance\n"));
        }
        String[] parts = path.substring(USERS.length()).split("/");
        String call = method + " " + parts[0] + "/" + (parts.length - 1);

        if (call.equals("PUT vpnProfile/0")) {
            // DownloadVPNConfig sends no X-Tf-Access header; the Retrofit calls all do.
            return vpnProfile(exchange, body(exchange));
        }
        if (!"yes".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Tf-Access"))) {
            return send(exchange, 403, "text/plain", bytes("X-Tf-Access: yes required\n"));
        }
        switch (call) {
            case "POST register/0":
                return json(exchange, register(body(exchange)));
            case "GET listOfAllSponsoredEvents/2":
                return json(exchange, eventList());
            case "PUT amIInSponsoredDataZone/0":
                return json(exchange, zone(body(exchange)));
            default:
                break;
        }
        if (parts.length != 3) {
            return notFound(exchange);
        }
        String device = parts[1];
        JsonObject event = event(parts[2]);
        if (event == null) {
            return notFound(exchange);
        }
        switch (call) {
            case "GET getEventDetails/2":
                return json(exchange, event.getAsJsonObject("details"));
            case "GET checkForEligibility/2":
                return json(exchange, eligibility(device, event));
            case "POST vpnConnect/2":
                return json(exchange, connect(device, event, body(exchange)));
            case "POST vpnDisconnect/2":
                return json(exchange, disconnect(device, event, body(exchange)));
            default:
                return notFound(exchange);
        }
    }

    // --- JSON calls ---

    private JsonObject register(JsonObject request) {
        JsonElement appVersion = request.get("appVersion");
        // Setting: -Ddirector.minimumAppVersion overrides the data file's minimum.
        String minimum = System.getProperty("director.minimumAppVersion", data.get("minimumAppVersion").getAsString());
        boolean current = appVersion != null && !appVersion.isJsonNull()
                && compareVersions(appVersion.getAsString(), minimum) >= 0;
        JsonObject answer = new JsonObject();
        answer.addProperty("termsOfUseUrl", data.get("termsOfUseUrl").getAsString());
        answer.addProperty("privacyPolicyUrl", data.get("privacyPolicyUrl").getAsString());
        answer.addProperty("rejectApp", current ? "no" : "yes");
        return answer;
    }

    private JsonObject eventList() {
        JsonArray events = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("events")) {
            events.add(listed(e.getAsJsonObject()));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("eventListUpdated", true);
        answer.addProperty("timeOfLastUpdate", String.valueOf(System.currentTimeMillis()));
        answer.add("sponsoredDataEventList", events);
        return answer;
    }

    /** The event nearest to the location among those whose sponsored-zone radius holds it. */
    private JsonObject zone(JsonObject request) {
        JsonObject location = request.getAsJsonObject("myLocation");
        double latitude = Double.parseDouble(location.get("latitude").getAsString());
        double longitude = Double.parseDouble(location.get("longitude").getAsString());
        JsonObject found = null;
        double nearest = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            JsonObject centre = event.getAsJsonObject("zone2Location");
            double metres = distanceMetres(latitude, longitude,
                    Double.parseDouble(centre.get("latitude").getAsString()),
                    Double.parseDouble(centre.get("longitude").getAsString()));
            if (metres <= event.get("sponsoredZoneRadius").getAsDouble() && metres < nearest) {
                nearest = metres;
                found = event;
            }
        }
        JsonArray events = new JsonArray();
        if (found != null) {
            events.add(listed(found));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("inSponsoredDataEvent", found != null);
        answer.add("sponsoredDataEventList", events);
        return answer;
    }

    private synchronized JsonObject eligibility(String device, JsonObject event) {
        String eventId = event.get("eventId").getAsString();
        Map<String, Long> users = use.get(eventId);
        long used = users != null && users.containsKey(device) ? users.get(device) : 0;
        int others = users == null ? 0 : users.size() - (users.containsKey(device) ? 1 : 0);
        long limit = limitBytes(event);
        LocalDateTime now = LocalDateTime.now();

        String eligible = "No";
        String reason = "";
        if (checked.add(device + "/" + eventId)) {
            eligible = "Pending";
        } else if (now.isBefore(start(event))) {
            reason = "eventNotStarted";
        } else if (!now.isBefore(end(event))) {
            reason = "EventEnded";
        } else if (limit >= 0 && used >= limit) {
            reason = "DataExceeded";
        } else if (others >= event.get("deviceCapacity").getAsInt()) {
            reason = "EventCapacityExceeded";
        } else {
            eligible = "Yes";
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("eligible", eligible);
        answer.addProperty("reason", reason);
        answer.addProperty("dataUsed", used);
        return answer;
    }

    /** Opens a session: the device now holds a place at the event, and its use is timed. */
    private synchronized JsonObject connect(String device, JsonObject event, JsonObject request) {
        String eventId = event.get("eventId").getAsString();
        addUse(eventId, device, 0);
        openSessions.put(device + "/" + eventId, millis(request));
        return new JsonObject();
    }

    /** Closes the open session and adds its length times usageBytesPerSecond to the device's use. */
    private synchronized JsonObject disconnect(String device, JsonObject event, JsonObject request) {
        String eventId = event.get("eventId").getAsString();
        Long since = openSessions.remove(device + "/" + eventId);
        if (since != null) {
            long millis = Math.max(0, millis(request) - since);
            long rate = data.get("usageBytesPerSecond").getAsLong();
            addUse(eventId, device, (long) (millis / 1000.0 * rate));
        }
        return new JsonObject();
    }

    // --- VPN profile ---

    private int vpnProfile(HttpExchange exchange, JsonObject request) throws Exception {
        String ueid = text(request, "ueid");
        String ueprofile = text(request, "ueprofile");
        if (ueid == null || !NAME.matcher(ueid).matches()
                || (ueprofile != null && !NAME.matcher(ueprofile).matches())) {
            return send(exchange, 400, "text/plain", bytes("ueid missing or not a plain name\n"));
        }
        byte[] profile = bytes(profile(ueid, ueprofile));
        String md5 = hex(MessageDigest.getInstance("MD5").digest(profile));
        if (md5.equalsIgnoreCase(text(request, "profilehash"))) {
            exchange.sendResponseHeaders(204, -1);
            return 204;
        }
        ByteArrayOutputStream tgz = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar =
                new TarArchiveOutputStream(new GzipCompressorOutputStream(tgz))) {
            addTarEntry(tar, ueid + ".ovpn", profile);
            addTarEntry(tar, ueid + ".md5", bytes(md5 + "\n"));
        }
        // Setting: -Ddirector.chunkedProfiles=true sends the archive chunked, without a length.
        if (Boolean.getBoolean("director.chunkedProfiles")) {
            exchange.getResponseHeaders().set("Content-Type", "application/gzip");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tgz.toByteArray());
            }
            return 200;
        }
        return send(exchange, 200, "application/gzip", tgz.toByteArray());
    }

    /** The device's current OpenVPN profile: standard directives and the director's certificate. */
    private String profile(String ueid, String ueprofile) {
        return "# ueid " + ueid + "\n"
                + (ueprofile != null ? "# ueprofile " + ueprofile + "\n" : "")
                + "client\n"
                + "dev tun\n"
                + "proto udp\n"
                + "remote vpn." + HOST + " 1194\n"
                + "<ca>\n" + certificatePem + "</ca>\n";
    }

    private static void addTarEntry(TarArchiveOutputStream tar, String name, byte[] content)
            throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(content.length);
        entry.setMode(0644);
        entry.setModTime(new Date());
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }

    // --- pages and icons ---

    private int page(HttpExchange exchange, String name, String query) throws IOException {
        String title;
        switch (name) {
            case "terms":
                title = "Terms of Use";
                break;
            case "privacy":
                title = "Privacy Policy";
                break;
            case "sponsor":
                title = "Sponsor Page";
                break;
            case "wallet":
                title = "Data Wallet";
                break;
            case "prominence":
                title = "Event Prominence";
                break;
            default:
                return notFound(exchange);
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head>\n<body><h1>" + title + "</h1>\n<p>Director stand-in page \""
                + name + "\", query: " + escape(query == null ? "(none)" : query)
                + "</p></body></html>\n";
        return send(exchange, 200, "text/html; charset=utf-8", bytes(html));
    }

    /** A 48x48 PNG in one colour taken from the icon's name. */
    private int icon(HttpExchange exchange, String name) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return send(exchange, 200, "image/png", png.toByteArray());
    }

    // --- data helpers ---

    private JsonObject event(String eventId) {
        for (JsonElement e : data.getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("eventId").getAsString().equals(eventId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** An event as the app sees it: dates for today's calendar, no server-only fields. */
    private JsonObject listed(JsonObject event) {
        JsonObject copy = event.deepCopy();
        for (String key : new String[] {"startDayOffset", "endDayOffset", "sponsoredZoneRadius",
                "deviceCapacity", "details"}) {
            copy.remove(key);
        }
        copy.addProperty("startDate", day(event, "startDayOffset").format(DATE));
        copy.addProperty("endDate", day(event, "endDayOffset").format(DATE));
        return copy;
    }

    private static LocalDate day(JsonObject event, String offset) {
        return LocalDate.now().plusDays(event.get(offset).getAsLong());
    }

    private static LocalDateTime start(JsonObject event) {
        LocalTime time = LocalTime.parse(event.get("startTime").getAsString());
        return day(event, "startDayOffset").atTime(time);
    }

    /** The first moment after the event: its end time's minute still belongs to it. */
    private static LocalDateTime end(JsonObject event) {
        LocalTime time = LocalTime.parse(event.get("endTime").getAsString());
        return day(event, "endDayOffset").atTime(time).plusMinutes(1);
    }

    /** The per-device limit in bytes, or -1 for "unlimited". */
    private static long limitBytes(JsonObject event) {
        String limit = event.get("perUserDataLimit").getAsString();
        if (limit.equalsIgnoreCase("unlimited")) {
            return -1;
        }
        String units = event.get("perUserDataLimitUnits").getAsString();
        long unit = units.equalsIgnoreCase("GB") ? 1024 * MB : MB;
        return (long) (Double.parseDouble(limit) * unit);
    }

    private void addUse(String eventId, String device, long bytes) {
        Map<String, Long> users = use.get(eventId);
        if (users == null) {
            users = new HashMap<>();
            use.put(eventId, users);
        }
        Long before = users.get(device);
        users.put(device, (before == null ? 0 : before) + bytes);
    }

    /** The request's POSIXTime (the app sends milliseconds), or this machine's clock without one. */
    private static long millis(JsonObject request) {
        String time = text(request, "POSIXTime");
        try {
            return Long.parseLong(time.trim());
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Compares dotted versions part by part as numbers: "2.0" = "2", "1.10" > "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // --- HTTP helpers ---

    private JsonObject body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try (InputStream in = exchange.getRequestBody()) {
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
        }
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        JsonObject body = gson.fromJson(text, JsonObject.class);
        if (body == null) {
            throw new IllegalStateException("empty body");
        }
        return body;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private int json(HttpExchange exchange, JsonObject answer) throws IOException {
        return send(exchange, 200, "application/json; charset=utf-8", bytes(gson.toJson(answer)));
    }

    private static int notFound(HttpExchange exchange) throws IOException {
        return send(exchange, 404, "text/plain", bytes("not found\n"));
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] digest) {
        StringBuilder s = new StringBuilder();
        for (byte b : digest) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = DirectorServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing class path resource " + name);
        }
        return in;
    }
}
