/*
 * Maps each of the five vanilla coral families to its living block, dead block, plant, fan and
 * wall fan, and answers which family a block belongs to. The reef survey uses these lookups to
 * count live coral and to build a bit mask of distinct families from each entry's id. Translated
 * text keys all share one prefix, so callers pass only the suffix.
 */
package dev.braritec.rpg.industry.reef;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ReefCatalog {
    /**
     * The id is used as a bit position in a family mask, so ids must stay distinct and below 32.
     */
    public record Coral(int id, Block living, Block dead, Block plant, Block fan, Block wall) {
        public boolean cutting(Block block) { return block == plant || block == fan || block == wall; }

        public boolean graft(ItemStack stack) {
            return stack.is(plant.asItem()) || stack.is(fan.asItem());
        }
    }

    public static final List<Coral> CORALS = List.of(
            new Coral(0, Blocks.TUBE_CORAL_BLOCK, Blocks.DEAD_TUBE_CORAL_BLOCK, Blocks.TUBE_CORAL, Blocks.TUBE_CORAL_FAN, Blocks.TUBE_CORAL_WALL_FAN),
            new Coral(1, Blocks.BRAIN_CORAL_BLOCK, Blocks.DEAD_BRAIN_CORAL_BLOCK, Blocks.BRAIN_CORAL, Blocks.BRAIN_CORAL_FAN, Blocks.BRAIN_CORAL_WALL_FAN),
            new Coral(2, Blocks.BUBBLE_CORAL_BLOCK, Blocks.DEAD_BUBBLE_CORAL_BLOCK, Blocks.BUBBLE_CORAL, Blocks.BUBBLE_CORAL_FAN, Blocks.BUBBLE_CORAL_WALL_FAN),
            new Coral(3, Blocks.FIRE_CORAL_BLOCK, Blocks.DEAD_FIRE_CORAL_BLOCK, Blocks.FIRE_CORAL, Blocks.FIRE_CORAL_FAN, Blocks.FIRE_CORAL_WALL_FAN),
            new Coral(4, Blocks.HORN_CORAL_BLOCK, Blocks.DEAD_HORN_CORAL_BLOCK, Blocks.HORN_CORAL, Blocks.HORN_CORAL_FAN, Blocks.HORN_CORAL_WALL_FAN));

    /**
     * Scans the five entries in order and returns the first whose living, dead or cutting block
     * matches, or null for any other block; dead plants and fans are not listed, so they also give
     * null.
     */
    public static Coral coral(Block block) {
        return CORALS.stream().filter(coral -> coral.living == block
                || coral.dead == block || coral.cutting(block)).findFirst().orElse(null);
    }

    public static Component text(String key, Object... args) {
        return Component.translatable("reef.braritec_rpg." + key, args);
    }

    private ReefCatalog() {}
}
