/*
 * Builds the bard guide page: fixed redstone and support text, followed by the current costs and
 * the player's stock, or a paused notice when the config is missing or disabled.
 */
package dev.braritec.rpg.industry.music;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class CombatBardHelp {
    public static Component document(ServerPlayer p) {
        MutableComponent out=Component.empty().append(BardService.text("guide_stage")).append("\n\n")
            .append(BardService.text("redstone_help")).append("\n")
            .append(BardService.text("redstone_cost",dev.braritec.rpg.industry.electric.ElectricService.config().impulseAction())).append("\n\n")
            .append(BardService.text("guide_support"));
        CombatBardConfig cfg=CombatBardConfig.get(p.level().getServer()).filter(CombatBardConfig::enabled).orElse(null);
        if (cfg==null) return out.append("\n\n").append(BardService.text("support_paused"));
        // Cooldown and rest are shown in whole seconds, so 600 ticks becomes 30.
        out.append("\n\n").append(BardService.text("guide_cost",cfg.draw()/20.0,cfg.effort(),cfg.honey(),cfg.amethyst(),cfg.radius(),cfg.targets(),cfg.cooldown()/20,cfg.recipientRest()/20));
        // Shows the honey and amethyst the player holds next to the amounts a song needs.
        out.append("\n").append(BardService.text("guide_stock",p.getInventory().countItem(Items.HONEY_BOTTLE),cfg.honey(),p.getInventory().countItem(Items.AMETHYST_SHARD),cfg.amethyst()));
        return out.append("\n\n").append(BardService.text("guide_cancel"));
    }
    private CombatBardHelp(){}
}
