package eventservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the event's web service, on this machine only: an HTTPS server on localhost that
 * answers the .jsp endpoints, the static files, the push servlets and the gzipped community
 * database the app asks for (res/values/config.xml and res/raw/settings point at it), from the
 * event data file event.json. Its certificate is self-signed and made at start with the JDK's
 * keytool; trustInThisJvm() makes HttpsURLConnection in this JVM trust it.
 * <p>
 * Start: java -cp target/classes:gson.jar[:sqlite-jdbc.jar] eventservice.EventService [port]
 * from the project folder (default port 18443).
 */
public final class EventService {

    public static final int PORT = 18443;
    private static final String PASSWORD = "eventservice";

    private final HttpsServer server;
    private final EventData data;
    private final File filesDir;
    private final File trustStore;
    private final byte[] communityDb;
    private final long communityDbTime;
    /** Uploaded pictures by their path. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger uploadCount = new AtomicInteger();

    private EventService(int port, File dataFile, File schemaFile) throws Exception {
        filesDir = new File(dataFile.getParentFile(), "files");
        data = new EventData(new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8")).getAsJsonObject());
        File dir = Files.createTempDirectory("eventservice").toFile();
        File keyStoreFile = new File(dir, "eventservice.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "eventservice", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(readAll(keytool.getInputStream()), "UTF-8"));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        Certificate certificate = keyStore.getCertificate("eventservice");
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        trusted.setCertificateEntry("eventservice", certificate);
        trustStore = new File(dir, "truststore.jks");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        // Trust managers of its own, so that the provider's default ones are first made after
        // trustInThisJvm().
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("SunX509");
        trustManagers.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        communityDbTime = System.currentTimeMillis() / 1000 * 1000;
        communityDb = CommunityDatabase.build(data, schemaFile);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "eventservice");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts on the given port with the data file and the app's schema from the project folder. */
    public static EventService start(int port) throws Exception {
        return new EventService(port, new File("stubs/eventservice/event.json"), new File("src/main/res/xml/connectmedatabase.xml"));
    }

    public void stop() {
        server.stop(0);
    }

    /** A JKS trust store (password "eventservice") holding only the stand-in's certificate. */
    public File trustStore() {
        return trustStore;
    }

    /**
     * Makes the default trust managers of this JVM, which the app's connections use, trust the
     * stand-in: the trust manager algorithm becomes SunX509, whose default store is the
     * javax.net.ssl.trustStore set here. It also makes PKIX the default key manager algorithm, as
     * on Android: SunX509 rejects the empty key store the app's JsonWebServiceDao hands it. With
     * Conscrypt as first provider (Robolectric's default) the app's requests then go through.
     */
    public void trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        java.security.Security.setProperty("ssl.KeyManagerFactory.algorithm", "PKIX");
        java.security.Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
    }

    public EventData data() {
        return data;
    }

    public static void main(String[] args) throws Exception {
        EventService service = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("event service on https://localhost:" + service.server.getAddress().getPort()
                + "/ ; trust store " + service.trustStore + " (password " + PASSWORD + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), false);
            byte[] body = readAll(exchange.getRequestBody());
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/eventservice/") && name.endsWith(".jsp")) {
                JsonObject json = null;
                String text = new String(body, "UTF-8").trim();
                if (text.startsWith("{")) {
                    json = new JsonParser().parse(text).getAsJsonObject();
                }
                JsonObject answer = data.call(name, query, json == null ? new JsonObject() : json);
                send(exchange, answer == null ? 404 : 200, "application/json; charset=utf-8", answer == null ? null : answer.toString().getBytes("UTF-8"));
            } else if (path.startsWith("/push/")) {
                boolean known = data.push(name, parse(new String(body, "UTF-8"), true));
                send(exchange, known ? 200 : 404, "text/plain", known ? new byte[0] : null);
            } else if (path.startsWith("/1.1/")) {
                // The Twitter API: Retrofit encodes a space as '+', in the query as in a form.
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), true);
                params.putAll(parse(new String(body, "UTF-8"), true));
                JsonElement answer = data.twitter(path.substring("/1.1/".length()), params);
                send(exchange, answer == null ? 404 : 200, "application/json; charset=utf-8", answer == null ? null : answer.toString().getBytes("UTF-8"));
            } else if (path.equals("/maps/DynamicMapsGroups.json")) {
                byte[] maps = data.file("maps").toString().getBytes("UTF-8");
                String etag = "\"" + Integer.toHexString(data.file("maps").toString().hashCode()) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                boolean same = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
                send(exchange, same ? 304 : 200, "application/json", same ? null : maps);
            } else if (path.equals("/update/versionTrack.properties")) {
                String version = data.eventId() + "_version=" + data.file("version").getAsString() + "\n";
                send(exchange, 200, "text/plain", version.getBytes("ISO-8859-1"));
            } else if (path.equals("/servlet/FileUploadServlet")) {
                send(exchange, 200, "application/json; charset=utf-8", upload(exchange, query, body).toString().getBytes("UTF-8"));
            } else if (uploads.containsKey(path)) {
                send(exchange, 200, String.valueOf(URLConnection.guessContentTypeFromName(path)), uploads.get(path));
            } else if (path.startsWith("/resources/" + data.eventId() + "/")) {
                String file = path.substring(("/resources/" + data.eventId() + "/").length());
                if (file.equals("community/CSAttendeeList.db.gz") && communityDb != null) {
                    SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(communityDbTime)));
                    send(exchange, 200, "application/gzip", communityDb);
                } else {
                    staticFile(exchange, file);
                }
            } else {
                staticFile(exchange, path.substring(1));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /**
     * FileUploadServlet: stores the "file" part of a multipart POST, or with URL= the picture at
     * that address when this service serves it, as the attendee's (uid) picture under a new
     * /uploads/ address, and answers {"success", "URL", "msg"}. An empty URL removes the
     * attendee's pictures.
     */
    private JsonObject upload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        String own = "https://" + exchange.getRequestHeaders().getFirst("Host");
        String folder = "/uploads/" + data.eventId() + "/" + query.get("uid") + "/";
        String source = query.get("URL");
        byte[] picture = null;
        String name = null;
        if (source == null) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, "ISO-8859-1");
            int part = text.indexOf("name=\"file\"");
            if (part >= 0) {
                int start = text.indexOf("\r\n\r\n", part) + 4;
                picture = Arrays.copyOfRange(body, start, text.indexOf(boundary, start));
                int named = text.indexOf("filename=\"", part) + 10;
                name = text.substring(named, text.indexOf('"', named));
            }
        } else if (source.isEmpty()) {
            uploads.keySet().removeIf(path -> path.startsWith(folder));
            JsonObject r = new JsonObject();
            r.addProperty("success", 1);
            r.addProperty("URL", "");
            return r;
        } else if (source.startsWith(own + "/")) {
            String path = source.substring(own.length());
            File image = new File(filesDir, path.substring(1));
            picture = uploads.containsKey(path) ? uploads.get(path) : image.isFile() ? Files.readAllBytes(image.toPath()) : null;
            name = path;
        }
        JsonObject r = new JsonObject();
        if (picture == null) {
            r.addProperty("success", 0);
            r.addProperty("msg", source == null ? "No file sent" : "Unable to fetch " + source);
            return r;
        }
        String path = folder + uploadCount.incrementAndGet() + name.substring(Math.max(0, name.lastIndexOf('.')));
        uploads.put(path, picture);
        r.addProperty("success", 1);
        r.addProperty("URL", own + path);
        r.addProperty("msg", "Image Uploaded SuccessFully");
        return r;
    }

    /**
     * Static files are the entries of the data file's "files" object, named by their path; images
     * are the files under files/ beside the data file.
     */
    private void staticFile(HttpExchange exchange, String name) throws IOException {
        JsonElement file = data.file("files").getAsJsonObject().get(name);
        File image = new File(filesDir, name);
        if (file == null && image.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
        } else if (file == null) {
            send(exchange, 404, "text/plain", null);
        } else if (file.isJsonPrimitive()) {
            send(exchange, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", file.getAsString().getBytes("UTF-8"));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", file.toString().getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Query strings are decoded by %XX only, as the app sends them unencoded; forms also by '+'. */
    private static Map<String, String> parse(String raw, boolean form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(key, URLDecoder.decode(form ? value : value.replace("+", "%2B"), "UTF-8"));
        }
        return values;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
