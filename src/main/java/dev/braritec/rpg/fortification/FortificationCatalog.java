/*
 * Builds the block and item properties, and the block instances, for each tier's door and gate and
 * for the one resonant obsidian block, all under the braritec_rpg namespace. It also maps a
 * registry path back to a station number. TIERS leaves out FRAGILE, so anything that walks TIERS,
 * including the station lookup, never sees the FRAGILE door or gate ids. Door, gate and resonant
 * block all get their block settings from properties, which ties each registry key to the same id
 * used for the item.
 */
package dev.braritec.rpg.fortification;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

public final class FortificationCatalog {
    /**
     * The list keeps enum declaration order minus FRAGILE, and toList makes it unmodifiable.
     */
    public static final List<FortificationTier> TIERS = Arrays.stream(FortificationTier.values())
            .filter(t -> t != FortificationTier.FRAGILE).toList();

    public static boolean customDoor(FortificationTier tier) {
        // Returns true for every tier except WOOD, COPPER and IRON.
        return tier != FortificationTier.WOOD && tier != FortificationTier.COPPER && tier != FortificationTier.IRON;
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }

    public static BlockBehaviour.Properties properties(String path, FortificationTier tier) {
        // WOOD starts from oak planks and every other tier from an iron block; hardness is then
        // replaced by the tier's value and explosion resistance is fixed at 6, and noOcclusion
        // stops the block from culling neighbouring faces.
        return BlockBehaviour.Properties.ofFullCopy(tier == FortificationTier.WOOD ? Blocks.OAK_PLANKS : Blocks.IRON_BLOCK)
                .setId(ResourceKey.create(Registries.BLOCK, id(path)))
                .strength(tier.hardness, 6F)
                .noOcclusion()
                // Pistons cannot move fortification blocks.
                .pushReaction(PushReaction.IMMOVEABLE);
    }

    public static Block door(FortificationTier tier) {
        return new TierDoorBlock(tier, properties(tier.doorId(), tier));
    }

    public static Block gate(FortificationTier tier) {
        // dynamicShape makes the game ask the gate for its shape per state instead of caching one.
        return new ArcaneGateBlock(tier, properties(tier.gateId(), tier).dynamicShape());
    }

    public static Block resonantBlock() {
        return new Block(
                properties("resonant_obsidian_block", FortificationTier.RESONANT_OBSIDIAN));
    }

    public static Item.Properties itemProperties(String path) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(path)))
                .useBlockDescriptionPrefix();
    }

    /**
     * The resonant block path is checked first, then each tier's door and gate ids in TIERS order,
     * and the first match wins; any other path, including FRAGILE's ids, gives -1.
     */
    public static int station(String path) {
        if (path.equals("resonant_obsidian_block")) return 7;
        for (FortificationTier tier : TIERS) {
            if (path.equals(tier.doorId()) || path.equals(tier.gateId())) return tier.station();
        }
        return -1;
    }

    private FortificationCatalog() {}
}
