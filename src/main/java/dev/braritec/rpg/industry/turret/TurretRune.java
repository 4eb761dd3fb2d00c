/*
 * Lists the turret rune kinds, each with its item id and the tuning it adds: extra power, lead
 * ticks, a speed factor and extra draw. of() maps a single-item stack back to its rune through the
 * item registry, and item() does the reverse.
 */
package dev.braritec.rpg.industry.turret;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum TurretRune {
    WATCH("rune_watch", 0, 0, 1.0, 0),
    FOLLOW("rune_follow", 1, 3, 1.0, 0),
    ARC("rune_arc", 0, 0, 1.05, 20);

    public final String id;
    public final int extraPower;
    public final int leadTicks;
    public final int extraDraw;
    public final double speed;

    TurretRune(String id, int extraPower, int leadTicks, double speed, int extraDraw) {
        this.id = id;
        this.extraPower = extraPower;
        this.leadTicks = leadTicks;
        this.speed = speed;
        this.extraDraw = extraDraw;
    }

    public static TurretRune of(ItemStack stack) {
        // Stacks of any size other than one never count as a rune.
        if (stack.getCount() != 1) return null;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Matches the registry key against the braritec_rpg namespace plus each rune's id, and
        // returns null when none match.
        for (TurretRune rune : values())
            if (id.equals(Identifier.fromNamespaceAndPath("braritec_rpg", rune.id)))
                return rune;
        return null;
    }

    public Item item() {
        return BuiltInRegistries.ITEM.getValue(
                Identifier.fromNamespaceAndPath("braritec_rpg", id));
    }
}
