/*
 * Stores one village's development points and recovery debt, both non-negative, with a codec that
 * reads a missing number as 0 and a constructor that rejects a blank village key.
 */
package dev.braritec.rpg.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

public record VillageProgress(String villageKey, int development, int recoveryDebt) {
	public static final Codec<VillageProgress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("village").forGetter(VillageProgress::villageKey),
			ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("development", 0).forGetter(VillageProgress::development),
			ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("recovery_debt", 0).forGetter(VillageProgress::recoveryDebt)
	).apply(instance, VillageProgress::new));

	public VillageProgress {
		if (villageKey == null || villageKey.isBlank() || development < 0 || recoveryDebt < 0) {
			throw new IllegalArgumentException("Invalid village progress");
		}
	}

	public int level() {
		// Levels step at 25, 60 and 120 points: 24 gives 0, 59 gives 1, 60 gives 2, and anything
		// from 120 up stays 3.
		return development >= 120 ? 3 : development >= 60 ? 2 : development >= 25 ? 1 : 0;
	}
}
