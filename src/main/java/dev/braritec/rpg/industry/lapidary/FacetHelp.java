/*
 * Builds a player's help page from translated sections and fills in the current settings. When the
 * settings failed to load or are disabled, only the intro and the paused notice are shown.
 */
package dev.braritec.rpg.industry.lapidary;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class FacetHelp {
    private FacetHelp() {}

    public static Component document(ServerPlayer p) {
        MutableComponent out = FacetService.text("help_intro");
        FacetConfig c = FacetConfig.get(p.level().getServer())
                .filter(FacetConfig::enabled).orElse(null);
        if (c == null) return out.append("\n\n").append(FacetService.text(
                "paused"));
        // Ticks are divided by 20.0 to give seconds, so a long draw of 6 ticks shows as 0.3.
        return out.append("\n\n").append(FacetService.text("help_cut"))
                .append("\n\n")
                .append(FacetService.text("help_socket",
                        c.installLevels(), c.extractLevels(), c.casts()))
                .append("\n\n")
                .append(FacetService.text("help_trade",
                        c.rangeBlocks(), c.longDrawTicks() / 20.0D,
                        c.quickDrawTicks() / 20.0D, c.extraStones()))
                .append("\n\n").append(FacetService.text("help_limits"))
                .append("\n\n").append(FacetService.text("help_colony"));
    }
}
