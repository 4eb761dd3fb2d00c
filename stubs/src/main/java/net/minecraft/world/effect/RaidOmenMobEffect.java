// Stand-in for Minecraft's net.minecraft.world.effect.RaidOmenMobEffect: Raid Omen, which starts a raid at the player's omen position as it ends.
package net.minecraft.world.effect;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

class RaidOmenMobEffect extends MobEffect {
    RaidOmenMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /** It acts on its last tick. */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration == 1;
    }

    /** A raid starts (or grows) at the omen's position; the effect then ends. */
    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        if (entity instanceof ServerPlayer player && !player.isSpectator()) {
            BlockPos pos = player.getRaidOmenPosition();
            if (pos != null) {
                level.getRaids().createOrExtendRaid(player, pos);
                player.setRaidOmenPosition(null);
                return false;
            }
        }
        return true;
    }
}
