/*
 * Derives a commission offer deterministically from a seed: the type comes from the seed's value,
 * and for provisions the item comes from the seed shifted right by 8. Blueprint holds the result
 * and applies the same hunt rules as VillageCommission. Hunts are never produced by generate and
 * are built only through Blueprint.hunt.
 */
package dev.braritec.rpg.economy;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class VillageCommissionCatalog {
	private static final List<String> PROVISIONS = List.of(
			"minecraft:bread", "minecraft:carrot", "minecraft:potato", "minecraft:beetroot");
	private static final VillageCommissionType[] RECOVERY = {
			VillageCommissionType.PROVISIONS, VillageCommissionType.GOLEM_REPAIR,
			VillageCommissionType.LIGHT_PATHS, VillageCommissionType.CLEAR_THREATS};

	private VillageCommissionCatalog() {}

	public static Blueprint generate(long seed, int recoveryDebt) {
		// A positive recovery debt limits the choice to the four recovery types; otherwise every
		// type except UNIQUE_HUNT is eligible.
		VillageCommissionType[] catalog = recoveryDebt > 0 ? RECOVERY : Arrays.stream(VillageCommissionType.values()).filter(candidate -> candidate != VillageCommissionType.UNIQUE_HUNT).toArray(VillageCommissionType[]::new);
		// floorMod keeps the index non-negative for negative seeds. With debt, seed 772 gives 772
		// mod 4 = 0, so PROVISIONS, and 772 >>> 8 = 3 picks "minecraft:beetroot".
		VillageCommissionType type = catalog[(int) Math.floorMod(seed, (long) catalog.length)];
		String objective = type == VillageCommissionType.PROVISIONS
				? PROVISIONS.get((int) Math.floorMod(seed >>> 8, (long) PROVISIONS.size()))
				: "";
		// The target comes from the chosen type, and a non-provision objective stays empty.
		return new Blueprint(type, objective, type.target());
	}

	public record Blueprint(VillageCommissionType type, String objectiveId, int target,
			Optional<VillageCommissionHuntTarget> hunt) {
		public Blueprint(VillageCommissionType type, String objectiveId, int target) {
			this(type, objectiveId, target, Optional.empty());
		}

		public Blueprint {
			if (type == null || objectiveId == null || target < 1) throw new IllegalArgumentException("Invalid commission");
			if (type == VillageCommissionType.PROVISIONS && objectiveId.isBlank())
				throw new IllegalArgumentException("Provision commission needs an item");
			// Same pairing as VillageCommission: a hunt is present exactly for UNIQUE_HUNT, and
			// then it must target 1 with the objective naming the hunt entity.
			if (hunt == null || (type == VillageCommissionType.UNIQUE_HUNT) != hunt.isPresent()
					|| (hunt.isPresent() && !(objectiveId.equals(hunt.get().entity().toString()) && target == 1)))
				throw new IllegalArgumentException("Hunt offer must name a witnessed individual");
		}

		public static Blueprint hunt(VillageCommissionHuntTarget target) {
			return new Blueprint(VillageCommissionType.UNIQUE_HUNT, target.entity().toString(), 1,
					Optional.of(target));
		}
	}
}
