/*
 * Maps held items to a light level and computes how that light falls off with distance. heldLight
 * combines both hands under a user cap, and lightAt gives the level at a point.
 */
package dev.braritec.rpg.dynamiclight;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DynamicLightRules {

    private DynamicLightRules() {}

    public static int heldLight(ItemStack mainHand, ItemStack offHand, int settingCap) {
        return combineLevels(itemLight(mainHand), itemLight(offHand), settingCap);
    }

    public static int itemLight(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : itemLight(stack.getItem());
    }

    /**
     * Checks run in order and the first match decides; unlisted items give 0.
     */
    public static int itemLight(Item item) {
        if (item == null) return 0;
        if (item == Items.LANTERN || item == Items.GLOWSTONE || item == Items.SEA_LANTERN
                || item == Items.SHROOMLIGHT || item == Items.JACK_O_LANTERN) return 15;
        if (item == Items.LAVA_BUCKET || item == Items.CAMPFIRE) return 15;
        if (item == Items.TORCH || item == Items.END_ROD) return 14;
        if (item == Items.SOUL_LANTERN || item == Items.BLAZE_ROD || item == Items.FIRE_CHARGE) return 11;
        if (item == Items.SOUL_TORCH || item == Items.GLOW_BERRIES || item == Items.GLOW_INK_SAC) return 9;
        if (item == Items.REDSTONE_TORCH) return 7;
        if (item == Items.MAGMA_BLOCK) return 4;
        return 0;
    }

    public static int combineLevels(int mainHand, int offHand, int settingCap) {
        // Negative inputs count as 0 and the brighter hand wins before the cap, e.g. 14 and 11
        // with cap 13 give 13.
        return Math.min(settingCap, Math.max(Math.max(0, mainHand), Math.max(0, offHand)));
    }

    public static int lightAt(double distanceSquared, int sourceLevel, int radius) {
        // Points beyond the radius get 0, as do a non-positive level or radius.
        if (sourceLevel <= 0 || radius <= 0 || distanceSquared > (double) radius * radius) return 0;
        double distance = Math.sqrt(Math.max(0.0, distanceSquared));
        // Dividing by radius + 1 and flooring at 1 keeps every point inside the radius lit: level
        // 13 with radius 8 gives 7 at distance 4 and 1 at distance 8.
        return Math.max(1, (int) Math.round(sourceLevel * (1.0 - (distance / (radius + 1.0)))));
    }
}
