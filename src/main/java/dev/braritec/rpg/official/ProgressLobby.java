/*
 * Builds a fixed annex of blocks in the lobby dimension once per world, guarded by a small JSON
 * record that moves from PREPARED to COMPLETE. prepare reads that record, checks that the target
 * volume is empty (or already matches the plan when resuming), writes the PREPARED intent, places
 * the cached plan block by block and flushes every touched chunk. Only after that flush succeeds,
 * and the record bytes are unchanged, does it write COMPLETE on the server thread. A per-server
 * status string records the outcome, and use and hint act only when it reads "complete" and the
 * pedestal block still matches the plan.
 */
package dev.braritec.rpg.official;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.electric.ElectricCatalog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

import org.slf4j.LoggerFactory;

public final class ProgressLobby {
    private static final String DIMENSION = "braritec_rpg:official_lobby";
    private static final int FLAGS = 50;
    public static final BlockPos WORKSHOP = new BlockPos(51, 65, -12);
    public static final BlockPos LIBRARY = new BlockPos(71, 65, -12);
    public static final BlockPos STATION = new BlockPos(51, 65, 16);
    public static final BlockPos HELP = new BlockPos(71, 65, 16);
    public static final BlockPos PRACTICE = new BlockPos(61, 65, 35);
    /**
     * Weak keys let a discarded server instance drop its entry; stop also removes it. Values
     * written here are "complete", "recovery", "space_changed" and "preparing", and a missing
     * entry reads as "unknown" through status.
     */
    private static final Map<MinecraftServer, String> STATUS = new WeakHashMap<>();
    /**
     * Built lazily by plan and then shared read-only by prepare, use and hint.
     */
    private static Map<BlockPos, BlockState> MODEL;

    /**
     * The record lives under the world root, and prepare refuses to go on if this file or its
     * parent directory is a symbolic link.
     */
    private static Path path(MinecraftServer s) { return s.getWorldPath(LevelResource.ROOT).resolve("forest-lobby/progress-layout.json"); }

    private static void cell(Map<BlockPos, BlockState> out, int x, int y, int z, Block block) {
        out.put(new BlockPos(x, y, z), block.defaultBlockState());
    }

    /**
     * Throws when the block is not registered. plan has not cached anything at that point, so
     * prepare records "recovery" and a later call builds the plan again.
     */
    private static Block own(String id) {
        Identifier key = Identifier.parse("braritec_rpg:" + id);
        if (!BuiltInRegistries.BLOCK.containsKey(key)) throw new IllegalStateException("Missing hub display " + id);
        return BuiltInRegistries.BLOCK.getValue(key);
    }

    /**
     * Later puts overwrite earlier values but keep the key's first insertion position, so
     * placement order follows this fill. The first loop lists every cell of the 37×12×68 box
     * (30,192 cells) as air, so anything not drawn later is cleared.
     */
    private static Map<BlockPos, BlockState> plan() {
        if (MODEL != null) return MODEL;
        LinkedHashMap<BlockPos, BlockState> out = new LinkedHashMap<>();
        for (BlockPos at : BlockPos.betweenClosed(42, 64, -24, 78, 75, 43))
            out.put(at.immutable(), Blocks.AIR.defaultBlockState());
        // On the y=64 layer, the rim and the two crossing paths (x 59–63, z 6–10) are stone bricks
        // and the rest is grass. A wall tops the rim except at x=42, z 7–9, where the gate opens.
        // For example, (42,64,8) gets stone bricks with no wall above it.
        for (int x = 42; x <= 78; x++) for (int z = -24; z <= 43; z++) {
            boolean edge = x == 42 || x == 78 || z == -24 || z == 43;
            boolean path = (x >= 59 && x <= 63) || (z >= 6 && z <= 10);
            cell(out, x, 64, z, edge || path ? Blocks.STONE_BRICKS : Blocks.GRASS_BLOCK);
            if (edge && !(x == 42 && z >= 7 && z <= 9)) cell(out, x, 65, z, Blocks.STONE_BRICK_WALL);
        }
        // One deliberate gate opens toward the central route.
        for (int x = 38; x <= 42; x++) for (int z = 7; z <= 9; z++) {
            // x 38–41 lies outside the main box, so these cells are new entries. They pave the
            // approach and clear three blocks of headroom above it.
            cell(out, x, 64, z, Blocks.STONE_BRICKS);
            for (int y = 65; y <= 67; y++) cell(out, x, y, z, Blocks.AIR);
        }
        // Shelters are drawn after the base layer so their floors replace the grass and path
        // blocks.
        shelter(out, 51, -12, Blocks.BRICKS);
        shelter(out, 71, -12, Blocks.OAK_PLANKS);
        shelter(out, 51, 16, Blocks.POLISHED_ANDESITE);
        shelter(out, 71, 16, Blocks.MOSSY_STONE_BRICKS);
        cell(out, WORKSHOP.getX(), 65, WORKSHOP.getZ(), ElectricCatalog.block("millstone"));
        cell(out, 48, 65, -12, own("copper_furnace"));
        cell(out, 54, 65, -12, Blocks.CRAFTING_TABLE);
        cell(out, LIBRARY.getX(), 65, LIBRARY.getZ(), Blocks.LECTERN);
        for (int x = 68; x <= 74; x++) for (int y = 65; y <= 66; y++) cell(out, x, y, -16, Blocks.BOOKSHELF);
        cell(out, STATION.getX(), 65, STATION.getZ(), own("railway_signal_desk"));
        // The rails use a direct put because cell only places default states, and the rail shape
        // must be fixed east–west.
        for (int x = 47; x <= 55; x++) {
            cell(out, x, 64, 19, Blocks.SMOOTH_STONE);
            out.put(new BlockPos(x, 65, 19), Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
        }
        cell(out, HELP.getX(), 65, HELP.getZ(), Blocks.LODESTONE);
        for (int z = 30; z <= 39; z++) for (int x = 56; x <= 66; x++) cell(out, x, 64, z, Blocks.SANDSTONE);
        cell(out, PRACTICE.getX(), 65, PRACTICE.getZ(), Blocks.TARGET);
        // Lamp posts on a grid across the annex.
        for (int x : new int[]{44, 61, 76}) for (int z : new int[]{-22, 3, 24, 41}) {
            cell(out, x, 65, z, Blocks.STRIPPED_SPRUCE_LOG);
            cell(out, x, 66, z, Blocks.LANTERN);
        }
        // The plan is cached only after every display block has resolved.
        MODEL = Collections.unmodifiableMap(out);
        return MODEL;
    }

    /**
     * The floor covers 11×10 cells (x cx−5..cx+5, z cz−5..cz+4), with four corner posts rising to
     * y=69. The slab roof extends one block past the floor. Its height is 70 + (5 − min(5,|dx|))/2
     * in integer division: dx 0 or ±1 gives 72, ±2 or ±3 gives 71, and ±4 or more gives 70,
     * forming a ridge along z.
     */
    private static void shelter(Map<BlockPos, BlockState> out, int cx, int cz, Block floor) {
        for (int x = cx - 5; x <= cx + 5; x++) for (int z = cz - 5; z <= cz + 4; z++) cell(out, x, 64, z, floor);
        for (int x : new int[]{cx - 5, cx + 5}) for (int z : new int[]{cz - 5, cz + 4}) for (int y = 65; y <= 69; y++)
            cell(out, x, y, z, Blocks.STRIPPED_SPRUCE_LOG);
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 5; dz++) {
            int y = 70 + (5 - Math.min(5, Math.abs(dx))) / 2;
            cell(out, cx + dx, y, cz + dz, Blocks.SPRUCE_SLAB);
        }
        cell(out, cx - 4, 68, cz - 4, Blocks.LANTERN);
        cell(out, cx + 4, 68, cz + 3, Blocks.LANTERN);
    }

    /**
     * Every planned cell must currently be air, and a block entity anywhere rejects the plan. When
     * resuming, cells that already match are skipped, so a partly placed annex is accepted while
     * the rest must still be empty.
     */
    private static boolean compatible(ServerLevel level, Map<BlockPos, BlockState> plan, boolean resumed) {
        for (var entry : plan.entrySet()) {
            BlockPos at = entry.getKey();
            BlockState current = level.getBlockState(at);
            BlockState target = entry.getValue();
            if (level.getBlockEntity(at) != null && !(resumed && current.equals(target))) return false;
            if (resumed && current.equals(target)) continue;
            // The outermost gate column at x=38 tolerates grass at y=64, stone bricks at y=65 or
            // air, as well as whatever it already matches.
            if (at.getX() == 38 && at.getZ() >= 7 && at.getZ() <= 9) {
                if ((at.getY() == 64 && current.is(Blocks.GRASS_BLOCK))
                    || (at.getY() == 65 && current.is(Blocks.STONE_BRICKS))
                    || current.isAir()) continue;
                return false;
            }
            if (!current.isAir()) return false;
        }
        // The box spans the full x 38–78, y 64–75, z −24–43 block range. Any living non-spectator
        // inside it blocks construction.
        AABB box = new AABB(38, 64, -24, 79, 76, 44);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && !e.isSpectator()).isEmpty();
    }

    public static void prepare(MinecraftServer server, ServerLevel level) {
        prepare(server, level, false);
    }

    /**
     * explicitResume is true only from the recuperar command. A PREPARED record left by an
     * interrupted run therefore stays in "recovery" until an admin resumes it.
     */
    public static void prepare(MinecraftServer server, ServerLevel level, boolean explicitResume) {
        // This check sits outside the try block, so a call with the wrong dimension throws instead
        // of being recorded as "recovery".
        if (!level.dimension().identifier().toString().equals(DIMENSION)) throw new IllegalArgumentException("Owned lobby only");
        try {
            Path file = path(server);
            JsonObject record = null;
            if (Files.isSymbolicLink(file) || Files.isSymbolicLink(file.getParent()))
                throw new IllegalStateException("Linked lobby record retained");
            if (Files.isRegularFile(file)) {
                // The record must be at most 4096 bytes, and schema must be exactly 1;
                // intValueExact throws on fractional values. A missing field makes get return
                // null, and that failure is caught below as "recovery".
                if (Files.size(file) > 4096) throw new IllegalStateException("Lobby record bounds");
                record = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (record.get("schema").getAsBigDecimal().intValueExact() != 1
                    || !Set.of("PREPARED", "COMPLETE").contains(record.get("state").getAsString()))
                    throw new IllegalStateException("Unknown lobby migration; original retained");
                if (!record.get("layout").getAsString().equals("progress_annex_v1"))
                    throw new IllegalStateException("Unknown annex definition");
                if (record.get("state").getAsString().equals("COMPLETE")) {
                    STATUS.put(server, "complete"); return;
                }
                if (!explicitResume) {
                    STATUS.put(server, "recovery"); return;
                }
            }
            Map<BlockPos, BlockState> model = plan();
            boolean resumed = record != null;
            if (!compatible(level, model, resumed)) {
                STATUS.put(server, "space_changed");
                LoggerFactory.getLogger("ForestLobby").warn("Progress annex not modified: occupied or changed owned destination; existing goods retained");
                return;
            }
            // deepCopy keeps any extra fields of a resumed record. The intent is written
            // atomically before any block changes, so a crash during placement leaves PREPARED on
            // disk.
            JsonObject intent = record == null ? new JsonObject() : record.deepCopy();
            intent.addProperty("schema", 1); intent.addProperty("state", "PREPARED");
            intent.addProperty("layout", "progress_annex_v1");
            intent.addProperty("existingCourtyardRebuilt", false);
            ArenaFiles.atomic(file, intent.toString().getBytes(StandardCharsets.UTF_8));
            STATUS.put(server, "preparing");
            // Matching cells are skipped, and each placement is read back. A mismatch aborts with
            // the intent still PREPARED.
            for (var entry : model.entrySet()) {
                if (level.getBlockState(entry.getKey()).equals(entry.getValue())) continue;
                level.setBlock(entry.getKey(), entry.getValue(), FLAGS);
                if (!level.getBlockState(entry.getKey()).equals(entry.getValue()))
                    throw new IllegalStateException("Lobby placement changed; intent retained");
            }
            // Chunks are deduplicated and sorted by x then z. The range x 38–78, z −24–43 covers
            // chunk x 2–4 and chunk z −2–2, which is 15 chunks.
            TreeSet<ChunkPos> chunks = new TreeSet<>(Comparator.comparingInt(ChunkPos::x).thenComparingInt(ChunkPos::z));
            model.keySet().forEach(at -> chunks.add(ChunkPos.containing(at)));
            ArrayList<CompletableFuture<?>> writes = new ArrayList<>();
            for (ChunkPos pos : chunks) {
                // getChunkNow returns only a chunk that is already loaded, so an unloaded annex
                // chunk aborts the run rather than loading it.
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
                if (chunk == null) throw new IllegalStateException("Annex chunk unavailable");
                writes.add(level.getChunkSource().chunkMap.write(pos, SerializableChunkData.copyOf(level, chunk).write()));
            }
            // The bytes are captured now so the callback can detect another writer replacing the
            // record while the chunks flush.
            byte[] expected = Files.readAllBytes(file);
            CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new))
                .thenCompose(v -> level.getChunkSource().chunkMap.synchronize(true))
                .whenComplete((v, error) -> server.execute(() -> {
                    try {
                        if (error != null) throw new IllegalStateException("Lobby checkpoint failed", error);
                        if (!Arrays.equals(expected, Files.readAllBytes(file)))
                            throw new IllegalStateException("Lobby migration record changed; retained");
                        intent.addProperty("state", "COMPLETE"); ArenaFiles.atomic(file, intent.toString().getBytes(StandardCharsets.UTF_8));
                        STATUS.put(server, "complete"); LivingLobby.decorate(level);
                    } catch (Exception checkpointFailure) {
                        STATUS.put(server, "recovery");
                        LoggerFactory.getLogger("ForestLobby").error("Progress annex checkpoint not confirmed; intent retained", checkpointFailure);
                    }
                }));
        } catch (Exception failure) {
            STATUS.put(server, "recovery");
            LoggerFactory.getLogger("ForestLobby").error("Progress annex preserved for diagnosis", failure);
        }
    }

    /**
     * Outside the lobby dimension, or before the annex is complete, this returns PASS so normal
     * handling continues.
     */
    public static InteractionResult use(ServerPlayer p, BlockPos at) {
        if (!p.level().dimension().identifier().toString().equals(DIMENSION)
            || !STATUS.getOrDefault(p.level().getServer(), "unknown").equals("complete")) return InteractionResult.PASS;
        String topic = at.equals(WORKSHOP) ? "milling" : at.equals(STATION) ? "trade_route"
            : at.equals(HELP) ? "service" : at.equals(PRACTICE) ? "contextual_tutorial" : "";
        if (at.equals(LIBRARY)) {
            // Every pedestal needs the player within squared distance 36 of the block centre,
            // meaning 6 blocks. A player 6.1 blocks away gives 37.21 and gets FAIL, as does a
            // player who is unauthorized, activity-locked or facing a block that no longer matches
            // the plan.
            if (p.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > 36
                || !OfficialLobbyService.authorized(p) || ClassArena.activityLocked(p)) return InteractionResult.FAIL;
            BlockState expected = plan().get(at);
            if (expected == null || !p.level().getBlockState(at).equals(expected)) return InteractionResult.FAIL;
            CreationRuntime.open(p); return InteractionResult.SUCCESS;
        }
        if (at.equals(HELP)) {
            if (p.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > 36
                || !OfficialLobbyService.authorized(p) || ClassArena.activityLocked(p)) return InteractionResult.FAIL;
            BlockState expected = plan().get(at);
            if (expected == null || !p.level().getBlockState(at).equals(expected)) return InteractionResult.FAIL;
            LivingLobby.open(p); return InteractionResult.SUCCESS;
        }
        // Clicks on any position that is not a pedestal return PASS.
        if (topic.isEmpty()) return InteractionResult.PASS;
        if (p.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > 36
            || !OfficialLobbyService.authorized(p) || ClassArena.activityLocked(p)) return InteractionResult.FAIL;
        BlockState expected = plan().get(at);
        if (expected == null || !p.level().getBlockState(at).equals(expected)) return InteractionResult.FAIL;
        LobbyGuides.open(p, topic);
        return InteractionResult.SUCCESS;
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("forestlobby")
            .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
            .executes(c -> { c.getSource().sendSuccess(() -> Component.translatable("progress_lobby.braritec_rpg.state." + status(c.getSource().getServer())), false); return 1; })
            .then(Commands.literal("recuperar").executes(c -> {
                MinecraftServer s = c.getSource().getServer();
                ServerLevel level = s.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(DIMENSION)));
                // Returns 0 when the lobby level is missing or the service is disabled. Otherwise
                // it returns 1 whatever prepare ends with, and the bare command shows the result.
                if (level == null || !OfficialLobbyService.enabled()) return 0;
                prepare(s, level, true);
                return 1;
            })));
    }

    public static OfficialLobbyLayout.Hint hint(ServerPlayer p) {
        if (!status(p.level().getServer()).equals("complete")) return OfficialLobbyLayout.Hint.NONE;
        // Map.of has no fixed iteration order. The first pedestal that is near the player and
        // still matches the plan supplies the hint.
        for (var pair : Map.of(WORKSHOP, OfficialLobbyLayout.Hint.WORKSHOP, LIBRARY, OfficialLobbyLayout.Hint.LIBRARY,
                STATION, OfficialLobbyLayout.Hint.STATION, HELP, OfficialLobbyLayout.Hint.HELP,
                PRACTICE, OfficialLobbyLayout.Hint.PRACTICE).entrySet()) {
            if (OfficialLobbyLayout.nearPedestal(p.getX(), p.getY(), p.getZ(), pair.getKey())
                && p.level().getBlockState(pair.getKey()).equals(plan().get(pair.getKey())))
                return pair.getValue();
        }
        return OfficialLobbyLayout.Hint.NONE;
    }

    public static String status(MinecraftServer s) { return STATUS.getOrDefault(s, "unknown"); }
    /**
     * Clearing the entry makes status read "unknown" until prepare runs again.
     */
    public static void stop(MinecraftServer s) { STATUS.remove(s); }
    private ProgressLobby() {}
}
