/*
 * Keeps one text display at each lobby entrance showing that entrance's current text, and removes
 * the sign it replaces. notices builds the list fresh for the given times, so the text can change
 * between calls. refresh walks the list and finds or spawns the tagged display near each notice.
 * It rewrites text and brightness only when they differ, discards duplicates and clears the old
 * sign.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.industry.season.SeasonEntryText;
import dev.braritec.rpg.industry.season.SeasonLobby;
import dev.braritec.rpg.industry.season.SeasonMode;
import dev.braritec.rpg.permissions.MechanicalRules;
import dev.braritec.rpg.tutorial.TutorialWorld;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

/** Keeps the entrance text displays around the lobby hub in sync and removes their old signs. */
public final class LobbyEntryNotices {
    /**
     * oldSign is the block to clear; x, y, z is where the display is searched for and spawned.
     */
    public record Notice(String id, BlockPos oldSign, double x, double y, double z, List<String> lines) {
        public Notice {
            // The lines are copied, so later edits to the caller's list don't reach the notice.
            // More than four lines, or a line with its own newline, is rejected: text() joins the
            // lines with newlines, so either would give more than four rows.
            lines = List.copyOf(lines);
            if (lines.size() > 4 || lines.stream().anyMatch(line -> line.contains("\n")))
                throw new IllegalArgumentException("At most four entrance lines");
        }
        /**
         * Tag refresh uses to find this notice's display, e.g. id "city" gives
         * forest_tutorial_entry_city.
         */
        public String tag() { return "forest_tutorial_entry_" + id; }
        public String text() { return String.join("\n", lines); }
    }

    /**
     * Every entry's lines depend on openAt and now, so the list holds the text for that moment;
     * hardcore and uhc take theirs from SeasonEntryText.
     */
    public static List<Notice> notices(long openAt, long now) {
        return List.of(
            new Notice("survival", new BlockPos(-5, 66, 29), .5, 69.2, 30.5,
                MechanicalRules.entrance("survival", openAt, now)),
            new Notice("city", new BlockPos(0, 66, -23), -4.5, 68.5, -20.5,
                MechanicalRules.entrance("city", openAt, now)),
            new Notice("classes", new BlockPos(-26, 65, 8), -26.5, 68.5, 8.5,
                MechanicalRules.entrance("classes", openAt, now)),
            new Notice("duels", new BlockPos(19, 66, 29), 24.5, 69.2, 30.5,
                MechanicalRules.entrance("duels", openAt, now)),
            new Notice("market", new BlockPos(19, 66, -11), 24.5, 69.2, -9.5,
                MechanicalRules.entrance("market", openAt, now)),
            new Notice("waves", new BlockPos(-26, 65, -12), -26.5, 68.5, -11.5,
                MechanicalRules.entrance("waves", openAt, now)),
            new Notice("tntrun", new BlockPos(-26, 65, 28), -26.5, 68.5, 28.5,
                MechanicalRules.entrance("tntrun", openAt, now)),
            new Notice("intriga", new BlockPos(26, 70, 19), 26.5, 69.3, 18.5,
                MechanicalRules.entrance("intriga", openAt, now)),
            new Notice("games", new BlockPos(32, 66, 8), 32.5, 68.5, 8.5,
                MechanicalRules.entrance("games", openAt, now)),
            new Notice("hardcore", new BlockPos(-10, 70, 19), -9.5, 69.2, 18.5,
                SeasonEntryText.lines(SeasonMode.HARDCORE,
                    openAt, now)),
            new Notice("uhc", new BlockPos(10, 70, 19), 10.5, 69.2, 18.5,
                SeasonEntryText.lines(SeasonMode.UHC,
                    openAt, now))
        );
    }

    public static void refresh(ServerLevel level, long openAt, long now) {
        // Only the season lobby level is handled; a null or any other level returns with no
        // change.
        if (level == null || !level.dimension().equals(SeasonLobby.LEVEL)) return;
        for (Notice notice : notices(openAt, now)) {
            BlockPos origin = BlockPos.containing(notice.x(), notice.y(), notice.z());
            // Skipping chunks whose entities aren't loaded keeps the search from missing an
            // existing display and spawning a second one; that notice, its sign included, waits
            // for a later call.
            if (!level.areEntitiesLoaded(ChunkPos.pack(origin))) continue;
            // Looks for entities carrying this notice's tag within 3 blocks of the display's
            // block.
            List<Display.TextDisplay> displays = level.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(origin).inflate(3), display -> display.entityTags().contains(notice.tag()));
            if (displays.isEmpty()) {
                // No display yet: spawn one, then look it up again.
                TutorialWorld.text(level, notice.x(), notice.y(), notice.z(), notice.text(), 240,
                    "entry_" + notice.id());
                // Searches again by the same tag so a new display goes through the sync below; if
                // none matches, only the sign step runs.
                displays = level.getEntitiesOfClass(Display.TextDisplay.class, new AABB(origin).inflate(3),
                    display -> display.entityTags().contains(notice.tag()));
            }
            if (!displays.isEmpty()) {
                Display.TextDisplay display = displays.getFirst();
                // The display is saved to NBT so its text and brightness can be compared, in
                // encoded form, with the wanted values.
                TagValueOutput out = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
                display.saveWithoutId(out);
                CompoundTag saved = out.buildResult();
                Tag desiredText = ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE,
                    Component.literal(notice.text()).withStyle(ChatFormatting.WHITE)).getOrThrow();
                Tag desiredBrightness = Brightness.CODEC.encodeStart(NbtOps.INSTANCE,
                    Brightness.FULL_BRIGHT).getOrThrow();
                // Only a mismatch reloads the entity, so repeated calls leave an up-to-date
                // display alone; line_width 240 is written only on those reloads.
                if (!desiredText.equals(saved.get("text"))
                    || !desiredBrightness.equals(saved.get("brightness"))) {
                    saved.put("text", desiredText);
                    saved.put("brightness", desiredBrightness);
                    saved.putInt("line_width", 240);
                    display.load(TagValueInput.create(
                        ProblemReporter.DISCARDING, level.registryAccess(), saved));
                }
                // Keeps the first match and discards the rest, so each entrance shows one display.
                for (int index = 1; index < displays.size(); index++) displays.get(index).discard();
            }
            // Runs even when no display was found; the instanceof check means a spot that is
            // already air is left alone.
            if (level.getBlockEntity(notice.oldSign()) instanceof SignBlockEntity)
                level.setBlock(notice.oldSign(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private LobbyEntryNotices() {}
}
