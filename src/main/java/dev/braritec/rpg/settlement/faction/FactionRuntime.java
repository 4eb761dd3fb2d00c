/*
 * Picks village commission offers and builds the faction help text from the server's faction
 * config. A town without a usable faction, or a server whose config is missing or disabled, gets
 * the generic commission catalog and a short disabled notice instead.
 */
package dev.braritec.rpg.settlement.faction;

import dev.braritec.rpg.economy.VillageCommissionCatalog;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyTown;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class FactionRuntime {
	public static VillageCommissionCatalog.Blueprint offer(ServerLevel level, String town, long seed,
			int recovery) {
		ColonyTown t = ColonyState.get(level.getServer()).town(town);

		FactionAffiliation.Selection selection = FactionAffiliation.inspect(t);
		FactionConfig cfg = FactionConfig.get(level.getServer()).orElse(null);

		// Any missing or disabled config, invalid selection or absent faction falls back to the
		// generic catalog with the same seed and recovery. Otherwise the town's faction generates
		// the offer.
		return cfg == null || !cfg.enabled() || selection.invalid() || selection.faction() == null
				? VillageCommissionCatalog.generate(seed, recovery)
				: selection.faction().offer(seed, recovery);
	}

	public static Component document(ServerPlayer p) {
		MutableComponent out = FactionService.text("help.start");
		FactionConfig c = FactionConfig.get(p.level().getServer()).orElse(null);

		// Without an enabled config, only the intro and the status.13 text are shown.
		if (c == null || !c.enabled())
			return out.append("\n\n").append(FactionService.text("status.13"));

		// Tick durations are divided by 1200 (20 ticks per second × 60) to show whole minutes,
		// rounded down. For example, 3000 ticks appear as 2.
		return out.append("\n\n").append(FactionService.text("help.affiliation",
				c.changeTicks() / 1200)).append("\n\n").append(FactionService.text("help.services",
						c.reputation(), c.serviceCooldown() / 1200, c.rationPrice(), c.repairPrice(), c.guidePrice())).append("\n\n")
						.append(FactionService.text("help.counter")).append("\n\n")
						.append(FactionService.text("help.routes", c.routeLimit(), c.reputation())).append("\n\n")
						.append(FactionService.text("help.banner")).append("\n\n")
						.append(FactionService.text("help.recovery"));
	}

	private FactionRuntime() {
	}
}
