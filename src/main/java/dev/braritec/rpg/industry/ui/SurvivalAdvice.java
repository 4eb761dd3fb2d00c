/*
 * Builds one multi-line translated survival summary. It shows current thirst and energy and
 * whether thirst allows sprinting and regeneration, plus an exhaustion note, climate effects and
 * fixed food advice.
 */
package dev.braritec.rpg.industry.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translated survival guidance from thirst, energy and climate values. */
public final class SurvivalAdvice {
	public static Component document(int thirst, int sprintMinimum, int regenerationMinimum,
			int energy, boolean exhausted, int recoveryThreshold, String climate, int thirstPercent,
			int recoveryPercent) {
		MutableComponent out = Component.empty().append(Component.translatable("purpose.braritec_rpg.survival.resources",
						thirst, energy));
		// The comparison is strict, so thirst equal to the minimum still allows sprinting; thirst
		// 6 with minimum 6 shows "sprint".
		out.append("\n").append(Component.translatable("purpose.braritec_rpg.survival."
				+ (thirst < sprintMinimum ? "no_sprint" : "sprint"), sprintMinimum));
		out.append("\n").append(Component.translatable("purpose.braritec_rpg.survival."
				+ (thirst < regenerationMinimum ? "no_regeneration" : "regeneration"), regenerationMinimum));
		// The recovery threshold is shown only while exhausted.
		if (exhausted) out.append("\n").append(Component.translatable("purpose.braritec_rpg.survival.exhausted",
						recoveryThreshold));
		// The climate string becomes part of a nested translation key.
		return out.append("\n").append(Component.translatable("purpose.braritec_rpg.survival.climate",
						Component.translatable("purpose.braritec_rpg.climate." + climate),
						thirstPercent, recoveryPercent))
				.append("\n").append(Component.translatable("purpose.braritec_rpg.survival.food"));
	}

	private SurvivalAdvice() {}
}
