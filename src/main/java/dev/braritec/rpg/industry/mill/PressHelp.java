/*
 * Assembles a translatable help message for the screw press from the press and mill settings of
 * the player's server. It picks the catalog seed the player holds most of and shows how much of
 * each batch ingredient the player already has against the configured amounts. Lines for work,
 * fuel and colony settings follow. Each line is a translation under the press key prefix, so the
 * wording lives in language files and only the numbers come from here.
 */
package dev.braritec.rpg.industry.mill;

import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Builds the press help text from the press and mill settings and the player's inventory. */
public final class PressHelp {
    public static MutableComponent text(String key, Object... args) { return Component.translatable("press.braritec_rpg." + key, args); }

    /**
     * Sums only the 36 main inventory and hotbar slots that LivingTools.inventoryAccess permits.
     * Stacks carrying any component patch are skipped, so altered items never count as material.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (LivingTools.inventoryAccess(player, i) && stack.is(item) && stack.getComponentsPatch().isEmpty()) total += stack.getCount();
        }
        return total;
    }

    public static Component document(ServerPlayer p) {
        PressConfig cfg = PressConfig.get(p.level().getServer()).orElse(null);
        MillConfig work = MillConfig.get(p.level().getServer()).orElse(null);
        MutableComponent body = text("intro");
        // If either config is missing or disabled, the result is the intro plus the mill's paused
        // notice, and no inventory is counted.
        if (cfg == null || !cfg.enabled() || work == null || !work.enabled()) return body.append("\n\n").append(MillRuntime.text("settings_paused"));
        // SEEDS must be non-empty, because getFirst throws on an empty list.
        Item best = PressCatalog.SEEDS.getFirst();
        // Only a strictly larger count replaces best, so ties keep the earlier catalog seed. If
        // the player holds no seeds, the first catalog seed is shown.
        for (Item seed : PressCatalog.SEEDS) if (count(p, seed) > count(p, best)) best = seed;
        body.append("\n\n").append(text("batch", cfg.seeds(), cfg.kelp()));
        // Held amounts are capped at the batch size: with a batch of 8 seeds and 20 held, the line
        // reads 8 of 8.
        body.append("\n").append(text("material", best.getDefaultInstance().getHoverName(), Math.min(cfg.seeds(), count(p, best)), cfg.seeds()));
        body.append("\n").append(text("material", Items.DRIED_KELP.getDefaultInstance().getHoverName(), Math.min(cfg.kelp(), count(p, Items.DRIED_KELP)), cfg.kelp()));
        body.append("\n\n").append(text("work", work.steps(), work.manualEffort(), work.driveCost()));
        body.append("\n").append(text("fuel", cfg.thermalSeconds()));
        return body.append("\n\n").append(text("colony", cfg.seedReserve(), cfg.fuelTarget())).append("\n").append(text("cancel"));
    }

    private PressHelp() {}
}
