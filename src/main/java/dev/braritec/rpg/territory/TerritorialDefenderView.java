/*
 * Carries one defender's summary across the network. The codec writes a var-int id, a name of up
 * to 64 characters, a species of up to 16, health and maximum health in tenths, the order and
 * status as ordinals, and the post flag. The compact constructor rejects inconsistent
 * combinations, so a decoded value that breaks them throws instead of being built.
 */
package dev.braritec.rpg.territory;

import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record TerritorialDefenderView(int entityId, String displayName, String species,
		int healthTenths, int maxHealthTenths, TerritorialDefenderOrder order,
		TerritorialDefenderStatus status, boolean validPost) {
	/**
	 * Only these two species names pass validation; any other string, including null, is rejected.
	 */
	private static final Set<String> SPECIES = Set.of("wolf", "iron_golem");
	public static final StreamCodec<RegistryFriendlyByteBuf, TerritorialDefenderView> STREAM_CODEC =
			StreamCodec.composite(
			ByteBufCodecs.VAR_INT, TerritorialDefenderView::entityId,
			ByteBufCodecs.stringUtf8(64), TerritorialDefenderView::displayName,
					ByteBufCodecs.stringUtf8(16), TerritorialDefenderView::species,
					ByteBufCodecs.VAR_INT, TerritorialDefenderView::healthTenths,
					ByteBufCodecs.VAR_INT, TerritorialDefenderView::maxHealthTenths,
					ByteBufCodecs.VAR_INT.map(TerritorialDefenderOrder::byId, Enum::ordinal),
					TerritorialDefenderView::order,
					ByteBufCodecs.VAR_INT.map(TerritorialDefenderStatus::byId, Enum::ordinal),
					TerritorialDefenderView::status,
					ByteBufCodecs.BOOL, TerritorialDefenderView::validPost,
					TerritorialDefenderView::new);

	/**
	 * Health is stored in tenths, so 18.5 becomes 185, and the maximum must lie in 1..10,000,000.
	 * A valid post cannot pair with WITHOUT_POST. Lacking a post while having any other status is
	 * allowed only when the order does not protect the claim.
	 */
	public TerritorialDefenderView {
		if (entityId < 0 || displayName == null || displayName.isBlank() || displayName.length() > 64 ||
				!SPECIES.contains(species) || healthTenths < 0 || maxHealthTenths <= 0 ||
				healthTenths > maxHealthTenths || maxHealthTenths > 10_000_000 || order == null || status == null ||
				(validPost && status == TerritorialDefenderStatus.WITHOUT_POST) ||
				(!validPost && status != TerritorialDefenderStatus.WITHOUT_POST && order.protectsClaim())) {
			throw new IllegalArgumentException("invalid territorial defender view");
		}
	}

	/**
	 * Shorter form for callers with no explicit order; it fixes the order to DEFEND_CLAIM and runs
	 * the same validation.
	 */
	public TerritorialDefenderView(int entityId, String displayName, String species,
			int healthTenths, int maxHealthTenths, TerritorialDefenderStatus status, boolean validPost) {
		this(entityId, displayName, species, healthTenths, maxHealthTenths,
				TerritorialDefenderOrder.DEFEND_CLAIM, status, validPost);
	}
}
