/*
 * Runs the whole drake lifecycle for each server. A brush on a hay-over-purpur nest opens a menu.
 * confirm spends a relic and records an INCUBATING birth, and tick moves births through SPAWNING
 * to LIVE by creating the entity. Each server gets a Runtime holding load, recovery and failure
 * flags, a round-robin cursor and a queue of observed deaths saved to a small NBT file. Any
 * exception sets failed, after which available returns empty and tick does no work until clear
 * drops the runtime. tick calls start lazily, so no work happens before the deaths file is loaded.
 */
package dev.braritec.rpg.industry.drake;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.companion.bond.mixin.BondLevelAccess;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.draconic.DraconicState;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.pets.RefugeLedger;
import dev.braritec.rpg.industry.pets.RefugeService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Compact drake lifecycle with bounded, phased, budgeted work. */
public final class DrakeService {
    private static final Logger LOG = LoggerFactory.getLogger("ForestDrakes");
    /**
     * Keyed weakly by server, so a discarded server's state can be collected; clear also removes
     * it explicitly.
     */
    private static final Map<MinecraftServer, Runtime> STATES = new WeakHashMap<>();

    /**
     * Per-server flags. loaded means start ran, recovered means SPAWNING births were retried once,
     * and failed stays set until clear. cursor rotates through pending births, nextLog throttles
     * error logs, and lastWork spaces work passes 20 game ticks apart.
     */
    private static final class Runtime {
        boolean loaded, recovered, failed;
        int cursor;
        long nextLog, lastWork;
        /** Insertion order is acknowledgement order; entries stay until acknowledged in tick. */
        final LinkedHashMap<UUID, Long> deaths = new LinkedHashMap<>();
    }
    /**
     * Any call creates the runtime on first access, even before start.
     */
    private static Runtime runtime(MinecraftServer server) { return STATES.computeIfAbsent(server, s -> new Runtime()); }
    public static Component text(String key, Object... arguments) { return Component.translatable("forest.drake." + key, arguments); }
    /**
     * Returns empty once failure is latched; a RuntimeException from loading the birth state
     * latches it instead of propagating.
     */
    public static Optional<DrakeBirthState> available(MinecraftServer server) {
        Runtime runtime = runtime(server);
        if (runtime.failed) return Optional.empty();
        try { return Optional.of(DrakeBirthState.get(server)); }
        catch (RuntimeException invalid) { failure(server, invalid); return Optional.empty(); }
    }
    /**
     * Logs at most once per 200 game ticks: a failure at tick 1000 logs, and further failures stay
     * silent until tick 1200. Only the exception class name is written.
     */
    private static void failure(MinecraftServer server, Exception invalid) {
        Runtime runtime = runtime(server); runtime.failed = true;
        if (server.overworld().getGameTime() >= runtime.nextLog) {
            runtime.nextLog = server.overworld().getGameTime() + 200;
            LOG.error("Drake decisions paused; original credits and entities retained ({})", invalid.getClass().getSimpleName());
        }
    }
    private static Path deathPath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("drakes/observed-deaths.nbt");
    }
    /**
     * Rewrites the whole queue as schema 1, with one body UUID string and epoch per entry, in
     * queue order. It is compressed in memory and then handed to ArenaFiles.atomic; IOException
     * propagates to the caller.
     */
    private static void saveDeaths(MinecraftServer server) throws IOException {
        Runtime runtime = runtime(server);
        CompoundTag tag = new CompoundTag(); tag.putInt("schema", 1); ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : runtime.deaths.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putString("body", entry.getKey().toString()); value.putLong("epoch", entry.getValue());
            list.add(value);
        }
        tag.put("deaths", list);
        var bytes = new ByteArrayOutputStream(); NbtIo.writeCompressed(tag, bytes);
        ArenaFiles.atomic(deathPath(server), bytes.toByteArray());
    }
    public static void start(MinecraftServer server) {
        // Runs once per runtime; setting lastWork to now delays the first work pass by 20 game
        // ticks.
        Runtime runtime = runtime(server); if (runtime.loaded) return;
        runtime.loaded = true; runtime.lastWork = server.overworld().getGameTime();
        try {
            if (Files.exists(deathPath(server))) {
                // Files over 64 KiB are rejected before reading, and the reader is capped at 256
                // KiB of NBT.
                if (Files.size(deathPath(server)) > 64 * 1024)
                    throw new IOException("Death proof budget");
                CompoundTag tag = NbtIo.readCompressed(deathPath(server), NbtAccounter.create(256 * 1024));
                if (tag.getIntOr("schema", 0) != 1) throw new IOException("Death proof schema");
                for (Tag raw : tag.getListOrEmpty("deaths")) {
                    // Non-compound entries or more than 256 entries throw, matching the limit that
                    // confirmedDeath keeps.
                    if (!(raw instanceof CompoundTag value) || runtime.deaths.size() >= 256)
                        throw new IOException("Death proof retention");
                    // A malformed body string throws from UUID.fromString, which the catch below
                    // turns into a latched failure.
                    UUID body = UUID.fromString(value.getStringOr("body", ""));
                    long epoch = value.getLongOr("epoch", 0L);
                    // An epoch below 1 or a repeated body UUID rejects the whole file.
                    if (epoch < 1 || runtime.deaths.putIfAbsent(body, epoch) != null)
                        throw new IOException("Invalid death proof");
                }
            }
            // Called so that a birth state which cannot load is latched as failed at start.
            available(server);
        } catch (Exception invalid) { failure(server, invalid); }
    }
    /**
     * After clear, the next tick calls start again and reloads the deaths file from disk.
     */
    public static void clear(MinecraftServer server) { STATES.remove(server); DrakeConfig.clear(server); DrakeProjection.clear(); }
    private static void persist(MinecraftServer server, DrakeBirthState state) throws IOException {
        // The snapshot goes under the drake_birth key so EconomicAttachments stores it alongside
        // its other parts.
        CompoundTag parts = new CompoundTag(); parts.put("drake_birth", state.snapshot());
        EconomicAttachments.persist(server, parts);
    }
    public static boolean nest(ServerLevel level, BlockPos anchor, UUID owner) {
        // A nest is hay on purpur with both blocks allowed to the owner, at least one allowed end
        // rod on a horizontal side, and a free space above.
        if (!CreatureAccess.allows(level, anchor, owner) || !CreatureAccess.allows(level, anchor.below(), owner)
                || !level.getBlockState(anchor).is(Blocks.HAY_BLOCK) || !level.getBlockState(anchor.below()).is(Blocks.PURPUR_BLOCK)) return false;
        boolean rod = false; for (Direction side : Direction.Plane.HORIZONTAL) { BlockPos rodPos = anchor.relative(side); if (CreatureAccess.allows(level, rodPos, owner) && level.getBlockState(rodPos).is(Blocks.END_ROD)) rod = true; }
        // The body box spans a quarter block past the anchor on each side and 1 to 2.6 blocks
        // above it. For anchor (10,64,10) it covers x and z 9.75 to 11.25 and y 65 to 66.6, so
        // 3×2×3 = 18 block positions must be allowed.
        AABB body = new AABB(anchor.getX() - 0.25, anchor.getY() + 1, anchor.getZ() - 0.25, anchor.getX() + 1.25, anchor.getY() + 2.6, anchor.getZ() + 1.25);
        for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ), BlockPos.containing(body.maxX, body.maxY, body.maxZ)))
            if (!CreatureAccess.allows(level, position, owner)) return false;
        return rod && level.noCollision(body);
    }
    /** Whether the player is close enough to the nest and may interact with it. */
    public static boolean viewing(ServerPlayer player, BlockPos anchor) {
        // Requires the anchor's center within 6 blocks (36 squared), a loaded chunk, inside the
        // border, interactable, and LivingTools access.
        return EconomyRealm.playerView(player) && player.level().hasChunkAt(anchor)
                && anchor.distToCenterSqr(player.position()) <= 36
                && player.level().getWorldBorder().isWithinBounds(anchor) && player.level().mayInteract(player, anchor)
                && LivingTools.access(player, anchor, false);
    }
    public static boolean viewing(ServerPlayer player, ChorusDrake body) {
        // The same 6-block limit applies, plus line of sight, ownership, area permission and a
        // LIVE birth record.
        return EconomyRealm.playerView(player) && body.isAlive()
                && body.level() == player.level() && body.distanceToSqr(player) <= 36 && player.hasLineOfSight(body)
                && body.owns(player) && CreatureAccess.allows(player.level(), body.blockPosition(), player.getUUID())
                && live(player.level(), body);
    }
    public static InteractionResult block(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos anchor = hit.getBlockPos();
        // Only a main-hand brush on hay over purpur is claimed. SUCCESS_SERVER is returned even
        // when open declines, and null tells the caller the interaction was not handled.
        if (hand == InteractionHand.MAIN_HAND && stack.is(Items.BRUSH) && player.level().hasChunkAt(anchor)
                && player.level().getBlockState(anchor).is(Blocks.HAY_BLOCK)
                && player.level().getBlockState(anchor.below()).is(Blocks.PURPUR_BLOCK)) {
            open(player, anchor); return InteractionResult.SUCCESS_SERVER;
        }
        return null;
    }
    public static void open(ServerPlayer player, BlockPos requested) {
        // Refuses while another container is open or an item is on the cursor; nest menus pass no
        // body UUID.
        if (!viewing(player, requested) || player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) return;
        DrakeMenu.open(player, GlobalPos.of(player.level().dimension(), requested), null);
    }
    public static void open(ServerPlayer player, ChorusDrake body) {
        if (!viewing(player, body) || player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) return;
        DrakeMenu.open(player, GlobalPos.of(player.level().dimension(), body.blockPosition()), body.getUUID());
    }
    /**
     * Returns the first matching key in this precedence: recovery, disabled, platform, far, the
     * owner's own phase unless LOST, research, nest, relic, capacity, ready.
     */
    public static String status(ServerPlayer player, GlobalPos claimed) {
        Optional<DrakeConfig> cfgOpt = DrakeConfig.get(player.level().getServer());
        Optional<DrakeBirthState> stateOpt = available(player.level().getServer());
        if (cfgOpt.isEmpty() || stateOpt.isEmpty() || runtime(player.level().getServer()).failed) return "recovery";
        DrakeConfig cfg = cfgOpt.get(); if (!cfg.enabled()) return "disabled";
        if (DrakeProjection.authenticated(player.getUUID()) && !DrakeProjection.available()) return "platform";
        if (claimed.dimension() != player.level().dimension() || !viewing(player, claimed.pos())) return "far";
        DrakeBirth own = stateOpt.get().owner(player.getUUID());
        if (own != null && !own.phase().equals("LOST")) return own.phase().toLowerCase(Locale.ROOT);
        DraconicState.Entry interpretation = DraconicState.get(player.level().getServer()).entry(player.getUUID());
        // Research counts as complete only with exactly 7 observations, a non-negative
        // interpretation, and non-empty chorus and city values.
        if (interpretation.observations() != 7 || interpretation.interpretation() < 0
                || interpretation.chorus().isEmpty() || interpretation.city().isEmpty()) return "research";
        if (!nest(player.level(), claimed.pos(), player.getUUID())) return "nest";
        if (!ProfessionTransaction.take(player, ProfessionTransaction.inventory(player),
                BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("chorus_drake_relic")), 1)) return "relic";
        // && binds before ||, so the owner limit applies only to players without a record. With
        // maximumOwners 10 and 10 entries, a new player gets capacity, but a LOST owner faces only
        // the active limit.
        if (stateOpt.get().active() >= cfg.maximumActive() || own == null && stateOpt.get().entries().size() >= cfg.maximumOwners()) return "capacity";
        return "ready";
    }
    /** Starts or moves the owner's incubation inside the economy journal. */
    public static boolean confirm(DrakeMenu menu, boolean move) {
        ServerPlayer player = menu.owner(); GlobalPos anchor = menu.anchor();
        // The menu must be the player's current menu; the state change then runs inside
        // runDrakeContainer, which receives the lambda's result.
        if (!menu.stillValid(player) || player.containerMenu != menu) return false;
        MinecraftServer server = player.level().getServer();
        if (!EconomyJournal.ready()) return false;
        return EconomyJournal.runDrakeContainer(player, menu, () -> {
            DrakeBirthState state = available(server).orElse(null); if (state == null || !nest(player.level(), anchor.pos(), player.getUUID())) return false;
            DrakeBirth before = state.owner(player.getUUID());
            // A move only relocates an INCUBATING birth to a different valid nest and costs no
            // relic.
            if (move) return before != null && before.phase().equals("INCUBATING") && !before.nest().equals(anchor) && state.replace(before, before.move(anchor));
            // Re-checks every ready condition inside the journal run, since the world may have
            // changed since the menu opened.
            if (!status(player, anchor).equals("ready")) return false;
            Item relic = BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("chorus_drake_relic"));
            var slots = ProfessionTransaction.inventory(player);
            if (!ProfessionTransaction.take(player, slots, relic, 1)) return false;
            // The new birth gets a random body UUID, which tick later assigns to the spawned
            // entity, and the current overworld game time.
            DrakeBirth created = new DrakeBirth(player.getUUID(), UUID.randomUUID(), anchor, "INCUBATING", 0, 1, server.overworld().getGameTime(), 0);
            if (!state.begin(before, created, DrakeConfig.get(server).orElseThrow())) return false;
            // The 36 main and hotbar slots are copied back only after begin accepted the birth;
            // armor and offhand are not touched.
            for (int slot = 0; slot < 36; ++slot) player.getInventory().setItem(slot, slots.get(slot));
            player.getInventory().setChanged(); return true;
        });
    }
    public static boolean live(ServerLevel level, ChorusDrake body) {
        // Creative test bodies defer to CreativeMobContexts. Others need a LIVE record for their
        // UUID with the same epoch and an owner reference matching the recorded owner.
        if (CreativeMobContexts.test(body)) return CreativeMobContexts.validOwner(body);
        DrakeBirthState state = available(level.getServer()).orElse(null); if (state == null) return false;
        DrakeBirth own = state.body(body.getUUID());
        return own != null && own.phase().equals("LIVE") && own.epoch() == body.birthEpoch()
                && body.getOwnerReference() != null && own.owner().equals(body.getOwnerReference().getUUID());
    }
    /**
     * Normal bodies count as valid only after the first recovery pass, so bodies checked earlier
     * read as invalid.
     */
    public static boolean validBody(ServerLevel level, ChorusDrake body) { return CreativeMobContexts.test(body) ? live(level, body) : runtime(level.getServer()).recovered && live(level, body); }
    /** Drops the equipment of a body without a matching spawning birth, then discards it. */
    public static void invalidBody(ServerLevel level, ChorusDrake body) {
        if (CreativeMobContexts.test(body)) return;
        // Nothing is discarded while failed or before recovery, when the birth records may still
        // change.
        Runtime runtime = runtime(level.getServer()); if (runtime.failed || !runtime.recovered || !body.isAlive()) return;
        DrakeBirthState state = available(level.getServer()).orElse(null); if (state == null) return;
        DrakeBirth own = state.body(body.getUUID());
        // A SPAWNING record with a matching epoch is kept because tick is about to mark it live.
        if (own != null && own.phase().equals("SPAWNING") && own.epoch() == body.birthEpoch()) return;
        body.ejectPassengers(); body.setDeltaMovement(Vec3.ZERO);
        // If a drop fails to spawn, the method returns before clearing the slot or discarding, so
        // the item stays on the body.
        for (EquipmentSlot slot : EquipmentSlot.values()) { ItemStack item = body.getItemBySlot(slot); if (!item.isEmpty()) { if (body.spawnAtLocation(level, item.copy()) == null) return; body.setItemSlot(slot, ItemStack.EMPTY); } }
        body.discard();
    }
    /**
     * Queues a death only for a dead body whose record is LIVE with the same epoch. The file is
     * rewritten on each new entry, and a full queue of 256 latches failure instead of dropping the
     * entry.
     */
    public static void confirmedDeath(ServerLevel level, ChorusDrake body) {
        if (CreativeMobContexts.test(body)) return;
        MinecraftServer server = level.getServer(); Runtime runtime = runtime(server);
        DrakeBirthState state = available(server).orElse(null);
        if (state == null) return;
        DrakeBirth own = state.body(body.getUUID());
        if (own == null || !own.phase().equals("LIVE") || own.epoch() != body.birthEpoch() || body.isAlive()) return;
        Long earlier = runtime.deaths.get(body.getUUID());
        if (earlier != null) return; // Duplicate delivery is harmless.
        if (runtime.deaths.size() >= 256) { failure(server, new IOException("Death proof capacity")); return; }
        runtime.deaths.put(body.getUUID(), body.birthEpoch());
        try { saveDeaths(server); }
        catch (Exception invalid) { failure(server, invalid); }
    }
    public static void tick(MinecraftServer server) {
        Runtime runtime = runtime(server); if (!runtime.loaded) start(server);
        // Work runs at most every 20 game ticks: with lastWork 100, ticks 101 to 119 return and
        // tick 120 works.
        long now = server.overworld().getGameTime(); if (now - runtime.lastWork < 20) return; runtime.lastWork = now;
        if (runtime.failed || !EconomyJournal.ready()) return;
        DrakeConfig config = DrakeConfig.get(server).orElse(null); DrakeBirthState state = available(server).orElse(null);
        if (config == null || state == null) return;
        try {
            if (!runtime.recovered) {
                // On the first working pass after load, SPAWNING births are reset through retry
                // and persisted once before anything else runs.
                for (DrakeBirth entry : state.entries()) if (entry.phase().equals("SPAWNING")) state.replace(entry, entry.retry());
                persist(server, state); runtime.recovered = true;
            }
            if (!runtime.deaths.isEmpty()) {
                // Handles one death per pass, always the oldest queued.
                Map.Entry<UUID, Long> produced = runtime.deaths.entrySet().iterator().next(); DrakeBirth own = state.body(produced.getKey());
                // A death is stale when the record is gone, no longer LIVE, or has a new epoch;
                // stale deaths are only dropped from the queue.
                boolean stale = own == null || !own.phase().equals("LIVE") || own.epoch() != produced.getValue();
                boolean separationRecorded = stale;
                if (!stale) {
                    RefugeLedger.Pet separation = RefugeService.record(produced.getKey());
                    // With no refuge record, or a ready refuge reporting LOST or RELEASED, the
                    // birth becomes lost. A ready refuge reporting DEAD, RETURNING or ALIVE
                    // acknowledges the death without change; otherwise it stays queued for a later
                    // pass.
                    if (separation != null && (!RefugeService.ready() || !Set.of("LOST", "RELEASED").contains(separation.state))) {
                        if (RefugeService.ready() && Set.of("DEAD", "RETURNING", "ALIVE").contains(separation.state))
                            separationRecorded = true;
                    } else { state.replace(own, own.lost()); persist(server, state); separationRecorded = true; }
                }
                // The entry leaves the queue and file only after acknowledgment, so a failed save
                // is retried after clear and reload.
                if (separationRecorded) { runtime.deaths.remove(produced.getKey()); saveDeaths(server); }
            }
            // When disabled, recovery and death handling still run, but births do not advance.
            if (!config.enabled()) return;
            List<DrakeBirth> entries = state.entries().stream().filter(entry -> Set.of("INCUBATING", "SPAWNING").contains(entry.phase())).toList();
            if (entries.isEmpty()) return;
            // At most 8 births per pass. The cursor keeps rising across passes, so with 20 pending
            // the third pass visits 16 to 19 and then 0 to 3. The list is rebuilt each pass, so
            // indices shift as births change phase.
            for (int processed = 0; processed < Math.min(8, entries.size()); ++processed) {
                DrakeBirth entry = entries.get(Math.floorMod(runtime.cursor++, entries.size()));
                ServerLevel level = server.getLevel(entry.nest().dimension());
                // Births in unloaded, non-ticking or broken nests are skipped without progress.
                if (level == null || !level.hasChunkAt(entry.nest().pos()) || !level.shouldTickBlocksAt(entry.nest().pos()) || !nest(level, entry.nest().pos(), entry.owner())) continue;
                if (entry.phase().equals("INCUBATING")) {
                    // Each pass adds 20 ticks of progress, matching the pass spacing; with
                    // incubationTicks 1200, a birth needs 60 passes at a valid nest.
                    DrakeBirth next = entry.advance(20, config.incubationTicks());
                    state.replace(entry, next); entry = next;
                    if (entry.progress() < config.incubationTicks()) continue;
                    DrakeBirth spawning = entry.spawning(config.incubationTicks());
                    state.replace(entry, spawning); persist(server, state); entry = spawning; // Spawning state is persisted before the body is created.
                }
                // The body is created only while the owner is online in the nest's level.
                ServerPlayer owner = server.getPlayerList().getPlayer(entry.owner()); if (owner == null || owner.level() != level || !EconomyRealm.player(owner)) continue;
                Entity existing = level.getEntity(entry.body()); ChorusDrake body;
                if (existing != null) {
                    // An entity already holding the birth's UUID with the wrong type or epoch
                    // blocks the spawn; if it is a drake, it goes through invalidBody.
                    if (!(existing instanceof ChorusDrake value) || value.birthEpoch() != entry.epoch()) { if (existing instanceof ChorusDrake stray) invalidBody(level, stray); continue; }
                    body = value;
                } else {
                    // The new body takes the birth's UUID and epoch, stands on the block above the
                    // anchor facing the owner's yaw, and is retried next pass if blocked or
                    // rejected.
                    body = DrakeTypes.type().create(level, EntitySpawnReason.TRIGGERED); if (body == null) continue;
                    body.setUUID(entry.body()); body.initialize(owner, entry.epoch());
                    body.setPos(Vec3.atBottomCenterOf(entry.nest().pos().above())); body.setYRot(owner.getYRot());
                    if (!level.noCollision(body) || !level.addFreshEntity(body)) continue;
                }
                // Save refuge entities before recording the body as live.
                ((BondLevelAccess) level).forestRefugeEntities().saveAll();
                // Confirms that the level still resolves the UUID to this living body before it is
                // recorded as live.
                if (level.getEntity(body.getUUID()) != body || !body.isAlive()) continue;
                // Persists and notifies only when the transition to LIVE was applied.
                if (state.replace(entry, entry.live())) { persist(server, state); owner.sendSystemMessage(text("hatched")); }
            }
        } catch (Exception invalid) { failure(server, invalid); }
    }
    private DrakeService() { }
}
