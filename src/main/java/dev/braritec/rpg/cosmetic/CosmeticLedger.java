/*
 * Keeps each player's cosmetic rights in world saved data, together with a bounded log of every
 * change. Callers go through grant, revoke and visibility, which compute the next CosmeticRights
 * value and hand it to change. change validates the event, skips requests that change nothing,
 * stores or drops the owner's entry, appends the audit record and marks the data dirty so it is
 * saved. The codecs enforce the same limits on load that the mutators enforce at runtime.
 */
package dev.braritec.rpg.cosmetic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Validated, persisted, per-player cosmetic ownership and audit state. */
public final class CosmeticLedger extends SavedData {
    public static final int MAX_OWNERS = 65_536, MAX_AUDIT = 1024;
    /**
     * Validates a stored id list by building a throwaway CosmeticRights from it, which rejects
     * malformed ids and more than MAX_RIGHTS distinct entries. The extra size check also rejects
     * raw lists that pass the limit only through duplicates, such as 17 entries that collapse to
     * 10.
     */
    private static final Codec<List<String>> IDS = Codec.STRING.listOf().validate(ids -> {
        try {
            new CosmeticRights(new HashSet<>(ids), Set.of());
            return ids.size() <= CosmeticRights.MAX_RIGHTS ? DataResult.success(ids) : DataResult.error(() -> "Cosmetic rights limit");
        } catch (IllegalArgumentException invalid) { return DataResult.error(invalid::getMessage); }
    });
    private record StoredRights(List<String> granted, List<String> visible) {}
    /**
     * Decoding goes through the StoredRights lists and then the CosmeticRights constructor, so a
     * save whose visible ids are not all granted fails to load. Encoding sorts both sets, so the
     * same rights always serialize in the same order.
     */
    public static final Codec<CosmeticRights> RIGHTS_CODEC = RecordCodecBuilder.<StoredRights>create(i -> i.group(
            IDS.fieldOf("granted").forGetter(StoredRights::granted),
            IDS.fieldOf("visible").forGetter(StoredRights::visible)
    ).apply(i, StoredRights::new)).flatXmap(raw -> {
        try { return DataResult.success(new CosmeticRights(new HashSet<>(raw.granted()), new HashSet<>(raw.visible()))); }
        catch (IllegalArgumentException invalid) { return DataResult.error(invalid::getMessage); }
    }, rights -> DataResult.success(new StoredRights(rights.granted().stream().sorted().toList(), rights.visible().stream().sorted().toList())));

    /**
     * One logged change. The constructor refuses negative timestamps, unknown actions and
     * malformed cosmetic ids, and AUDIT_CODEC applies the same checks to each field on load.
     */
    public record Audit(long timestamp, UUID actor, UUID owner, String cosmetic, String action) {
        public Audit {
            if (timestamp < 0 || !Set.of("grant", "revoke", "show", "hide").contains(action)) throw new IllegalArgumentException("Invalid cosmetic audit");
            CosmeticRights.requireId(cosmetic);
        }
    }
    private static final Codec<Audit> AUDIT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.validate(time -> time >= 0 ? DataResult.success(time) : DataResult.error(() -> "Negative cosmetic timestamp")).fieldOf("timestamp").forGetter(Audit::timestamp),
            UUIDUtil.CODEC.fieldOf("actor").forGetter(Audit::actor), UUIDUtil.CODEC.fieldOf("owner").forGetter(Audit::owner),
            Codec.STRING.validate(id -> { try { CosmeticRights.requireId(id); return DataResult.success(id); } catch (IllegalArgumentException bad) { return DataResult.error(bad::getMessage); } }).fieldOf("cosmetic").forGetter(Audit::cosmetic),
            Codec.STRING.validate(action -> Set.of("grant", "revoke", "show", "hide").contains(action) ? DataResult.success(action) : DataResult.error(() -> "Invalid cosmetic audit action")).fieldOf("action").forGetter(Audit::action)
    ).apply(i, Audit::new));
    /**
     * The getters give the codec copies of the live map and deque. The size limits are checked
     * here on decode and again by the private constructor.
     */
    public static final Codec<CosmeticLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, RIGHTS_CODEC)
                    .validate(owners -> owners.size() <= MAX_OWNERS ? DataResult.success(owners) : DataResult.error(() -> "Cosmetic owner limit"))
                    .fieldOf("owners").forGetter(s -> Map.copyOf(s.owners)),
            AUDIT_CODEC.listOf().validate(audit -> audit.size() <= MAX_AUDIT ? DataResult.success(audit) : DataResult.error(() -> "Cosmetic audit limit"))
                    .fieldOf("audit").forGetter(s -> List.copyOf(s.audit))
    ).apply(i, CosmeticLedger::new));
    /**
     * Stored under the braritec_rpg:cosmetic_rights id; the no-argument constructor supplies an
     * empty ledger when no saved one exists.
     */
    public static final SavedDataType<CosmeticLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "cosmetic_rights"), CosmeticLedger::new, CODEC, null);

    private final Map<UUID, CosmeticRights> owners = new HashMap<>(); private final ArrayDeque<Audit> audit = new ArrayDeque<>();
    public CosmeticLedger() {}
    private CosmeticLedger(Map<UUID, CosmeticRights> owners, List<Audit> audit) {
        if (owners.size() > MAX_OWNERS || audit.size() > MAX_AUDIT) throw new IllegalArgumentException("Cosmetic ledger limit");
        this.owners.putAll(owners); this.audit.addAll(audit);
    }
    /**
     * Always reads from the overworld's data storage, so every dimension shares one ledger.
     */
    public static CosmeticLedger get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Players without an entry get the shared EMPTY rights rather than null; a null owner throws.
     */
    public CosmeticRights rights(UUID owner) { return owners.getOrDefault(Objects.requireNonNull(owner), CosmeticRights.EMPTY); }
    public List<Audit> audit() { return List.copyOf(audit); }
    public boolean grant(UUID administrator, UUID owner, String cosmetic, long now) { return change(administrator, owner, cosmetic, "grant", now, rights(owner).grant(cosmetic)); }
    public boolean revoke(UUID administrator, UUID owner, String cosmetic, long now) { return change(administrator, owner, cosmetic, "revoke", now, rights(owner).revoke(cosmetic)); }
    /**
     * Actor and owner are the same player here. Showing a cosmetic that was never granted throws
     * from CosmeticRights.show before change runs.
     */
    public boolean visibility(UUID authenticatedOwner, String cosmetic, boolean show, long now) {
        return change(authenticatedOwner, authenticatedOwner, cosmetic, show ? "show" : "hide", now, rights(authenticatedOwner).show(cosmetic, show));
    }
    private boolean change(UUID actor, UUID owner, String cosmetic, String action, long now, CosmeticRights next) {
        // The event is built first, so an invalid timestamp, id or action throws even when the
        // request would change nothing.
        Audit event = new Audit(now, Objects.requireNonNull(actor), Objects.requireNonNull(owner), cosmetic, action);
        // Unchanged rights mean a duplicate grant, a revoke of something not held, or a repeated
        // show or hide. These return false and leave no audit entry.
        if (next.equals(rights(owner))) return false;
        // The owner cap applies only to players not yet stored; owners already in the map can
        // always be updated.
        if (!owners.containsKey(owner) && owners.size() >= MAX_OWNERS) throw new IllegalStateException("Cosmetic owner limit");
        // Dropping players whose grants become empty keeps "absent" and EMPTY equivalent, and
        // frees a slot under MAX_OWNERS.
        if (next.granted().isEmpty()) owners.remove(owner); else owners.put(owner, next);
        // The audit deque works as a ring of MAX_AUDIT records: at 1024 the oldest is removed
        // before the new one is appended. setDirty schedules the ledger for saving.
        if (audit.size() == MAX_AUDIT) audit.removeFirst(); audit.addLast(event); setDirty(); return true;
    }
}
