/*
 * Connects villager interaction and game events to the saved origin progress in `OriginState`. A
 * stage 0 record enters through `chooseInCreator` or menu action 3. `start` ties it to the
 * villager as mentor. After that, `statistic` and `harvested` feed `OriginEvidence` while the
 * record is at stage 1, keyed by the mentor's `lesson` id. `ready` compares that evidence with the
 * goals, and `perform` action 5 grants the reward before completing. Every state change runs
 * inside an `EconomyJournal` call. The view methods turn read failures into a `recovery` text or
 * fixed defaults.
 */
package dev.braritec.rpg.industry.origin;

import com.google.gson.JsonObject;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.ui.DimensionLabels;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Origin menu actions, progress tracking and player-facing views. */
public final class OriginService {
	/**
	 * Prefixes every key, so `text("title")` looks up `origin.braritec_rpg.title`.
	 */
	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("origin.braritec_rpg." + key, args);
	}

	/**
	 * All conditions must hold at once: same level, living adult villager, no other trading
	 * player, within 8 blocks (64 is the squared distance), line of sight, not using an item, and
	 * both fortification and territory access allowed at the villager's position.
	 */
	public static boolean visible(ServerPlayer player, Villager villager) {
		return player != null && villager != null && villager.level() == player.level()
				&& villager.isAlive() && !villager.isBaby() && player.isAlive()
				&& (villager.getTradingPlayer() == null || villager.getTradingPlayer() == player)
				&& player.distanceToSqr(villager) <= 64.0D && player.hasLineOfSight(villager)
				&& EconomyRealm.playerView(player) && !player.isUsingItem()
				&& FortificationHooks.get().use(player, villager.blockPosition())
				&& TerritoryCompatibility.allows(player.level(), villager.blockPosition(), player.getUUID(),
						TerritoryCompatibility.Action.ACCESS);
	}

	public static void open(ServerPlayer player, Villager villager) {
		// Reports a busy villager before the visibility check. Without this order the player would
		// get no message, because `visible` would reject the case silently.
		if (villager != null && villager.getTradingPlayer() != null && villager.getTradingPlayer() != player) {
			player.sendOverlayMessage(text("resident_busy"));
			return;
		}
		// Opens only from the plain inventory with nothing held on the cursor, so no other
		// container or carried stack is open at the same time.
		if (!visible(player, villager) || player.containerMenu != player.inventoryMenu
				|| !player.inventoryMenu.getCarried().isEmpty()) return;
		// Players for whom `FunctionMenus.bridged` holds get the forms view instead of the
		// container menu.
		if (FunctionMenus.bridged(player)) {
			OriginForms.open(player, villager);
			return;
		}
		player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new OriginMenu(id, inventory,
				player, villager), text("title")));
	}

	/**
	 * Returns 0 when there is no record or it is still at stage 0. Otherwise it counts crafts
	 * under the current mentor's `lesson` id, so each new mentor has its own tally.
	 */
	public static long crafted(ServerPlayer player) {
		OriginRecord record = OriginState.get(player.level().getServer()).player(player.getUUID()).orElse(null);
		return record == null || record.mentor().isEmpty() ? 0L : OriginEvidence.get(player.level().getServer())
				.crafts(player.getUUID(), record.mentor().get().lesson());
	}

	public static long travelled(ServerPlayer player) {
		OriginRecord record = OriginState.get(player.level().getServer()).player(player.getUUID()).orElse(null);
		return record == null || record.mentor().isEmpty() ? 0L : OriginEvidence.get(player.level().getServer())
				.travelled(player.getUUID(), record.mentor().get().lesson());
	}

	/**
	 * Counts only positive amounts, and only from the player instance the player list currently
	 * holds for this UUID. Only wooden and stone pickaxe crafts, and walking, sprinting, crouching
	 * and boat distance, count. Other stats return at once.
	 */
	public static void statistic(ServerPlayer player, Stat<?> stat, int amount) {
		if (amount <= 0 || !EconomyRealm.playerView(player) || EconomyJournal.locked(player)
				|| player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player) return;
		boolean craft = stat.equals(Stats.ITEM_CRAFTED.get(Items.WOODEN_PICKAXE))
				|| stat.equals(Stats.ITEM_CRAFTED.get(Items.STONE_PICKAXE));
		boolean travel = stat.equals(Stats.CUSTOM.get(Stats.WALK_ONE_CM))
				|| stat.equals(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM))
				|| stat.equals(Stats.CUSTOM.get(Stats.CROUCH_ONE_CM))
				|| stat.equals(Stats.CUSTOM.get(Stats.BOAT_ONE_CM));
		if (!craft && !travel) return;
		OriginConfig config = OriginConfig.get(player.level().getServer()).orElse(null);
		if (config == null || !config.enabled()) return;
		// Progress counts only at stage 1 and only for the matching kind, with crafts for CRAFT
		// and distance for PATH. A craft passes a flag and distance passes its centimetres, along
		// with the travel goal. Any runtime failure here drops this event without informing the
		// player.
		try {
			OriginRecord record = OriginState.get(player.level().getServer()).player(player.getUUID()).orElse(null);
			if (record == null || record.stage() != 1) return;
			if ((craft && !record.kind().equals(OriginKind.CRAFT.id))
					|| (travel && !record.kind().equals(OriginKind.PATH.id))) return;
			OriginEvidence.get(player.level().getServer()).acted(player.getUUID(),
					record.mentor().orElseThrow().lesson(), craft,
					travel ? amount : 0, record.travelGoal());
		} catch (RuntimeException ignored) {
			// Evidence storage failures are ignored here.
		}
	}

	/**
	 * Non-cultivation records and records without a mentor always report 0 harvests.
	 */
	public static int harvests(ServerPlayer player, OriginRecord record) {
		if (!record.kind().equals(OriginKind.CULTIVATION.id)) return 0;
		return record.mentor().map(value -> OriginEvidence.get(player.level().getServer())
				.count(player.getUUID(), value.lesson())).orElse(0);
	}

	/**
	 * PATH needs the distance since the baseline to reach the goal, and the player must finish at
	 * a villager whose lineage differs from the mentor's. For example, 20_500 cm travelled with a
	 * baseline of 0 and a goal of 20_000 is ready, but only away from the mentor's lineage. CRAFT
	 * needs more crafts than the baseline.
	 */
	public static boolean ready(ServerPlayer player, Villager current, OriginRecord record) {
		if (record == null || record.stage() != 1 || !visible(player, current)) {
			return false;
		}
		return switch (OriginKind.find(record.kind()).orElseThrow()) {
			case CULTIVATION -> harvests(player, record) >= record.harvestGoal();
			case CRAFT -> crafted(player) > record.craftedBaseline();
			case PATH -> travelled(player) - record.travelBaseline() >= record.travelGoal()
					&& !CivicRuntime.lineage(current).equals(record.mentor().orElseThrow().lineage());
		};
	}

	/**
	 * Uses the villager's town of origin, or falls back to the town key at the villager's position
	 * when that origin is empty. A fresh random `lesson` UUID keys all later evidence. The
	 * baselines are 0, so `ready` and `objective` compare raw evidence counts.
	 */
	public static OriginRecord start(ServerPlayer player, Villager villager, OriginRecord selected) {
		CivicIdentity identity = CivicRuntime.identity(villager);
		String town = identity.origin().isEmpty()
				? CivicRuntime.townKey(player.level(), villager.blockPosition()) : identity.origin();
		OriginRecord.Mentor mentor = new OriginRecord.Mentor(UUID.randomUUID(), CivicRuntime.lineage(villager),
				identity.fullName(), town, GlobalPos.of(player.level().dimension(), villager.blockPosition().immutable()));
		return selected.started(mentor, 0L, 0L);
	}

	/**
	 * Only a crop that was at full age before breaking counts. The player must be in the breaking
	 * level and be the live player-list instance. The evidence call receives the harvest goal
	 * along with the stamp.
	 */
	public static void harvested(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState before) {
		if (!(before.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(before)
				|| player.level() != level || !EconomyRealm.playerView(player)
				|| EconomyJournal.locked(player)
				|| level.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return;
		OriginConfig config = OriginConfig.get(level.getServer()).orElse(null);
		if (config == null || !config.enabled()) return;
		try {
			OriginRecord record = OriginState.get(level.getServer()).player(player.getUUID()).orElse(null);
			if (record == null || record.stage() != 1 || !record.kind().equals(OriginKind.CULTIVATION.id)) return;
			OriginEvidence.get(level.getServer()).witnessed(player.getUUID(),
					record.mentor().orElseThrow().lesson(),
					new OriginRecord.Stamp(GlobalPos.of(level.dimension(), pos.immutable()),
							level.getServer().overworld().getGameTime()),
					record.harvestGoal());
		} catch (RuntimeException ignored) {
			// Evidence storage failures are ignored here.
		}
	}

	/**
	 * Stores only a stage 0 record, through the journal's selection run. `choose` refuses a second
	 * record for the same player or one past `maximumPlayers`.
	 */
	public static boolean chooseInCreator(ServerPlayer player, String id) {
		OriginConfig config = OriginConfig.get(player.level().getServer()).orElse(null);
		OriginKind kind = OriginKind.find(id).orElse(null);
		if (config == null || !config.enabled() || kind == null
				|| !AccountRuntime.transactionAllowed(player)) return false;
		return EconomyJournal.runOriginSelection(player, () -> OriginState.get(player.level().getServer())
				.choose(OriginRecord.chosen(player.getUUID(), kind, config), config.maximumPlayers()));
	}

	/**
	 * Action 3 selects the previewed kind and starts it in one run, action 4 starts an existing
	 * stage 0 record, and action 5 completes a record. Any other number returns false.
	 */
	public static boolean perform(OriginMenu menu, int action) {
		ServerPlayer player = menu.owner();
		OriginConfig config = OriginConfig.get(player.level().getServer()).orElse(null);
		if (config == null || !config.enabled() || !menu.stillValid(player) || !EconomyJournal.ready()) return false;
		try {
			return EconomyJournal.runOriginContainer(player, menu, () -> {
				// Checked again inside the journal run because the menu may have closed before the
				// run executed.
				if (!menu.stillValid(player)) return false;
				OriginState state = OriginState.get(player.level().getServer());
				OriginRecord current = state.player(player.getUUID()).orElse(null);
				// Compares references, so any replace since the menu captured its record, even one
				// with equal contents, rejects the action.
				if (current != menu.recordAtView()) return false;
				Villager villager = menu.resident();
				// 3: select and start, 4: start, 5: complete
				if (action == 3) {
					if (current != null) return false;
					OriginRecord selected = OriginRecord.chosen(player.getUUID(), menu.preview(), config);
					if (!state.choose(selected, config.maximumPlayers())) return false;
					return state.replace(selected, start(player, villager, selected));
				}
				if (current == null) return false;
				if (action == 4) {
					if (current.stage() != 0) return false;
					return state.replace(current, start(player, villager, current));
				}
				if (action == 5) {
					if (!ready(player, villager, current)) return false;
					OriginKind kind = OriginKind.find(current.kind()).orElseThrow();
					// The reward is granted first, and completion is stored only if `rewardOwned`
					// then confirms the player holds it.
					AccountRuntime.reward(player, kind.reward);
					if (!AccountRuntime.rewardOwned(player.getUUID(), kind.reward)) return false;
					return state.replace(current, current.completed());
				}
				return false;
			});
		} catch (RuntimeException exception) {
			// Any runtime failure in the journal run shows the recovery text and reports failure.
			player.sendOverlayMessage(text("recovery"));
			return false;
		}
	}

	/**
	 * Before selection, the preview shows the harvest goal and the travel goal in whole metres.
	 * For example, 20_000 cm shows as 200. PATH progress rounds down to metres and never shows
	 * below 0.
	 */
	public static Component objective(ServerPlayer player, OriginRecord record, OriginKind preview) {
		if (record == null) return text("preview." + preview.id,
				OriginConfig.get(player.level().getServer()).orElse(OriginConfig.DEFAULT).harvestGoal(),
				OriginConfig.get(player.level().getServer()).orElse(OriginConfig.DEFAULT).travelCm() / 100);
		if (record.stage() == 0) return text("find_mentor");
		if (record.stage() == 2) return text("completed", OriginKind.find(record.kind()).orElseThrow().title());
		return switch (OriginKind.find(record.kind()).orElseThrow()) {
			case CULTIVATION -> text("task.cultivation", harvests(player, record), record.harvestGoal());
			case CRAFT -> text(crafted(player) > record.craftedBaseline() ? "task.craft_ready" : "task.craft");
			case PATH -> text("task.path", Math.max(0L, (travelled(player) - record.travelBaseline()) / 100L),
					record.travelGoal() / 100);
		};
	}

	/**
	 * Each goal comes from the record if there is one, then from config, then from the defaults of
	 * 4 harvests and 20_000 cm. `stage` is -1 when nothing is selected.
	 */
	public static JsonObject accountView(ServerPlayer player) {
		JsonObject result = new JsonObject();
		try {
			OriginConfig config = OriginConfig.get(player.level().getServer()).orElse(null);
			OriginRecord record = OriginState.get(player.level().getServer()).player(player.getUUID()).orElse(null);
			result.addProperty("enabled", config != null && config.enabled());
			result.addProperty("selected", record == null ? "" : record.kind());
			result.addProperty("stage", record == null ? -1 : record.stage());
			result.addProperty("harvestGoal", record == null ? config == null ? 4 : config.harvestGoal() : record.harvestGoal());
			result.addProperty("travelMetres", (record == null ? config == null ? 200 * 100
					: config.travelCm() : record.travelGoal()) / 100);
			result.addProperty("recovery", false);
		} catch (RuntimeException exception) {
			// On any read failure the object is rebuilt with fixed defaults and `recovery` set to
			// true, so callers always get every key.
			result.addProperty("enabled", false);
			result.addProperty("selected", "");
			result.addProperty("stage", -1);
			result.addProperty("harvestGoal", 4);
			result.addProperty("travelMetres", 200);
			result.addProperty("recovery", true);
		}
		return result;
	}

	/** Localized help text together with the player's current origin state. */
	public static Component document(ServerPlayer player) {
		// The help and fairness texts are always included, even when reading state fails further
		// down.
		MutableComponent result = text("help").append("\n\n").append(text("fairness"));
		try {
			OriginRecord record = OriginState.get(player.level().getServer()).player(player.getUUID()).orElse(null);
			result.append("\n\n").append(record == null ? text("unselected")
					: objective(player, record, OriginKind.find(record.kind()).orElseThrow()));
			// Adds the mentor's name, dimension label and last seen position only once a mentor
			// exists, so only from stage 1 on.
			if (record != null && record.mentor().isPresent()) {
				OriginRecord.Mentor mentor = record.mentor().get();
				result.append("\n").append(text("mentor", mentor.name(),
						DimensionLabels.name(mentor.lastSeen().dimension()), mentor.lastSeen().pos().toShortString()))
						.append("\n").append(text("replacement"));
			}
		} catch (RuntimeException exception) {
			// The recovery line follows whatever text was already appended before the failure.
			result.append("\n").append(text("recovery"));
		}
		return result;
	}

	/** Current origin stage, or -1 when none is recorded or the state cannot be read. */
	public static int personalStage(ServerPlayer player) {
		try {
			return OriginState.get(player.level().getServer()).player(player.getUUID())
					.map(OriginRecord::stage).orElse(-1);
		} catch (RuntimeException exception) {
			// This also covers `OriginState.get` throwing for a data file that exists but was not
			// loaded.
			return -1;
		}
	}

	private OriginService() {
	}
}
