/*
 * Registers the three relic items when the class loads and picks one of them as a reward for a
 * player and activation.
 */
package dev.braritec.rpg.challenge;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class DungeonRelicItems {
    public static final Item BULWARK_RELIC = register("bulwark_relic");
    public static final Item DELVER_RELIC = register("delver_relic");
    public static final Item WAYFINDER_RELIC = register("wayfinder_relic");
    private static final List<Item> REWARDS = List.of(BULWARK_RELIC, DELVER_RELIC, WAYFINDER_RELIC);

    private DungeonRelicItems() {
    }

    /**
     * Empty on purpose: calling it loads the class, which runs the static registrations above.
     */
    public static void initialize() {
    }

    /**
     * Gives the same relic for the same activation and player. Both UUID halves are mixed in, the
     * low half rotated by 17 bits. The 64-bit result is folded to 32 bits and then reduced modulo
     * 3, with floorMod keeping it non-negative.
     */
    public static Item rewardFor(long activation, UUID playerId) {
        long mixed = activation ^ playerId.getMostSignificantBits()
                ^ Long.rotateLeft(playerId.getLeastSignificantBits(), 17);
        return REWARDS.get(Math.floorMod((int) (mixed ^ (mixed >>> 32)), REWARDS.size()));
    }

    private static Item register(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", path);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        // The key goes on the properties before the item is built, so the registry id and the
        // item's own id match. Relics stack to 1.
        return Registry.register(BuiltInRegistries.ITEM, key,
                new DungeonRelicItem(new Item.Properties().setId(key).stacksTo(1), path));
    }
}
