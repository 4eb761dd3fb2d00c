/*
 * The items one enemy kill may add as its global drop, by reward catalog tier 0..5 (see
 * EnemyRewardRules). Tiers climb from raw metals and salts to starsteel and resonant cores. Ids
 * are resolved on each call and ids missing from the item registry are skipped, so a pool only
 * ever holds registered items; a tier outside 0..5 gives an empty pool, which drops nothing.
 */
package dev.braritec.rpg.enemy.equipment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class EnemyGlobalDropPool {
    private static final List<List<String>> TIERS = List.of(
            List.of("braritec_rpg:raw_tin", "braritec_rpg:tin_ingot", "braritec_rpg:rock_salt",
                    "braritec_rpg:saltpeter", "minecraft:copper_ingot", "minecraft:iron_nugget"),
            List.of("braritec_rpg:bronze_ingot", "braritec_rpg:raw_silver", "braritec_rpg:tin_ingot",
                    "minecraft:iron_ingot", "minecraft:gold_nugget"),
            List.of("braritec_rpg:steel_ingot", "braritec_rpg:silver_ingot", "braritec_rpg:bronze_mechanism",
                    "minecraft:gold_ingot", "minecraft:emerald"),
            List.of("braritec_rpg:steel_ingot", "braritec_rpg:obsidian_plate", "braritec_rpg:star_iron_fragment",
                    "minecraft:diamond", "minecraft:ender_pearl"),
            List.of("braritec_rpg:starsteel_ingot", "braritec_rpg:chorus_crystal", "braritec_rpg:star_iron_fragment",
                    "minecraft:diamond", "minecraft:netherite_scrap"),
            List.of("braritec_rpg:starsteel_ingot", "braritec_rpg:resonant_core", "braritec_rpg:chorus_crystal",
                    "minecraft:netherite_scrap", "minecraft:echo_shard"));

    private EnemyGlobalDropPool() {
    }

    /**
     * The list order is fixed, so EnemyLootRoller.globalItemIndex picks the same item for the same
     * seed as long as the same ids are registered.
     */
    public static List<Item> forTier(int catalogTier) {
        if (catalogTier < 0 || catalogTier >= TIERS.size()) return List.of();
        List<Item> pool = new ArrayList<>();
        for (String id : TIERS.get(catalogTier)) {
            Identifier key = Identifier.parse(id);
            if (BuiltInRegistries.ITEM.containsKey(key)) pool.add(BuiltInRegistries.ITEM.getValue(key));
        }
        return List.copyOf(pool);
    }
}
