/*
 * Defines a harmful effect whose kind string picks its colour and a 10% total-multiplier penalty,
 * applied to movement speed for sulfur irritation and to attack speed for every other kind.
 */
package dev.braritec.rpg.industry.ailment;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class AilmentEffect extends MobEffect {
	public AilmentEffect(String kind) {
		super(MobEffectCategory.HARMFUL, kind.equals("sulfur_irritation") ? 0xC9AE60 : 0x998FC9);
		// ADD_MULTIPLIED_TOTAL scales the final value by 0.9. For example, a movement speed of 0.1
		// becomes 0.09.
		addAttributeModifier(kind.equals("sulfur_irritation") ? Attributes.MOVEMENT_SPEED
				: Attributes.ATTACK_SPEED, IndustryCatalog.id(kind), -0.10, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}
}
