/*
 * Versioned record of which controller owns a defender's order and what that order is. Every
 * change goes through cycle or withOrder. Both keep the controller, stamp the current schema and
 * raise the revision, so a newer value can be told apart from an older one by its revision.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record TerritorialDefenderOrderData(
	int schemaVersion,
	UUID controllerId,
	TerritorialDefenderOrder order,
	long revision
) {
	public static final int CURRENT_SCHEMA = 1;
	public static final Codec<TerritorialDefenderOrderData> CODEC =
		RecordCodecBuilder.create(instance -> instance.group(
			ExtraCodecs.POSITIVE_INT.fieldOf("schema_version")
				.forGetter(TerritorialDefenderOrderData::schemaVersion),
			UUIDUtil.CODEC.fieldOf("controller_id")
				.forGetter(TerritorialDefenderOrderData::controllerId),
			TerritorialDefenderOrder.CODEC.fieldOf("order")
				.forGetter(TerritorialDefenderOrderData::order),
			ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("revision")
				.forGetter(TerritorialDefenderOrderData::revision)
		).apply(instance, TerritorialDefenderOrderData::new));

	public TerritorialDefenderOrderData {
		// Only schema 1 is accepted, so any other positive schema_version, which the codec's field
		// check lets through, is rejected here.
		if (schemaVersion != CURRENT_SCHEMA || revision < 0) {
			throw new IllegalArgumentException("invalid defender order");
		}
		Objects.requireNonNull(controllerId, "controllerId");
		Objects.requireNonNull(order, "order");
	}

	public static TerritorialDefenderOrderData initial(
		UUID controllerId, TerritorialDefenderOrder order) {
		return new TerritorialDefenderOrderData(
			CURRENT_SCHEMA, controllerId, order, 0L);
	}

	public TerritorialDefenderOrderData cycle() {
		return new TerritorialDefenderOrderData(
			CURRENT_SCHEMA, controllerId, order.next(), nextRevision());
	}

	public TerritorialDefenderOrderData withOrder(TerritorialDefenderOrder value) {
		return new TerritorialDefenderOrderData(
			CURRENT_SCHEMA, controllerId, value, nextRevision());
	}

	/**
	 * Saturates instead of wrapping: at Long.MAX_VALUE the revision stays there, because a wrapped
	 * negative value would fail the constructor.
	 */
	private long nextRevision() {
		return revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1;
	}
}
