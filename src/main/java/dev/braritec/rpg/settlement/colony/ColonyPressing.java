/*
 * Decides how many pressed briquettes a colony should stock and explains why stock falls short.
 * target returns the town's own target, or the configured fuel target when the town has no coal or
 * charcoal and uses a furnace or owned thermal generator station. surplus guards seed use, and
 * diagnostic picks a message once an owned screw press exists.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.industry.mill.PressCatalog;
import dev.braritec.rpg.industry.mill.PressConfig;
import dev.braritec.rpg.industry.mill.PressHelp;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ColonyPressing {
    public static int target(ServerLevel level, ColonyTown town) {
        PressConfig cfg = PressConfig.get(level.getServer()).filter(PressConfig::enabled).orElse(null);
        // Disabled pressing gives 0 before the town's own target is consulted.
        if (cfg == null) return 0;
        String key = ColonyRecipes.id(MillCatalog.item("pressed_briquette"));
        if (town.targets.containsKey(key)) return town.targets.get(key);
        if (town.count(Items.COAL) + town.count(Items.CHARCOAL) > 0) return 0;
        // Scans at most 128 station keys; the text after "station/" is a packed BlockPos.
        for (String entry : town.strings.keySet().stream().filter(k -> k.startsWith("station/")).limit(128).toList()) {
            BlockPos pos = BlockPos.of(Long.parseLong(entry.substring(8)));
            if (!level.hasChunkAt(pos) || !ColonyExecution.authorizedStation(town, pos) || !ColonyRuntime.permitted(level, town, pos, false)) continue;
            BlockEntity station = level.getBlockEntity(pos);
            if (station instanceof AbstractFurnaceBlockEntity) return cfg.fuelTarget();
            if (station instanceof ElectricBlockEntity be && be.kind().equals("thermal_generator") && be.node() != null && be.node().owner.equals(town.charter.actor())) return cfg.fuelTarget();
        }
        return 0;
    }

    /**
     * True when the recipe's first input covers its count plus seedReserve: count 4 with reserve 8
     * needs 12. False when pressing is disabled.
     */
    public static boolean surplus(ServerLevel level, ColonyTown town, MillRecipes.Recipe recipe) {
        return PressConfig.get(level.getServer()).filter(PressConfig::enabled)
                .map(config -> town.count(recipe.first()) >= recipe.count() + config.seedReserve()).orElse(false);
    }

    public static Component diagnostic(ServerLevel level, ColonyTown town) {
        // Stock that already meets the target, including a target of 0, gives an empty message.
        if (town == null || target(level, town) <= town.count(MillCatalog.item("pressed_briquette"))) return Component.empty();
        boolean press = false;
        for (String key : town.strings.keySet().stream().filter(k -> k.startsWith("station/")).limit(128).toList()) {
            BlockPos pos = BlockPos.of(Long.parseLong(key.substring(8)));
            if (!level.hasChunkAt(pos) || !ColonyExecution.authorizedStation(town, pos) || !ColonyRuntime.permitted(level, town, pos, false)) continue;
            if (level.getBlockEntity(pos) instanceof ElectricBlockEntity be && be.kind().equals("screw_press") && be.node() != null && be.node().owner.equals(town.charter.actor())) {
                press = true;
                break;
            }
        }
        if (!press) return Component.empty();
        PressConfig cfg = PressConfig.get(level.getServer()).orElse(null);
        if (cfg == null) return Component.empty();
        int most = PressCatalog.SEEDS.stream().mapToInt(town::count).max().orElse(0);
        // Only the best-stocked single seed type counts. With seeds 4, reserve 8 and at most 5 of
        // any seed, the shortfall shown is 7.
        if (most < cfg.seeds() + cfg.seedReserve()) return PressHelp.text("seed_stock", Math.max(0, cfg.seeds() + cfg.seedReserve() - most), cfg.seedReserve());
        if (town.count(Items.DRIED_KELP) < cfg.kelp()) return PressHelp.text("kelp_stock", cfg.kelp() - town.count(Items.DRIED_KELP));
        return PressHelp.text("stock_work");
    }

    private ColonyPressing() {}
}
