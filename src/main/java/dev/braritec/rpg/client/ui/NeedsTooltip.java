/*
 * Builds a multi-line tooltip listing energy against its maximum, thirst, and the player's current
 * food level and saturation.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.hud.StatusValue;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

public final class NeedsTooltip {
    private NeedsTooltip() {}

    /**
     * Energy and thirst come from the caller; only food level and saturation are read from the
     * player.
     */
    public static MutableComponent describe(Player player, int energy, int maximum, int thirst) {
        return Component.translatable("ui.braritec_rpg.needs").append("\n")
            .append(Component.translatable("ui.braritec_rpg.energy", energy, maximum)).append("\n")
            .append(Component.translatable("ui.braritec_rpg.thirst", thirst)).append("\n")
            .append(Component.translatable("ui.braritec_rpg.nutrition", player.getFoodData().getFoodLevel(), StatusValue.formatNumber(player.getFoodData().getSaturationLevel())));
    }
}
