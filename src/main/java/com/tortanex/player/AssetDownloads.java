/*
 * Keeps an offline asset library on disk where a signed manifest maps each allowed relative path
 * to a SHA-256 hash and size, and each file body is stored once in blobs under its hash. download
 * fetches and verifies the latest manifest and keeps the installed release unless the remote
 * version is newer. It then fetches the missing blobs in batches of eight, checking each blob's
 * size and digest, writes release.json and deletes blobs that are no longer referenced. cached
 * re-verifies the stored release.json and returns it only when every entry is on disk or matched
 * by the preloaded hash map, and open streams one blob for a path. The preloaded map is read by
 * cached and download, so setPreloadedHashes should run before them.
 */
package com.tortanex.player;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads, verifies, and exposes the signed asset library. */
final class AssetDownloads {
    /**
     * Caps the bytes readSmall accepts for a manifest envelope at 24 MiB, for both the stored
     * release.json and the fetched latest.json.
     */
    static final int MANIFEST_LIMIT = 24 * 1024 * 1024;
    static final String TARGET = "android-assets";
    private final File root;
    private final File blobs;
    /**
     * Volatile so that a map swapped in by setPreloadedHashes on one thread is seen by a later
     * cached or download call on another thread.
     */
    private volatile Map<String, String> preloaded = new HashMap<>();

    /**
     * Used by download, where total is 0 while checking and afterwards is the sum of the bytes
     * still to fetch.
     */
    interface Progress { void update(String status, long done, long total); }

    AssetDownloads(File files) {
        root = new File(files, "Asset Library");
        blobs = new File(root, "blobs");
    }

    /**
     * Sums the files directly in blobs and skips dot-named ones such as in-progress ".download-"
     * temp files; returns 0 when listFiles gives null because the directory is missing.
     */
    long storedBytes() {
        File[] children = blobs.listFiles();
        long total = 0L;
        if (children == null) return 0L;
        for (File child : children)
            if (!child.getName().startsWith(".") && child.isFile()) total += child.length();
        return total;
    }

    /**
     * Deletes only files named as 64 lowercase hex digits that the release does not reference, so
     * temp files and any other names survive.
     */
    private void pruneUnusedBlobs(Release active) {
        Set<String> keep = new HashSet<>();
        for (Entry entry : active.files.values()) keep.add(entry.sha);
        File[] children = blobs.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            if (child.isFile() && name.matches("[a-f0-9]{64}") && !keep.contains(name))
                child.delete();
        }
    }

    /** Records, by path, the asset hashes that are available without a downloaded blob. */
    void setPreloadedHashes(Map<String, String> hashes) {
        preloaded = hashes == null ? new HashMap<>() : hashes;
    }

    /**
     * Buffers the whole stream and fails as soon as more than limit bytes arrive; for example,
     * with limit 10 and chunks of 8 then 4, 8+4 > 10 throws before the second write. The
     * try-with-resources always closes input.
     */
    static byte[] readSmall(InputStream input, int limit) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] data = new byte[32 * 1024];
            for (int count; (count = in.read(data)) != -1; ) {
                if (out.size() + count > limit) throw new IOException("The update information is too large.");
                out.write(data, 0, count);
            }
            return out.toByteArray();
        }
    }

    static final class Config {
        final URI base;
        final PublicKey publicKey;
        private Config(URI base, PublicKey publicKey) { this.base = base; this.publicKey = publicKey; }
    }

    static Config readConfig(byte[] raw) throws Exception {
        JSONObject json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        URI base = new URI(json.getString("url"));
        String host = base.getHost();
        boolean local = "127.0.0.1".equals(host) || "localhost".equals(host);
        if (host == null || base.getUserInfo() != null || base.getQuery() != null
                || base.getFragment() != null
                || !("https".equals(base.getScheme()) || (local && "http".equals(base.getScheme()))))
            throw new IOException("Use the HTTPS update file supplied by your DM.");
        // Collapses trailing slashes to exactly one so that resolve("blobs/x") appends under the
        // base path instead of replacing its last segment; ".../lib" and ".../lib//" both become
        // ".../lib/".
        String url = base.toString().replaceAll("/+$", "") + "/";
        // Strips the PEM header, footer and all whitespace so that only base64 is left to decode.
        String key = json.getString("publicKey")
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        return new Config(new URI(url), publicKey);
    }

    /**
     * sha is the lowercase hex SHA-256 of the file bytes and is also the blob's file name, and
     * size is its length in bytes.
     */
    static final class Entry {
        final String sha; final long size;
        Entry(String sha, long size) { this.sha = sha; this.size = size; }
    }

    static final class Release {
        final String version; final Map<String, Entry> files;
        Release(String version, Map<String, Entry> files) { this.version = version; this.files = files; }
    }

    /**
     * The split limit of -1 keeps trailing empty segments, so "a/", "/a" and "a//b" are all
     * rejected along with ".", ".." and segments ending in a dot or space.
     */
    static boolean safePath(String path) {
        if (path == null || path.isEmpty() || path.length() > 500) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c < 32 || c == '"' || "\\:<>|?*".indexOf(c) >= 0) return false;
        }
        for (String segment : path.split("/", -1))
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || segment.endsWith(".") || segment.endsWith(" ")) return false;
        return true;
    }

    /**
     * The envelope holds the base64 manifest bytes and a base64 SHA256withRSA signature over
     * exactly those bytes; the manifest JSON is parsed only after the signature checks out.
     */
    static JSONObject verifiedManifest(byte[] envelope, Config config) throws Exception {
        JSONObject wrapper = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
        byte[] rawManifest = Base64.getDecoder().decode(wrapper.getString("manifest"));
        byte[] signature = Base64.getDecoder().decode(wrapper.getString("signature"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(config.publicKey); verifier.update(rawManifest);
        if (!verifier.verify(signature))
            throw new IOException("The release signature did not match the configured update key.");
        return new JSONObject(new String(rawManifest, StandardCharsets.UTF_8));
    }

    private static Release verify(byte[] envelope, Config config) throws Exception {
        JSONObject releaseMetadata = verifiedManifest(envelope, config);
        JSONArray rawFiles = releaseMetadata.getJSONArray("files");
        String version = releaseMetadata.getString("version");
        // Requires schema 1, target android-assets, an empty links array, a version of three or
        // four dot-separated groups of 1 to 8 digits, and between 1 and 100000 files.
        if (releaseMetadata.getInt("schema") != 1 || !TARGET.equals(releaseMetadata.getString("target"))
                || releaseMetadata.getJSONArray("links").length() > 0
                || !version.matches("^\\d{1,8}\\.\\d{1,8}\\.\\d{1,8}(?:\\.\\d{1,8})?$")
                || rawFiles.length() == 0 || rawFiles.length() > 100_000)
            throw new IOException("Unknown tablet asset release.");
        Map<String, Entry> files = new HashMap<>();
        for (int i = 0; i < rawFiles.length(); i++) {
            JSONObject row = rawFiles.getJSONObject(i);
            String path = row.getString("path"); String sha = row.getString("sha256"); long size = row.getLong("size");
            // Each path must be index.html or lie under one of the four top-level folders, and put
            // returning non-null means the path was already listed, which rejects duplicates.
            if (!safePath(path) || !(path.equals("index.html")
                    || path.matches("^(?:assets|library|turnip-builder|sounds)/.+"))
                    || !sha.matches("^[a-f0-9]{64}$") || size < 0L || size > 16L * 1024 * 1024 * 1024
                    || files.put(path, new Entry(sha, size)) != null)
                throw new IOException("Invalid tablet asset entry.");
        }
        // Both catalog files must be listed in the release.
        if (!files.containsKey("library/catalog.json") || !files.containsKey("turnip-builder/data/figures.json"))
            throw new IOException("The tablet release is missing its game catalog.");
        return new Release(version, files);
    }

    /**
     * Checks presence only by name and length without rehashing; the digest was already verified
     * when the blob was downloaded.
     */
    private boolean present(Entry entry) {
        File file = new File(blobs, entry.sha);
        return file.isFile() && file.length() == entry.size;
    }

    /**
     * A preloaded path counts only when its recorded hash equals this entry's hash.
     */
    private boolean isPreloaded(String path, Entry entry) {
        return entry.sha.equals(preloaded.get(path));
    }

    private boolean present(String path, Entry entry) {
        return isPreloaded(path, entry) || present(entry);
    }

    /**
     * Any failure (no release.json, a bad signature, an invalid manifest or a missing blob) yields
     * null instead of an exception.
     */
    Release cached(Config config) {
        try {
            Release release = verify(readSmall(new FileInputStream(new File(root, "release.json")),
                    MANIFEST_LIMIT), config);
            for (Map.Entry<String, Entry> file : release.files.entrySet())
                if (!present(file.getKey(), file.getValue())) return null;
            return release;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Returns null for an unknown path or when the blob is absent or has the wrong length; the
     * caller must close the stream it gets.
     */
    InputStream open(Release release, String path) throws IOException {
        Entry entry = release == null ? null : release.files.get(path);
        if (entry == null) return null;
        File file = new File(blobs, entry.sha);
        return file.isFile() && file.length() == entry.size ? new FileInputStream(file) : null;
    }

    static HttpURLConnection connect(Config config, String path, boolean fresh) throws IOException {
        return connect(config, path, fresh, false);
    }

    /**
     * Redirects are not followed, so requests stay on the configured base. Any status other than
     * 200 disconnects and throws, except that a 404 returns null when allowMissing is set.
     */
    static HttpURLConnection connect(Config config, String path, boolean fresh,
            boolean allowMissing) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) config.base.resolve(path).toURL().openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        // no-cache keeps a cached copy of latest.json from being served in place of the current
        // one.
        if (fresh) connection.setRequestProperty("Cache-Control", "no-cache");
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            if (allowMissing && status == HttpURLConnection.HTTP_NOT_FOUND) return null;
            throw new IOException("The update server returned HTTP " + status + ".");
        }
        return connection;
    }

    /**
     * Skips the network when a blob of the right length is already stored.
     */
    private void transfer(Config config, Entry entry) throws Exception {
        if (present(entry)) return;
        downloadFile(config, "blobs/" + entry.sha, new File(blobs, entry.sha), entry.size, entry.sha);
    }

    static void downloadFile(Config config, String relativePath, File destination,
            long expectedSize, String expectedSha) throws Exception {
        downloadFile(config, relativePath, destination, expectedSize, expectedSha, null);
    }

    static void downloadFile(Config config, String relativePath, File destination,
            long expectedSize, String expectedSha, LongConsumer onBytes)
            throws Exception {
        // Creating the temp file in the destination's folder keeps the later move on one
        // filesystem, and its dot prefix keeps it out of storedBytes.
        File temp = File.createTempFile(".download-", ".tmp", destination.getParentFile());
        HttpURLConnection connection = null;
        try {
            connection = connect(config, relativePath, false);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] data = new byte[64 * 1024]; long size = 0L;
            long lastReport = 0L;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = Files.newOutputStream(temp.toPath())) {
                for (int count; (count = in.read(data)) != -1; ) {
                    size += count;
                    // Stops as soon as the server sends more bytes than the manifest lists.
                    if (size > expectedSize)
                        throw new IOException("The server returned a file larger than expected.");
                    sha.update(data, 0, count); out.write(data, 0, count);
                    if (onBytes != null) {
                        long now = SystemClock.elapsedRealtime();
                        // Throttles onBytes to once per 200 ms, but always reports when size
                        // reaches expectedSize.
                        if (now - lastReport >= 200 || size == expectedSize) {
                            lastReport = now;
                            onBytes.accept(size);
                        }
                    }
                }
            }
            // Builds lowercase hex to match the lowercase sha pattern that verify enforces.
            StringBuilder digest = new StringBuilder();
            for (byte b : sha.digest())
                digest.append(Character.forDigit((b & 0xff) >>> 4, 16))
                        .append(Character.forDigit(b & 0x0f, 16));
            // A short body also fails here, because size must equal expectedSize exactly.
            if (size != expectedSize || !digest.toString().equals(expectedSha))
                throw new IOException("A downloaded file failed verification.");
            move(temp, destination);
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful move the temp path no longer exists, so delete has nothing to
            // remove; on failure it removes the partial file.
            temp.delete();
        }
    }

    /**
     * Falls back to a plain replacing move when the filesystem cannot move atomically.
     */
    private static void move(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static int compare(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < 4; i++) {
            int diff = (i < a.length ? Integer.parseInt(a[i]) : 0)
                    - (i < b.length ? Integer.parseInt(b[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }

    Release download(Config config, Release installed, Progress progress) throws Exception {
        progress.update("Checking the asset library…", 0L, 0L);
        byte[] envelope; HttpURLConnection connection = connect(config, TARGET + "/latest.json", true);
        try { envelope = readSmall(connection.getInputStream(), MANIFEST_LIMIT); }
        finally { connection.disconnect(); }
        Release remote = verify(envelope, config);
        // On equal versions it only prunes; an installed version that is equal or newer is
        // returned and the remote release is ignored.
        if (installed != null) {
            int comparison = compare(installed.version, remote.version);
            if (comparison == 0) pruneUnusedBlobs(installed);
            if (comparison >= 0) return installed;
        }
        Files.createDirectories(blobs.toPath());
        // Keyed by hash, so paths that share content download once; one hash listed with two sizes
        // cannot pass verification for both, so it is rejected up front.
        Map<String, Entry> missing = new HashMap<>();
        for (Map.Entry<String, Entry> file : remote.files.entrySet()) {
            Entry entry = file.getValue();
            if (!present(file.getKey(), entry)) {
                Entry previous = missing.put(entry.sha, entry);
                if (previous != null && previous.size != entry.size)
                    throw new IOException("The release contains inconsistent asset sizes.");
            }
        }
        List<Entry> needed = new ArrayList<>(missing.values());
        long total = 0L;
        for (Entry entry : needed) total += entry.size;
        // Compares the bytes still needed with usable space before any download starts.
        if (total > blobs.getUsableSpace())
            throw new IOException("Free more storage to download the complete asset library.");
        AtomicLong completed = new AtomicLong();
        AtomicLong lastReport = new AtomicLong();
        progress.update("Downloading assets for offline play…", 0L, total);
        final long finalTotal = total;
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            // Works in batches of eight, and each batch waits for all its futures before the next
            // begins. The first failure is rethrown as an IOException carrying its cause's
            // message.
            for (int i = 0; i < needed.size(); i += 8) {
                List<Future<Void>> futures = new ArrayList<>();
                for (Entry entry : needed.subList(i, Math.min(i + 8, needed.size())))
                    futures.add(pool.submit(() -> {
                        transfer(config, entry);
                        long current = completed.addAndGet(entry.size);
                        long now = System.nanoTime() / 1_000_000L;
                        long previous = lastReport.get();
                        // compareAndSet lets only one of several racing workers report in each 220
                        // ms window; skipped reports are covered by the final update after the
                        // loop.
                        if (now - previous >= 220L && lastReport.compareAndSet(previous, now))
                            progress.update("Downloading assets for offline play…", current, finalTotal);
                        return null;
                    }));
                for (Future<Void> future : futures)
                    try { future.get(); }
                    catch (ExecutionException error) {
                        Throwable cause = error.getCause();
                        throw new IOException(cause == null ? "Asset download failed." : cause.getMessage(), cause);
                    }
            }
        } finally { pool.shutdownNow(); }
        // Rechecks every path against disk and the preloaded map before the new manifest is
        // written.
        for (Map.Entry<String, Entry> file : remote.files.entrySet())
            if (!present(file.getKey(), file.getValue()))
                throw new IOException("The downloaded library is incomplete.");
        progress.update("Preparing the verified library…", total, total);
        // Stores the envelope exactly as received, signature included, so cached can verify it
        // again; writing to a temp file in root and then moving it replaces release.json in one
        // step.
        File activeManifest = File.createTempFile(".release-", ".tmp", root);
        try {
            Files.write(activeManifest.toPath(), envelope);
            move(activeManifest, new File(root, "release.json"));
        } finally { activeManifest.delete(); }
        // Pruning runs only after the new release.json is in place, so the old release's blobs are
        // removed only once nothing points to them.
        pruneUnusedBlobs(remote);
        return remote;
    }
}
