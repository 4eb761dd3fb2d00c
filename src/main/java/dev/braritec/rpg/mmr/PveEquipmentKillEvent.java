/*
 * Records that one player killed a mob of a given species at a given time in milliseconds, with a
 * codec for persistence in which all three fields are required.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

/** Record of a player killing a mob of one species. */
public record PveEquipmentKillEvent(UUID playerId, String speciesId, long killedAtMillis) {
	public static final Codec<PveEquipmentKillEvent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		UUIDUtil.CODEC.fieldOf("player_id").forGetter(PveEquipmentKillEvent::playerId),
		Codec.STRING.fieldOf("species_id").forGetter(PveEquipmentKillEvent::speciesId),
		ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("killed_at_millis").forGetter(PveEquipmentKillEvent::killedAtMillis)
	).apply(instance, PveEquipmentKillEvent::new));

	public PveEquipmentKillEvent {
		// Repeats the codec's non-negative time rule for direct construction and also refuses a
		// null or blank species string.
		if (playerId == null || speciesId == null || speciesId.isBlank() || killedAtMillis < 0L) {
			throw new IllegalArgumentException("Invalid PvE equipment kill event");
		}
	}
}
