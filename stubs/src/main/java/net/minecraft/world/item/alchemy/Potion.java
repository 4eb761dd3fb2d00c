// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion: a potion kind with its name and effects.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.flag.FeatureFlagSet;

public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    public String name() {
        return name;
    }

    public List<MobEffectInstance> getEffects() {
        return effects;
    }

    public boolean hasInstantEffects() {
        for (MobEffectInstance e : effects) if (e.getEffect().value().isInstantaneous()) return true;
        return false;
    }

    /**
     * Always true in this stub; Minecraft checks the potion's required feature flags against the
     * given set.
     */
    public boolean isEnabled(FeatureFlagSet flags) {
        return true;
    }
}
