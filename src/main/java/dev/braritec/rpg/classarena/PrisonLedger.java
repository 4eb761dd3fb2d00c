/*
 * Keeps per-player moderation cases (prisons and bans) as JSON files under a root directory,
 * mirrored in an in-memory map, along with per-player chat and rate-limit signals and a folder of
 * petition files. The constructor loads and checks the duration policy, all cases and signals,
 * then finishes any petition review that was decided but not yet marked applied. Sanctions flow
 * through issue, which escalates durations by counting recent non-annulled history, and then
 * through commit, which writes the case file and updates the map. Playtime debits and chat updates
 * are staged through routine, while direct writes call routine.barrier first. Accepted appeals
 * annul a case through annulCase.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/** Judicial records for prison origin, duration, reincarceration, and reviews. */
public final class PrisonLedger {
    /**
     * Pretty-printing serializer shared by every write, so case, signal and petition files are
     * stored as indented JSON.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path root;
    /**
     * In-memory copy of every case file, keyed by player id; remaining, banRemaining and record
     * read from it, and commit and debit must update it along with the disk write.
     */
    private final Map<UUID, JsonObject> records = new HashMap<>();
    private final long[] durations;
    private final long[] banDurations;
    private final long recurrenceDays;
    private final int spamPrisons;
    /**
     * Per-player signal objects holding chat state plus the petitionAt and flagAt timestamps;
     * entries are created empty on first lookup and reach disk only through chat or petition.
     */
    private final Map<UUID, JsonObject> signalCache = new HashMap<>();
    private final BatchFiles routine = new BatchFiles();


    public PrisonLedger(Path root) throws IOException {
        this.root = root;
        // Only the cases directory is created here; signals and petitions are loaded only when
        // their directories already exist.
        Files.createDirectories(root.resolve("cases"));
        Path policy = root.resolve("policy.json");
        // A missing policy is replaced by defaults: tiers of 60, 180 and 720 minutes, bans of 24,
        // 168 and 720 hours, a 30-day recurrence window and 3 automatic spam prisons.
        if (!Files.exists(policy)) {
            JsonObject defaults = new JsonObject();
            defaults.addProperty("schema", 1);
            defaults.add("minutes", JSON.toJsonTree(new int[]{60, 180, 720}));
            defaults.addProperty("recurrenceDays", 30);
            defaults.add("banHours", JSON.toJsonTree(new int[]{24, 168, 720}));
            defaults.addProperty("automaticSpamPrisons", 3);
            write(policy, defaults);
        }
        JsonObject config = read(policy);
        if (config.get("schema").getAsInt() != 1) {
            throw new IOException("Invalid prison policy");
        }
        // Minutes become milliseconds, capped at 10,080 minutes; for the defaults the tiers are
        // 3,600,000, 10,800,000 and 43,200,000 ms.
        durations = scale(config.getAsJsonArray("minutes"), 60_000L, 10_080L);
        // banHours may be absent from a policy file, in which case the built-in 24, 168 and 720
        // hours are used; each value is capped at 8,760 hours before scaling to milliseconds.
        banDurations = scale(config.has("banHours") ? config.getAsJsonArray("banHours")
                : JSON.toJsonTree(new int[]{24, 168, 720}).getAsJsonArray(), 3_600_000L, 8_760L);
        recurrenceDays = config.get("recurrenceDays").getAsLong();
        spamPrisons = config.has("automaticSpamPrisons") ? config.get("automaticSpamPrisons").getAsInt() : 3;
        // recurrenceDays must lie in 1..365 and spamPrisons in 3..10; any other value stops
        // construction.
        if (recurrenceDays < 1 || recurrenceDays > 365 || spamPrisons < 3 || spamPrisons > 10) {
            throw new IOException("Invalid moderation policy");
        }
        try (Stream<Path> paths = Files.list(root.resolve("cases"))) {
            // Each case file name must be the player UUID; a file is rejected when its schema is
            // not 1, its player field differs from the name, or its remaining time or ban end is
            // negative.
            for (Path p : paths.filter(c -> c.toString().endsWith(".json")).toList()) {
                UUID id = UUID.fromString(p.getFileName().toString().replace(".json", ""));
                JsonObject r = read(p);
                if (r.get("schema").getAsInt() != 1 || !r.get("player").getAsString().equals(id.toString())
                        || r.get("remainingMillis").getAsLong() < 0 || number(r, "banUntil", 0) < 0) {
                    throw new IOException("Invalid prison case " + p);
                }
                records.put(id, r);
            }
        }
        if (Files.isDirectory(root.resolve("signals"))) {
            try (Stream<Path> files = Files.list(root.resolve("signals"))) {
                for (Path file : files.filter(c -> c.toString().endsWith(".json")).toList()) {
                    signalCache.put(UUID.fromString(file.getFileName().toString().replace(".json", "")), read(file));
                }
            }
        }
        if (Files.isDirectory(root.resolve("petitions"))) {
            try (Stream<Path> files = Files.list(root.resolve("petitions"))) {
                for (Path p : files.filter(c -> c.toString().endsWith(".json")).toList()) {
                    JsonObject r = read(p);
                    // A petition with a decision but no applied flag was interrupted between the
                    // two writes of review, so it is finished here at startup.
                    if (r.has("decision") && !r.has("applied")) applyReview(p, r);
                }
            }
        }
    }

    /**
     * Turns three configured counts into milliseconds; each must be within 1..max and no smaller
     * than the previous tier, so equal tiers pass but 60, 30, 720 minutes fails.
     */
    private static long[] scale(JsonArray values, long unit, long max) throws IOException {
        if (values == null || values.size() != 3) throw new IOException("Invalid moderation scale");
        long[] out = new long[3];
        for (int i = 0; i < 3; i++) {
            long n = values.get(i).getAsLong();
            if (n < 1 || n > max || (i > 0 && n * unit < out[i - 1])) {
                throw new IOException("Invalid moderation duration");
            }
            out[i] = n * unit;
        }
        return out;
    }

    /**
     * Any parse error, or a top-level value that is not an object, is rethrown as IOException
     * naming the file.
     */
    private static JsonObject read(Path p) throws IOException {
        try {
            return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Cannot read moderation record " + p, e);
        }
    }

    private static void write(Path p, JsonObject r) throws IOException {
        ArenaFiles.atomic(p, JSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Missing keys yield the fallback, so a record without banUntil or created reads as zero.
     */
    private static long number(JsonObject r, String key, long fallback) { return r.has(key) ? r.get(key).getAsLong() : fallback; }

    /** Returns remaining prison, zero when absent. */
    public long remaining(UUID id) {
        JsonObject r = records.get(id);
        return r == null ? 0L : number(r, "remainingMillis", 0L);
    }

    /**
     * Ban time left is derived from the stored absolute end time; a past banUntil or none gives 0.
     */
    public long banRemaining(UUID id, long now) {
        JsonObject r = records.get(id);
        return r == null ? 0L : Math.max(0L, number(r, "banUntil", 0L) - now);
    }
    /**
     * Returns a deep copy, or an empty object for unknown players, so callers can edit it without
     * touching the cached map; changes persist only through commit or debit.
     */
    public JsonObject record(UUID id) { JsonObject r = records.get(id); return r == null ? new JsonObject() : r.deepCopy(); }

    public long[] durations() { return durations.clone(); }
    public long[] banDurations() { return banDurations.clone(); }
    public long recurrenceDays() { return recurrenceDays; }
    public int spamPrisons() { return spamPrisons; }
    /**
     * routine.barrier runs before the direct write, and the map is updated only after the write
     * returns, so a failed write leaves the cached record unchanged.
     */
    private void commit(UUID id, JsonObject r) throws IOException {
        routine.barrier();
        write(root.resolve("cases/" + id + ".json"), r);
        records.put(id, r);
    }

    /**
     * Counts history entries that are not annulled and were created within the recurrence window,
     * optionally filtered by category and kind; a null filter matches all, and an entry without
     * kind counts as prison. With 30 days the window is 2,592,000,000 ms.
     */
    private int count(UUID id, long now, String category, String kind) {
        JsonObject r = record(id);
        int n = 0;
        if (!r.has("history")) return 0;
        for (var value : r.getAsJsonArray("history")) {
            JsonObject c = value.getAsJsonObject();
            if (!c.has("annulled") && now - number(c, "created", 0) <= recurrenceDays * 86_400_000L
                    && (category == null || c.has("category") && c.get("category").getAsString().equals(category))
                    && (kind == null || (c.has("kind") ? c.get("kind").getAsString() : "prison").equals(kind))) n++;
        }
        return n;
    }

    /** Legacy entry point: a human prison recorded with reviewer "legacy". */
    public long sanction(UUID id, String name, String reason, String evidence, long now) throws IOException {
        return jail(id, name, reason, evidence, "legacy", now);
    }

    /** Applies repeated-offence escalation for a human moderator. */
    public long jail(UUID id, String name, String reason, String evidence, String reviewer, long now)
            throws IOException { return issue(id, name, "prison", "human", reason, evidence, reviewer, now); }

    public long grave(UUID id, String name, String reason, String evidence, String reviewer, long now)
            throws IOException { return issue(id, name, "ban", "serious", reason, evidence, reviewer, now); }

    /**
     * Picks ban once the player already has spamPrisons or more non-annulled auto_spam entries of
     * any kind in the window; with the default 3, the fourth spam sanction is a ban.
     */
    public long spam(UUID id, String name, String evidence, long now) throws IOException {
        return issue(id, name, count(id, now, "auto_spam", null) >= spamPrisons ? "ban" : "prison", "auto_spam",
                "Spam reiterado tras dos avisos", evidence, "automatic:measured_spam", now);
    }

    private long issue(UUID id, String name, String kind, String category, String reason, String evidence,
            String reviewer, long now) throws IOException {
        // An active ban blocks every new sanction and its remaining time is returned instead; an
        // active prison blocks only new prisons, so a ban can still be issued over it.
        if (banRemaining(id, now) > 0) return banRemaining(id, now);
        if (kind.equals("prison") && remaining(id) > 0) return remaining(id);
        JsonObject r = record(id);
        // prior counts earlier sanctions of the same kind in any category, read before the new
        // entry is added.
        int prior = count(id, now, null, kind);
        if (r.isEmpty()) { r.addProperty("schema", 1); r.addProperty("player", id.toString()); r.add("history", new JsonArray()); }
        // History is rebuilt from entries inside the recurrence window only, annulled ones
        // included, so older entries are dropped on every new sanction.
        JsonArray recent = new JsonArray();
        for (var value : r.getAsJsonArray("history")) {
            JsonObject c = value.getAsJsonObject();
            if (now - number(c, "created", 0) <= recurrenceDays * 86_400_000L) recent.add(c);
        }
        // The tier index is capped at 2: no prior sanctions of this kind gives the first tier, one
        // gives the second, two or more give the third, e.g. 43,200,000 ms with the default
        // minutes.
        long duration = (kind.equals("ban") ? banDurations : durations)[Math.min(2, prior)];
        JsonObject c = new JsonObject();
        String caseId = UUID.randomUUID().toString();
        c.addProperty("id", caseId);
        c.addProperty("created", now);
        c.addProperty("kind", kind);
        c.addProperty("category", category);
        c.addProperty("reason", bounded(reason));
        c.addProperty("evidence", bounded(evidence));
        c.addProperty("reviewer", reviewer);
        c.addProperty("durationMillis", duration);
        recent.add(c);
        while (recent.size() > 128) recent.remove(0);
        r.add("history", recent);
        r.addProperty("name", bounded(name));
        // The top-level fields describe only the newest case: a prison sets remainingMillis and
        // clears banUntil, while a ban sets banUntil to now plus duration (addExact throws on
        // overflow) and clears any remaining prison.
        r.addProperty("remainingMillis", kind.equals("prison") ? duration : 0L);
        r.addProperty("banUntil", kind.equals("ban") ? Math.addExact(now, duration) : 0L);
        r.addProperty("kind", kind);
        r.addProperty("caseId", caseId);
        r.addProperty("reason", bounded(reason));
        commit(id, r);
        return duration;
    }

    /** Deducts connected playtime from the remaining prison time. */
    public void debit(UUID id, long connectedMillis) throws IOException {
        // Nothing is written when no time is given or no prison is pending.
        if (connectedMillis <= 0 || remaining(id) == 0) return;
        JsonObject r = record(id);
        // Remaining time is floored at zero, e.g. 600,000 ms left minus 900,000 ms connected
        // leaves 0.
        r.addProperty("remainingMillis", Math.max(0L, remaining(id) - connectedMillis));
        // Unlike commit, the map is updated at once and the file bytes are staged on routine
        // instead of written directly.
        records.put(id, r);
        routine.stage(root.resolve("cases/" + id + ".json"), JSON.toJson(r).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Mistakes can be corrected without erasing correctly closed history. */
    public boolean annul(UUID id, String reviewer, String reason) throws IOException {
        // Only the case named by the top-level caseId, the most recent one, can be annulled here.
        JsonObject r = record(id);
        return r.has("caseId") && annulCase(id, r.get("caseId").getAsString(), reviewer, reason);
    }

    private boolean annulCase(UUID id, String caseId, String reviewer, String reason) throws IOException {
        JsonObject r = record(id);
        if (!r.has("history")) return false;
        boolean found = false;
        for (var e : r.getAsJsonArray("history")) {
            JsonObject c = e.getAsJsonObject();
            // Marks the matching entry only if it is not already annulled; a second call with the
            // same caseId finds nothing and returns false without writing.
            if (c.get("id").getAsString().equals(caseId) && !c.has("annulled")) {
                c.addProperty("annulled", true);
                c.addProperty("reviewedBy", reviewer);
                c.addProperty("reviewReason", bounded(reason));
                found = true;
            }
        }
        if (!found) return false;
        // Active prison and ban are cleared only when the annulled case is the current one;
        // annulling an older case leaves the current sanction in place.
        if (caseId.equals(r.get("caseId").getAsString())) { r.addProperty("remainingMillis", 0); r.addProperty("banUntil", 0); }
        commit(id, r);
        return true;
    }    private JsonObject signals(UUID id) throws IOException {
        routine.check();
        JsonObject found = signalCache.get(id);
        if (found != null) return found.deepCopy();
        // An unknown player gets an empty object cached; callers always receive a deep copy and
        // must put it back to keep changes.
        JsonObject r = new JsonObject();
        signalCache.put(id, r);
        return r.deepCopy();
    }

    public JsonObject chat(UUID id) throws IOException {
        JsonObject r = signals(id);
        // Returns part of a fresh copy, so edits to it are not stored unless passed back through
        // chat(id, chat).
        return r.has("chat") ? r.getAsJsonObject("chat") : new JsonObject();
    }

    public void chat(UUID id, JsonObject chat) throws IOException {
        JsonObject r = signals(id);
        r.add("chat", chat.deepCopy());
        signalCache.put(id, r);
        routine.stage(root.resolve("signals/" + id + ".json"), JSON.toJson(r).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Records a player request as its own file and returns its ticket, or null when throttled:
     * automatic_message is limited to one per 600,000 ms via flagAt, every other kind to one per
     * 60,000 ms via petitionAt.
     */
    public UUID petition(UUID id, String kind, String body, long now) throws IOException {
        JsonObject signals = signals(id);
        boolean auto = kind.equals("automatic_message");
        String key = auto ? "flagAt" : "petitionAt";
        if (signals.has(key) && now - number(signals, key, 0) < (auto ? 600_000 : 60_000)) return null;
        UUID ticket = UUID.randomUUID();
        JsonObject d = new JsonObject();
        d.addProperty("id", ticket.toString());
        d.addProperty("player", id.toString());
        d.addProperty("kind", kind);
        d.addProperty("body", bounded(body));
        d.addProperty("created", now);
        JsonObject record = record(id);
        // An apelacion carries the current caseId so an accepted review can annul that case.
        if (kind.equals("apelacion") && record.has("caseId")) d.addProperty("caseId", record.get("caseId").getAsString());
        // The petition file is written before the timestamp, so a failure in between leaves the
        // petition stored but the throttle unset.
        write(root.resolve("petitions/" + ticket + ".json"), d);
        signals.addProperty(key, now);
        signalCache.put(id, signals);
        // Signals are written directly here after routine.barrier, not staged as chat does.
        routine.barrier();
        write(root.resolve("signals/" + id + ".json"), signals);
        return ticket;
    }

    /**
     * Builds a text list of petitions without applied, oldest created first, showing at most 20
     * while the header gives the full pending count; each line is ticket, kind and player.
     */
    public String petitions() throws IOException {
        Path dir = root.resolve("petitions");
        if (!Files.isDirectory(dir)) return "Sin solicitudes.";
        ArrayList<JsonObject> all = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : files.filter(c -> c.toString().endsWith(".json")).toList()) {
                JsonObject r = read(p);
                if (!r.has("applied")) { r.addProperty("ticket", p.getFileName().toString().replace(".json", "")); all.add(r); }
            }
        }
        all.sort(Comparator.comparingLong(r -> number(r, "created", 0)));
        StringBuilder text = new StringBuilder("Solicitudes pendientes: " + all.size() + " (primeras 20)\n");
        for (JsonObject r : all.stream().limit(20).toList()) {
            text.append(r.get("ticket").getAsString()).append(" · ").append(r.get("kind").getAsString())
                    .append(" · ").append(r.get("player").getAsString()).append('\n');
        }
        return text.toString();
    }

    /**
     * Accepts a UUID string, optionally prefixed by 1 to 19 digits and a hyphen; petitionPath
     * relies on this so an id can never add path separators.
     */
    public static boolean ticket(String value) {
        return value != null && value.matches("(?:[0-9]{1,19}-)?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    private Path petitionPath(String id) {
        if (!ticket(id)) throw new IllegalArgumentException("Invalid petition id");
        return root.resolve("petitions/" + id + ".json");
    }
    public JsonObject petition(String id) throws IOException { return read(petitionPath(id)); }

    /**
     * Returns false for a petition already applied. When a decision is already stored, the new
     * accept, reviewer and reason are ignored and the stored decision is applied again.
     */
    public boolean review(String id, boolean accept, String reviewer, String reason) throws IOException {
        Path path = petitionPath(id);
        JsonObject r = read(path);
        if (r.has("applied")) return false;
        if (!r.has("decision")) {
            r.addProperty("decision", accept ? "accept" : "reject");
            r.addProperty("reviewer", reviewer);
            r.addProperty("reviewReason", bounded(reason));
            write(path, r);
        }
        applyReview(path, r);
        return true;
    }

    private void applyReview(Path path, JsonObject r) throws IOException {
        // A crash may occur between these two simple writes; replay is made harmless by annulCase.
        if (r.get("decision").getAsString().equals("accept") && r.has("caseId")) {
            annulCase(UUID.fromString(r.get("player").getAsString()), r.get("caseId").getAsString(),
                    r.get("reviewer").getAsString(), r.get("reviewReason").getAsString());
        }
        // applied is written last, so a crash before it makes the constructor replay this method.
        r.addProperty("applied", true);
        write(path, r);
    }
    /**
     * flush, checkpoint and close pass straight to routine; checkpoint is the same barrier that
     * commit and petition call.
     */
    public void flush() throws IOException { routine.flush(); }
    public void checkpoint() throws IOException { routine.barrier(); }
    public void close() throws IOException { routine.close(); }

    /**
     * Replaces control and format characters with spaces and keeps at most 512 UTF-16 chars, so
     * stored names, reasons and bodies stay on one line and bounded in size.
     */
    public static String bounded(String text) {
        String clean = text.replaceAll("[\\p{Cc}\\p{Cf}]", " ");
        return clean.substring(0, Math.min(clean.length(), 512));
    }
}
