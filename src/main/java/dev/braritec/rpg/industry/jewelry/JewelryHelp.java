/*
 * Builds the jewelry help text for a player, filling the shared templates with live config values
 * and the player's counts. When the config is missing or disabled, or a bridged player cannot use
 * projection, only the intro and that reason are shown.
 */
package dev.braritec.rpg.industry.jewelry;

import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactProjection;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.ProfessionQuality;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class JewelryHelp {
    private JewelryHelp() {}

    public static Component document(ServerPlayer player) {
        var out = JewelryService.text("help_intro");
        var config = JewelryConfig.get(player.level().getServer()).orElse(null);
        if (config == null || !config.enabled()) return out.append("\n\n").append(JewelryService.text("paused"));
        if (FunctionMenus.bridged(player) && !ArtifactProjection.available()) {
            return out.append("\n\n").append(JewelryService.text("bridge_unavailable"));
        }
        int shards = 0;
        // Slots 0–35 are the main inventory and hotbar; only accessible slots holding ordinary
        // amethyst shards count toward the shards shown beside the cost.
        for (int slot = 0; slot < 36; slot++) {
            if (LivingTools.inventoryAccess(player, slot) && ProfessionQuality.ordinaryCommissionItem(
                player.getInventory().getItem(slot), Items.AMETHYST_SHARD)) {
                shards += player.getInventory().getItem(slot).getCount();
            }
        }
        // Tick values are divided by 20 to show seconds, so a 400 tick switch cooldown reads 20.
        return out.append("\n\n").append(JewelryService.text("help_recipes"))
            .append("\n\n").append(JewelryService.text("help_attune",
                config.attunementLapis(), JewelryService.availableLapis(player),
                config.switchCooldown() / 20, 6))
            .append("\n\n").append(JewelryService.text("help_horizon",
                config.projectedReach(), ArtifactKind.REGENERATION.duration
                    * config.projectedPercent() / 2000.0, config.projectedPercent(),
                config.radius(), config.projectedInterceptions()))
            .append("\n\n").append(JewelryService.text("help_pilgrim",
                ArtifactKind.REGENERATION.duration * config.carriedPercent() / 2000.0,
                config.carriedPercent(), config.radius(), config.carriedInterceptions()))
            .append("\n\n").append(JewelryService.text("help_cost",
                ArtifactKind.REGENERATION.cost + config.extraFuel(), shards,
                ArtifactKind.REGENERATION.cooldown / 20,
                ArtifactKind.SHIELDING.cooldown / 20))
            .append("\n\n").append(JewelryService.text("help_limits", config.fieldsPerWorld()))
            .append("\n\n").append(JewelryService.text("help_recovery"));
    }
}
