/*
 * Runs colony healing of ailing villagers from planning to a durable cure. plan queues "medicine"
 * work for an affected resident, reserve takes one bandage or honey bottle, refresh keeps the
 * work's target on the patient, and perform builds a copied town state with a care record and
 * starts a fenced commit. The commit then calls valid, apply, ready and checkpoint. reconcile
 * performs the actual cure, driven by per-server receipts that are rebuilt from saved "care/"
 * strings. Entity tags on the patient, a marker per stamp plus a revision per town, let applied
 * tell whether a cure already landed.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.industry.ailment.AilmentConfig;
import dev.braritec.rpg.industry.ailment.Ailments;
import dev.braritec.rpg.settlement.mixin.ColonyEntityLevelAccess;
import dev.braritec.rpg.settlement.mixin.ColonyEntityManagerAccess;
import dev.braritec.rpg.settlement.mixin.ColonyEntityStorageAccess;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

public final class ColonyMedicine {
    /**
     * The marker tag is followed by the care stamp. The revision tag is followed by a hashed town
     * name and a revision number.
     */
    private static final String MARKER = "forest.ailment.care:";
    private static final String REVISION = "forest.ailment.care_revision:";
    private static final String PREFIX = "care/";
    /**
     * A weak key lets a stopped server's receipts be collected, and clear drops them explicitly.
     * Each list holds at most one receipt per town, because apply replaces any older entry for the
     * same town.
     */
    private static final Map<MinecraftServer, Map<UUID, List<Receipt>>> RECEIPTS = new WeakHashMap<>();
    private record Receipt(String town, String stamp, long revision) {}
    private ColonyMedicine() {}
    /**
     * Lazily rebuilds the receipt cache from every town's saved "care/<resident>" strings, taking
     * the revision from that town's "care_revision/<resident>" number.
     */
    private static Map<UUID, List<Receipt>> receipts(MinecraftServer server) {
        return RECEIPTS.computeIfAbsent(server, value -> {
            Map<UUID, List<Receipt>> receipts = new HashMap<>();
            for (ColonyTown town : ColonyState.get(value).towns.values()) town.strings.forEach((key, stamp) -> {
                if (!key.startsWith(PREFIX)) return;
                // The stamp must parse as a UUID even though only the resident key is used as one.
                // Any malformed entry aborts the load instead of being skipped.
                try { UUID.fromString(stamp); UUID resident = UUID.fromString(key.substring(PREFIX.length())); receipts.computeIfAbsent(resident, ignored -> new ArrayList<>()).add(new Receipt(town.charter.town(), stamp, town.number("care_revision/" + resident)));
                } catch (IllegalArgumentException invalid) { throw new IllegalStateException("Invalid saved medical receipt", invalid); }
            });
            return receipts;
        });
    }
    /**
     * Hashing the town name keeps arbitrary charter names out of the tag text while still giving
     * each town its own prefix.
     */
    private static String revisionPrefix(String town) { return REVISION + ArenaFiles.sha(town.getBytes(StandardCharsets.UTF_8)) + ":"; }
    /**
     * Returns 0 when no tag exists for this town and -1 when there are several or the number is
     * unparsable. Callers treat a negative value as a state they must not touch.
     */
    private static long nativeRevision(Villager doctor, String town) {
        String prefix = revisionPrefix(town);
        List<String> markers = doctor.entityTags().stream().filter(tag -> tag.startsWith(prefix)).toList();
        if (markers.isEmpty()) return 0L;
        if (markers.size() != 1) return -1L;
        try { return Long.parseLong(markers.getFirst().substring(prefix.length())); } catch (NumberFormatException invalid) { return -1L; }
    }
    /**
     * Medicine needs an enabled charter with both "alchemy" and "logistics" activities, plus an
     * ailment config that is present and enabled.
     */
    private static boolean enabled(ServerLevel level, ColonyTown town) { return town.charter.enabled() && town.charter.activities().contains("alchemy") && town.charter.activities().contains("logistics") && AilmentConfig.get(level.getServer()).map(AilmentConfig::enabled).orElse(false); }
    /**
     * An empty or missing block reason reads as ready. Any reason other than "medical_capacity" is
     * reported as missing supplies.
     */
    public static Component diagnostic(ColonyTown town) { return Ailments.text(town == null || town.string("medical_blocked").isEmpty() ? "colony_ready" : town.string("medical_blocked").equals("medical_capacity") ? "colony_capacity" : "colony_missing"); }

    /**
     * Returns true only while another villager holds live, not-yet-returning medicine work for
     * this exact patient and ailment token. In that case the patient drops its own job and stops
     * walking so the doctor can reach it.
     */
    public static boolean rest(Villager patient, ServerLevel level, ColonyTown town) {
        if (!Ailments.affected(patient) || town.number("under_attack") > 0 || !enabled(level, town)) return false;
        boolean announced = town.live().stream().anyMatch(work -> work.type().equals("medicine") && !work.worker().isEmpty() && !work.worker().equals(patient.getUUID().toString()) && !work.phase().equals("RETURN") && work.recipe().equals(patient.getUUID() + "/" + Ailments.token(patient)));
        if (announced) { if (ColonyExecution.working(town, patient)) ColonyExecution.release(level, town, patient.getUUID().toString(), patient.blockPosition(), "worker_recovering"); patient.getNavigation().stop(); }
        return announced;
    }
    /**
     * Resolves the work's "uuid/token" recipe back to a living, still-affected villager whose
     * token is unchanged. A bad UUID or a changed token yields null, which callers treat as the
     * patient being gone.
     */
    private static Villager patient(ServerLevel level, ColonyWork work) { try { String[] fields = work.recipe().split("/", 2); if (fields.length != 2) return null; Entity entity = level.getEntity(UUID.fromString(fields[0])); return entity instanceof Villager villager && villager.isAlive() && Ailments.token(villager).equals(fields[1]) && Ailments.affected(villager) ? villager : null; } catch (IllegalArgumentException invalid) { return null; } }

    /**
     * At most two medicine jobs run at once. Each blocked patient records why in
     * "medical_blocked", which diagnostic later reads.
     */
    public static void plan(ServerLevel level, ColonyTown town, ColonyConfig config, long day) {
        if (!enabled(level, town) || town.number("under_attack") > 0) return;
        for (Villager patient : ColonyRuntime.residents(level, town)) {
            if (!Ailments.affected(patient) || Ailments.token(patient).isEmpty() || !ColonyRuntime.permitted(level, town, patient.blockPosition(), false) || town.busy(PREFIX + patient.getUUID())) continue;
            if (town.live().stream().filter(work -> work.type().equals("medicine")).count() >= 2L) break;
            // With no honey and no bandages, the bandage target is raised to at least 2, and the
            // loop moves on to the next patient.
            if (town.count(Items.HONEY_BOTTLE) + town.count(ColonyRecipes.resolve("braritec_rpg:profession_bandage")) == 0) { town.targets.merge("braritec_rpg:profession_bandage", 2, Math::max); town.strings.put("medical_blocked", "medicine_missing"); continue; }
            // Caps stored care records at 128. A patient who already has a record may reuse its
            // slot.
            if (town.strings.keySet().stream().filter(key -> key.startsWith(PREFIX)).count() >= 128L && !town.strings.containsKey(PREFIX + patient.getUUID())) { town.strings.put("medical_blocked", "medical_capacity"); continue; }
            // The source key "care/<uuid>" is what town.busy checks above, so one patient never
            // gets two queued jobs.
            if (ColonyPlanner.enqueue(town, "medicine", ColonyRuntime.depot(town), patient.blockPosition(), patient.getUUID() + "/" + Ailments.token(patient), PREFIX + patient.getUUID(), 0, day, config) != null) town.strings.remove("medical_blocked");
        }
    }
    /**
     * Bandages are preferred. Honey is used only when no bandage is in stock, and exactly one item
     * is taken.
     */
    public static ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
        if (!enabled(level, town) || patient(level, work) == null) return null;
        Item bandage = ColonyRecipes.resolve("braritec_rpg:profession_bandage");
        Item only = town.count(bandage) > 0 ? bandage : Items.HONEY_BOTTLE;
        List<ItemStack> supply = town.take(Map.of(only, 1));
        return supply == null ? null : new ArrayList<>(supply);
    }
    /**
     * Returning and collecting work is left alone. Otherwise the work is sent home if the patient
     * is lost, or re-targeted when the patient has moved.
     */
    public static ColonyWork refresh(ServerLevel level, ColonyTown town, ColonyWork work) {
        if (work.phase().equals("RETURN") || work.phase().equals("COLLECT")) return work;
        Villager patient = patient(level, work);
        if (!enabled(level, town) || patient == null || ColonyRuntime.town(patient) != town || !ColonyRuntime.permitted(level, town, patient.blockPosition(), false)) {
            ColonyWork returned = work.state("RETURN", 0);
            town.work.put(work.id(), returned); return returned;
        }
        if (patient.blockPosition().equals(work.target())) return work;
        // Rebuilt with the patient's current position, phase TRAVEL with step 0, and an empty
        // string in place of the old value in that slot. Every other field is carried over.
        ColonyWork updated = new ColonyWork(work.id(), work.type(), work.worker(), work.source(), patient.blockPosition(), work.recipe(), "TRAVEL", 0, work.attempts(), work.retry(), "", work.cargo(), work.tool(), work.sourceKey(), work.priority(), work.created());
        town.work.put(work.id(), updated); return updated;
    }
    /**
     * A vanished patient ends the job successfully by returning. Other unmet conditions return
     * false so the doctor can try again later.
     */
    public static boolean perform(ServerLevel level, ColonyTown town, Villager doctor, ColonyWork work) {
        Villager patient = patient(level, work);
        if (patient == null) { town.work.put(work.id(), work.state("RETURN", 0)); return true; }
        // A squared distance of 9 means the doctor must be within 3 blocks and have line of sight.
        // The cargo must be the single reserved stack.
        if (!enabled(level, town) || ColonyRuntime.town(patient) != town || !ColonyRuntime.permitted(level, town, patient.blockPosition(), false) || doctor.distanceToSqr(patient) > 9.0D || !doctor.hasLineOfSight(patient) || work.cargo().size() != 1) return false;
        ItemStack supply = work.cargo().getFirst();
        if (supply.getCount() != 1 || !ColonyTown.ordinary(supply) || !(supply.is(Items.HONEY_BOTTLE) || supply.is(ColonyRecipes.resolve("braritec_rpg:profession_bandage")))) return false;
        // Changes go into a copy, so the live town is untouched unless ColonyCommit.begin accepts
        // the transition.
        ColonyTown after = ColonyCommit.copy(level, town);
        // Honey hands back an empty glass bottle. A bandage is used up completely.
        List<ItemStack> returned = supply.is(Items.HONEY_BOTTLE) ? List.of(new ItemStack(Items.GLASS_BOTTLE)) : List.of();
        after.work.put(work.id(), work.cargo(returned, work.tool()).state("RETURN", 0));
        // The care revision is one above the live town's commit_revision. This is the value a
        // native revision tag must reach before the cure counts as applied.
        String token = Ailments.token(patient); after.strings.put(PREFIX + patient.getUUID(), token); after.numbers.put("care_revision/" + patient.getUUID(), town.number("commit_revision") + 1L); after.numbers.merge("medical_treatments", 1L, Long::sum);
        return ColonyCommit.begin(level, town, after, List.of(), List.of(), List.of(new ColonyCommit.EntityChange(patient.getUUID(), patient.blockPosition(), "care", token)));
    }

    /**
     * Treats an unloaded patient as already cured once the saved town and the chunk marker both
     * show this commit's revision, and the saved care record matches.
     */
    private static boolean paidAbsent(ServerLevel level, ColonyTown after, ColonyCommit.EntityChange change) {
        if (level.getEntity(change.entity()) != null || !ready(level, change) || !level.hasChunkAt(change.pos())) return false;
        ColonyTown current = ColonyState.get(level.getServer()).town(after.charter.town());
        long revision = after.number("commit_revision");
        // Chunk coordinates come from an arithmetic shift, so x = -17 gives chunk -2, the same
        // chunk the position lies in.
        return current != null && current.number("commit_revision") >= revision && (current.string(PREFIX + change.entity()).equals(change.stamp()) || current.number("care_revision/" + change.entity()) >= revision) && ColonyChunkMarkers.revision(level.getChunkSource().getChunkNow(change.pos().getX() >> 4, change.pos().getZ() >> 4), after.charter.town()) >= revision;
    }
    /**
     * Precedence groups this as (loaded villager with the stamp marker or a revision at least
     * commit_revision) or paidAbsent.
     */
    public static boolean applied(ServerLevel level, ColonyTown after, ColonyCommit.EntityChange change) { return level.getEntity(change.entity()) instanceof Villager patient && (patient.entityTags().contains(MARKER + change.stamp()) || nativeRevision(patient, after.charter.town()) >= after.number("commit_revision")) || paidAbsent(level, after, change); }
    /**
     * When nothing has been applied yet, it rejects tag-saturated villagers (1000 tags), ambiguous
     * revision tags, and new patients already carrying 32 or more towns' revision tags. It also
     * requires the ailment token, the stamp and the town's care record to agree.
     */
    public static boolean valid(ServerLevel level, ColonyTown after, ColonyCommit.EntityChange change) { if (applied(level, after, change)) return true; return level.getEntity(change.entity()) instanceof Villager patient && patient.isAlive() && patient.entityTags().size() < 1000 && nativeRevision(patient, after.charter.town()) >= 0L && (nativeRevision(patient, after.charter.town()) > 0L || patient.entityTags().stream().filter(tag -> tag.startsWith(REVISION)).count() < 32L) && Ailments.affected(patient) && Ailments.token(patient).equals(change.stamp()) && after.string(PREFIX + patient.getUUID()).equals(change.stamp()) && ColonyRuntime.permitted(level, after, patient.blockPosition(), false); }
    /**
     * The receipt is recorded before the cure, so reconcile can find it now and again whenever the
     * villager is handled later.
     */
    public static void apply(ServerLevel level, ColonyTown after, ColonyCommit.EntityChange change) {
        if (applied(level, after, change)) return;
        var list = receipts(level.getServer()).computeIfAbsent(change.entity(), ignored -> new ArrayList<>());
        list.removeIf(receipt -> receipt.town().equals(after.charter.town())); list.add(new Receipt(after.charter.town(), change.stamp(), after.number("care_revision/" + change.entity())));
        if (level.getEntity(change.entity()) instanceof Villager patient) reconcile(patient, level);
        else throw new IllegalStateException("Medical patient unavailable during fenced application");
    }
    /**
     * Cures only when a receipt matches the patient's current ailment token. Once cured, the
     * patient's token no longer matches this receipt, so repeated calls do nothing.
     */
    public static void reconcile(Villager patient, ServerLevel level) {
        String token = Ailments.token(patient); if (token.isEmpty()) return;
        var list = receipts(level.getServer()).get(patient.getUUID()); if (list == null) return;
        Receipt receipt = list.stream().filter(value -> value.stamp().equals(token)).findFirst().orElse(null);
        // It skips the cure when the revision tags are ambiguous, when the stamp marker is already
        // present, or when a positive receipt revision has already been reached by the tag.
        if (receipt == null || nativeRevision(patient, receipt.town()) < 0L || patient.entityTags().contains(MARKER + receipt.stamp()) || receipt.revision() > 0L && nativeRevision(patient, receipt.town()) >= receipt.revision()) return;
        if (patient.entityTags().size() >= 1000) return; Ailments.cure(patient);
        // Every marker is removed, from any town, but only this town's revision tags are. The tags
        // are copied first so removal does not disturb the iteration.
        for (String tag : List.copyOf(patient.entityTags())) if (tag.startsWith(MARKER) || tag.startsWith(revisionPrefix(receipt.town()))) patient.removeTag(tag);
        patient.addTag(MARKER + receipt.stamp());
        if (receipt.revision() > 0L) patient.addTag(revisionPrefix(receipt.town()) + receipt.revision());
    }
    /**
     * Uses the live position when the entity is loaded, and otherwise the position recorded in the
     * change.
     */
    public static boolean ready(ServerLevel level, ColonyCommit.EntityChange change) { Entity loaded = level.getEntity(change.entity()); BlockPos pos = loaded == null ? change.pos() : loaded.blockPosition(); return ((ColonyEntityLevelAccess) level).forest$colonyEntityManager().areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4)); }

    /**
     * Forces the patient's entity chunk to storage and then synchronizes the region storage. An
     * absent patient passes only if paidAbsent already proves the cure was persisted.
     */
    public static CompletableFuture<Void> checkpoint(ServerLevel level, ColonyTown after, ColonyCommit.EntityChange change) {
        Entity virtual = level.getEntity(change.entity());
        if (virtual == null && paidAbsent(level, after, change)) return CompletableFuture.completedFuture(null);
        if (virtual == null) return CompletableFuture.failedFuture(new IllegalStateException("Medical patient missing at checkpoint"));
        var manager = ((ColonyEntityLevelAccess) level).forest$colonyEntityManager(); ColonyEntityManagerAccess access = (ColonyEntityManagerAccess) manager;
        // A false result from the store call means the entity section cannot be written yet, so
        // the checkpoint fails instead of syncing stale data.
        BlockPos pos = virtual.blockPosition(); if (!access.forest$colonyStoreEntityChunk(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), ignored -> {})) return CompletableFuture.failedFuture(new IllegalStateException("Patient's native entity section is not ready"));
        if (access.forest$colonyEntityStorage() instanceof ColonyEntityStorageAccess storage) return storage.forest$colonyRegionStorage().synchronize(true);
        return CompletableFuture.failedFuture(new IllegalStateException("Medical checkpoint storage unavailable"));
    }
    /**
     * Both caches are keyed by server and must be dropped together on shutdown.
     */
    public static void clear(MinecraftServer server) { RECEIPTS.remove(server); AilmentConfig.clear(server); }
}
