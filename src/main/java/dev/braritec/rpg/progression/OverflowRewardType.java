/*
 * The five overflow rewards, each with its starting chance in basis points of the 10,000 scale and
 * the vanilla item it grants. Declaration order fixes the band order used when a roll is resolved.
 */
package dev.braritec.rpg.progression;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum OverflowRewardType {
    GOLDEN_APPLE(200),
    DIAMOND(400),
    EMERALD(400),
    TOTEM(100),
    TNT(200);

    private final int initialBasisPoints;

    OverflowRewardType(int initialBasisPoints) {
        this.initialBasisPoints = initialBasisPoints;
    }

    public int initialBasisPoints() {
        return initialBasisPoints;
    }

    /**
     * Maps each type to the item that OverflowRewardService hands out; TOTEM grants a totem of
     * undying.
     */
    public Item item() {
        return switch (this) {
            case GOLDEN_APPLE -> Items.GOLDEN_APPLE;
            case DIAMOND -> Items.DIAMOND;
            case EMERALD -> Items.EMERALD;
            case TOTEM -> Items.TOTEM_OF_UNDYING;
            case TNT -> Items.TNT;
        };
    }
}
