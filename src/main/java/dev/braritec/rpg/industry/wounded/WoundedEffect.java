/*
 * Defines the harmful wounded status effect: while it is active, total movement speed is
 * multiplied by 0.2 (a -0.80 total multiplier) and jump strength by zero, which leaves only a slow
 * crawl.
 */
package dev.braritec.rpg.industry.wounded;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class WoundedEffect extends MobEffect {
  public WoundedEffect() {
    super(MobEffectCategory.HARMFUL, 0xA44343);
    addAttributeModifier(Attributes.MOVEMENT_SPEED, IndustryCatalog.id("wounded_crawl"),
        -0.80D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    addAttributeModifier(Attributes.JUMP_STRENGTH, IndustryCatalog.id("wounded_jump"),
        -1.00D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
  }
}
