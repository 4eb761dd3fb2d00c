/*
 * Immutable list of up to two coupled neighbour UUIDs for one minecart; add and remove return new
 * values, and the constructor rejects any list that breaks the rules.
 */
package dev.braritec.rpg.railway;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record TrainLinkData(List<UUID> neighbours) {
	public static final Codec<TrainLinkData> CODEC = UUIDUtil.CODEC.listOf().xmap(TrainLinkData::new, TrainLinkData::neighbours);
	private static final TrainLinkData EMPTY = new TrainLinkData(List.of());

	/**
	 * A null list, more than two entries, duplicates or null ids throw, including while CODEC
	 * decodes saved data; the list is then copied into an unmodifiable one.
	 */
	public TrainLinkData {
		if (neighbours == null || neighbours.size() > 2
				|| new LinkedHashSet<>(neighbours).size() != neighbours.size()
				|| neighbours.stream().anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("Invalid train links");
		}
		neighbours = List.copyOf(neighbours);
	}

	public static TrainLinkData empty() {
		return EMPTY;
	}

	public boolean full() {
		return neighbours.size() >= 2;
	}

	public boolean contains(UUID id) {
		return neighbours.contains(id);
	}

	/**
	 * An id already present returns this unchanged, and this check comes before full, so relinking
	 * a full cart to an existing neighbour does not throw.
	 */
	public TrainLinkData add(UUID id) {
		if (contains(id)) {
			return this;
		}
		if (full()) {
			throw new IllegalStateException("Minecart already has two links");
		}
		ArrayList<UUID> next = new ArrayList<>(neighbours);
		next.add(id);
		return new TrainLinkData(next);
	}

	public TrainLinkData remove(UUID id) {
		if (!contains(id)) {
			return this;
		}
		ArrayList<UUID> next = new ArrayList<>(neighbours);
		next.remove(id);
		return next.isEmpty() ? EMPTY : new TrainLinkData(next);
	}
}
