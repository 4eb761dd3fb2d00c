/*
 * Links a zombie id, a player id and a village key with an expiry tick, and persists them through
 * CODEC.
 */
package dev.braritec.rpg.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record VillageRescueIntent(String zombieId, String playerId, String villageKey, long expiresTick) {
	public static final Codec<VillageRescueIntent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("zombie").forGetter(VillageRescueIntent::zombieId),
			Codec.STRING.fieldOf("player").forGetter(VillageRescueIntent::playerId),
			Codec.STRING.fieldOf("village").forGetter(VillageRescueIntent::villageKey),
			Codec.LONG.fieldOf("expires_tick").forGetter(VillageRescueIntent::expiresTick)
	).apply(instance, VillageRescueIntent::new));

	/**
	 * All three ids must be non-blank and expiresTick must be at least 1, so a decoded value with
	 * a zero or negative tick fails here.
	 */
	public VillageRescueIntent {
		if (zombieId == null || zombieId.isBlank() || playerId == null || playerId.isBlank()
				|| villageKey == null || villageKey.isBlank() || expiresTick < 1L) {
			throw new IllegalArgumentException("Invalid rescue intent");
		}
	}
}
