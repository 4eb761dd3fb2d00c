/*
 * Runs timed survival seasons for each player and mode. A lobby portal or command offers entry,
 * and confirming it escrows the player's lobby state in a journal. The player then plays in the
 * mode's worlds until leaving, dying, winning or an epoch change sends them home. Profiles are NBT
 * tags kept in PROFILES and mirrored to seasons/profiles: state changes are written atomically,
 * and periodic snapshots go through a batched writer. The static maps share state between
 * commands, events and the per-tick loop. start must run before tick, and every failure goes to
 * fail, which clears ready.
 */
package dev.braritec.rpg.industry.season;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.braritec.rpg.classarena.ArenaCooldownAccess;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.classarena.ArenaNativeState;
import dev.braritec.rpg.classarena.ArenaPlatform;
import dev.braritec.rpg.classarena.BatchFiles;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.LobbyEntryNotices;
import dev.braritec.rpg.classarena.SupporterAdmission;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.permissions.ContextNotices;
import dev.braritec.rpg.permissions.MechanicalRules;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Holds only static state, all of which start clears.
 */
public final class SeasonService {
    private static MinecraftServer server;
    private static ArenaPlatform platform;
    private static ArenaJournal journal;
    private static BatchFiles routine;
    /**
     * Profiles keyed as "<uuid>-<mode id>", the same stem as the file name that start checks and
     * path builds. Entries are created lazily by profile and never removed here.
     */
    private static final Map<String, CompoundTag> PROFILES = new HashMap<>();
    /**
     * Mode each player is playing now. active() means an entry here and no entry in MUTATING.
     */
    private static final Map<UUID, SeasonMode> ACTIVE = new HashMap<>();
    /**
     * Players in the middle of entry, return or resume. While a player is here, active() is false
     * and teleportAllowed lets any teleport through.
     */
    private static final Set<UUID> MUTATING = new HashSet<>();
    /**
     * Players flagged by victory. tick consumes the flag on its next pass and runs the winning
     * return.
     */
    private static final Set<UUID> WINS = new HashSet<>();
    /**
     * Server tick from which tick may resume or settle an escrowed player. join sets it three
     * ticks ahead and defeat one tick ahead.
     */
    private static final Map<UUID, Long> JOINS = new HashMap<>();
    /**
     * Earliest tick at which a lobby portal may trigger entry again for the player.
     */
    private static final Map<UUID, Long> PORTALS = new HashMap<>();
    /**
     * A pending confirmation: the mode, the epoch it was made in, a wall-clock expiry in
     * milliseconds, and the random token the click command must echo back.
     */
    private record EntryOffer(SeasonMode mode, long epoch, long expires, UUID token) {}
    private static final Map<UUID, EntryOffer> OFFERS = new HashMap<>();
    /**
     * Portal the player was last found standing in, so that standing still inside one portal
     * triggers entry only once.
     */
    private static final Map<UUID, SeasonMode> PORTAL_TOUCH = new HashMap<>();
    private static boolean stopping;
    /**
     * False until start has loaded and cleaned profiles. fail clears it, which closes entry,
     * portal handling and the once-a-second upkeep.
     */
    private static boolean ready;

    public static void configure(ArenaPlatform p) { platform = p; }
    /**
     * Refuses to run without a configured platform rather than silently skipping the reset.
     */
    public static void resetWorldData(MinecraftServer s, Set<String> dimensions) {
        if (platform == null) throw new IllegalStateException("Season platform missing");
        platform.resetSeasonWorldData(s, dimensions);
    }
    public static void worldsChanged(MinecraftServer s) { if (platform != null) platform.seasonalWorldsChanged(s); }

    /**
     * Resets all in-memory state, loads every .nbt profile, settles returns stranded without an
     * escrow, expires old epochs, and only then sets ready.
     */
    public static void start(MinecraftServer s) {
        // journal is nulled first, so tick stays idle if the journal cannot be opened below.
        server = s; stopping = false; ready = false; journal = null; routine = new BatchFiles();
        PROFILES.clear(); ACTIVE.clear(); MUTATING.clear(); WINS.clear(); JOINS.clear(); PORTALS.clear();
        OFFERS.clear(); PORTAL_TOUCH.clear();
        // Any exception in this block goes to fail(null, e), which leaves ready false, so seasons
        // stay closed for this run.
        try {
            journal = new ArenaJournal(s, "seasons");
            Path dir = s.getWorldPath(LevelResource.ROOT).resolve("seasons/profiles");
            Files.createDirectories(dir);
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                    // Each file is read with a 32 MiB accounting limit, so an oversized tag aborts
                    // the load instead of being read in full.
                    CompoundTag t = NbtIo.readCompressed(f, NbtAccounter.create(32L * 1024 * 1024));
                    // The key is rebuilt from the tag's own fields: a tag with player P and mode M
                    // must sit in a file named "P-M.nbt", or the whole load aborts.
                    String key = t.getStringOr("player", "") + "-" + t.getStringOr("mode", "");
                    // Throws on a malformed player id.
                    UUID.fromString(t.getStringOr("player", ""));
                    if (SeasonMode.find(t.getStringOr("mode", "")) == null
                            || !f.getFileName().toString().equals(key + ".nbt")) {
                        throw new IOException("Invalid season profile");
                    }
                    PROFILES.put(key, t);
                }
            }
            // A 'returning' profile with no journal entry has no escrow left to restore. Its
            // status is settled to the stored after-status ('paused' when absent), and the
            // checkpoint fields are removed and written.
            for (CompoundTag t : PROFILES.values()) {
                if (t.getStringOr("status", "").equals("returning")
                        && journal.get(UUID.fromString(t.getStringOr("player", ""))) == null) {
                    t.putString("status", t.getStringOr("after", "paused")); t.remove("after"); t.remove("return"); write(t);
                }
            }
            // Runs after profiles are loaded and before expireProfiles, which compares every
            // profile's epoch with SeasonWorlds.epoch().
            SeasonWorlds.completeDataReset();
            expireProfiles();
            ready = true;
            if (Boolean.getBoolean("braritec.official.lobby.enabled")) SeasonLobby.build(s);
        } catch (Exception e) { fail(null, e); }
    }

    private static String key(UUID p, SeasonMode m) { return p + "-" + m.id; }
    /**
     * Returns the cached profile, or creates a 'new' one stamped with the current epoch. A created
     * tag reaches disk only when a later step writes it.
     */
    private static CompoundTag profile(UUID p, SeasonMode m) {
        return PROFILES.computeIfAbsent(key(p, m), k -> {
            CompoundTag t = new CompoundTag(); t.putString("player", p.toString()); t.putString("mode", m.id);
            t.putLong("epoch", SeasonWorlds.epoch()); t.putString("status", "new"); return t;
        });
    }

    /**
     * Compresses in memory, rejects results over 16 MiB, and reads the result back under the 32
     * MiB read limit used in start, so saved files stay loadable.
     */
    private static byte[] encoded(CompoundTag t) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); NbtIo.writeCompressed(t, b);
        if (b.size() > 16 * 1024 * 1024) throw new IOException("Season profile too large");
        try { NbtIo.readCompressed(new ByteArrayInputStream(b.toByteArray()), NbtAccounter.create(32L * 1024 * 1024)); }
        catch (RuntimeException e) { throw new IOException("Season profile too large", e); }
        return b.toByteArray();
    }
    /**
     * Builds the file name from the tag's fields, matching the name start requires when loading.
     */
    private static Path path(CompoundTag t) {
        return server.getWorldPath(LevelResource.ROOT).resolve("seasons/profiles/"
                + t.getStringOr("player", "") + "-" + t.getStringOr("mode", "") + ".nbt");
    }
    /**
     * Calls routine.barrier() before the atomic replace. Transactional state changes go through
     * here, while periodic snapshots use routineWrite.
     */
    private static void write(CompoundTag t) throws IOException {
        if (routine != null) routine.barrier();
        ArenaFiles.atomic(path(t), encoded(t));
    }
    /**
     * Used only for the staggered snapshots in tick. tick flushes the writer every 20 ticks and
     * stop closes it.
     */
    private static void routineWrite(CompoundTag t) throws IOException { routine.stage(path(t), encoded(t)); }

    /**
     * True only when a profile exists, belongs to the current epoch, and SEASON_DEATH matches its
     * closed status with accepted passed as false. Profiles from earlier epochs never count.
     */
    public static boolean eliminated(ServerPlayer p, SeasonMode mode) {
        CompoundTag t = PROFILES.get(key(p.getUUID(), mode));
        return t != null && t.getLongOr("epoch", 0L) == SeasonWorlds.epoch()
                && MechanicalRules.SEASON_DEATH.matches(new MechanicalRules.Season(
                        SeasonCompletion.closed(t.getStringOr("status", "")), false));
    }
    /**
     * Escrowed means the journal holds an entry for the player, whether or not they are playing
     * right now.
     */
    public static boolean borrowed(ServerPlayer p) { return p != null && journal != null && journal.get(p.getUUID()) != null; }
    public static boolean active(ServerPlayer p) { return p != null && ACTIVE.containsKey(p.getUUID()) && !MUTATING.contains(p.getUUID()); }
    public static boolean mutating(ServerPlayer p) { return p != null && MUTATING.contains(p.getUUID()); }
    /**
     * Escrowed but neither playing nor mid-transition: the state tick waits on before resuming or
     * settling the player.
     */
    public static boolean pending(ServerPlayer p) { return borrowed(p) && !active(p) && !mutating(p); }
    /**
     * Both players must be active, in the same level, and in the same mode.
     */
    public static boolean pair(ServerPlayer a, ServerPlayer b) {
        return a != null && b != null && active(a) && active(b) && a.level() == b.level()
                && ACTIVE.get(a.getUUID()) == ACTIVE.get(b.getUUID());
    }
    /**
     * Lets the journal substitute what gets saved for a player. With no journal, the live tag is
     * returned unchanged.
     */
    public static CompoundTag saved(ServerPlayer p, CompoundTag live) {
        return journal == null ? live : journal.saveOverride(p, live);
    }

    /**
     * Full player save without the entity id, with problems discarded.
     */
    private static CompoundTag snapshot(ServerPlayer p) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
        p.saveWithoutId(out); return out.buildResult();
    }
    /**
     * Captures the snapshot plus attributes and item cooldowns. loadLive restores the extra two
     * after p.load.
     */
    private static void storeLive(ServerPlayer p, CompoundTag t) {
        t.put("live", snapshot(p)); t.put("attributes", ArenaNativeState.captureAttributes(p));
        t.put("cooldowns", ((ArenaCooldownAccess) p.getCooldowns()).forestArenaCapture());
    }
    public static int enter(ServerPlayer p, SeasonMode m) { return enter(p, m, null); }
    /**
     * Accepted once entry was confirmed or a live snapshot exists, so a resuming player is not
     * asked to confirm again.
     */
    private static boolean accepted(CompoundTag t) {
        return t.getBooleanOr("entry_confirmed", false) || !t.getCompoundOrEmpty("live").isEmpty();
    }
    /**
     * Does nothing while an unexpired offer for the same mode and epoch stands. Otherwise it
     * replaces any earlier offer with a new token; an offer made at now = 1,000 ms expires at
     * 61,000 ms. It returns 0 either way, since no entry happened yet.
     */
    private static int offer(ServerPlayer p, SeasonMode m) {
        EntryOffer previous = OFFERS.get(p.getUUID());
        long now = System.currentTimeMillis();
        if (previous != null && previous.mode() == m
                && previous.epoch() == SeasonWorlds.epoch() && previous.expires() > now) return 0;
        EntryOffer offer = new EntryOffer(m, SeasonWorlds.epoch(), now + 60_000, UUID.randomUUID());
        OFFERS.put(p.getUUID(), offer);
        p.sendSystemMessage(Component.literal(SeasonEntryText.confirmation(m, SeasonWorlds.deadline())));
        p.sendSystemMessage(Component.literal("[Entendido, entrar]").withStyle(s -> s.withColor(0x80DB80)
                .withClickEvent(new ClickEvent.RunCommand(
                        "/temporada confirmar " + offer.token())))
                .append(Component.literal("  [Ahora no]").withStyle(s -> s.withColor(0xD5B66C)
                        .withClickEvent(new ClickEvent.RunCommand("/temporada cancelar")))));
        return 0;
    }
    /**
     * Rejects a token that is absent, different, expired or from an older epoch. A valid offer is
     * removed before enter, so the same click cannot be replayed.
     */
    public static int confirm(ServerPlayer p, String token) {
        EntryOffer offer = OFFERS.get(p.getUUID());
        if (offer == null || !offer.token().toString().equals(token)
                || offer.expires() <= System.currentTimeMillis()
                || offer.epoch() != SeasonWorlds.epoch()) {
            return message(p, "Esta confirmación ya no es válida. Vuelve a entrar al portal o usa /temporada.");
        }
        OFFERS.remove(p.getUUID());
        return enter(p, offer.mode(), offer);
    }
    public static int cancelEntry(ServerPlayer p) {
        OFFERS.remove(p.getUUID());
        return message(p, "Entrada cancelada. Sigues en el lobby.");
    }

    /**
     * Runs the entry checks, replaces a profile from an older epoch, asks for confirmation on
     * first entry, then escrows the player. It either sets up a fresh run or resumes the saved
     * one.
     */
    private static int enter(ServerPlayer p, SeasonMode m, EntryOffer consent) {
        // When ENTRY matches, entry is refused with its message. The record carries: ready and
        // before the deadline, in the lobby, not locked and not escrowed, authorized by the
        // platform, alive, and capturable by the journal.
        if (MechanicalRules.ENTRY.matches(new MechanicalRules.Entry(
                ready && System.currentTimeMillis() < SeasonWorlds.deadline(),
                ClassArena.lobby(p), !ClassArena.activityLocked(p) && !borrowed(p),
                platform != null && platform.authorized(p), p.isAlive(), ArenaJournal.canCapture(p)))) {
            return message(p, MechanicalRules.ENTRY.message());
        }
        CompoundTag t = profile(p.getUUID(), m);
        // A profile from an older epoch is replaced by a fresh 'new' tag. This drops its live
        // snapshot, escrow id and confirmation.
        if (t.getLongOr("epoch", 0L) != SeasonWorlds.epoch()) {
            t = new CompoundTag(); t.putString("player", p.getStringUUID()); t.putString("mode", m.id);
            t.putLong("epoch", SeasonWorlds.epoch()); t.putString("status", "new");
            PROFILES.put(key(p.getUUID(), m), t);
        }
        // A closed status blocks re-entry for this epoch. 'won' gets the completion text; other
        // closed states get the SEASON_DEATH message.
        if (MechanicalRules.SEASON_DEATH.matches(new MechanicalRules.Season(
                SeasonCompletion.closed(t.getStringOr("status", "")), accepted(t)))) {
            return message(p, t.getStringOr("status", "").equals("won")
                    ? "Temporada completada; acceso cerrado hasta " + deadlineText()
                    : MechanicalRules.SEASON_DEATH.message(deadlineText()));
        }
        // Without a consent offer, a first entry only sends the prompt. Portal entries and direct
        // /temporada <mode> commands both arrive here with null consent.
        if (MechanicalRules.FIRST_ENTRY.matches(new MechanicalRules.Season(false, accepted(t))) && consent == null) {
            return offer(p, m);
        }
        // Drops any leftover offer, so an old confirm click cannot start a second entry.
        OFFERS.remove(p.getUUID());

        // Escrow, profile, gameplay state and teleport form one transaction;
        // any fault restores the escrowed state from the journal.
        try {
            // The confirmation is written before the escrow capture, so it survives even if the
            // rest of the transaction rolls back.
            if (!accepted(t)) { t.putBoolean("entry_confirmed", true); write(t); }
            ClassArena.leaveQueue(p); platform.leaveOtherQueue(p);
            // Escrow is captured under a fresh random match id. Storing that id in the profile
            // lets outstanding find this profile later.
            ArenaJournal.Entry e = journal.capture(p, UUID.randomUUID());
            t.putString("escrow", e.match().toString());
            // From here until finally, active() is false and teleportAllowed accepts the entry
            // teleport.
            MUTATING.add(p.getUUID());
            // No live snapshot means a first run in this epoch; otherwise the stored run is
            // resumed through loadLive.
            boolean fresh = t.getCompoundOrEmpty("live").isEmpty();
            if (fresh) {
                // A fresh run starts with nothing carried in: inventory, ender chest, equipment,
                // pending rewards, cooldowns and experience are emptied, since the lobby state is
                // held by the journal.
                p.removeAllEffects(); p.getInventory().clearContent(); p.getEnderChestInventory().clearContent();
                for (EquipmentSlot slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
                ((SeasonRewards) p).forestSeasonRewards(new CompoundTag());
                ArenaNativeState.normalize(p); platform.prepareIsland(p); platform.resetTransientCombat(p);
                ((ArenaCooldownAccess) p.getCooldowns()).forestArenaRestore(new CompoundTag());
                p.totalExperience = 0; p.experienceLevel = 0; p.experienceProgress = 0; p.setAbsorptionAmount(0);
                p.setHealth(p.getMaxHealth()); p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(5);
                // requireNonNull turns a missing mode world into an exception, which rolls the
                // whole entry back.
                ServerLevel l = Objects.requireNonNull(server.getLevel(m.world("overworld")));
                var q = spawn(l, p.getUUID());
                // Spawns at the block centre of the chosen cell. A refused teleport also aborts
                // and restores the escrow.
                if (!p.teleportTo(l, q.getX() + .5, q.getY(), q.getZ() + .5, Set.of(), 0, 0, false)) {
                    throw new IOException("Season entry teleport failed");
                }
            } else loadLive(p, t);
            p.setGameMode(GameType.SURVIVAL); p.setPermanentlyInvulnerable(false); p.clearFire();
            p.resetFallDistance(); p.setDeltaMovement(Vec3.ZERO); SurvivalCombat.clear(p);
            // Status, the ACTIVE entry and the first live snapshot are set together, then written
            // atomically.
            t.putString("status", "playing"); ACTIVE.put(p.getUUID(), m); storeLive(p, t); write(t);
            p.inventoryMenu.broadcastFullState(); p.onUpdateAbilities();
            message(p, m.label + " · PvP activo · una vida hasta " + deadlineText() + ". "
                    + (m == SeasonMode.UHC ? "Sin regeneración natural. " : "")
                    + "/temporada salir guarda tu partida sin sacar objetos; el portal de salida del End entrega tu inventario.");
            return 1;
        } catch (Exception e) {
            // Rollback: clear the active mode, restore the escrowed state, and attach any restore
            // failure to the original exception before fail disconnects the player.
            ACTIVE.remove(p.getUUID());
            try { journal.restore(p, platform); } catch (Exception recovery) { e.addSuppressed(recovery); }
            fail(p, e); return 0;
        } finally { MUTATING.remove(p.getUUID()); }
    }
    /**
     * Scans up to 128 candidate cells on a grid offset by the UUID hash. The first cell with
     * solid, dry ground and two air blocks above is returned.
     */
    private static BlockPos spawn(ServerLevel l, UUID id) {
        // If floorMod(hash, 16) is 3, base is 3*24-180 = -108. x then runs from -108 to 12 in
        // steps of 8, and z from -128 to -16 in steps of 16.
        int base = Math.floorMod(id.hashCode(), 16) * 24 - 180;
        for (int i = 0; i < 128; i++) {
            int x = base + (i % 16) * 8, z = -128 + (i / 16) * 16;
            int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos q = new BlockPos(x, y, z);
            if (l.getBlockState(q.below()).isSolid() && l.getFluidState(q.below()).isEmpty()
                    && l.getBlockState(q).isAir() && l.getBlockState(q.above()).isAir()) return q;
        }
        // Deterministic fallback when no free cell was found: build a stone platform.
        int y = Math.max(70, l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base, 0));
        // The fallback stands at x=base, z=0, at the column height but never below y 70. A 5x5
        // stone floor is placed one block under it.
        BlockPos q = new BlockPos(base, y, 0);
        for (BlockPos b : BlockPos.betweenClosed(q.offset(-2, -1, -2), q.offset(2, -1, 2)))
            l.setBlock(b, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        return q;
    }
    /**
     * Resume path: checks that the saved dimension belongs to the profile's mode, moves the player
     * into that level, loads the snapshot, then teleports to the position and rotation the load
     * produced.
     */
    private static void loadLive(ServerPlayer p, CompoundTag t) throws IOException {
        CompoundTag live = t.getCompoundOrEmpty("live");
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(live.getStringOr("Dimension", "")));
        // A snapshot whose dimension does not map to the profile's mode aborts the resume with an
        // IOException.
        if (SeasonMode.of(key) != SeasonMode.find(t.getStringOr("mode", ""))) throw new IOException("Invalid seasonal destination");
        ServerLevel l = Objects.requireNonNull(server.getLevel(key));
        // When the player is in another level, they are first moved to 0,100,0 in the target
        // level, so load runs with the player already there.
        if (p.level() != l && !p.teleportTo(l, 0, 100, 0, Set.of(), 0, 0, false)) throw new IOException("Resume transition failed");
        p.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), live));
        if (!p.teleportTo(l, p.getX(), p.getY(), p.getZ(), Set.of(), p.getYRot(), p.getXRot(), false)) {
            throw new IOException("Resume position failed");
        }
        // Attributes, cooldowns and the platform hook are applied after load, mirroring what
        // storeLive captured.
        ArenaNativeState.restoreAttributes(p, t.getCompoundOrEmpty("attributes"));
        ((ArenaCooldownAccess) p.getCooldowns()).forestArenaRestore(t.getCompoundOrEmpty("cooldowns"));
        platform.afterRestore(p);
    }

    /**
     * Refused while MOVEMENT matches on combat, being downed or a running hurt timer. Otherwise it
     * saves the run and sends the player home as 'paused' with pause cargo.
     */
    public static int leave(ServerPlayer p) {
        if (!active(p)) return message(p, "No estás jugando una temporada.");
        if (MechanicalRules.MOVEMENT.matches(new MechanicalRules.Movement(
                SurvivalCombat.active(p), WoundedService.down(p), p.hurtTime > 0))) {
            return message(p, MechanicalRules.MOVEMENT.message());
        }
        try { CompoundTag t = profile(p.getUUID(), ACTIVE.get(p.getUUID())); storeLive(p, t); returnHome(p, t, "paused", false); return 1; }
        catch (Exception e) { fail(p, e); return 0; }
    }

    /**
     * Returns true when the death is handled here. For a non-active player it returns whether they
     * are pending, and it returns true even after a failure.
     */
    public static boolean defeat(ServerPlayer p) {
        if (!active(p)) return pending(p);
        try {
            CompoundTag t = profile(p.getUUID(), ACTIVE.get(p.getUUID()));
            // The death is written first: dropping the live snapshot means the run cannot be
            // resumed.
            t.putString("status", "dead"); t.remove("live"); write(t);
            // The inventory drops into the world and the ender chest is wiped. The player is then
            // held at 1 health and made invulnerable.
            WoundedService.died(p); WINS.remove(p.getUUID()); p.closeContainer(); p.getInventory().dropAll();
            p.getEnderChestInventory().clearContent(); p.setHealth(1); p.setPermanentlyInvulnerable(true);
            // With the player still escrowed but no longer active, JOINS one tick ahead lets tick
            // send them home with 'dead' as the after-status.
            ACTIVE.remove(p.getUUID()); JOINS.put(p.getUUID(), server.getTickCount() + 1L);
            message(p, MechanicalRules.SEASON_DEATH.consequence() + " "
                    + MechanicalRules.SEASON_DEATH.message(deadlineText()));
            return true;
        } catch (Exception e) { fail(p, e); return true; }
    }
    /**
     * Only flags the win. tick consumes the flag, rechecks the same conditions, and then runs the
     * victory return.
     */
    public static void victory(ServerPlayer p) {
        if (active(p) && !WoundedService.down(p) && p.isAlive()) WINS.add(p.getUUID());
    }

    /**
     * Copies every non-empty slot of the inventory container, so the cargo rules work on copies.
     */
    private static List<ItemStack> inventory(ServerPlayer p) {
        ArrayList<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty()) out.add(s.copy());
        }
        return out;
    }

    /**
     * Reads the pending reward list stored through SeasonRewards. An absent result yields an empty
     * list.
     */
    private static List<ItemStack> pendingLoot(ServerPlayer p) {
        return ((SeasonRewards) p).forestSeasonRewards().read("items", ItemStack.CODEC.listOf(),
                RegistryOps.create(NbtOps.INSTANCE, p.registryAccess())).orElseGet(ArrayList::new);
    }
    /**
     * Sums the counts in a long and clamps to Integer.MAX_VALUE; three stacks of 64 give 192.
     */
    public static int pendingItemCount(ServerPlayer p) {
        long count = 0;
        for (ItemStack stack : pendingLoot(p)) count += stack.getCount();
        return (int) Math.min(Integer.MAX_VALUE, count);
    }
    /**
     * Replaces the whole stored list, so callers pass the complete remaining rewards.
     */
    private static void pendingLoot(ServerPlayer p, List<ItemStack> loot) {
        CompoundTag tag = new CompoundTag();
        tag.store("items", ItemStack.CODEC.listOf(),
                RegistryOps.create(NbtOps.INSTANCE, p.registryAccess()), loot);
        ((SeasonRewards) p).forestSeasonRewards(tag);
    }
    /**
     * Adds copies to the inventory and keeps whatever does not fit as pending. More than 4096
     * leftover stacks throws before the list is stored.
     */
    private static void award(ServerPlayer p, List<ItemStack> loot) {
        ArrayList<ItemStack> remaining = new ArrayList<>();
        for (ItemStack original : loot) {
            ItemStack stack = original.copy(); p.getInventory().add(stack);
            if (!stack.isEmpty()) remaining.add(stack);
        }
        // Cap the number of stacks kept as pending rewards.
        if (remaining.size() > 4096) throw new IllegalStateException("Reward storage is full");
        pendingLoot(p, remaining);
    }

    /**
     * Ends a run. It computes cargo from the current inventory, loads the original lobby state,
     * awards loot on victory, and writes a 'returning' checkpoint. finishReturn then restores the
     * escrow and settles the status to after.
     */
    private static void returnHome(ServerPlayer p, CompoundTag t, String after, boolean win) throws IOException {
        // Cargo is taken before anything is cleared or loaded. The outcome passed selects the
        // SeasonReturnRules behaviour.
        List<ItemStack> loot = SeasonReturnRules.cargo(inventory(p), win
                ? SeasonReturnRules.Outcome.VICTORY : SeasonReturnRules.Outcome.PAUSE);
        // On victory the live snapshot is re-stored with empty inventory and equipment, so the
        // stored run no longer holds the items being taken home.
        if (win) {
            p.getInventory().clearContent(); for (EquipmentSlot slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
            storeLive(p, t);
        }
        MUTATING.add(p.getUUID());
        try {
            WoundedService.died(p);
            SurvivalCombat.clear(p); p.closeContainer(); p.stopUsingItem();
            // Copy of the escrowed lobby state, loaded into the player once they are in the lobby
            // level.
            CompoundTag original = journal.get(p.getUUID()).original().copy();
            ServerLevel lobby = server.getLevel(SeasonLobby.LEVEL);
            if (lobby == null) throw new IOException("Lobby missing");
            // Only teleports when the player is outside the lobby level. The fixed lobby point is
            // .5, 65, -18.5.
            if (p.level() != lobby && !p.teleportTo(lobby, .5, 65, -18.5, Set.of(), 0, 0, false)) {
                throw new IOException("Lobby return refused");
            }
            p.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), original));
            ACTIVE.remove(p.getUUID());
            // On victory, pending loot and the returned cargo are awarded together.
            if (win) {
                ArrayList<ItemStack> all = new ArrayList<>(pendingLoot(p));
                all.addAll(loot);
                award(p, all);
            }
            // On victory the return target is the post-award snapshot, so the later rebase keeps
            // the awarded items. Otherwise it is the unchanged original.
            CompoundTag target = win ? snapshot(p) : original;
            // The 'returning' checkpoint with after and return is written before the restore. An
            // interruption in between can then be finished by start or tick.
            t.putString("status", "returning"); t.putString("after", after); t.put("return", target); write(t);
            finishReturn(p, t);
            if (win) message(p, "¡Expedición completada! Tu inventario se entrega en el lobby. "
                    + "/temporada cobrar recoge lo que no quepa. No puedes volver a este modo hasta el próximo reinicio.");
        } finally { MUTATING.remove(p.getUUID()); }
    }
    /**
     * Restores the escrow, rebased onto the recorded return state when one exists. It then settles
     * the status from after, falling back to the current status and then 'paused', and removes the
     * checkpoint fields.
     */
    private static void finishReturn(ServerPlayer p, CompoundTag t) throws IOException {
        MUTATING.add(p.getUUID());
        try {
            if (journal.get(p.getUUID()) != null) {
                // Rebase the escrow onto the recorded return state before restoring.
                if (!t.getCompoundOrEmpty("return").isEmpty()) {
                    journal.rebase(p.getUUID(), t.getCompoundOrEmpty("return"));
                }
                journal.restore(p, platform);
            }
            t.putString("status", t.getStringOr("after", t.getStringOr("status", "paused"))); t.remove("after"); t.remove("return");
            write(t);
            // A player returned onto a portal must step off it before it triggers again.
            for (SeasonMode mode : SeasonMode.values()) if (SeasonLobby.inside(p, mode)) PORTAL_TOUCH.put(p.getUUID(), mode);
        } finally { MUTATING.remove(p.getUUID()); }
    }
    /**
     * Delivers pending rewards in the lobby as its own escrowed transaction. It uses the HARDCORE
     * profile to carry the escrow and follows the same checkpoint pattern as returnHome.
     */
    public static int collect(ServerPlayer p) {
        if (!ClassArena.lobby(p) || ClassArena.activityLocked(p)
                || borrowed(p) || !ArenaJournal.canCapture(p)) return 0;
        List<ItemStack> loot = pendingLoot(p);
        if (loot.isEmpty()) { ContextNotices.brief(p, "No tienes botín pendiente"); return 0; }
        try {
            ArenaJournal.Entry e = journal.capture(p, UUID.randomUUID());
            // The HARDCORE profile's previous status is kept in after, and finishReturn puts it
            // back.
            CompoundTag source = profile(p.getUUID(), SeasonMode.HARDCORE);
            source.putString("escrow", e.match().toString());
            String after = source.getStringOr("status", "new");
            award(p, loot);
            source.putString("status", "returning"); source.putString("after", after);
            // The snapshot taken after awarding becomes the rebase target, so restoring the escrow
            // keeps the collected items.
            source.put("return", snapshot(p)); write(source); finishReturn(p, source);
            p.inventoryMenu.broadcastFullState();
            // Items that still did not fit remain pending and are reported by count.
            int left = pendingItemCount(p);
            ContextNotices.brief(p, left == 0 ? "Botín recogido" : ContextNotices.lootText(left));
            return 1;
        } catch (Exception error) { fail(p, error); return 0; }
    }

    /**
     * Delays resume or settling by three ticks after joining.
     */
    public static void join(ServerPlayer p) { JOINS.put(p.getUUID(), p.level().getServer().getTickCount() + 3L); }
    /**
     * Saves an active run atomically and drops it from ACTIVE. The escrow stays in the journal, so
     * tick resumes the run after the next join.
     */
    public static void disconnect(ServerPlayer p) {
        OFFERS.remove(p.getUUID()); PORTAL_TOUCH.remove(p.getUUID());
        if (!borrowed(p)) return;
        try {
            if (active(p)) { CompoundTag t = profile(p.getUUID(), ACTIVE.get(p.getUUID())); storeLive(p, t); write(t); ACTIVE.remove(p.getUUID()); }
        } catch (Exception e) { fail(p, e); }
        finally { JOINS.remove(p.getUUID()); WINS.remove(p.getUUID()); }
    }
    /**
     * Finds the profile whose escrow field equals the journal entry's match id. Returns null when
     * there is no entry or no profile claims it.
     */
    private static CompoundTag outstanding(UUID id) {
        ArenaJournal.Entry e = journal.get(id);
        if (e == null) return null;
        for (SeasonMode mode : SeasonMode.values()) {
            CompoundTag t = PROFILES.get(key(id, mode));
            if (t != null && t.getStringOr("escrow", "").equals(e.match().toString())) return t;
        }
        return null;
    }

    /**
     * Drives the batch writer, resumes or settles escrowed players, runs queued wins, staggers
     * snapshots and handles portal entry. A batch-writer error stops the whole tick.
     */
    public static void tick(MinecraftServer s) {
        if (server != s || journal == null) return;
        try { routine.check(); if (s.getTickCount() % 20 == 0) routine.flush(); }
        catch (IOException e) { fail(null, e); return; }
        for (ServerPlayer p : List.copyOf(s.getPlayerList().getPlayers())) {
            // Only escrowed, non-active players whose JOINS tick has passed, who are authorized
            // and who are not waiting for admission.
            if (borrowed(p) && !active(p) && s.getTickCount() >= JOINS.getOrDefault(p.getUUID(), 0L)
                    && platform.authorized(p) && !SupporterAdmission.waiting(p)) {
                try {
                    CompoundTag t = outstanding(p.getUUID());
                    // No profile claims the escrow, so the journal state is restored directly.
                    if (t == null) { MUTATING.add(p.getUUID()); journal.restore(p, platform); }
                    else if (t.getStringOr("status", "").equals("returning")) finishReturn(p, t);
                    else if (t.getLongOr("epoch", 0L) == SeasonWorlds.epoch() && t.getStringOr("status", "").equals("playing")) {
                        // A current-epoch 'playing' profile resumes in place. Any other profile
                        // goes home with its own status as the after-status, or 'expired' when it
                        // has none.
                        MUTATING.add(p.getUUID()); loadLive(p, t); ACTIVE.put(p.getUUID(), SeasonMode.find(t.getStringOr("mode", ""))); p.onUpdateAbilities(); p.inventoryMenu.broadcastFullState();
                    } else returnHome(p, t, t.getStringOr("status", "expired"), false);
                } catch (Exception e) { fail(p, e); }
                finally { MUTATING.remove(p.getUUID()); JOINS.remove(p.getUUID()); }
            }
            // The flag is removed even when the checks fail, so a stale win never fires later.
            if (WINS.remove(p.getUUID()) && active(p) && p.isAlive() && !WoundedService.down(p)) {
                try { returnHome(p, profile(p.getUUID(), ACTIVE.get(p.getUUID())), "won", true); }
                catch (Exception e) { fail(p, e); }
            }
            // Each active player saves every 100 ticks at a phase set by their UUID hash. A hash
            // of 250 saves at ticks 50, 150, 250 and so on, spreading writes out.
            if (active(p) && Math.floorMod(s.getTickCount(), 100) == Math.floorMod(p.getUUID().hashCode(), 100)) {
                try { CompoundTag t = profile(p.getUUID(), ACTIVE.get(p.getUUID())); storeLive(p, t); routineWrite(t); }
                catch (Exception e) { fail(p, e); }
            }
            // Portal entry only applies to lobby players who are not escrowed.
            if (ready && ClassArena.lobby(p) && !borrowed(p)) {
                SeasonMode touching = null;
                for (SeasonMode mode : SeasonMode.values()) {
                    if (SeasonLobby.inside(p, mode)) { touching = mode; break; }
                }
                // Standing in no portal clears the touch, so the next step into a portal can
                // trigger entry.
                if (touching == null) PORTAL_TOUCH.remove(p.getUUID());
                else if (PORTAL_TOUCH.get(p.getUUID()) != touching
                        && s.getTickCount() >= PORTALS.getOrDefault(p.getUUID(), 0L)) {
                    // Record the touch and an 80-tick portal cooldown before entering.
                    PORTAL_TOUCH.put(p.getUUID(), touching); PORTALS.put(p.getUUID(), s.getTickCount() + 80L);
                    enter(p, touching);
                }
            }
        }
        // Every 20 ticks: lobby particles, the epoch rotation check and the purge of expired
        // offers.
        if (ready && s.getTickCount() % 20 == 0) {
            SeasonLobby.particles(s); SeasonWorlds.rotateIfDue(s);
            OFFERS.entrySet().removeIf(offer -> offer.getValue().expires() <= System.currentTimeMillis());
            if (Boolean.getBoolean("braritec.official.lobby.enabled")) {
                LobbyEntryNotices.refresh(s.getLevel(SeasonLobby.LEVEL), SeasonWorlds.deadline(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Sends every active player home as 'expired' with the live snapshot dropped. It then throws
     * if any season world still has a player, so callers continue only with empty season worlds.
     */
    public static void evacuate() throws IOException {
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) if (active(p)) {
            CompoundTag t = profile(p.getUUID(), ACTIVE.get(p.getUUID())); t.remove("live"); returnHome(p, t, "expired", false);
        }
        for (SeasonMode m : SeasonMode.values()) for (String id : List.of("overworld", "nether", "end")) {
            ServerLevel l = server.getLevel(m.world(id));
            if (l != null && !l.players().isEmpty()) throw new IOException("Unmanaged seasonal occupant prevents reset");
        }
    }
    /**
     * Profiles from older epochs lose their run data and become 'expired'. A 'returning' profile
     * keeps its status so its return can still be settled.
     */
    public static void expireProfiles() throws IOException {
        for (CompoundTag t : PROFILES.values()) if (t.getLongOr("epoch", 0L) != SeasonWorlds.epoch()) {
            t.remove("live"); t.remove("attributes"); t.remove("cooldowns");
            if (!t.getStringOr("status", "").equals("returning")) t.putString("status", "expired");
            write(t);
        }
    }
    public static void stop(MinecraftServer s) {
        stopping = true;
        // Save every online player's season state before closing the batch writer.
        for (ServerPlayer p : List.copyOf(s.getPlayerList().getPlayers())) disconnect(p);
        // The writer is closed after the disconnect saves above. A close failure goes to fail.
        try { if (routine != null) routine.close(); } catch (IOException e) { fail(null, e); }
    }

    /**
     * Any teleport is allowed mid-transition. An escrowed player may only go to their active
     * mode's worlds, and anyone else only to non-season levels.
     */
    public static boolean teleportAllowed(ServerPlayer p, ServerLevel destination) {
        if (mutating(p)) return true;
        SeasonMode target = SeasonMode.of(destination.dimension());
        if (borrowed(p)) return active(p) && target == ACTIVE.get(p.getUUID());
        return target == null;
    }
    /**
     * Compares after stripping whitespace and one leading slash: '/temporada salir' passes, while
     * '/temporada cobrar' does not.
     */
    public static boolean commandAllowed(String input) {
        String c = input.strip().replaceFirst("^/", "");
        return c.equals("temporada") || c.equals("temporada salir") || c.equals("lobby")
                || c.startsWith("msg ") || c.startsWith("tell ") || c.startsWith("w ");
    }
    private static String deadlineText() { return SeasonEntryText.date(SeasonWorlds.deadline()); }
    /**
     * Shows pending loot with a collect button, the season summary and each mode's state. Calling
     * profile here creates in-memory 'new' profiles for modes never entered.
     */
    public static int menu(ServerPlayer p) {
        int pending = pendingItemCount(p);
        if (pending > 0) p.sendSystemMessage(Component.literal(ContextNotices.lootText(pending) + " [Recoger]")
                .withStyle(s -> s.withColor(0xEAB85A)
                        .withClickEvent(new ClickEvent.RunCommand("/temporada cobrar"))));
        message(p, "Temporadas de 30 días · reinicio completo: " + deadlineText()
            + ". Hardcore: regeneración normal. UHC: solo curación por objetos/rescate. PvP y 50 % más intentos de aparición hostil, respetando los límites naturales.");
        for (SeasonMode mode : SeasonMode.values()) {
            CompoundTag t = profile(p.getUUID(), mode);
            message(p, mode.label + ": " + (t.getLongOr("epoch", 0L) == SeasonWorlds.epoch()
                    && SeasonCompletion.closed(t.getStringOr("status", ""))
                    ? t.getStringOr("status", "").equals("won") ? "completado hasta el reinicio" : "eliminado hasta el reinicio"
                    : "disponible") + ". Portal del lobby o /temporada " + mode.id);
        }
        return 1;
    }
    /**
     * Registers /temporada with its subcommands and one literal per mode id. Every path requires a
     * player source.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("temporada")
                .executes(c -> menu(c.getSource().getPlayerOrException()))
                .then(Commands.literal("salir").executes(c -> leave(c.getSource().getPlayerOrException())))
                .then(Commands.literal("cobrar").executes(c -> collect(c.getSource().getPlayerOrException())))
                .then(Commands.literal("confirmar").then(Commands.argument("clave", StringArgumentType.word())
                        .executes(c -> confirm(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "clave")))))
                .then(Commands.literal("cancelar").executes(c -> cancelEntry(c.getSource().getPlayerOrException())));
        for (SeasonMode mode : SeasonMode.values())
            root.then(Commands.literal(mode.id).executes(c -> enter(c.getSource().getPlayerOrException(), mode)));
        d.register(root);
    }
    /**
     * Always returns 0, so command paths that only report a message give a zero result.
     */
    private static int message(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal(text)); return 0; }
    /**
     * Clears ready, which closes entry and portal handling until the next start. It then logs the
     * error and disconnects the player when there is one.
     */
    private static void fail(ServerPlayer p, Exception e) {
        ready = false;
        LoggerFactory.getLogger("ForestSeasons").error("Season transaction stopped; escrow retained", e);
        if (p != null) p.connection.disconnect(Component.literal("Tu personaje está protegido. Error al guardar temporada; avisa a administración."));
    }
    private SeasonService() {}
}
