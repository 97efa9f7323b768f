// Stand-in: the app origin's servers (legacy.app.example, app.example) on this machine.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app origin's servers (legacy.app.example and app.example), which are not here.
 * An HTTPS server on this machine (the hosts file beside it points both names at 127.0.0.1) with
 * the TLS certificate and the release signing key of origin.p12 beside it. It serves:
 * <ul>
 * <li>GET /releases/android-next.json: the release it is given (an APK file, its version and
 * versionCode), as a payload signed with its own RSA key in the envelope the app verifies;</li>
 * <li>GET /downloads/&lt;fileName&gt;: that APK;</li>
 * <li>POST /api/auth/devices: registers a device as the web app does at enrollment
 * ({"owner","deviceId","credential"});</li>
 * <li>POST /api/auth/device-login: checks a device's credential and answers
 * {"ok":true,"owner":…} with a fresh random session cookie, or 401.</li>
 * </ul>
 * Run from the project root: java stubs/origin/OriginServer.java [--port 443]
 * [--apk FILE --version X.Y.Z --version-code N]
 */
public final class OriginServer {
    static final String KEY_ID = "origin-stand-in-1";
    static final char[] PASSWORD = "stand-in".toCharArray();
    static final Pattern FIELD = Pattern.compile("\"(owner|deviceId|credential)\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"");

    private final Map<String, String[]> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyStore keys;
    private byte[] apk;
    private String fileName;
    private byte[] manifest;

    OriginServer(KeyStore keys) {
        this.keys = keys;
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        Path apkFile = null;
        String version = null;
        long versionCode = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--apk": apkFile = Paths.get(args[i + 1]); break;
                case "--version": version = args[i + 1]; break;
                case "--version-code": versionCode = Long.parseLong(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/origin/origin.p12")) {
            keys.load(in, PASSWORD);
        }
        OriginServer origin = new OriginServer(keys);
        if (apkFile != null) origin.release(Files.readAllBytes(apkFile), version, versionCode);

        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setKeyEntry("origin", keys.getKey("origin", PASSWORD), PASSWORD, keys.getCertificateChain("origin"));
        managers.init(tls, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            try {
                origin.handle(exchange);
            } catch (Exception failure) {
                origin.send(exchange, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Origin stand-in listening on 127.0.0.1:" + port);
    }

    /** Builds the signed release envelope for the given package. */
    void release(byte[] apk, String version, long versionCode) throws Exception {
        this.apk = apk;
        fileName = "financial-compass-android-next-" + version + ".apk";
        String payload = "{\"channel\":\"android-next\",\"applicationId\":\"ru.talleza.finkompas.next\","
            + "\"version\":\"" + version + "\",\"platforms\":{\"android\":{\"versionCode\":" + versionCode
            + ",\"version\":\"" + version + "\",\"fileName\":\"" + fileName
            + "\",\"url\":\"https://legacy.app.example/downloads/" + fileName + "\",\"sha256\":\""
            + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))
            + "\",\"size\":" + apk.length + "}}}";
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) keys.getKey("release", PASSWORD));
        signer.update(bytes);
        manifest = ("{\"format\":\"financial-compass-release\",\"algorithm\":\"RSA-SHA256\",\"keyId\":\""
            + KEY_ID + "\",\"payload\":\"" + Base64.getEncoder().encodeToString(bytes)
            + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}")
            .getBytes(StandardCharsets.UTF_8);
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        if ("GET".equals(method) && "/releases/android-next.json".equals(path) && manifest != null) {
            send(exchange, 200, "application/json", manifest);
        } else if ("GET".equals(method) && apk != null && ("/downloads/" + fileName).equals(path)) {
            send(exchange, 200, "application/vnd.android.package-archive", apk);
        } else if ("POST".equals(method) && "/api/auth/devices".equals(path)) {
            Map<String, String> fields = fields(exchange);
            if (fields.size() != 3) {
                send(exchange, 400, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            devices.put(fields.get("deviceId"), new String[] {fields.get("owner"), fields.get("credential")});
            send(exchange, 201, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(method) && "/api/auth/device-login".equals(path)) {
            Map<String, String> fields = fields(exchange);
            String[] device = devices.get(fields.get("deviceId"));
            if (device == null || !MessageDigest.isEqual(device[1].getBytes(StandardCharsets.UTF_8),
                    String.valueOf(fields.get("credential")).getBytes(StandardCharsets.UTF_8))) {
                send(exchange, 401, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] session = new byte[32];
            random.nextBytes(session);
            exchange.getResponseHeaders().add("Set-Cookie", "__Host-CompassSession="
                + HexFormat.of().formatHex(session) + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=43200");
            send(exchange, 200, "application/json",
                ("{\"ok\":true,\"owner\":\"" + device[0] + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readNBytes(4096);
        Map<String, String> fields = new ConcurrentHashMap<>();
        Matcher matcher = FIELD.matcher(new String(body, StandardCharsets.UTF_8));
        while (matcher.find()) fields.put(matcher.group(1), matcher.group(2));
        return fields;
    }

    void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
