// Stand-in for Minecraft's net.minecraft.world.effect.HealOrHarmMobEffect: the instant heal or harm effect.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class HealOrHarmMobEffect extends InstantenousMobEffect {
    private final boolean isHarm;

    public HealOrHarmMobEffect(MobEffectCategory category, int color, boolean isHarm) {
        super(category, color);
        this.isHarm = isHarm;
    }

    public boolean isHarm() {
        return isHarm;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        if (isHarm == entity.isInvertedHealAndHarm()) entity.heal(Math.max(4 << amplifier, 0));
        else entity.hurtServer(level, entity.damageSources().magic(), 6 << amplifier);
        return true;
    }

    @Override
    public void applyInstantaneousEffect(ServerLevel level, Entity source, Entity owner, LivingEntity entity, int amplifier, double scale) {
        if (isHarm == entity.isInvertedHealAndHarm()) entity.heal((int) (scale * (4 << amplifier) + 0.5));
        else entity.hurtServer(level, source == null ? entity.damageSources().magic() : entity.damageSources().indirectMagic(source, owner), (int) (scale * (6 << amplifier) + 0.5));
    }
}
