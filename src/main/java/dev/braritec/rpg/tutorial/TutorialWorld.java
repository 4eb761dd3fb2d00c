/*
 * Builds and refreshes the tutorial dimension out of blocks and text display entities. A welcome
 * hall near the origin is built once and guarded by a marker block. Later calls only rewrite some
 * of its labels. Per-player rooms sit along the X axis by slot number, and lesson() lays a fresh
 * room before adding lesson-specific blocks, buttons and labels. Every label is spawned through
 * text() and tagged, so clear() and clearText() can find and discard it before a rebuild.
 */
package dev.braritec.rpg.tutorial;

import com.mojang.serialization.DynamicOps;

import dev.braritec.rpg.classarena.ServerPrinciples;
import dev.braritec.rpg.industry.mixin.FarmTextDisplayAccess;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

public final class TutorialWorld {
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:official_tutorial"));
    public static final ResourceKey<Level> HUB = ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:official_lobby"));
    // Block update flags: send to clients, known shape, suppress drops.
    private static final int FLAGS = 50;
    /**
     * Slot 0 is centered at x=512 and each slot adds 64, so slot 3 is at 704. Rooms are 21 blocks
     * wide, which leaves a gap between neighbours.
     */
    public static int center(int slot) { return 512 + slot * 64; }
    /**
     * Only X is offset from the slot center. Z is absolute and Y is fixed at 65, the first layer
     * above the floor that area() lays.
     */
    public static BlockPos pos(int slot, int x, int z) { return new BlockPos(center(slot) + x, 65, z); }
    public static boolean managed(Level level) { return level.dimension().equals(LEVEL); }
    /**
     * The bounds follow the room from room(): X within 10 of the center block's middle
     * (center+0.5), Z from -11 to 12, and Y from the floor up ten blocks. For example, slot 0 with
     * x=521.9 gives |521.9-512.5|=9.4, so the player is inside.
     */
    public static boolean inside(ServerPlayer player, int slot) {
        return managed(player.level()) && Math.abs(player.getX() - center(slot) - 0.5) < 10 && player.getZ() > -11 && player.getZ() < 12 && player.getY() >= 64 && player.getY() < 74;
    }
    /**
     * The caller passes the portal's center. The box is 2.5 wide on X and 2.2 on Z, and Y must be
     * above 64 and below 69.
     */
    public static boolean portal(ServerPlayer player, double x, double z) { return Math.abs(player.getX() - x) < 1.25 && Math.abs(player.getZ() - z) < 1.1 && player.getY() > 64 && player.getY() < 69; }
    public static void set(ServerLevel level, int x, int y, int z, BlockState state) { level.setBlock(new BlockPos(x, y, z), state, FLAGS); }
    private static void block(ServerLevel level, int x, int y, int z, Block block) { set(level, x, y, z, block.defaultBlockState()); }

    /**
     * Bounds are inclusive. It clears ten layers of air and floors y=64, with andesite on the
     * border and stone bricks inside. The edge is ringed with a wall at 65 and a fence at 66.
     */
    private static void area(ServerLevel level, int x1, int x2, int z1, int z2) {
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            for (int y = 65; y <= 74; y++) block(level, x, y, z, Blocks.AIR);
            block(level, x, 64, z, x == x1 || x == x2 || z == z1 || z == z2 ? Blocks.POLISHED_ANDESITE : Blocks.STONE_BRICKS);
            if (x == x1 || x == x2 || z == z1 || z == z2) { block(level, x, 65, z, Blocks.STONE_BRICK_WALL); block(level, x, 66, z, Blocks.SPRUCE_FENCE); }
        }
    }

    public static void welcome(ServerLevel level) {
        // The marker block shows the welcome hall was already built; only the texts are refreshed then.
        BlockPos marker = new BlockPos(0, 63, -110);
        if (level.getBlockState(marker).is(Blocks.CHISELED_TUFF_BRICKS)) {
            ServerPrinciples.refreshDisplays(level);
            for (Display.TextDisplay display : level.getEntitiesOfClass(Display.TextDisplay.class, new AABB(-8, 68, -55, 8, 70, -23), entity -> entity.entityTags().contains("forest_tutorial_welcome") || entity.entityTags().contains("forest_tutorial_hub"))) {
                // The label is picked by position. The display at z=-24 is resume, and the one at
                // z=-54 with negative X is skip, otherwise begin. Any other display gets null and
                // keeps its text.
                String key = display.getZ() == -24 ? "welcome_resume" : display.getZ() == -54 ? display.getX() < 0 ? "welcome_skip" : "welcome_begin" : null;
                if (key != null) ((FarmTextDisplayAccess) display).forest$updateFarmText(AcademyText.text(key));
            }
            return;
        }
        // The hall spans x -11..11 and z -116..-50. The frames at z=-54 sit just inside its north
        // end.
        area(level, -11, 11, -116, -50);
        // Pillars stand every 8 blocks from z=-112 to -56 on both walls, with each lantern one
        // block inward. The beam loop runs only for the negative-X pillar, so each beam row is
        // laid once.
        for (int z = -112; z <= -56; z += 8) for (int x : new int[] { -10, 10 }) {
            for (int y = 65; y <= 70; y++) block(level, x, y, z, Blocks.STRIPPED_SPRUCE_LOG);
            block(level, x, 71, z, Blocks.STONE_BRICK_SLAB); block(level, x + (x < 0 ? 1 : -1), 69, z, Blocks.LANTERN);
            if (x < 0) for (int beam = -9; beam <= 9; beam++) block(level, beam, 71, z, Blocks.SPRUCE_SLAB);
        }
        frame(level, -5, -54); frame(level, 5, -54); frame(level, 0, -24);
        // Old labels are removed before new ones spawn, so a rebuild does not stack duplicates.
        clearText(level, new AABB(-14, 64, -119, 14, 78, -48));
        clearText(level, new AABB(-3, 64, -27, 3, 73, -21));
        // There is one label per ServerPrinciples.ALL entry, 11 blocks apart from z=-106. The
        // entry at index 4 is raised one block.
        for (int i = 0; i < ServerPrinciples.ALL.size(); i++) text(level, .5, i == 4 ? 68.5 : 67.5, -106 + i * 11, ServerPrinciples.arrival(i), 260, "welcome");
        text(level, -4.5, 69, -54, AcademyText.text("welcome_skip"), 135, "welcome"); text(level, 5.5, 69, -54, AcademyText.text("welcome_begin"), 145, "welcome");
        text(level, .5, 69, -24, AcademyText.text("welcome_resume"), 150, "hub");
        // The marker is placed last, so if anything earlier throws, the next call rebuilds the
        // hall instead of only refreshing texts.
        block(level, 0, 63, -110, Blocks.CHISELED_TUFF_BRICKS);
    }

    public static void room(ServerLevel level, int slot) {
        // clear() runs before area() so that container contents, dropped items, orbs and old
        // labels are gone before the layout is rewritten.
        int cx = center(slot); clear(level, slot); area(level, cx - 10, cx + 10, -12, 13);
        for (int x : new int[] { cx - 9, cx + 9 }) for (int z : new int[] { -10, 0, 10 }) {
            for (int y = 65; y < 70; y++) block(level, x, y, z, Blocks.STRIPPED_SPRUCE_LOG);
            block(level, x, 70, z, Blocks.LANTERN);
        }
        block(level, cx - 6, 65, 0, Blocks.CHEST); block(level, cx - 5, 65, 0, Blocks.CRAFTING_TABLE); block(level, cx - 4, 65, 0, Blocks.FURNACE);
        // Each side button sits at z=3 facing north, against the chiseled brick at z=4.
        block(level, cx - 8, 65, 4, Blocks.CHISELED_STONE_BRICKS); set(level, cx - 8, 65, 3, Blocks.STONE_BUTTON.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        block(level, cx + 8, 65, 4, Blocks.CHISELED_STONE_BRICKS); set(level, cx + 8, 65, 3, Blocks.STONE_BUTTON.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        // The gold block marks the center of the floor. The exit frame is at z=11, two blocks
        // short of the far border at 13.
        block(level, cx, 64, 5, Blocks.GOLD_BLOCK); frame(level, cx, 11);
    }

    /**
     * Builds on room(), so every lesson starts from an empty slot. The lesson's id picks one of a
     * few fixed extras.
     */
    public static void lesson(ServerLevel level, int slot, TutorialCatalog.Lesson lesson, int index) {
        room(level, slot); int cx = center(slot);
        // This replaces the vanilla crafting table that room() placed at cx-5.
        if (lesson.id().equals("pick")) set(level, cx - 5, 65, 0, BuiltInRegistries.BLOCK.getValue(Identifier.parse("braritec_rpg:bronze_crafting_table")).defaultBlockState());
        text(level, cx + .5, 68.3, 2.5, Component.empty().append(TutorialGuidance.title(lesson)).append("\n\n").append(TutorialGuidance.goal(lesson)), 285, "lesson");
        block(level, cx, 65, 4, Blocks.CHISELED_STONE_BRICKS); set(level, cx, 65, 3, Blocks.STONE_BUTTON.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        text(level, cx + .5, 67, 3, Component.translatable("academy.braritec_rpg.help_button"), 120, "cell");
        // These labels sit over the side buttons that room() placed at cx-8 and cx+8, offset by
        // half a block to center them.
        text(level, cx - 7.5, 67, 3, AcademyText.text("repeat_supplies"), 120, "cell"); text(level, cx + 8.5, 67, 3, lesson.action().equals("reference") ? AcademyText.text("continue_reference") : AcademyText.text("next_objective"), 120, "cell");
        text(level, cx + .5, 69, 11, AcademyText.text("exit_lobby"), 150, "cell");
        // Decision lessons read three entries from choices(), so a shorter list throws. The
        // buttons go at cx-6, cx and cx+6 on z=6.
        if (lesson.decision()) for (int i = 0; i < 3; i++) { int x=cx-6+i*6; block(level, x, 65, 7, Blocks.CHISELED_STONE_BRICKS); set(level, x, 65, 6, Blocks.STONE_BUTTON.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)); text(level, x+.5, 67, 6, lesson.choices().get(i), 115, "cell"); }
        if (lesson.id().equals("water")) { block(level, cx + 5, 64, -2, Blocks.WATER); text(level, cx + 5.5, 66, -2, AcademyText.text("water"), 90, "cell"); }
        if (lesson.id().equals("tin")) set(level, cx + 5, 65, 0, BuiltInRegistries.BLOCK.getValue(Identifier.parse("braritec_rpg:tin_ore")).defaultBlockState());
        if (lesson.id().equals("iron")) block(level, cx + 5, 65, 0, Blocks.IRON_ORE);
        if (lesson.id().equals("crop")) { block(level, cx + 5, 64, 0, Blocks.FARMLAND); block(level, cx + 5, 64, 1, Blocks.WATER); }
    }

    public static void clear(ServerLevel level, int slot) {
        // The box matches the room's interior above the floor. Chests and furnaces are emptied
        // here.
        for (BlockPos pos : BlockPos.betweenClosed(center(slot)-10,65,-12,center(slot)+10,74,13)) if (level.getBlockEntity(pos) instanceof Container container) container.clearContent();
        // The entity box is two blocks wider than the room on X and Z and spans y 60..78, so items
        // that fell or flew a little out are caught too.
        for (Entity entity : level.getEntitiesOfClass(Entity.class, new AABB(center(slot)-12,60,-14,center(slot)+12,78,15), it -> it instanceof ItemEntity || it instanceof ExperienceOrb || it.entityTags().contains("forest_tutorial_text") || it.entityTags().contains("forest_academy_actor"))) entity.discard();
    }

    /**
     * Only text displays carrying the shared tutorial tag are removed. Other displays in the box
     * stay.
     */
    private static void clearText(ServerLevel level, AABB box) { for (Entity entity : level.getEntitiesOfClass(Display.TextDisplay.class, box, it -> it.entityTags().contains("forest_tutorial_text"))) entity.discard(); }

    public static void frame(ServerLevel level, int x, int z) {
        // The sides at dx ±2 run from y 65 to 68 with a lintel at 68, leaving a 3-wide, 3-high
        // opening. The amethyst strip lies under that opening.
        for (int dx=-2; dx<=2; dx++) for (int y=65;y<=68;y++) if (Math.abs(dx)==2 || y==68) block(level,x+dx,y,z,Blocks.CHISELED_STONE_BRICKS);
        for (int dx=-1; dx<=1; dx++) block(level,x+dx,64,z,Blocks.AMETHYST_BLOCK);
    }
    public static void text(ServerLevel level, double x, double y, double z, String text, int width, String tag) { text(level, x, y, z, Component.literal(text), width, tag); }
    public static void text(ServerLevel level, double x, double y, double z, Component text, int width, String tag) {
        // Lesson titles are scaled to 1.65 and every other label to 1.15.
        CompoundTag n=new CompoundTag(); float scale = tag.equals("lesson") ? 1.65F : 1.15F;
        // 4x4 transformation matrix: uniform scale on the diagonal.
        ListTag transform=new ListTag(); for(int i=0;i<16;i++) transform.add(FloatTag.valueOf(i==15?1:(i==0||i==5||i==10)?scale:0));
        // The component is copied before the white style is applied, so the caller's component is
        // not restyled.
        n.put("transformation",transform); n.putFloat("view_range",.27F); n.put("text",ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE,text.copy().withStyle(ChatFormatting.WHITE)).getOrThrow());
        n.putInt("background",0); n.putByte("text_opacity",(byte)-1); n.putBoolean("default_background",false); n.putBoolean("shadow",true); n.putInt("line_width",width); n.putString("billboard","center");
        // The entity is configured by loading the built tag, then positioned. The shared
        // forest_tutorial_text tag drives clearing, and forest_tutorial_<tag> lets welcome() find
        // hall labels.
        Display.TextDisplay display=new Display.TextDisplay(EntityTypes.TEXT_DISPLAY,level); display.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), n)); display.setPos(x,y,z); display.addTag("forest_tutorial_text"); display.addTag("forest_tutorial_"+tag); level.addFreshEntity(display);
    }

    private TutorialWorld() {}
}
