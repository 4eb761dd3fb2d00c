// Stand-in for Minecraft's net.minecraft.world.effect.InstantenousMobEffect: an effect applied at once.
package net.minecraft.world.effect;

public class InstantenousMobEffect extends MobEffect {
    public InstantenousMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean isInstantaneous() {
        return true;
    }
}
