/*
 * Provides the mob effect behind each master preparation. Arrow kinds count as harmful and the
 * others as beneficial, and each uses its kind's colour. Only steadfast carries a movement speed
 * penalty from PreparationRules, applied as a total multiplier. Both modifier hooks pass amplifier
 * 0 to the superclass, so the penalty stays the same at every grade.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MasterPreparationEffect extends MobEffect {
	public MasterPreparationEffect(final MasterPreparations.Kind kind) {
		super(kind.arrow ? MobEffectCategory.HARMFUL : MobEffectCategory.BENEFICIAL, kind.color);
		// The penalty is read once, when the effect is constructed.
		if (kind == MasterPreparations.Kind.STEADFAST)
			addAttributeModifier(
				Attributes.MOVEMENT_SPEED,
				IndustryCatalog.id("steadfast_cost"),
				-PreparationRules.get().steadfastMovementPenalty(),
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
			);
	}

	@Override
	public void addAttributeModifiers(final AttributeMap attributes, final int amplifier) {
		super.addAttributeModifiers(attributes, 0);
	}

	@Override
	public void createModifiers(
		final int amplifier,
		final BiConsumer<Holder<Attribute>, AttributeModifier> consumer
	) {
		super.createModifiers(0, consumer);
	}
}
