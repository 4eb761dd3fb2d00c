/*
 * Builds the in-game ram guide for a player from translation keys, filling in figures from the
 * current ram settings and the player's own inventory. When settings are unavailable, only the
 * opening text and a paused notice are shown.
 */
package dev.braritec.rpg.industry.siege.ram;

import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class RamHelp {
    public static Component document(ServerPlayer player) {
        var settings = RamRuntime.config(player.level().getServer());
        MutableComponent guide = RamRuntime.text("guide_start");
        if (settings == null) return guide.append("\n\n").append(RamRuntime.text("settings_paused"));
        int heads = 0;
        // Counts only accessible slots 0 to 35 that hold a valid ram head.
        for (int i = 0; i < 36; i++)
            if (LivingTools.inventoryAccess(player, i) && RamHeads.of(player.getInventory().getItem(i)) != null) heads++;
        // Tick values are divided by 20.0, at 20 ticks per second, to show seconds.
        return guide.append("\n\n").append(RamRuntime.text("guide_cost",
                settings.strokeTicks() / 20.0, RamHeads.DURABILITY, heads)).append("\n")
                .append(RamRuntime.text("guide_time", time(FortificationTier.WOOD, settings),
                        time(FortificationTier.IRON, settings), time(FortificationTier.RESONANT_OBSIDIAN, settings)))
                .append("\n\n").append(RamRuntime.text("guide_grade")).append("\n").append(RamRuntime.text("guide_helper"))
                .append("\n").append(RamRuntime.text("guide_stock", settings.spareAtUses())).append("\n\n")
                .append(RamRuntime.text("guide_rights")).append("\n").append(RamRuntime.text("guide_cancel"));
    }
    private static double time(FortificationTier tier, RamConfig c) {
        // Breach time is base pressure plus the tier's doorTnt times the per-TNT pressure, all in
        // ticks, divided by 20. With the defaults and a doorTnt of 2, this gives (40 + 2 * 10) /
        // 20 = 3.0 seconds.
        return (c.basePressureTicks() + tier.doorTnt * c.pressurePerDoorTnt()) / 20.0;
    }
    private RamHelp() {
    }
}
