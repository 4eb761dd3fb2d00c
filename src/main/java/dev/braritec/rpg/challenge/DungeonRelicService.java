/*
 * Gives each non-spectator player a short buff while a relic is held in the offhand.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.endgame.EndContent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

public final class DungeonRelicService {
    private DungeonRelicService() {
    }

    public static void tick(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            ItemStack offhand = player.getOffhandItem();
            if (offhand.is(EndContent.item("bulwark_relic"))) {
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
                        30, 0, false, false, true));
            } else if (offhand.is(EndContent.item("delver_relic"))) {
                player.addEffect(new MobEffectInstance(MobEffects.HASTE,
                        30, 0, false, false, true));
            } else if (offhand.is(EndContent.item("wayfinder_relic"))) {
                player.addEffect(new MobEffectInstance(MobEffects.SPEED,
                        30, 0, false, false, true));
            }
        }
    }
}
