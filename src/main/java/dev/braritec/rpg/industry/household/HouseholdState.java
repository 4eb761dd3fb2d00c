/*
 * Keeps the server's household ledger as one immutable, validated Record of NBT sections, and
 * derives per-player lookup indexes from it. Changes go through replace as a compare-and-set on
 * the current Record: a caller reads record(), builds a successor with Record.next, and submits
 * both. Every accepted swap, including restore from an attachment snapshot, rebuilds the indexes
 * and marks the data dirty so it is saved. The view, guardian, wards and canAddLegacy methods
 * answer queries from the current Record and those indexes, and return copies so callers cannot
 * mutate the ledger.
 */
package dev.braritec.rpg.industry.household;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.settlement.exchange.EconomicAttachments;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Durable, versioned marriages, proposals, wards and deposited legacies. */
public final class HouseholdState extends SavedData {
    /**
     * Decoding accepts only schema 1, and encoding always writes 1, so a tag with any other schema
     * value fails to parse instead of being read under the wrong layout.
     */
    public static final Codec<HouseholdState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
            Record.CODEC.fieldOf("ledger").forGetter(s -> s.record))
            .apply(i, (schema, record) -> new HouseholdState(record)));
    public static final Identifier ID = Identifier.parse("braritec_rpg:households");
    private static final SavedDataType<HouseholdState> TYPE =
            new SavedDataType<>(ID, HouseholdState::new, CODEC, null);
    /**
     * Only replace and restore reassign this, and each of them calls reindex afterwards, so the
     * three indexes and activeLegacyCount always describe this Record.
     */
    private Record record;
    private static boolean registered;
    private int activeLegacyCount;
    /**
     * Each map goes from a person's UUID to the keys of the entries that name them. An offer is
     * listed under both sender and recipient, a ward only under its guardian, and a legacy under
     * owner and heir only while its state is below 2.
     */
    private final Map<UUID, List<String>> offerIndex = new HashMap<>();
    private final Map<UUID, List<String>> wardIndex = new HashMap<>();
    private final Map<UUID, List<String>> legacyIndex = new HashMap<>();

    public HouseholdState() { this(new Record(0, new CompoundTag())); }
    /**
     * Every Record has already passed its constructor checks, so the UUID parsing inside reindex
     * never meets an invalid id here.
     */
    private HouseholdState(Record record) { this.record = record; reindex(); }

    /**
     * An absent section counts as empty. A section that is present but not a compound fails in
     * entry, and a section with more keys than limit throws.
     */
    private static CompoundTag map(CompoundTag root, String key, int limit) {
        CompoundTag result = root.contains(key) ? entry(root, key) : new CompoundTag();
        if (result.size() > limit) throw new IllegalArgumentException("Household data budget");
        return result;
    }

    private static CompoundTag entry(CompoundTag root, String key) {
        return root.getCompound(key).orElseThrow(() -> new IllegalArgumentException("Invalid household data type"));
    }

    /**
     * The round trip demands the canonical lowercase form: an uppercase UUID parses, but its
     * toString differs and it is rejected. An empty or malformed id throws from UUID.fromString.
     */
    private static void uuid(String id) {
        if (!UUID.fromString(id).toString().equals(id)) throw new IllegalArgumentException("Household stable identity");
    }

    /**
     * A missing key reads as the empty string and is rejected as blank. Length is counted in code
     * points, so a name of 64 emoji passes even though its char length is larger.
     */
    private static void name(CompoundTag root, String key) {
        String value = root.getStringOr(key, "");
        if (value.isBlank() || value.codePointCount(0, value.length()) > 64
                || value.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Household presentation name");
    }

    public static HouseholdState get(MinecraftServer server) {
        SavedDataStorage storage = server.getDataStorage();
        HouseholdState loaded = storage.get(TYPE);
        if (loaded != null) return loaded;
        try {
            // Refuse to start a fresh ledger when a file exists but could not be loaded
            Method method = SavedDataStorage.class
                    .getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            if (Files.exists((Path) method.invoke(storage, ID)))
                throw new IllegalStateException("Original household ledger needs recovery");
        } catch (ReflectiveOperationException invalid) {
            // A reflection failure also stops startup, so a ledger file is never silently replaced
            // by an empty one when its presence cannot be checked.
            throw new IllegalStateException("Cannot establish household recovery path", invalid);
        }
        // This point is reached only when no ledger file exists, so creating an empty revision 0
        // ledger loses nothing.
        return storage.computeIfAbsent(TYPE);
    }

    public Record record() { return record; }

    private static void index(Map<UUID, List<String>> map, String person, String key) {
        map.computeIfAbsent(UUID.fromString(person), p -> new ArrayList<>()).add(key);
    }

    private void reindex() {
        offerIndex.clear(); wardIndex.clear(); legacyIndex.clear(); activeLegacyCount = 0;
        CompoundTag data = record.data;
        CompoundTag offers = data.getCompoundOrEmpty("offers");
        for (String id : offers.keySet()) {
            CompoundTag offer = offers.getCompoundOrEmpty(id);
            index(offerIndex, offer.getStringOr("from", ""), id);
            index(offerIndex, offer.getStringOr("to", ""), id);
        }
        CompoundTag wards = data.getCompoundOrEmpty("wards");
        for (String id : wards.keySet()) index(wardIndex, wards.getCompoundOrEmpty(id).getStringOr("guardian", ""), id);
        CompoundTag legacies = data.getCompoundOrEmpty("legacies");
        for (String id : legacies.keySet()) {
            CompoundTag legacy = legacies.getCompoundOrEmpty(id);
            // The default of 2 is never used, because the Record constructor requires a state
            // field. States 0 and 1 count as active, and 2 and 3 as closed.
            if (legacy.getIntOr("state", 2) < 2) {
                activeLegacyCount++;
                index(legacyIndex, legacy.getStringOr("owner", ""), id);
                index(legacyIndex, legacy.getStringOr("heir", ""), id);
            }
        }
    }

    private static void copyEntries(CompoundTag out, CompoundTag source, Collection<String> keys) {
        for (String key : keys) if (source.contains(key)) out.put(key, source.getCompoundOrEmpty(key).copy());
    }

    /**
     * The result holds the marriages of player and selected, every offer touching either of them,
     * the wards player guards plus the child lineage key if given, the active legacies where
     * player is owner or heir, and only player's request clock. Example: with selected null and
     * child empty, only player's own entries appear.
     */
    public CompoundTag view(UUID player, UUID selected, String child) {
        CompoundTag root = record.data, out = new CompoundTag();
        Set<String> people = new HashSet<>();
        people.add(player.toString()); if (selected != null) people.add(selected.toString());
        CompoundTag marriages = new CompoundTag();
        copyEntries(marriages, root.getCompoundOrEmpty("marriages"), people);
        out.put("marriages", marriages);
        Set<String> proposals = new HashSet<>(offerIndex.getOrDefault(player, List.of()));
        if (selected != null) proposals.addAll(offerIndex.getOrDefault(selected, List.of()));
        CompoundTag offers = new CompoundTag();
        copyEntries(offers, root.getCompoundOrEmpty("offers"), proposals);
        out.put("offers", offers);
        Set<String> wardIds = new HashSet<>(wardIndex.getOrDefault(player, List.of()));
        if (child != null && !child.isEmpty()) wardIds.add(child);
        CompoundTag wards = new CompoundTag();
        copyEntries(wards, root.getCompoundOrEmpty("wards"), wardIds);
        out.put("wards", wards);
        CompoundTag legacies = new CompoundTag();
        copyEntries(legacies, root.getCompoundOrEmpty("legacies"), legacyIndex.getOrDefault(player, List.of()));
        out.put("legacies", legacies);
        CompoundTag requested = new CompoundTag();
        CompoundTag all = root.getCompoundOrEmpty("requested");
        if (all.contains(player.toString()))
            requested.putLong(player.toString(), all.getLongOr(player.toString(), 0L));
        out.put("requested", requested);
        return out;
    }

    public CompoundTag guardian(UUID lineage) {
        // An unknown lineage yields an empty compound rather than null.
        return record.data.getCompoundOrEmpty("wards").getCompoundOrEmpty(lineage.toString()).copy();
    }
    public int wards(UUID guardian) { return wardIndex.getOrDefault(guardian, List.of()).size(); }
    /**
     * Both caps use ledger-wide limits: 8192 matches the Record size limit for legacies, so adding
     * past it would make the next Record throw. The index holds both roles, so each count filters
     * for the role asked about. Example: if activeLegaciesPerOwner is 3, an owner may hold 3
     * active legacies and an heir may receive 6.
     */
    public boolean canAddLegacy(UUID owner, UUID heir, HouseholdConfig cfg) {
        CompoundTag all = record.data.getCompoundOrEmpty("legacies");
        if (all.size() >= 8192) return false;
        if (activeLegacyCount >= 512) return false;
        long owned = legacyIndex.getOrDefault(owner, List.of()).stream()
                .filter(id -> all.getCompoundOrEmpty(id).getStringOr("owner", "").equals(owner.toString())).count();
        long received = legacyIndex.getOrDefault(heir, List.of()).stream()
                .filter(id -> all.getCompoundOrEmpty(id).getStringOr("heir", "").equals(heir.toString())).count();
        return owned < cfg.activeLegaciesPerOwner() && received < cfg.activeLegaciesPerOwner() * 2L;
    }

    public boolean replace(Record expected, Record next) {
        // The identity check rejects a stale expected Record even when its revision matches.
        // Example: against a current revision 4, next must be exactly 5, and otherwise the caller
        // gets false and has to re-read and rebuild.
        if (record != expected || next.revision() != expected.revision() + 1) return false;
        record = next; reindex(); setDirty(); return true;
    }

    public CompoundTag snapshot() { return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow(); }
    public void restore(CompoundTag tag) {
        // Parsing runs the full Record validation before any field changes, so a bad tag throws
        // and leaves the current ledger and indexes untouched. The revision is taken from the tag
        // as it stands, not advanced.
        HouseholdState parsed = CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        record = parsed.record; reindex(); setDirty();
    }

    public static void register() {
        // The static flag makes repeated calls register only once. Each callback resolves the
        // state through get for the server it is given, so it always acts on that server's loaded
        // ledger.
        if (registered) return; registered = true;
        EconomicAttachments.register("households", new EconomicAttachments.Part(
                s -> get(s).snapshot(), (s, t) -> get(s).restore(t)));
    }

    /**
     * Carries the revision together with the whole ledger as one NBT tree. The top level holds
     * only the sections marriages, offers, wards, legacies and requested, each keyed by a
     * canonical UUID string.
     */
    public record Record(int revision, CompoundTag data) {
        public static final Codec<Record> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 100000000).fieldOf("revision").forGetter(Record::revision),
                CompoundTag.CODEC.fieldOf("data").forGetter(Record::data)).apply(i, Record::new));
        public Record(int revision, CompoundTag data) {
            // The copy taken here and the copy returned by data() keep the stored tree private, so
            // later edits to a caller's tag cannot change an accepted Record.
            data = data.copy();
            if (revision < 0 || revision > 100000000
                    || !Set.of("marriages", "offers", "wards", "legacies", "requested").containsAll(data.keySet()))
                throw new IllegalArgumentException("Household ledger header");
            CompoundTag marriages = map(data, "marriages", 8192);
            CompoundTag offers = map(data, "offers", 1024);
            CompoundTag wards = map(data, "wards", 8192);
            CompoundTag legacies = map(data, "legacies", 8192);
            CompoundTag requested = map(data, "requested", 8192);
            for (String id : requested.keySet()) {
                uuid(id);
                if (requested.getLongOr(id, -1L) < 0L)
                    throw new IllegalArgumentException("Household request clock");
            }
            for (String id : marriages.keySet()) {
                uuid(id); CompoundTag link = entry(marriages, id);
                String partner = link.getStringOr("partner", ""); uuid(partner);
                // Consent has to be mutual. If A names B as partner since 100, B's entry must name
                // A since 100. A missing partner entry throws in entry.
                if (id.equals(partner) || link.getLongOr("since", -1L) < 0L
                        || !entry(marriages, partner).getStringOr("partner", "").equals(id)
                        || entry(marriages, partner).getLongOr("since", -2L) != link.getLongOr("since", -1L))
                    throw new IllegalArgumentException("Nonreciprocal household consent");
                name(link, "name"); name(link, "partnerName");
            }
            Set<String> participants = new HashSet<>();
            for (String id : offers.keySet()) {
                uuid(id); CompoundTag offer = entry(offers, id);
                String from = offer.getStringOr("from", ""), to = offer.getStringOr("to", "");
                uuid(from); uuid(to);
                // The participants set lets each person appear in at most one open offer across
                // both roles. The lifetime must be positive and at most 72000: created 1000 with
                // expires 73000 passes, while 73001 throws.
                if (from.equals(to) || !participants.add(from) || !participants.add(to)
                        || offer.getLongOr("created", -1L) < 0L
                        || offer.getLongOr("expires", 0L) <= offer.getLongOr("created", 0L)
                        || offer.getLongOr("expires", 0L) - offer.getLongOr("created", 0L) > 72000L)
                    throw new IllegalArgumentException("Household proposal state");
                name(offer, "fromName"); name(offer, "toName");
            }
            for (String id : wards.keySet()) {
                uuid(id); CompoundTag ward = entry(wards, id);
                uuid(ward.getStringOr("guardian", "")); name(ward, "name"); name(ward, "guardianName");
                if (ward.getStringOr("town", "").isBlank() || ward.getStringOr("town", "").length() > 256
                        || ward.getLongOr("since", -1L) < 0L)
                    throw new IllegalArgumentException("Household guardianship state");
            }
            for (String id : legacies.keySet()) {
                uuid(id); CompoundTag legacy = entry(legacies, id);
                uuid(legacy.getStringOr("owner", "")); uuid(legacy.getStringOr("heir", ""));
                name(legacy, "ownerName"); name(legacy, "heirName");
                if (legacy.getStringOr("owner", "").equals(legacy.getStringOr("heir", ""))
                        || legacy.getIntOr("state", -1) < 0
                        || legacy.getIntOr("state", -1) > 3
                        || legacy.getIntOr("deaths", -1) < 0
                        || legacy.getLongOr("created", -1L) < 0L || legacy.getLong("position").isEmpty())
                    throw new IllegalArgumentException("Household legacy state");
                String dimension = legacy.getStringOr("dimension", "");
                if (dimension.isBlank() || dimension.length() > 128)
                    throw new IllegalArgumentException("Household legacy dimension");
                Identifier.parse(dimension);
                // An active legacy, state 0 or 1, needs a non-empty item compound, and a missing
                // item fails in entry. A closed legacy, state 2 or 3, must have no item key at
                // all.
                if (legacy.getIntOr("state", 0) < 2) {
                    if (entry(legacy, "item").isEmpty()) throw new IllegalArgumentException("Missing deposited legacy item");
                } else if (legacy.contains("item")) throw new IllegalArgumentException("Closed legacy retains items");
            }
            this.revision = revision; this.data = data;
        }
        public CompoundTag data() { return data.copy(); }
        /**
         * Revisions are capped at 100000000, so the constructor rejects 100000001 with
         * IllegalArgumentException before addExact could ever overflow.
         */
        public Record next(CompoundTag next) { return new Record(Math.addExact(revision, 1), next); }
    }
}
