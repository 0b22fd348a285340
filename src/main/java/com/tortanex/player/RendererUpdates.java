/*
 * Keeps downloaded renderer releases for one APK version code: check fetches the latest manifest
 * envelope and checks it through AssetDownloads.verifiedManifest and verify, download stores each
 * file as a blob named by its SHA-256 and then saves the manifest as "<revision>.json", and open
 * serves a release path from that blob store. A release goes live in trial: begin, then confirm or
 * rollback. state.json records the active, previous, testing and rejected values so restore can
 * rebuild them at start-up. If a trial was never confirmed, restore falls back to the previous
 * release.
 */
package com.tortanex.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RendererUpdates {
    /**
     * Caps the size of a manifest envelope read from the network or from disk, at 512 KiB.
     */
    private static final int ENVELOPE_LIMIT = 512 * 1024;
    /**
     * 100 MiB, applied in verify both to each file and to the sum of all files in a release.
     */
    private static final long FILE_LIMIT = 100L * 1024 * 1024;
    private static final String TARGET = "android-renderer";
    private final long apk;
    private final AssetDownloads.Config cfg;
    private final File root;
    private final File store;
    private final File stateFile;
    /**
     * Volatile because it is read without a lock.
     */
    volatile Release active;
    /**
     * During a trial, the release to return to. After a normal restore, it is the previous
     * release, kept so prune still preserves its blobs.
     */
    private Release pending;
    private boolean trialing;
    /**
     * Highest revision that failed. check and begin accept only revisions above max(active
     * revision, rejected).
     */
    private volatile int rejected;

    static final class Release {
        final int revision;
        private final byte[] envelope;
        private final Map<String, Entry> entries;

        Release(int revision, byte[] envelope, Map<String, Entry> entries) {
            this.revision = revision;
            this.envelope = envelope;
            this.entries = entries;
        }
    }

    private static final class Entry {
        final String sha; final long size;

        Entry(String sha, long size) {
            this.sha = sha;
            this.size = size;
        }
    }

    RendererUpdates(File files, long apk, AssetDownloads.Config cfg) {
        this.apk = apk;
        this.cfg = cfg;
        // Keyed by APK code, so releases for another build are stored under a different directory.
        root = new File(files, "Android Renderer/" + apk);
        store = new File(root, "blobs");
        stateFile = new File(root, "state.json");
    }

    /**
     * Returns true when it had to fall back or could not read the state, and false otherwise.
     * Example: active=5, previous=4, testing=true loads revision 4, sets rejected to at least 5
     * and saves testing=false.
     */
    boolean restore() {
        if (!stateFile.isFile()) return false;
        try {
            JSONObject state = new JSONObject(new String(
                    AssetDownloads.readSmall(new FileInputStream(stateFile), 4096),
                    StandardCharsets.UTF_8));
            int activeRevision = state.getInt("active");
            rejected = state.optInt("rejected");
            // A release still marked as testing was never confirmed, so fall back to the previous one.
            if (state.getBoolean("testing")) {
                active = load(state.getInt("previous"));
                rejected = Math.max(activeRevision, rejected);
                persist(active, null, false, rejected);
                return true;
            }
            active = load(activeRevision);
            // Revision 0 means nothing was installed yet, so a null active is expected rather than
            // a failure.
            if (active != null || activeRevision == 0) {
                pending = load(state.optInt("previous"));
                return false;
            }
            // The active manifest or one of its blobs failed load, so the previous revision is
            // used and the failed one is rejected.
            active = load(state.getInt("previous"));
            rejected = Math.max(activeRevision, rejected);
            persist(active, null, false, rejected);
            return true;
        } catch (Exception e) {
            // Any parse or I/O error reports a fallback and leaves the fields as they were when it
            // failed.
            return true;
        }
    }

    Release check() throws Exception {
        HttpURLConnection connection = AssetDownloads.connect(
                cfg, TARGET + "/" + apk + "/latest.json", true, true);
        if (connection == null) return null;
        try {
            Release release = verify(AssetDownloads.readSmall(
                    connection.getInputStream(), ENVELOPE_LIMIT));
            // Example: with active 3 and rejected 5, a remote revision 5 returns null and 6 is
            // offered.
            return release.revision > Math.max(revision(active), rejected) ? release : null;
        } finally {
            connection.disconnect();
        }
    }

    Release download(Release release, AssetDownloads.Progress progress) throws Exception {
        Files.createDirectories(store.toPath());
        // Blobs not used by active, pending or the new release are deleted first, so the
        // usable-space check counts the space they free.
        prune(release);
        Map<String, Entry> needed = new HashMap<>();
        // Paths sharing a hash are fetched once. Blobs already present and intact are skipped, so
        // an interrupted download resumes with only the missing files.
        for (Entry entry: release.entries.values())
            if (!needed.containsKey(entry.sha) && !intact(entry)) needed.put(entry.sha, entry);
        long done = 0, total = 0;
        for (Entry entry: needed.values()) total += entry.size;
        if (total > store.getUsableSpace())
            throw new IOException("Free more storage to download the game update.");
        for (Entry entry: needed.values()) {
            // Final copies for the lambda, which reports bytes from all earlier blobs plus the
            // current blob's progress.
            long start = done;
            long grand = total;
            AssetDownloads.downloadFile(cfg, "blobs/" + entry.sha,
                    new File(store, entry.sha), entry.size, entry.sha,
                    already -> progress.update("Downloading game update…",
                            start + already, grand));
            done += entry.size;
        }
        // Written only after every blob is in place, so load never finds a manifest whose blobs
        // were never fetched.
        write(manifestFile(release.revision), release.envelope);
        return release;
    }

    private boolean intact(Entry entry) throws Exception {
        File file = new File(store, entry.sha);
        // The length check avoids hashing files that cannot match.
        if (!file.isFile() || file.length() != entry.size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024]; int read;
        try (InputStream input = new FileInputStream(file)) {
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Builds lowercase hex, high nibble first, which matches the form verify enforces for
        // sha256.
        for (byte b: digest.digest())
            hex.append(Character.forDigit((b & 255) >>> 4, 16))
                    .append(Character.forDigit(b & 15, 16));
        return entry.sha.contentEquals(hex);
    }

    InputStream open(Release release, String path) throws IOException {
        Entry entry = release.entries.get(path);
        // Returns null for paths absent from the release. The blob is not re-hashed here.
        return entry == null ? null : new FileInputStream(new File(store, entry.sha));
    }

    void begin(Release release) throws Exception {
        // Refuses a second begin while a trial is open.
        if (trialing || release.revision <= Math.max(revision(active), rejected))
            throw new IOException("Game update is out of date.");
        // Saved with testing=true before the in-memory swap, so a crash during the trial makes
        // restore fall back.
        persist(release, active, true, rejected);
        pending = active; active = release; trialing = true;
    }

    boolean isTesting() {
        return trialing;
    }

    void confirm() throws Exception {
        // The previous release stays recorded, so its blobs survive the next prune.
        persist(active, pending, false, rejected);
        trialing = false;
    }

    void rollback() throws Exception {
        // The trial revision is rejected, so check will not offer it again.
        rejected = Math.max(rejected, revision(active));
        active = pending; pending = null; trialing = false;
        persist(active, null, false, rejected);
    }

    private void persist(Release active, Release previous, boolean testing, int rejected) throws Exception {
        JSONObject state = new JSONObject()
                .put("active", revision(active))
                .put("previous", revision(previous))
                .put("testing", testing)
                .put("rejected", rejected);
        write(stateFile, state.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void prune(Release next) {
        Set<String> keep = new HashSet<>();
        // A blob is kept if any of the three releases lists its hash. Failed deletes are ignored.
        for (Release release: new Release[]{active, pending, next})
            if (release != null) for (Entry entry: release.entries.values()) keep.add(entry.sha);
        File[] files = store.listFiles();
        if (files == null) return;
        for (File file: files) if (!keep.contains(file.getName())) file.delete();
    }

    private File manifestFile(int revision) {
        return new File(root, revision + ".json");
    }

    private Release load(int revision) {
        // Returns null for revision 0 or below, and for any failure: missing file, bad envelope,
        // revision mismatch or a blob that is not intact.
        if (revision <= 0) return null;
        try {
            Release release = verify(AssetDownloads.readSmall(
                    new FileInputStream(manifestFile(revision)), ENVELOPE_LIMIT));
            // Rejects a manifest stored under another revision's file name.
            if (release.revision != revision) return null;
            for (Entry entry: release.entries.values())
                if (!intact(entry)) return null;
            return release;
        } catch (Exception e) {
            return null;
        }
    }

    static int revision(Release release) {
        return release == null ? 0 : release.revision;
    }

    private Release verify(byte[] value) throws Exception {
        JSONObject manifest = AssetDownloads.verifiedManifest(value, cfg);
        int revision = manifest.getInt("revision");
        JSONArray files = manifest.getJSONArray("files");
        // Besides the envelope check, the manifest needs schema 1, this target, this APK code, a
        // positive revision and 1 to 2000 files.
        if (manifest.getInt("schema") != 1 || !TARGET.equals(manifest.getString("target"))
                || manifest.getLong("apkCode") != apk || revision <= 0
                || files.length() == 0 || files.length() > 2000)
            throw new IOException("The game update is incompatible with this Android build.");
        Map<String, Entry> entries = new HashMap<>(); long total = 0;
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            String path = entry.getString("path");
            String sha = entry.getString("sha256");
            long size = entry.getLong("size");
            // Allows index.html or a single name directly under assets/, so "assets/a/b.js" fails.
            // put returning non-null catches a duplicate path.
            if ((!path.equals("index.html") &&
                    !path.matches("assets/[a-zA-Z0-9_.-]+"))
                    || !AssetDownloads.safePath(path)
                    || !sha.matches("[a-f0-9]{64}") || size <= 0 || size > FILE_LIMIT
                    || entries.put(path, new Entry(sha, size)) != null)
                throw new IOException("Invalid game update file.");
            total += size;
        }
        // index.html is required for every release.
        if (total > FILE_LIMIT || !entries.containsKey("index.html"))
            throw new IOException("Invalid game update size.");
        return new Release(revision, value, entries);
    }

    private static void write(File output, byte[] value) throws IOException {
        // The temporary file sits in the target's directory, so the atomic move stays within one
        // file system and readers see the old or new content, never a partial write.
        File temporary = File.createTempFile(".renderer-", ".tmp", output.getParentFile());
        try {
            Files.write(temporary.toPath(), value);
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary file if writing or moving failed. After a successful move it
            // no longer exists.
            temporary.delete();
        }
    }
}
