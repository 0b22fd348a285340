/*
 * Stand-in for the game's update server, which can't be had here; tests and the start command use
 * it in its place. Run from the project root as `java stubs/UpdateServer.java <releases folder>
 * [port]` (port 8787 by default, 0 for any free one); it listens on localhost, prints its address,
 * and publishes what the releases folder holds each time it is asked:
 *   android-assets/<version>/<files>                      an asset release
 *   android-renderer/<apkCode>/<revision>/<files>         a game revision for that APK code
 *   android-apk/<versionCode>/<version>/<applicationId>.apk  an app release
 *   updates/changelog.json                                the changelog
 * Every manifest is signed (SHA256withRSA) with the stand-in key stubs/update-key.pem, and each
 * file's sha256 and size are computed from the file itself.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class UpdateServer {
    private static final Pattern RENDERER = Pattern.compile("android-renderer/(\\d+)/latest\\.json");
    private static final Pattern APK = Pattern.compile("android-apk/releases/(\\d+)/TortaNex-Player\\.apk");
    private static final Pattern BLOB = Pattern.compile("blobs/([a-f0-9]{64})");
    private static Path releases;
    private static PrivateKey key;

    public static void main(String[] args) throws Exception {
        releases = Path.of(args[0]);
        String pem = Files.readString(Path.of("stubs", "update-key.pem"))
            .replaceAll("-----[A-Z ]+-----|\\s", "");
        key = KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        HttpServer server = HttpServer.create(new InetSocketAddress(
            InetAddress.getLoopbackAddress(), args.length > 1 ? Integer.parseInt(args[1]) : 8787), 16);
        server.createContext("/", UpdateServer::handle);
        server.start();
        System.out.println("Update server listening on http://localhost:"
            + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            byte[] body;
            try {
                body = answer(exchange.getRequestURI().getPath().substring(1));
            } catch (Exception failure) {
                failure.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } catch (Exception ignored) {
        }
    }

    /** The body for a path, or null for 404. */
    private static byte[] answer(String path) throws Exception {
        if (path.equals("android-assets/latest.json")) {
            Path release = newest(releases.resolve("android-assets"));
            return release == null ? null : signed("{\"schema\":1,\"target\":\"android-assets\",\"version\":"
                + quote(name(release)) + ",\"links\":[],\"files\":" + files(release) + "}");
        }
        if (path.equals("android-apk/latest.json")) {
            Path code = newest(releases.resolve("android-apk"));
            Path apk = code == null ? null : apk(code);
            if (apk == null) return null;
            String file = name(apk);
            return signed("{\"schema\":1,\"target\":\"android-apk\",\"applicationId\":"
                + quote(file.substring(0, file.length() - 4)) + ",\"versionCode\":" + name(code)
                + ",\"version\":" + quote(name(apk.getParent())) + ",\"sha256\":\"" + sha256(apk)
                + "\",\"size\":" + Files.size(apk) + "}");
        }
        if (path.equals("updates/changelog.json")) return read(releases.resolve(path));
        Matcher match = RENDERER.matcher(path);
        if (match.matches()) {
            Path revision = newest(releases.resolve("android-renderer").resolve(match.group(1)));
            return revision == null ? null : signed("{\"schema\":1,\"target\":\"android-renderer\",\"apkCode\":"
                + match.group(1) + ",\"revision\":" + name(revision) + ",\"files\":" + files(revision) + "}");
        }
        match = APK.matcher(path);
        if (match.matches()) {
            Path code = releases.resolve("android-apk").resolve(match.group(1));
            Path apk = Files.isDirectory(code) ? apk(code) : null;
            return apk == null ? null : read(apk);
        }
        match = BLOB.matcher(path);
        if (match.matches()) {
            for (Path file : published(releases))
                if (sha256(file).equals(match.group(1))) return Files.readAllBytes(file);
        }
        return null;
    }

    /** The subfolder with the highest dotted number, e.g. 1.10.0 over 1.9.2. */
    private static Path newest(Path folder) throws Exception {
        if (!Files.isDirectory(folder)) return null;
        try (Stream<Path> children = Files.list(folder)) {
            return children.filter(child -> Files.isDirectory(child) && name(child).matches("\\d+(\\.\\d+)*"))
                .max(Comparator.comparing(UpdateServer::name, UpdateServer::compareVersions)).orElse(null);
        }
    }

    private static int compareVersions(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Long.compare(i < a.length ? Long.parseLong(a[i]) : 0, i < b.length ? Long.parseLong(b[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }

    /** The one .apk file in android-apk/<versionCode>/<version>/. */
    private static Path apk(Path code) throws Exception {
        for (Path file : published(code))
            if (name(file).endsWith(".apk")) return file;
        return null;
    }

    private static List<Path> published(Path folder) throws Exception {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String files(Path release) throws Exception {
        StringBuilder out = new StringBuilder("[");
        for (Path file : published(release)) {
            if (out.length() > 1) out.append(',');
            out.append("{\"path\":").append(quote(release.relativize(file).toString().replace('\\', '/')))
                .append(",\"sha256\":\"").append(sha256(file))
                .append("\",\"size\":").append(Files.size(file)).append('}');
        }
        return out.append(']').toString();
    }

    /** The envelope that the app verifies: base64 manifest bytes and their base64 signature. */
    private static byte[] signed(String manifest) throws Exception {
        byte[] raw = manifest.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(raw);
        Base64.Encoder base64 = Base64.getEncoder();
        return ("{\"manifest\":\"" + base64.encodeToString(raw) + "\",\"signature\":\""
            + base64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    private static byte[] read(Path file) throws Exception {
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private static String name(Path path) {
        return path.getFileName().toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 32) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
