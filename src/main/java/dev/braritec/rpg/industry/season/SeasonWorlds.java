/*
 * Keeps the season calendar (epoch, start time, world seed and two reset flags) in
 * seasons/calendar.nbt and rotates the seasonal dimensions once per LENGTH. beforeLevels runs
 * before levels load: it advances an expired calendar and finishes any wipe still pending. rotate
 * does the same while the server runs: it evacuates players, closes and deletes the old levels,
 * creates fresh ones with a new seed, then purges data tied to those dimensions. Every method
 * shares the static server and state, so load must run before anything reads them.
 */
package dev.braritec.rpg.industry.season;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.fortification.FortificationDamage;
import dev.braritec.rpg.industry.mixin.SeasonLevelAccess;
import dev.braritec.rpg.industry.mixin.SeasonServerAccess;
import dev.braritec.rpg.industry.naval.ShipService;
import dev.braritec.rpg.industry.rail.StationState;
import dev.braritec.rpg.wayplate.WayplateState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class SeasonWorlds {
    /**
     * Thirty days in milliseconds: 30 × 86,400,000.
     */
    public static final long LENGTH = 2_592_000_000L;
    private static MinecraftServer server;
    private static CompoundTag state;

    /**
     * These read the shared state and need load to have run first; deadline is the current
     * period's start plus LENGTH.
     */
    public static long epoch() { return state.getLongOr("epoch", 1); }
    public static long deadline() { return state.getLongOr("start", 0) + LENGTH; }
    public static boolean managed(Level level) { return level != null && SeasonMode.of(level.dimension()) != null; }

    public static long seed(MinecraftServer mcServer, ResourceKey<Level> key, long base) {
        SeasonMode mode = SeasonMode.of(key);
        // Dimensions that are not seasonal keep the seed they were given.
        if (mode == null) return base;
        // Reloads when the server instance changed or nothing is loaded yet, so seeds always come
        // from this server's calendar.
        if (server != mcServer || state == null) load(mcServer);
        // Each mode XORs the shared seed with its own constant, so Hardcore and UHC differ while
        // all three realms of one mode share a seed.
        return state.getLongOr("seed", 0) ^ (mode == SeasonMode.UHC ? 0x6A09E667F3BCC909L : 0xBB67AE8584CAA73BL);
    }

    private static Path file() { return server.getWorldPath(LevelResource.ROOT).resolve("seasons/calendar.nbt"); }

    private static void load(MinecraftServer mcServer) {
        server = mcServer;
        try {
            // NBT reads are capped at 1 MiB (1 << 20). A missing file gives an empty tag, which is
            // initialised just below.
            state = Files.exists(file()) ? NbtIo.readCompressed(file(), NbtAccounter.create(1L << 20)) : new CompoundTag();
            if (state.isEmpty()) {
                state.putLong("epoch", 1);
                state.putLong("start", System.currentTimeMillis());
                state.putLong("seed", new SecureRandom().nextLong());
                save();
            }
            // A start at or below zero, or an epoch below 1, counts as corrupt. Every IO failure
            // stops startup rather than creating new worlds over an unreadable calendar.
            if (state.getLongOr("start", 0) <= 0 || epoch() < 1) throw new IOException("Invalid season calendar");
        } catch (IOException e) {
            throw new IllegalStateException("Season calendar unreadable; refusing to regenerate worlds", e);
        }
    }

    private static void save() throws IOException {
        // The tag is serialised in memory and the bytes are handed to ArenaFiles.atomic in one
        // call.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(state, out);
        ArenaFiles.atomic(file(), out.toByteArray());
    }

    public static void beforeLevels(MinecraftServer mcServer) {
        load(mcServer);
        try {
            if (System.currentTimeMillis() >= deadline()) advance();
            // A resetting flag still set means the folders were not wiped yet. Wiping here, before
            // the levels load, completes the reset, and the flag is cleared only afterwards.
            if (state.getBooleanOr("resetting", false)) { wipeAll(); state.putBoolean("resetting", false); save(); }
        } catch (IOException e) {
            throw new IllegalStateException("Season reset interrupted; owned worlds remain closed", e);
        }
    }

    private static void advance() throws IOException {
        // Skips every whole period that has passed, with a minimum of one. For example, start 0
        // and now at 2.5 × LENGTH give periods = 2, so start becomes 2 × LENGTH, the epoch rises
        // by 2, and the deadline lands in the future.
        long periods = Math.max(1, (System.currentTimeMillis() - state.getLongOr("start", 0)) / LENGTH);
        state.putLong("start", state.getLongOr("start", 0) + periods * LENGTH);
        state.putLong("epoch", epoch() + periods);
        state.putLong("seed", new SecureRandom().nextLong());
        // Both flags are saved before any deletion, so an interrupted reset leaves them set for
        // the next attempt.
        state.putBoolean("resetting", true);
        state.putBoolean("data_reset", true);
        save();
    }

    /**
     * Acts only for the server that was loaded, and only once the deadline has passed.
     */
    public static void rotateIfDue(MinecraftServer mcServer) { if (server == mcServer && System.currentTimeMillis() >= deadline()) rotate(mcServer); }

    public static void rotate(MinecraftServer mcServer) {
        if (!mcServer.isSameThread()) throw new IllegalStateException("Season reset requires server thread");
        try {
            // Players are moved out first; if anyone is still in a season world, the rotation
            // aborts before the calendar changes.
            SeasonService.evacuate();
            var access = (SeasonServerAccess) mcServer;
            List<ServerLevel> old = new ArrayList<>();
            for (SeasonMode mode : SeasonMode.values())
                for (String realm : new String[]{"overworld", "nether", "end"}) {
                    ServerLevel level = mcServer.getLevel(mode.world(realm));
                    if (level != null) {
                        if (!level.players().isEmpty()) throw new IOException("Players still in retiring world");
                        old.add(level);
                    }
                }
            // The calendar advances only after every old level is confirmed empty, and before any
            // level closes.
            advance();
            for (ServerLevel level : old) {
                // Each old level is saved, closed and unregistered before wipeAll deletes its
                // folder.
                level.save(null, true, false);
                level.close();
                access.forestSeasonLevels().remove(level.dimension());
            }
            wipeAll();
            for (ServerLevel level : old) {
                // A fresh level reuses the dimension's level stem and the old level's spawners,
                // takes the new seed through seed(), and is registered under the same key.
                LevelStem stem = mcServer.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
                        .getOrThrow(ResourceKey.create(Registries.LEVEL_STEM, level.dimension().identifier())).value();
                var data = new DerivedLevelData(mcServer.getWorldData(), mcServer.getWorldData().overworldData());
                ServerLevel fresh = new ServerLevel(mcServer, access.forestSeasonExecutor(), access.forestSeasonStorage(), data, level.dimension(), stem,
                        false, seed(mcServer, level.dimension(), 0), ((SeasonLevelAccess) level).forestSeasonSpawners(), false);
                access.forestSeasonLevels().put(level.dimension(), fresh);
            }
            SeasonService.worldsChanged(mcServer);
            completeDataReset();
            // resetting is cleared only once the fresh levels exist and the world data has been
            // purged.
            state.putBoolean("resetting", false);
            save();
            SeasonService.expireProfiles();
        } catch (Exception e) {
            LoggerFactory.getLogger("ForestSeasons").error("Season rotation failed; stopping to finish recovery before worlds reopen", e);
            // Any failure halts the server instead of leaving half-rotated worlds open; the saved
            // flags let beforeLevels finish the wipe on restart.
            mcServer.halt(false);
        }
    }

    private static void wipeAll() throws IOException {
        Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path namespaceRoot = root.resolve("dimensions/braritec_rpg");
        for (SeasonMode mode : SeasonMode.values()) for (String realm : new String[]{"overworld", "nether", "end"}) {
            Path target = namespaceRoot.resolve(mode.world(realm).identifier().getPath()).normalize();
            // The resolved folder must sit directly inside dimensions/braritec_rpg and under the
            // world root.
            if (!target.getParent().equals(namespaceRoot) || !target.startsWith(root)) throw new IOException("Unsafe season path");
            // Every ancestor up to the root is checked without following links, and a symbolic
            // link or special file anywhere aborts the wipe.
            for (Path p = target; p != null && p.startsWith(root); p = p.getParent())
                if (Files.isSymbolicLink(p) || Files.exists(p, LinkOption.NOFOLLOW_LINKS)
                        && Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther())
                    throw new IOException("Linked season path");
            if (Files.exists(target))
                try (Stream<Path> paths = Files.walk(target)) {
                    List<Path> all = paths.toList();
                    // All entries are checked before anything is deleted, so a link found partway
                    // through leaves the tree untouched.
                    for (Path path : all) if (Files.isSymbolicLink(path) || Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()) throw new IOException("Linked season storage");
                    // Reverse order removes children before their parent directory.
                    for (Path path : all.stream().sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
                }
        }
    }

    private SeasonWorlds() {}

    public static void completeDataReset() throws IOException {
        // Runs only while advance's data_reset flag is set.
        if (!state.getBooleanOr("data_reset", false)) return;
        Set<String> dimensions = new HashSet<>();
        // Collects all six season dimension ids, such as braritec_rpg:season_hardcore_overworld,
        // and purges records in those dimensions from seasons, ships, wayplates, stations and
        // fortification damage.
        for (SeasonMode mode : SeasonMode.values()) for (String realm : new String[]{"overworld", "nether", "end"}) dimensions.add(mode.world(realm).identifier().toString());
        SeasonService.resetWorldData(server, Set.copyOf(dimensions));
        ShipService.removeDimensions(server, dimensions);
        WayplateState.get(server).removeDimensions(dimensions);
        StationState stations = StationState.get(server);
        // Stations are matched by the dimension of their desk.
        for (StationState.Station station : stations.all()) if (dimensions.contains(station.desk().dimension().identifier().toString())) stations.remove(station.desk());
        FortificationDamage.get(server.overworld()).removeDimensions(dimensions);
        // Saved data is flushed before the flag is cleared, so an interruption before that point
        // repeats the whole purge.
        server.getDataStorage().saveAndJoin();
        state.putBoolean("data_reset", false);
        save();
    }
}
