// Stand-in for Google's OAuth token endpoint and the Google Play Developer API (Android Publisher
// v3), which can't be reached here. Run: java stubs/play/GooglePlayApiStub.java PORT
// It binds 127.0.0.1, keeps edits in memory, reads the versionCode from each uploaded bundle (the
// bundle holds the module's build.gradle.kts), refuses a track release of a versionCode not
// uploaded in that edit, and prints each committed release.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GooglePlayApiStub {
    record Edit(String packageName, Set<String> versionCodes, List<String> releases) {}

    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Map<String, Edit> edits = new ConcurrentHashMap<>();
    static final Pattern EDITS = Pattern.compile("/androidpublisher/v3/applications/([^/]+)/edits");
    static final Pattern UPLOAD = Pattern.compile("/upload/androidpublisher/v3/applications/([^/]+)/edits/([^/]+)/bundles");
    static final Pattern TRACK = Pattern.compile("/androidpublisher/v3/applications/([^/]+)/edits/([^/:]+)/tracks/([^/]+)");
    static final Pattern COMMIT = Pattern.compile("/androidpublisher/v3/applications/([^/]+)/edits/([^/:]+):commit");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, error(String.valueOf(e)));
            }
        });
        server.start();
        System.out.println("Google Play API stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/token")) {
            String form = new String(body, StandardCharsets.UTF_8);
            // This stub issues a token for any assertion with three dot-separated parts and never
            // verifies the JWT signature, unlike Google's token endpoint, which checks it against
            // the service account key.
            String[] jwt = String.valueOf(field(form, "assertion=([^&]*)")).split("\\.");
            if (!form.contains("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer") || jwt.length != 3) {
                reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String claims = new String(java.util.Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
            String token = UUID.randomUUID().toString();
            // Tokens stay valid here for the life of the process even though the reply says
            // expires_in 3600; Google's access tokens stop working after that time.
            tokens.add(token);
            System.out.println("Token issued to " + field(claims, "\"iss\":\"([^\"]*)\""));
            reply(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
            reply(ex, 401, error("Request is missing a valid access token."));
            return;
        }
        Matcher m;
        if ((m = UPLOAD.matcher(path)).matches()) {
            Edit edit = edits.get(m.group(2));
            if (edit == null) { reply(ex, 404, error("Edit " + m.group(2) + " not found.")); return; }
            String versionCode = versionCodeOf(body);
            if (versionCode == null) { reply(ex, 400, error("The bundle holds no versionCode.")); return; }
            edit.versionCodes().add(versionCode);
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            reply(ex, 200, "{\"versionCode\":" + versionCode + ",\"sha256\":\"" + sha256 + "\"}");
        } else if ((m = TRACK.matcher(path)).matches() && ex.getRequestMethod().equals("PUT")) {
            Edit edit = edits.get(m.group(2));
            if (edit == null) { reply(ex, 404, error("Edit " + m.group(2) + " not found.")); return; }
            String release = new String(body, StandardCharsets.UTF_8);
            String versionCode = field(release, "\"versionCodes\":\\[\"(\\d+)\"");
            // Only version codes uploaded in this same edit are accepted. The Play API also
            // accepts a version code uploaded earlier, for example when promoting an existing
            // bundle to another track.
            if (!edit.versionCodes().contains(versionCode)) {
                reply(ex, 403, error("Version code " + versionCode + " has not been uploaded in this edit."));
                return;
            }
            edit.releases().add("track " + m.group(3) + ", versionCode " + versionCode + ", status "
                + field(release, "\"status\":\"([^\"]*)\"") + ", notes \"" + field(release, "\"text\":\"([^\"]*)\"") + "\"");
            reply(ex, 200, release);
        } else if ((m = COMMIT.matcher(path)).matches()) {
            Edit edit = edits.remove(m.group(2));
            if (edit == null) { reply(ex, 404, error("Edit " + m.group(2) + " not found.")); return; }
            edit.releases().forEach(r -> System.out.println("Committed release of " + edit.packageName() + ": " + r));
            reply(ex, 200, "{\"id\":\"" + m.group(2) + "\"}");
        } else if ((m = EDITS.matcher(path)).matches() && ex.getRequestMethod().equals("POST")) {
            String id = UUID.randomUUID().toString();
            edits.put(id, new Edit(m.group(1), ConcurrentHashMap.newKeySet(), new java.util.concurrent.CopyOnWriteArrayList<>()));
            reply(ex, 200, "{\"id\":\"" + id + "\",\"expiryTimeSeconds\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"}");
        } else {
            reply(ex, 404, error("No such method: " + ex.getRequestMethod() + " " + path));
        }
    }

    static String versionCodeOf(byte[] bundle) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith("build.gradle.kts")) {
                    return field(new String(zip.readAllBytes(), StandardCharsets.UTF_8), "versionCode = (\\d+)");
                }
            }
        }
        return null;
    }

    static String field(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static String error(String message) {
        return "{\"error\":{\"message\":\"" + message.replace("\"", "'") + "\"}}";
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
