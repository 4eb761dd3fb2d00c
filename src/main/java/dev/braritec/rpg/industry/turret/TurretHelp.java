/*
 * Builds the turret help text for a player. When the server's turret config exists and is enabled,
 * it lists five build materials with how much of each the player holds toward the cost, then the
 * rune inscription values from the config and two further sections. Otherwise it appends only the
 * settings text.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.industry.living.LivingTools;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Builds the turret help document shown to a player. */
public final class TurretHelp {
    /**
     * Sums plain stacks of item over the 36 main slots, skipping stacks with any component changes
     * and slots the player can't access.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(item) && s.getComponentsPatch().isEmpty() && LivingTools.inventoryAccess(p, i)) n += s.getCount();
        }
        return n;
    }
    public static Component document(ServerPlayer p) {
        MutableComponent body = TurretRuntime.text("help_intro");
        TurretConfig cfg = TurretConfig.get(p.level().getServer()).orElse(null);
        if (cfg != null && cfg.enabled()) {
            LinkedHashMap<Item, Integer> cost = new LinkedHashMap<>(); cost.put(Items.COPPER_INGOT, 4); cost.put(Items.STONE_BRICKS, 2);
            cost.put(Items.DISPENSER, 1); cost.put(Items.REDSTONE, 1); cost.put(Items.AMETHYST_SHARD, 1);
            // The shown count is capped at the requirement, so 7 copper ingots against a cost of 4
            // displays 4 of 4.
            for (Map.Entry<Item, Integer> e : cost.entrySet()) body.append("\n").append(TurretRuntime.text("material", e.getKey().getDefaultInstance().getHoverName(), Math.min(count(p, e.getKey()), e.getValue()), e.getValue()));
            body.append("\n\n").append(TurretRuntime.text("help_rune", cfg.inscriptionLapis(), cfg.inscriptionAmethyst(), cfg.inscriptionQuartz(), cfg.inscriptionStones()));
            return body.append("\n\n").append(TurretRuntime.text("help_chain")).append("\n\n").append(TurretRuntime.text("help_colony"));
        }
        return body.append("\n\n").append(TurretRuntime.text("settings"));
    }
    private TurretHelp() {}
}
