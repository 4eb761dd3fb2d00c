/*
 * Harmful-category mob effect with a fixed colour, shown as the PvP-mode indicator.
 */
package dev.braritec.rpg.pvp;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class PvpModeEffect extends MobEffect {
    public PvpModeEffect() {
        super(MobEffectCategory.HARMFUL, 0xad3535);
    }
}
