/*
 * Records one PvE credit granted to a player, identified by species and area strings. It also
 * stores whether the source was spawner-like and when the credit was given, in milliseconds. The
 * codec and constructor enforce matching rules, so a record read from storage meets the same
 * checks as one built in code.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

/** PvE credit given to one player for a species in an area. */
public record PveCreditEvent(UUID playerId, String speciesId, String areaId, boolean spawnerLike, long creditedAtMillis) {
	/**
	 * spawner_like may be absent and then decodes as false; every other field is required.
	 */
	public static final Codec<PveCreditEvent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		UUIDUtil.CODEC.fieldOf("player_id").forGetter(PveCreditEvent::playerId),
		Codec.STRING.fieldOf("species_id").forGetter(PveCreditEvent::speciesId),
		Codec.STRING.fieldOf("area_id").forGetter(PveCreditEvent::areaId),
		Codec.BOOL.optionalFieldOf("spawner_like", false).forGetter(PveCreditEvent::spawnerLike),
		ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("credited_at_millis").forGetter(PveCreditEvent::creditedAtMillis)
	).apply(instance, PveCreditEvent::new));

	public PveCreditEvent {
		// Strings that are blank, not just empty, are refused, so a species of "  " fails. A
		// negative timestamp is rejected even when the record is built directly rather than
		// decoded.
		if (playerId == null || speciesId == null || speciesId.isBlank() || areaId == null || areaId.isBlank()
				|| creditedAtMillis < 0L) {
			throw new IllegalArgumentException("Invalid PvE credit event");
		}
	}
}
