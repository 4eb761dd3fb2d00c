/*
 * Builds and maintains a prison hall with eight barred cells in the official lobby dimension, plus
 * a rules lectern and signs near the lobby. build lays out the blocks only when the lodestone
 * marker at (76, 62, 8) is missing, and places the rules lectern and signs only when the emerald
 * marker under RULES is missing. After that it repairs and relabels what already exists.
 * refreshCells shares the same lodestone marker, so it does nothing until the hall has been built
 * once. cell, desk and inside all derive their positions from the same eight cell centres, so
 * moving a cell means changing only cell().
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.tutorial.TutorialWorld;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

public final class PrisonWorld {
        /**
         * Dimension the prison lives in; build(MinecraftServer) fails without it, and
         * ServerPrinciples.refreshDisplays acts only on a level with this key.
         */
        public static final ResourceKey<Level> LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            Identifier.parse("braritec_rpg:official_lobby"));
        /**
         * Evaluated once when the class loads, so the rules sign gets the principle lines exactly
         * as ServerPrinciples.sign() builds them.
         */
        private static final String RULES_TEXT = ServerPrinciples.sign();
        public static final BlockPos RULES = new BlockPos(7, 65, -23);
        /**
         * Same text the build loop gives each new cell display; refreshCells writes it onto cell
         * displays that lack the forest_prison_350 tag.
         */
        private static final String CELL_TEXT = "Motivo · Consultar atril\nTiempo conectado restante\nSolicitar revisión · /sancion";

    /**
     * Indexes 0–3 form the column at x 64 and 4–7 the column at x 88, and index % 4 picks the z
     * row, so cell(5) is (88, 65, 0); a negative index fails on the array lookup.
     */
    public static BlockPos cell(int index) {
        return new BlockPos(index < 4 ? 64 : 88, 65, new int[] {-12, 0, 16, 28}[index % 4]);
    }

    /**
     * A lectern spot two blocks east and two blocks north of the cell centre, e.g. desk(5) is (90,
     * 65, -2).
     */
    public static BlockPos desk(int index) {
        return cell(index).offset(2, 0, -2);
    }

    /**
     * Bounds are exclusive on x and z, matching the open space between the cell walls at z - 5 and
     * z + 5; for cell 0 at (64, 65, -12) that is 60 < x < 69 and -16 < z < -7, with 65 <= y < 70.
     */
    public static boolean inside(int cell, double x, double y, double z) {
        BlockPos c = cell(cell);
        return x > c.getX() - 4 && x < c.getX() + 5 && z > c.getZ() - 4 && z < c.getZ() + 5
                && y >= 65 && y < 70;
    }

    private static void fill(
        ServerLevel level,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        Block block) {
        // betweenClosed includes both corners. UPDATE_CLIENTS sends each change to players without
        // the neighbour-update flag, so neighbouring blocks are not updated as the hall is filled.
        for (BlockPos position : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            level.setBlock(position, block.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Throws rather than skipping when the official lobby dimension is not loaded.
     */
    public static void build(MinecraftServer server) {
        ServerLevel level = server.getLevel(LEVEL);
        if (level == null) {
            throw new IllegalStateException("Prison requires official lobby");
        }
        build(level);
    }

    public static void build(ServerLevel level) {
        // The lodestone under the hall marks that the prison has already been built.
        if (!level.getBlockState(new BlockPos(76, 62, 8)).is(Blocks.LODESTONE)) {
            // Clears the whole box first, then lays the floor (y 62–64), four outer walls, a
            // ceiling at y 71 and battlements; each later fill overwrites part of the earlier
            // ones, so their order matters.
            fill(level, 55, 62, -23, 97, 74, 39, Blocks.AIR);
            fill(level, 55, 62, -23, 97, 64, 39, Blocks.DEEPSLATE_BRICKS);
            fill(level, 55, 65, -23, 97, 70, -22, Blocks.STONE_BRICKS);
            fill(level, 55, 65, 38, 97, 70, 39, Blocks.STONE_BRICKS);
            fill(level, 55, 65, -23, 56, 70, 39, Blocks.STONE_BRICKS);
            fill(level, 96, 65, -23, 97, 70, 39, Blocks.STONE_BRICKS);
            fill(level, 55, 71, -23, 97, 71, 39, Blocks.DEEPSLATE_TILES);
            // One stone brick post every second block along both long edges and both short edges,
            // two blocks tall, above the ceiling.
            for (int x = 55; x <= 97; x += 2) {
                fill(level, x, 72, -23, x, 73, -23, Blocks.STONE_BRICKS);
                fill(level, x, 72, 39, x, 73, 39, Blocks.STONE_BRICKS);
            }
            for (int z = -21; z <= 37; z += 2) {
                fill(level, 55, 72, z, 55, 73, z, Blocks.STONE_BRICKS);
                fill(level, 97, 72, z, 97, 73, z, Blocks.STONE_BRICKS);
            }
            for (int i = 0; i < 8; i++) {
                BlockPos c = cell(i);
                int x = c.getX();
                int z = c.getZ();
                // Bars stand at x 70 for the west cells and x 82 for the east cells, so both
                // columns open onto the aisle where the sea lanterns sit at x 76.
                int front = i < 4 ? 70 : 82;
                fill(level, x - 5, 65, z - 5, x + 5, 70, z - 5, Blocks.STONE_BRICKS);
                fill(level, x - 5, 65, z + 5, x + 5, 70, z + 5, Blocks.STONE_BRICKS);
                fill(level, front, 65, z - 5, front, 70, z + 5, Blocks.IRON_BARS);
                fill(level, x - 3, 65, z - 3, x - 1, 65, z - 3, Blocks.SMOOTH_STONE_SLAB);
                fill(level, x + 3, 65, z + 3, x + 3, 65, z + 3, Blocks.CHISELED_STONE_BRICKS);
                fill(level, x + 3, 66, z + 3, x + 3, 66, z + 3, Blocks.LANTERN);
                TutorialWorld.text(level, x + 0.5, 69, z + 0.5,
                    "Motivo · Consultar atril\nTiempo conectado restante\nSolicitar revisión · /sancion", 240,
                    "prison_cell");
            }
            // Floors and clears a passage from x 38 to x 81 at z 6–10. Because it reaches past x
            // 55–56, the air fill also cuts a doorway through the hall's west wall, between the
            // cells at z 0 and z 16.
            fill(level, 38, 63, 6, 81, 64, 10, Blocks.STONE_BRICKS);
            fill(level, 38, 65, 6, 81, 69, 10, Blocks.AIR);
            for (int x = 40; x <= 56; x += 4) {
                fill(level, x, 65, 5, x, 65, 5, Blocks.STONE_BRICK_WALL);
                fill(level, x, 66, 5, x, 66, 5, Blocks.LANTERN);
                fill(level, x, 65, 11, x, 65, 11, Blocks.STONE_BRICK_WALL);
                fill(level, x, 66, 11, x, 66, 11, Blocks.LANTERN);
            }
            // Seven floor lights at z -18, -10, -2, 6, 14, 22 and 30; the next step, 38, is past
            // the limit of 34.
            for (int z = -18; z <= 34; z += 8) {
                fill(level, 76, 64, z, 76, 64, z, Blocks.SEA_LANTERN);
            }
            // Set after every other block, so the marker appears only once the whole layout has
            // been written.
            fill(level, 76, 62, 8, 76, 62, 8, Blocks.LODESTONE);
            TutorialWorld.text(level, 57.5, 70, 8.5,
                "CUSTODIA DEL BOSQUE\nPrisión del servidor\nNormas iguales para todos", 240, "prison_title");
        }
        // Runs on every call, even when the layout was already built, so missing desk lecterns and
        // older cell signs are corrected at each start.
        refreshCells(level);
        // The emerald block below the rules lectern marks that the rules signs are already placed.
        if (level.getBlockState(RULES.below(2)).is(Blocks.EMERALD_BLOCK)) {
            refreshRules(level);
            return;
        }
        // First-time setup of the rules area. Any leftover rules displays in the box are discarded
        // before the two new signs are spawned, so repeated setup does not stack duplicates.
        level.setBlock(RULES, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
        for (Display.TextDisplay display : level.getEntitiesOfClass(Display.TextDisplay.class,
            new AABB(-1, 64, -26, 38, 77, 14),
            e -> e.entityTags().contains("forest_tutorial_prison_rules"))) {
            display.discard();
        }
        TutorialWorld.text(level, 7.5, 69, -23, RULES_TEXT, 300, "prison_rules");
        TutorialWorld.text(level, 36, 68, 8.5,
            "PRISIÓN →\nCárcel + silencio\nSolo horas conectado\nRevisión: /apelacion", 200, "prison_rules");
        level.setBlock(RULES.below(2), Blocks.EMERALD_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Refreshes the principle signs and the cell desks and labels without placing any blocks for
     * the hall itself.
     */
    public static void refreshRules(ServerLevel level) {
        ServerPrinciples.refreshDisplays(level);
        refreshCells(level);
    }

    private static void refreshCells(ServerLevel level) {
        // Skips when the marker chunk is not loaded, so the block check never reads an unloaded
        // position, and when the hall has never been built.
        if (level == null || !level.hasChunkAt(new BlockPos(76, 62, 8))
            || !level.getBlockState(new BlockPos(76, 62, 8)).is(Blocks.LODESTONE)) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            // Places only missing lecterns, and only in loaded chunks.
            if (level.hasChunkAt(desk(i)) && !level.getBlockState(desk(i)).is(Blocks.LECTERN)) {
                level.setBlock(desk(i), Blocks.LECTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // Rewrite older cell signs once; the added tag keeps them from being updated again.
        for (Display.TextDisplay display : level.getEntitiesOfClass(Display.TextDisplay.class,
            new AABB(55, 64, -23, 98, 74, 40),
            e -> e.entityTags().contains("forest_tutorial_prison_cell")
                && !e.entityTags().contains("forest_prison_350"))) {
            // Saves the display to tag data, replaces its text and line width, and loads the data
            // back. getOrThrow throws if the text component fails to encode.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                level.registryAccess());
            display.saveWithoutId(out);
            CompoundTag data = out.buildResult();
            data.put("text", ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE,
                    Component.literal(CELL_TEXT).withStyle(ChatFormatting.WHITE)).getOrThrow());
            data.putInt("line_width", 240);
            display.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
            display.addTag("forest_prison_350");
        }
    }

    private PrisonWorld() {}
}
