/*
 * Holds one player's profession progress as an immutable value. It keeps per-profession experience
 * and flags keyed by serialized id, an ordered pin list, the selected (active) professions, an
 * arrival counter, a revision counter and a pending flag. Every mutator builds a new instance
 * through copy, which bumps the revision, and most then call settle(5) to recompute the selection
 * from ranking. Persistence goes through parse and json, and unrecognized JSON fields are kept in
 * extras so they survive a round trip. Documents below the current schema go through migrate,
 * which also rebuilds state from seven flat experience values.
 */
package dev.braritec.rpg.profession;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ProfessionMasteryData {

    /**
     * Documents whose schema_version is below this are read from flat per-profession fields and
     * migrated; at or above it, they are read from the professions object.
     */
    public static final int CURRENT_SCHEMA = 3;
    /**
     * Bit mask with bits 0 to 6 set, one bit per profession index, so every profession counts as
     * active by default.
     */
    public static final int ALL = 127;

    /**
     * Per-profession state. reached is the arrival counter value when the profession was
     * discovered or last gained a level, and ranking orders equal levels by it. migration marks
     * entries whose state came from converted data rather than from play.
     */
    public record Progress(int xp, boolean discovered, boolean paused, boolean reserved, long reached, boolean migration) {

        /**
         * Construction clamps xp into 0 to 18,000 instead of rejecting it, but a negative reached
         * throws, so every Progress has a comparable arrival value.
         */
        public Progress {
            xp = ProfessionMasteryRules.clampExperience(xp);
            if (reached < 0) {
                throw new IllegalArgumentException("Negative arrival sequence");
            }
        }

        public int level() {
            return ProfessionMasteryRules.levelForExperience(xp);
        }
    }

    /**
     * Keyed by serialized profession id; parse may also store ids that no Profession resolves.
     */
    private final Map<String, Progress> trades;
    /**
     * Pinned ids in pin order; ranking places valid pins first.
     */
    private final List<String> pins;
    /**
     * Current active professions; level and totalLevels count only these.
     */
    private final List<String> selected;
    /**
     * Arrival counter; parse rejects a value below any entry's reached.
     */
    private final long sequence;
    private final long revision;
    private final boolean pending;
    /**
     * The parsed document minus the top-level fields json rewrites, including migration fractions.
     * Every copy carries it unchanged, and json uses it as its base.
     */
    private final JsonObject extras;
    private final List<Integer> legacy;

    /**
     * Decoding converts any input format to JSON and parses it, turning any runtime exception from
     * parse (wrong types, bounds, bad ids) into a DataResult error. Encoding always emits json()
     * as a JSON dynamic.
     */
    public static final Codec<ProfessionMasteryData> CODEC = Codec.PASSTHROUGH.flatXmap(
            d -> { try { return DataResult.success(parse(d.convert(JsonOps.INSTANCE).getValue())); }
                catch (RuntimeException e) { return DataResult.error(() -> "Invalid profession data: " + e.getMessage()); } },
            d -> DataResult.success(new Dynamic<>(JsonOps.INSTANCE, d.json())));
    /**
     * The network codec reuses CODEC, so packets carry the same JSON document and the same
     * validation as saved data.
     */
    public static final StreamCodec<ByteBuf, ProfessionMasteryData> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

    /**
     * Enforces the invariants every instance keeps: at most 128 entries, at most
     * MAX_MASTERED_PROFESSIONS pins and 5 selections, no duplicates in either list, non-negative
     * counters, and every pin naming an existing, non-reserved entry. Collections are copied, so
     * callers cannot mutate the instance afterwards.
     */
    private ProfessionMasteryData(Map<String, Progress> trades, List<String> pins, List<String> selected, long sequence,
            long revision, boolean pending, JsonObject extras, List<Integer> legacy) {
        if (trades.size() > 128 || pins.size() > ProfessionMasteryRules.MAX_MASTERED_PROFESSIONS
                || selected.size() > 5 || sequence < 0 || revision < 0 || new HashSet<>(pins).size() != pins.size()
                || new HashSet<>(selected).size() != selected.size()) {
            throw new IllegalArgumentException("Profession state exceeds bounds");
        }
        this.trades = Map.copyOf(trades);
        this.pins = List.copyOf(pins);
        this.selected = List.copyOf(selected);
        this.sequence = sequence;
        this.revision = revision;
        this.pending = pending;
        this.extras = extras.deepCopy();
        this.legacy = List.copyOf(legacy);
        // This check runs after the fields are set, but a failure still throws out of the
        // constructor, so no invalid instance is returned.
        for (String id : pins) {
            if (!trades.containsKey(id) || trades.get(id).reserved) {
                throw new IllegalArgumentException("Pinned excluded profession");
            }
        }
    }

    /**
     * Lets the public constructors delegate to migrate's result, because a constructor cannot hand
     * this(...) a computed instance directly.
     */
    private ProfessionMasteryData(ProfessionMasteryData d) {
        this(d.trades, d.pins, d.selected, d.sequence, d.revision, d.pending, d.extras, d.legacy);
    }

    /**
     * Builds from seven flat experience values in Profession order, with every profession active,
     * none paused and no legacy list.
     */
    public ProfessionMasteryData(int schema, int mining, int smithing, int cooking, int alchemy, int agriculture, int fishing,
            int engineering) {
        this(schema, mining, smithing, cooking, alchemy, agriculture, fishing, engineering, List.of(), ALL, 0);
    }

    public ProfessionMasteryData(int schema, int mining, int smithing, int cooking, int alchemy, int agriculture, int fishing,
            int engineering, List<Integer> legacyExperience) {
        this(schema, mining, smithing, cooking, alchemy, agriculture, fishing, engineering, legacyExperience, ALL, 0);
    }

    /**
     * activeMask and pausedMask use bit i for Profession.values()[i]; a clear active bit makes
     * that profession reserved.
     */
    public ProfessionMasteryData(int schema, int mining, int smithing, int cooking, int alchemy, int agriculture, int fishing,
            int engineering, List<Integer> legacyExperience, int activeMask, int pausedMask) {
        this(migrate(schema, new int[]{mining, smithing, cooking, alchemy, agriculture, fishing, engineering},
                legacyExperience, activeMask, pausedMask));
    }

    /**
     * Converts flat per-profession values into entries. Schema 1 values go through
     * migrateLegacyExperience, and any other schema is only clamped. Each entry is discovered when
     * its xp is positive and gets reached 0 and the migration flag. The result is settled so the
     * selection starts filled from ranking.
     */
    private static ProfessionMasteryData migrate(int schema, int[] values, List<Integer> legacyExperience, int activeMask,
            int pausedMask) {
        JsonObject fractions = new JsonObject();
        JsonObject extras = new JsonObject();
        TreeMap<String, Progress> map = new TreeMap<>();
        for (int i = 0; i < values.length; i++) {
            int current = schema == 1 ? ProfessionMasteryRules.migrateLegacyExperience(values[i])
                    : ProfessionMasteryRules.clampExperience(values[i]);
            if (schema == 1) {
                // Keep the remainder that the integer conversion of legacy experience drops.
                int raw = Math.clamp(values[i], 0, 63_750);
                int level = 0;
                while (level < ProfessionMasteryRules.MAX_LEVEL
                        && 25 * (level + 1) * (level + 2) <= raw) {
                    level++;
                }
                // At level 50 the converted value is exactly the cap, so there is no remainder to
                // keep.
                if (level < ProfessionMasteryRules.MAX_LEVEL) {
                    // Repeats migrateLegacyExperience's level search so the discarded part can be
                    // stored as numerator over denominator. Example: raw 101 is old level 1 (start
                    // 50, den 100), and span is 144 − 66 = 78. That gives num = 51 × 78 mod 100 =
                    // 78, so 78/100 xp is kept while the integer result is 105.
                    int start = 25 * level * (level + 1);
                    int den = 50 * (level + 1);
                    int span = ProfessionMasteryRules.experienceForLevel(level + 1)
                            - ProfessionMasteryRules.experienceForLevel(level);
                    int num = ((raw - start) * span) % den;
                    if (num > 0) {
                        JsonObject fraction = new JsonObject();
                        fraction.addProperty("numerator", num);
                        fraction.addProperty("denominator", den);
                        fractions.add(Profession.values()[i].getSerializedName(), fraction);
                    }
                }
            }
            // All migrated entries share reached 0, so ranking breaks ties between them by id.
            map.put(Profession.values()[i].getSerializedName(), new Progress(current, current > 0,
                    (pausedMask & 1 << i) != 0, (activeMask & 1 << i) == 0, 0, true));
        }
        // Schema 1 keeps the unconverted inputs in extras beside the converted values.
        if (schema == 1) {
            JsonObject raw = new JsonObject();
            for (int i = 0; i < values.length; i++) {
                raw.addProperty(Profession.values()[i].getSerializedName(), values[i]);
            }
            extras.add("migration_original_experience", raw);
        }
        if (!fractions.isEmpty()) {
            extras.add("migration_fractional_xp", fractions);
        }
        // settle(5) returns this when ranking is empty and otherwise a revision-1 instance;
        // legacyExperience is stored as given.
        return new ProfessionMasteryData(map, List.of(), List.of(), 0, 0, false, extras, legacyExperience).settle(5);
    }

    /**
     * An empty state with no entries, so every progress lookup falls back to the zero default.
     */
    public static ProfessionMasteryData initial() {
        return new ProfessionMasteryData(new TreeMap<>(), List.of(), List.of(), 0, 0, false, new JsonObject(), List.of());
    }

    private static int integer(JsonObject j, String k, int d) {
        return j.has(k) ? j.get(k).getAsInt() : d;
    }

    private static long number(JsonObject j, String k, long d) {
        return j.has(k) ? j.get(k).getAsLong() : d;
    }

    /**
     * Accepts JSON booleans or the numbers 0 and 1 in any numeric form, so 1.0 counts as true
     * through the BigDecimal comparison. Any other primitive throws, and a non-primitive value
     * fails in getAsJsonPrimitive.
     */
    private static boolean bool(JsonObject j, String k, boolean d) {
        if (!j.has(k)) {
            return d;
        }
        JsonPrimitive value = j.get(k).getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            if (number.compareTo(BigDecimal.ZERO) == 0) {
                return false;
            }
            if (number.compareTo(BigDecimal.ONE) == 0) {
                return true;
            }
        }
        throw new IllegalArgumentException("Invalid boolean: " + k);
    }

    /**
     * A missing key yields an empty mutable list.
     */
    private static List<String> strings(JsonObject j, String k) {
        ArrayList<String> out = new ArrayList<>();
        if (j.has(k)) {
            for (JsonElement e : j.getAsJsonArray(k)) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /**
     * Parses a stored document; the 65,536-character limit applies to the compact serialized form.
     * A missing schema_version counts as 1, so unversioned documents are migrated. Schemas 1 and 2
     * both take the flat-field path, but only 1 converts experience.
     */
    public static ProfessionMasteryData parse(JsonElement value) {
        if (!value.isJsonObject() || value.toString().length() > 65536) {
            throw new IllegalArgumentException("Invalid profession document");
        }
        JsonObject j = value.getAsJsonObject();
        int schema = integer(j, "schema_version", 1);
        if (schema < CURRENT_SCHEMA) {
            int[] v = new int[7];
            for (int i = 0; i < v.length; i++) {
                v[i] = integer(j, Profession.values()[i].getSerializedName(), 0);
            }
            List<Integer> old = new ArrayList<>();
            if (j.has("legacy_experience_before_250")) {
                for (JsonElement e : j.getAsJsonArray("legacy_experience_before_250")) {
                    old.add(e.getAsInt());
                }
            }
            return migrate(schema, v, old, integer(j, "active_mask", ALL), integer(j, "paused_mask", 0));
        }
        TreeMap<String, Progress> map = new TreeMap<>();
        if (j.has("professions")) {
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("professions").entrySet()) {
                // Ids must be 1 to 64 lowercase letters, digits or underscores; ids no Profession
                // knows are still kept.
                if (!e.getKey().matches("[a-z0-9_]{1,64}")) {
                    throw new IllegalArgumentException("Invalid profession ID");
                }
                JsonObject p = e.getValue().getAsJsonObject();
                // Defaults: discovered follows xp > 0, and migration is true when reached is
                // absent, matching how migrate marks converted entries.
                map.put(e.getKey(), new Progress(integer(p, "xp", 0), bool(p, "discovered", integer(p, "xp", 0) > 0),
                        bool(p, "paused", false), bool(p, "reserved", false), number(p, "reached", 0),
                        bool(p, "migration", !p.has("reached"))));
            }
        }
        // Only the top-level fields that json always rewrites are removed. professions,
        // schema_version and unknown keys stay so json can merge over them.
        JsonObject extras = j.deepCopy();
        for (String k : List.of("pinned", "selected", "sequence", "revision", "pending")) {
            extras.remove(k);
        }
        // A missing sequence defaults to the highest reached value, which always passes the check
        // below.
        ProfessionMasteryData result = new ProfessionMasteryData(map, strings(j, "pinned"), strings(j, "selected"),
                number(j, "sequence", map.values().stream().mapToLong(Progress::reached).max().orElse(0)),
                number(j, "revision", 0), bool(j, "pending", false), extras,
                j.has("legacy_experience_before_250")
                        ? j.getAsJsonArray("legacy_experience_before_250").asList().stream().map(JsonElement::getAsInt).toList()
                        : List.of());
        // An explicit sequence below some entry's reached is rejected, because add, pin and
        // discover take new reached values from sequence and would otherwise repeat old ones.
        if (result.sequence < map.values().stream().mapToLong(Progress::reached).max().orElse(0)) {
            throw new IllegalArgumentException("Arrival counter precedes its events");
        }
        return result;
    }

    /**
     * Serializes by overlaying current state onto the preserved extras. schema_version is never
     * written below CURRENT_SCHEMA, but a higher stored value is kept.
     */
    public JsonObject json() {
        JsonObject j = extras.deepCopy();
        j.addProperty("schema_version", Math.max(CURRENT_SCHEMA, integer(extras, "schema_version", CURRENT_SCHEMA)));
        JsonObject all = extras.has("professions") ? extras.getAsJsonObject("professions").deepCopy() : new JsonObject();
        new TreeMap<>(trades).forEach((id, p) -> {
            // Entries for ids no Profession resolves are left exactly as stored when the stored
            // document already has them.
            if (Profession.byId(id) == null && all.has(id)) {
                return;
            }
            // Starting from the stored entry keeps any extra keys it had.
            JsonObject e = all.has(id) ? all.getAsJsonObject(id).deepCopy() : new JsonObject();
            // When the stored schema is newer than CURRENT_SCHEMA, written xp never drops below
            // the stored value; otherwise in-memory xp wins.
            e.addProperty("xp", integer(extras, "schema_version", CURRENT_SCHEMA) > CURRENT_SCHEMA
                    ? Math.max(p.xp, integer(e, "xp", p.xp)) : p.xp);
            e.addProperty("discovered", p.discovered);
            e.addProperty("paused", p.paused);
            e.addProperty("reserved", p.reserved);
            e.addProperty("reached", p.reached);
            e.addProperty("migration", p.migration);
            all.add(id, e);
        });
        j.add("professions", all);
        // The legacy list is written only when non-empty, and parse reads a missing list back as
        // empty.
        if (!legacy.isEmpty()) {
            j.add("legacy_experience_before_250", new Gson().toJsonTree(legacy));
        }
        j.add("pinned", new Gson().toJsonTree(pins));
        j.add("selected", new Gson().toJsonTree(selected));
        j.addProperty("sequence", sequence);
        j.addProperty("revision", revision);
        j.addProperty("pending", pending);
        return j;
    }

    public Progress progress(Profession p) {
        // A missing entry reads as an undiscovered zero state with migration false; nothing is
        // inserted into the map.
        return trades.getOrDefault(p.getSerializedName(), new Progress(0, false, false, false, 0, false));
    }

    public int schemaVersion() {
        // Always the current schema, whatever schema_version extras holds.
        return CURRENT_SCHEMA;
    }

    public long revision() {
        return revision;
    }

    public long sequence() {
        return sequence;
    }

    public boolean pending() {
        return pending;
    }

    /**
     * Returns the immutable copy, so callers cannot change state through it.
     */
    public List<String> pins() {
        return pins;
    }

    public List<String> selected() {
        return selected;
    }

    public Map<String, Progress> entries() {
        return trades;
    }

    public List<Integer> legacyExperience() {
        return legacy;
    }

    /**
     * Reads the sub-integer remainder migrate stored. It returns 0 at 18,000 xp (level 50) and for
     * any fraction outside 0 ≤ num < den ≤ 5,000. Because extras travel unchanged through copies,
     * a stored fraction still applies after later gains.
     */
    public double fractionalExperience(Profession p) {
        if (experience(p) >= 18_000 || !extras.has("migration_fractional_xp")) {
            return 0;
        }
        JsonObject fields = extras.getAsJsonObject("migration_fractional_xp");
        if (!fields.has(p.getSerializedName())) {
            return 0;
        }
        JsonObject f = fields.getAsJsonObject(p.getSerializedName());
        int num = integer(f, "numerator", 0);
        int den = integer(f, "denominator", 1);
        return num < 0 || den <= 0 || den > 5_000 || num >= den ? 0 : (double) num / den;
    }

    /**
     * Progress toward the next level in hundredths of a percent. Example: xp 105 with fraction
     * 0.78 is level 1 (start 66, span 78), giving (39 + 0.78) × 10,000 / 78 ≈ 5,100 after
     * truncation. Level 50 reports 10,000.
     */
    public int progressBasisPoints(Profession p) {
        int level = learnedLevel(p);
        if (level >= ProfessionMasteryRules.MAX_LEVEL) {
            return 10_000;
        }
        int start = ProfessionMasteryRules.experienceForLevel(level);
        int span = ProfessionMasteryRules.experienceForLevel(level + 1) - start;
        return (int) ((experience(p) - start + fractionalExperience(p)) * 10_000.0 / span);
    }

    public int experience(Profession p) {
        return progress(p).xp;
    }

    /**
     * Level from xp whether or not the profession is selected, unlike level.
     */
    public int learnedLevel(Profession p) {
        return progress(p).level();
    }

    public boolean discovered(Profession p) {
        return progress(p).discovered;
    }

    public boolean reserved(Profession p) {
        return progress(p).reserved;
    }

    public boolean paused(Profession p) {
        return progress(p).paused;
    }

    public boolean fixed(Profession p) {
        return pins.contains(p.getSerializedName());
    }

    public boolean active(Profession p) {
        return selected.contains(p.getSerializedName());
    }

    /**
     * Unselected professions contribute level 0 to tiers and totals.
     */
    public int level(Profession p) {
        return active(p) ? learnedLevel(p) : 0;
    }

    public ProfessionTier tier(Profession p) {
        return ProfessionTier.forLevel(level(p));
    }

    public int totalLevels() {
        return Arrays.stream(Profession.values()).mapToInt(this::level).sum();
    }

    public List<Profession> activeProfessions() {
        // Ids that Profession.byId doesn't resolve are dropped.
        return selected.stream().map(Profession::byId).filter(Objects::nonNull).toList();
    }

    /**
     * Builds the desired selection. Valid pins come first in pin order, then discovered,
     * non-reserved, unpinned professions by highest level, migrated entries before earned ones,
     * earlier arrival, then id. Paused professions still rank. Slots are clamped to 1..5, so with
     * two pins and three slots only the top candidate is added.
     */
    public List<String> ranking(int slots) {
        slots = Math.clamp(slots, 1, 5);
        ArrayList<String> out = new ArrayList<>();
        for (String id : pins) {
            if (Profession.byId(id) != null && out.size() < slots) {
                out.add(id);
            }
        }
        List<Profession> candidates = Arrays.stream(Profession.values())
                .filter(p -> discovered(p) && !reserved(p) && !fixed(p)).sorted(
                        Comparator.comparingInt(this::learnedLevel).reversed()
                                .thenComparingInt(p -> progress(p).migration ? 0 : 1)
                                .thenComparingLong(p -> progress(p).reached)
                                .thenComparing(Profession::getSerializedName)).toList();
        for (Profession p : candidates) {
            if (out.size() < slots) {
                out.add(p.getSerializedName());
            }
        }
        return List.copyOf(out);
    }

    /**
     * Every copy increments revision, even when nothing else changes, and carries extras and the
     * legacy list unchanged.
     */
    private ProfessionMasteryData copy(Map<String, Progress> map, List<String> pins, List<String> selection, long seq,
            boolean pending) {
        return new ProfessionMasteryData(map, pins, selection, seq, revision + 1, pending, extras, legacy);
    }

    /**
     * Replaces the selection with ranking(slots) and clears pending. It returns this, without a
     * revision bump, when the two already match and nothing is pending.
     */
    public ProfessionMasteryData settle(int slots) {
        List<String> wanted = ranking(slots);
        return wanted.equals(selected) && !pending ? this : copy(trades, pins, wanted, sequence, false);
    }

    /**
     * Keeps before's selection instead of re-ranking and sets pending when the ranking would
     * differ; a later settle applies the deferred change.
     */
    public ProfessionMasteryData deferSelection(ProfessionMasteryData before, int slots) {
        return copy(trades, pins, before.selected, sequence, !ranking(slots).equals(before.selected));
    }

    /**
     * Adds experience and records arrival. Nothing happens for non-positive amounts, paused
     * entries or entries already at 18,000. The sequence advances by the number of levels gained,
     * at least 1 for a first discovery: adding 150 to an undiscovered 0 reaches level 2 (144), so
     * sequence grows by 2 and reached takes the new value. Arrival clears migration, and addExact
     * throws on overflow.
     */
    public ProfessionMasteryData add(Profession p, int xp) {
        Progress old = progress(p);
        if (xp <= 0 || old.paused || old.xp >= 18_000) {
            return this;
        }
        int next = ProfessionMasteryRules.addExperience(old.xp, xp);
        long seq = sequence;
        long reached = old.reached;
        boolean arrived = !old.discovered || ProfessionMasteryRules.levelForExperience(next) > old.level();
        if (arrived) {
            seq = Math.addExact(seq, Math.max(1, ProfessionMasteryRules.levelForExperience(next) - old.level()));
            reached = seq;
        }
        TreeMap<String, Progress> map = new TreeMap<>(trades);
        map.put(p.getSerializedName(), new Progress(next, true, old.paused, old.reserved, reached, old.migration && !arrived));
        return copy(map, pins, selected, seq, pending).settle(5);
    }

    /**
     * Pausing changes no ranking input, so the selection is not resettled.
     */
    public ProfessionMasteryData pause(Profession p, boolean value) {
        Progress o = progress(p);
        TreeMap<String, Progress> map = new TreeMap<>(trades);
        map.put(p.getSerializedName(), new Progress(o.xp, o.discovered, value, o.reserved, o.reached, o.migration));
        return copy(map, pins, selected, sequence, pending);
    }

    /**
     * Reserving also unpins, because the constructor rejects a pinned reserved entry; unreserving
     * leaves pins alone.
     */
    public ProfessionMasteryData reserve(Profession p, boolean value) {
        Progress o = progress(p);
        TreeMap<String, Progress> map = new TreeMap<>(trades);
        map.put(p.getSerializedName(), new Progress(o.xp, o.discovered, o.paused, value, o.reached, o.migration));
        ArrayList<String> pinned = new ArrayList<>(pins);
        if (value) {
            pinned.remove(p.getSerializedName());
        }
        return copy(map, pinned, selected, sequence, pending).settle(5);
    }

    /**
     * Pins a profession, optionally in place of an existing pin. replace must already be pinned,
     * and the limit is checked after it is removed, so a full list can still swap. Pinning
     * discovers and unreserves the profession, and an undiscovered one gets the next sequence
     * value. The constructor still caps pins at MAX_MASTERED_PROFESSIONS whatever maximum is.
     */
    public ProfessionMasteryData pin(Profession p, String replace, int maximum) {
        String id = p.getSerializedName();
        if (pins.contains(id)) {
            return this;
        }
        ArrayList<String> pinned = new ArrayList<>(pins);
        if (replace != null && !pinned.remove(replace)) {
            throw new IllegalArgumentException("Replacement is not pinned");
        }
        if (pinned.size() >= maximum) {
            throw new IllegalArgumentException("No pin slot");
        }
        pinned.add(id);
        Progress o = progress(p);
        TreeMap<String, Progress> map = new TreeMap<>(trades);
        long seq = sequence + (o.discovered ? 0 : 1);
        map.put(id, new Progress(o.xp, true, o.paused, false, o.discovered ? o.reached : seq, o.discovered && o.migration));
        return copy(map, pinned, selected, seq, pending).settle(5);
    }

    public ProfessionMasteryData release(Profession p) {
        return releaseId(p.getSerializedName());
    }

    /**
     * Takes a raw id so pins without a matching Profession can be removed; an id that isn't pinned
     * returns this.
     */
    public ProfessionMasteryData releaseId(String id) {
        ArrayList<String> pinned = new ArrayList<>(pins);
        return pinned.remove(id) ? copy(trades, pinned, selected, sequence, pending).settle(5) : this;
    }

    /**
     * Activation is the inverse of reservation.
     */
    public ProfessionMasteryData activate(Profession p, boolean value) {
        return reserve(p, !value);
    }

    public ProfessionMasteryData forget(Profession p) {
        return reserve(p, true);
    }

    /**
     * Marks the profession discovered with the next sequence value and clears migration, matching
     * a first arrival in add but without experience.
     */
    public ProfessionMasteryData discover(Profession p) {
        Progress o = progress(p);
        if (o.discovered) {
            return this;
        }
        TreeMap<String, Progress> map = new TreeMap<>(trades);
        map.put(p.getSerializedName(), new Progress(o.xp, true, o.paused, o.reserved, Math.addExact(sequence, 1), false));
        return copy(map, pins, selected, Math.addExact(sequence, 1), pending).settle(5);
    }

    public int[] experienceValues() {
        return Arrays.stream(Profession.values()).mapToInt(this::experience).toArray();
    }

    /**
     * Bit i is set when Profession.values()[i] is selected; only the first seven professions are
     * encoded.
     */
    public int activeMask() {
        int m = 0;
        for (int i = 0; i < 7; i++) {
            if (active(Profession.values()[i])) {
                m |= 1 << i;
            }
        }
        return m;
    }

    public int pausedMask() {
        int m = 0;
        for (int i = 0; i < 7; i++) {
            if (paused(Profession.values()[i])) {
                m |= 1 << i;
            }
        }
        return m;
    }

    public int mining() {
        return experience(Profession.MINING);
    }

    public int smithing() {
        return experience(Profession.SMITHING);
    }

    public int cooking() {
        return experience(Profession.COOKING);
    }

    public int alchemy() {
        return experience(Profession.ALCHEMY);
    }

    public int agriculture() {
        return experience(Profession.AGRICULTURE);
    }

    public int fishing() {
        return experience(Profession.FISHING);
    }

    public int engineering() {
        return experience(Profession.ENGINEERING);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing compare full json() output, so extras and unknown fields count and
        // each call re-serializes.
        return o instanceof ProfessionMasteryData d && json().equals(d.json());
    }

    @Override
    public int hashCode() {
        return json().hashCode();
    }
}
