/*
 * Settles rating changes for player deaths, hostile mob kills, combat logouts, assists and
 * official duels, and keeps each player's synced profile and the scoreboard current. initialize
 * registers the tick, lifecycle, join, respawn, disconnect and living-death handlers once, and
 * deaths flow from onDeath into the PvP, hostile-victory or hostile-kill resolvers. Each resolver
 * reads MmrWorldState, rejects result ids already processed, and builds new profile and
 * pair-history values. Only after the state's commit succeeds does it publish attachments, rebuild
 * the scoreboard, record balance data and message players. DEATH_RESULT_IDS is shared by the
 * death, logout and respawn paths, so one dead player instance maps to one result id.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.classarena.WaveWorld;
import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.enemy.mount.MountedFormationAttachments;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.turret.TurretProjectiles;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/** Persistent PvP/PvE MMR resolver. */
public final class MmrService {
	/**
	 * Keyed by object identity, so the old and new ServerPlayer instances across a respawn get
	 * separate entries. Entries are dropped for the old instance on respawn, when a departing
	 * player is removed and when the server stops.
	 */
	private static final Map<ServerPlayer, UUID> DEATH_RESULT_IDS = new IdentityHashMap<>();

	/**
	 * Guards initialize so that a second call registers no handler twice.
	 */
	private static boolean initialized;

	private MmrService() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		// Set up first, since the death, respawn and logout handlers registered below all resolve
		// or clear tracker state.
		MmrCombatTracker.initialize();
		RpgServerTickCoordinator.register(
				"mmr_pvp_settlement",
				1,
				MmrPvpDeathQueue::tick
		);
		// Roster migration runs before the scoreboard is initialized, so the scoreboard starts
		// from state that already went through migration.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			migrateLegacyPlayers(server, MmrStateRepository.state(server));
			MmrScoreboard.initialize(server);
		});
		ServerPlayerEvents.JOIN.register(MmrService::onJoin);
		// Discards the cached result id and combat state of the dead instance, then resyncs the
		// new instance from the stored profile. A later death of the new instance therefore gets a
		// fresh result id.
		ServerPlayerEvents.AFTER_RESPAWN.register((ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive) -> {
			DEATH_RESULT_IDS.remove(oldPlayer);
			MmrCombatTracker.clear(oldPlayer);
			syncCurrent(newPlayer);
		});
		// resolveCombatLogout may add an entry through deathResultId; it is cleared when the departing
		// player is removed, after a combat-logout death in PlayerList.remove reused it.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> resolveCombatLogout(handler.getPlayer()));
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
			if (entity instanceof ServerPlayer player) DEATH_RESULT_IDS.remove(player);
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// Cached ServerPlayer keys and queued settlements from one server run must not carry
			// into the next.
			DEATH_RESULT_IDS.clear();
			MmrPvpDeathQueue.clear(server);
		});
		ServerLivingEntityEvents.AFTER_DEATH.register(MmrService::onDeath);
		MmrCommands.initialize();
		BraritecRpgMod.LOGGER.info("MMR persistente, Provisional y TOP vanilla registrados.");
	}

	/**
	 * Loads or creates the joining player's profile and flags Creative use. It then pushes the
	 * profile to the player and rebuilds the scoreboard from the state.
	 */
	private static void onJoin(ServerPlayer player) {
		net.minecraft.server.MinecraftServer server = player.level().getServer();
		MmrWorldState state = MmrStateRepository.state(server);
		MmrProfile profile = state.getOrCreateProfile(player.getUUID(), player.getScoreboardName());
		// The previous game mode counts too, so a player who only switched away from Creative is
		// still flagged. markPlayerUsedCreative returns the updated profile, which replaces the
		// one read above.
		if (player.gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE
				|| player.gameMode.getPreviousGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE) {
			profile = state.markPlayerUsedCreative(player.getUUID());
		}
		PlayerMmrAttachments.sync(player, profile);
		MmrScoreboard.rebuild(server, state);
	}

	/**
	 * On an I/O or security failure while listing player data, it logs and returns before
	 * migrateLegacyRoster, leaving the state untouched.
	 */
	private static void migrateLegacyPlayers(net.minecraft.server.MinecraftServer server, MmrWorldState state) {
		Path playerDataDirectory = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
		List<UUID> legacyPlayers;
		try {
			legacyPlayers = readLegacyPlayers(playerDataDirectory);
		} catch (IOException | SecurityException exception) {
			BraritecRpgMod.LOGGER.error(
					"No se pudo migrar el roster vanilla previo; la migracion MMR queda pendiente.",
					exception
			);
			return;
		}
		state.migrateLegacyRoster(legacyPlayers);
	}

	/**
	 * Lists only direct entries of the directory, and a missing directory yields an empty list
	 * instead of an error. Errors raised during stream iteration arrive as UncheckedIOException
	 * and are unwrapped to the declared IOException. The result is an unmodifiable copy.
	 */
	static List<UUID> readLegacyPlayers(Path playerDataDirectory) throws IOException {
		List<UUID> legacyPlayers = new ArrayList<>();
		try (Stream<Path> paths = Files.list(playerDataDirectory)) {
			paths.map(Path::getFileName)
					.map(Path::toString)
					.map(MmrService::playerIdFromDataFile)
					.flatMap(Optional::stream)
					.forEach(legacyPlayers::add);
		} catch (NoSuchFileException exception) {
			return List.of();
		} catch (java.io.UncheckedIOException exception) {
			throw exception.getCause();
		}
		return List.copyOf(legacyPlayers);
	}

	/**
	 * Accepts names of the form uuid.dat: the last four characters are cut and the rest is parsed.
	 * A name ending in .dat_old, or a stem that is not a UUID, gives empty.
	 */
	private static Optional<UUID> playerIdFromDataFile(String fileName) {
		if (!fileName.endsWith(".dat")) {
			return Optional.empty();
		}
		try {
			return Optional.of(UUID.fromString(fileName.substring(0, fileName.length() - 4)));
		} catch (IllegalArgumentException exception) {
			return Optional.empty();
		}
	}

	/**
	 * Only resyncs attachments; unlike onJoin it neither checks Creative nor rebuilds the
	 * scoreboard.
	 */
	private static void syncCurrent(ServerPlayer player) {
		MmrWorldState state = MmrStateRepository.state(player.level().getServer());
		MmrProfile profile = state.getOrCreateProfile(player.getUUID(), player.getScoreboardName());
		PlayerMmrAttachments.sync(player, profile);
	}

	/**
	 * Entry point for every living death. Excluded creative contexts and managed Wave worlds stop
	 * here, players go to death resolution, and mobs go to NeutralMobMmrService and then the
	 * player-kill path.
	 */
	private static void onDeath(LivingEntity dead, DamageSource source) {
		if (CreativeMobContexts.progressExcluded(dead)
				|| CreativeMobContexts.progressExcluded(source)) {
			return;
		}
		if (WaveWorld.managed(dead.level())) {
			// Deaths in managed Wave worlds are not MMR events.
			return;
		}
		// Living entities that are neither ServerPlayer nor Mob produce no result.
		if (dead instanceof ServerPlayer victim) {
			resolvePlayerDeath(victim, source);
		} else if (dead instanceof Mob mob) {
			Entity responsible = responsibleForMobDeath(mob, source);
			NeutralMobMmrService.resolveHostileDeath(mob, responsible);
			// Gets the same responsible entity as the neutral-mob call; it returns early for mobs
			// MmrMobPolicy does not count as hostile.
			resolvePlayerHostileKill(mob, responsible);
		}
	}

	/**
	 * Checks run in this order: turret kill, unrated victim, self-kill. A responsible player then
	 * gets the PvP path, otherwise a hostile mob killer triggers a PvE loss for the victim.
	 */
	private static void resolvePlayerDeath(ServerPlayer victim, DamageSource source) {
		if (TurretProjectiles.automatic(source)) {
			// Automatic turret kills award no PvP rating; only the victim's
			// combat state is cleared.
			MmrCombatTracker.clear(victim);
			return;
		}
		if (!isRatedMode(victim)) {
			MmrCombatTracker.clear(victim);
			return;
		}
		// When the damage source carries no entity, vanilla kill credit is used so whoever last
		// damaged the victim can still be responsible.
		Entity responsible = source.getEntity();
		if (responsible == null) {
			responsible = victim.getKillCredit();
		}
		if (responsible == victim) {
			// Self-inflicted deaths are not rating events.
			MmrCombatTracker.clear(victim);
			return;
		}
		// CombatAttribution is asked first; only when it names no player is the responsible
		// entity's ownership used, so a tamed animal's kill counts for its root owner.
		ServerPlayer playerOwner = CombatAttribution.player(source);
		if (playerOwner == null) {
			playerOwner = responsiblePlayer(responsible);
		}
		if (playerOwner != null) {
			// The combat group is resolved for every player-attributed death, including those
			// rejected by the checks below. Its assistIds feed both the queue and the immediate
			// path.
			MmrCombatTracker.Resolution group = MmrCombatTracker.resolve(
					victim,
					playerOwner.getUUID(),
					System.currentTimeMillis()
			);
			// A kill through the victim's own owned entity, an unrated killer or an allied killer
			// skips settlement entirely.
			if (playerOwner != victim
					&& isRatedMode(playerOwner)
					&& !areAllies(playerOwner, victim)) {
				// Settlement is normally deferred to the death queue; when it is
				// not queued, resolve now and award assists only if the PvP
				// result was applied.
				UUID resultId = deathResultId(victim);
				if (!MmrPvpDeathQueue.enqueue(
						victim.level().getServer(),
						resultId,
						playerOwner,
						victim,
						group.assistIds()
				) && resolvePvp(resultId, playerOwner, victim)) {
					resolveAssists(resultId, group.assistIds(), victim);
				}
			}
			// Returns even when nothing was settled, so a player-attributed death never reaches
			// the hostile-mob branch.
			return;
		}
		// No player is responsible: drop the combat state and settle against
		// a hostile mob, if one killed the victim.
		MmrCombatTracker.clear(victim);
		if (responsible instanceof Mob mob && MmrMobPolicy.isHostile(mob)) {
			resolveHostilePlayerResult(deathResultId(victim), victim, mob);
		}
	}

	/**
	 * Keeps only hostile mob deaths credited to a rated player, directly or as root owner;
	 * unattributed deaths and a mob killing itself are ignored. The result id is built from the
	 * mob's UUID rather than allocated from the state.
	 */
	private static void resolvePlayerHostileKill(Mob mob, Entity responsible) {
		if (!MmrMobPolicy.isHostile(mob)) {
			return;
		}
		if (responsible == null || responsible == mob) {
			return;
		}
		ServerPlayer killer = responsiblePlayer(responsible);
		if (killer == null || !isRatedMode(killer)) {
			return;
		}
		resolvePlayerHostileKill(MmrResultIds.mobKill(mob.getUUID()), killer, mob);
	}

	/** One result id per dead player instance, reused until respawn or disconnect. */
	private static UUID deathResultId(ServerPlayer subject) {
		// Allocates only on the first call for an instance; later calls from the queue, logout or
		// repeated death paths reuse the stored id.
		return DEATH_RESULT_IDS.computeIfAbsent(
				subject,
				ignored -> MmrStateRepository.state(subject.level().getServer()).allocateResultId(subject.getUUID())
		);
	}

	/**
	 * Returns true only when the state commit succeeds. It rejects processed ids and recently
	 * teamed pairs, messaging both players in the latter case, and rejects if either profile fails
	 * the Creative policy. The winner gains delta and the loser loses delta, each through
	 * EloCalculator.addClamped, so near a bound the two applied changes can differ.
	 */
	static boolean resolvePvp(UUID resultId, ServerPlayer winnerPlayer, ServerPlayer loserPlayer) {
		MinecraftServer server = winnerPlayer.level().getServer();
		MmrWorldState state = MmrStateRepository.state(server);
		if (state.hasProcessed(resultId)) {
			return false;
		}
		if (state.recentlyTeamed(winnerPlayer.getUUID(), loserPlayer.getUUID(), System.currentTimeMillis())) {
			winnerPlayer.sendSystemMessage(Component.translatable("mmr.braritec_rpg.recent_team_blocked"));
			loserPlayer.sendSystemMessage(Component.translatable("mmr.braritec_rpg.recent_team_blocked"));
			return false;
		}
		MmrProfile winner = state.getOrCreateProfile(winnerPlayer.getUUID(), winnerPlayer.getScoreboardName());
		MmrProfile loser = state.getOrCreateProfile(loserPlayer.getUUID(), loserPlayer.getScoreboardName());
		if (!MmrCreativeIntegrityPolicy.allowsRatedInteraction(winner)
				|| !MmrCreativeIntegrityPolicy.allowsRatedInteraction(loser)) {
			notifyCreativeExcluded(winnerPlayer);
			notifyCreativeExcluded(loserPlayer);
			return false;
		}
		// The pair history scales repeated results; a zero factor still
		// records the result but changes no rating.
		PairKey key = PairKey.canonical(winner.playerId(), loser.playerId());
		PairHistory previous = state.pairHistory(key);
		double factor = previous.nextFactor();
		int delta = MmrRuntimeBalance.pvpDelta(server, winner.rating(), loser.rating(), factor);
		// Credit is withheld when the factor is zero and for any player the pair history no longer
		// credits; withRatedResult receives this flag together with the new rating.
		boolean creditWinner = factor > 0.0 && previous.canCredit(winner.playerId());
		boolean creditLoser = factor > 0.0 && previous.canCredit(loser.playerId());
		MmrProfile updatedWinner = winner.withRatedResult(EloCalculator.addClamped(winner.rating(), delta), creditWinner);
		MmrProfile updatedLoser = loser.withRatedResult(EloCalculator.addClamped(loser.rating(), -delta), creditLoser);
		// record takes flags in the pair's canonical order, not winner and loser order. For
		// example, if the loser's id is the canonical first, creditLoser fills the first slot.
		PairHistory updatedPair = previous.record(
				creditForCanonicalFirst(previous, winner, creditWinner, loser, creditLoser),
				creditForCanonicalSecond(previous, winner, creditWinner, loser, creditLoser)
		);
		// A failed commit publishes, records and messages nothing, so side effects follow only a
		// stored result.
		if (!state.commitPvp(resultId, updatedWinner, updatedLoser, updatedPair)) {
			return false;
		}
		publish(server, state, winnerPlayer, updatedWinner, loserPlayer, updatedLoser);
		// Records the applied change after clamping, not the raw delta.
		BalanceCampaignService.recordMmr(winnerPlayer, "pvp_win", updatedWinner.rating() - winner.rating());
		BalanceCampaignService.recordMmr(loserPlayer, "pvp_loss", updatedLoser.rating() - loser.rating());
		// With a zero factor, both players receive the block message instead of a delta.
		if (factor == 0.0) {
			winnerPlayer.sendSystemMessage(Component.translatable("mmr.braritec_rpg.repeat_blocked"));
			loserPlayer.sendSystemMessage(Component.translatable("mmr.braritec_rpg.repeat_blocked"));
		} else {
			winnerPlayer.sendSystemMessage(Component.translatable(
					"mmr.braritec_rpg.pvp.win",
					delta,
					updatedWinner.rating()
			));
			// The loser's message gets the positive delta, not -delta, although their rating fell
			// by that amount before clamping.
			loserPlayer.sendSystemMessage(Component.translatable(
					"mmr.braritec_rpg.pvp.loss",
					delta,
					updatedLoser.rating()
			));
		}
		return true;
	}

	/**
	 * Settles a mutual kill as a split. Each side's win delta is computed, the first player moves
	 * by half their difference rounded, and the second moves by the opposite amount. For example,
	 * firstWin 20 and secondWin 12 give round(8 / 2.0) = 4, so first gains 4 and second loses 4.
	 * Both result ids must be unprocessed and are committed together.
	 */
	static boolean resolveSimultaneousPvp(
			UUID firstResultId,
			UUID secondResultId,
			ServerPlayer firstPlayer,
			ServerPlayer secondPlayer
	) {
		MinecraftServer server = firstPlayer.level().getServer();
		MmrWorldState state = MmrStateRepository.state(server);
		// Unlike resolvePvp, a recent-team block here returns without messaging either player.
		if (state.hasProcessed(firstResultId)
				|| state.hasProcessed(secondResultId)
				|| state.recentlyTeamed(firstPlayer.getUUID(), secondPlayer.getUUID(), System.currentTimeMillis())) {
			return false;
		}
		MmrProfile first = state.getOrCreateProfile(firstPlayer.getUUID(), firstPlayer.getScoreboardName());
		MmrProfile second = state.getOrCreateProfile(secondPlayer.getUUID(), secondPlayer.getScoreboardName());
		if (!MmrCreativeIntegrityPolicy.allowsRatedInteraction(first)
				|| !MmrCreativeIntegrityPolicy.allowsRatedInteraction(second)) {
			notifyCreativeExcluded(firstPlayer);
			notifyCreativeExcluded(secondPlayer);
			return false;
		}
		PairKey key = PairKey.canonical(first.playerId(), second.playerId());
		PairHistory previous = state.pairHistory(key);
		double factor = previous.nextFactor();
		int firstWin = MmrRuntimeBalance.pvpDelta(server, first.rating(), second.rating(), factor);
		int secondWin = MmrRuntimeBalance.pvpDelta(server, second.rating(), first.rating(), factor);
		// Math.round rounds halves upward, so 3 / 2.0 = 1.5 becomes 2 and -3 / 2.0 = -1.5 becomes
		// -1.
		int firstDelta = Math.round((firstWin - secondWin) / 2.0F);
		boolean creditFirst = factor > 0.0 && previous.canCredit(first.playerId());
		boolean creditSecond = factor > 0.0 && previous.canCredit(second.playerId());
		MmrProfile updatedFirst = first.withRatedResult(EloCalculator.addClamped(first.rating(), firstDelta), creditFirst);
		MmrProfile updatedSecond = second.withRatedResult(EloCalculator.addClamped(second.rating(), -firstDelta), creditSecond);
		// Picks canonical slots through key.isFirst instead of the helper methods used by
		// resolvePvp.
		PairHistory updatedPair = previous.record(
				key.isFirst(first.playerId()) ? creditFirst : creditSecond,
				key.isFirst(first.playerId()) ? creditSecond : creditFirst
		);
		if (!state.commitSimultaneousPvp(firstResultId, secondResultId, updatedFirst, updatedSecond, updatedPair)) {
			return false;
		}
		publish(server, state, firstPlayer, updatedFirst, secondPlayer, updatedSecond);
		BalanceCampaignService.recordMmr(firstPlayer, "pvp_simultaneous", updatedFirst.rating() - first.rating());
		BalanceCampaignService.recordMmr(secondPlayer, "pvp_simultaneous", updatedSecond.rating() - second.rating());
		firstPlayer.sendSystemMessage(Component.translatable(
				"mmr.braritec_rpg.pvp.simultaneous",
				firstDelta,
				updatedFirst.rating()
		));
		secondPlayer.sendSystemMessage(Component.translatable(
				"mmr.braritec_rpg.pvp.simultaneous",
				-firstDelta,
				updatedSecond.rating()
		));
		return true;
	}

	/**
	 * Settles a player killed by a hostile mob. It skips processed ids, non-hostile mobs, mobs
	 * whose root owner is the victim, Creative-flagged victims and mobs without an MMR profile.
	 */
	static boolean resolveHostilePlayerResult(UUID resultId, ServerPlayer victimPlayer, Mob mob) {
		MinecraftServer server = victimPlayer.level().getServer();
		MmrWorldState state = MmrStateRepository.state(server);
		if (state.hasProcessed(resultId)) {
			return false;
		}
		if (!MmrMobPolicy.isHostile(mob)) {
			return false;
		}
		if (mob instanceof OwnableEntity ownable && ownable.getRootOwner() == victimPlayer) {
			return false;
		}
		MmrProfile victim = state.getOrCreateProfile(victimPlayer.getUUID(), victimPlayer.getScoreboardName());
		if (!MmrCreativeIntegrityPolicy.allowsRatedInteraction(victim)) {
			notifyCreativeExcluded(victimPlayer);
			return false;
		}
		MobMmrProfile hostile = MobMmrService.ensureInitialized(mob);
		if (hostile == null) {
			return false;
		}
		// activeThreatOr substitutes the mounted formation's threat where one applies, with the
		// mob's own rating as the fallback.
		int mobRating = MountedFormationAttachments.activeThreatOr(mob, hostile.rating());
		// hostileVictory returns the loss, the new player profile and the new mob profile
		// together. The same mobRating appears in the message, so the player sees the rating they
		// were measured against.
		var result = MmrRuntimeBalance.hostileVictory(server, victim, hostile, mobRating);
		int loss = result.delta();
		MmrProfile updated = result.player();
		MobMmrProfile updatedHostile = result.hostile();
		if (!state.commitHostileKilledPlayer(resultId, updated, updatedHostile)) {
			return false;
		}
		// Bring the mob's attachment in line with the committed result.
		MobMmrService.reconcileIdentity(mob);
		publish(server, state, victimPlayer, updated);
		BalanceCampaignService.recordMmr(victimPlayer, "pve_death", updated.rating() - victim.rating());
		victimPlayer.sendSystemMessage(Component.translatable("mmr.braritec_rpg.mob.loss", loss, mobRating, updated.rating()));
		return true;
	}

	/**
	 * Settles a rated player's kill of a hostile mob. PvE credit is reserved by killer, species,
	 * coarse area and spawner-like origin. An uncredited decision still commits a result, with
	 * credited false passed to playerDefeatsHostile, and the player then gets an anti-farm hint.
	 */
	static boolean resolvePlayerHostileKill(UUID resultId, ServerPlayer killerPlayer, Mob hostileMob) {
		MinecraftServer server = killerPlayer.level().getServer();
		MmrWorldState state = MmrStateRepository.state(server);
		if (state.hasProcessed(resultId)) {
			return false;
		}
		if (!MmrMobPolicy.isHostile(hostileMob)) {
			return false;
		}
		MmrProfile killer = state.getOrCreateProfile(killerPlayer.getUUID(), killerPlayer.getScoreboardName());
		if (!MmrCreativeIntegrityPolicy.allowsRatedInteraction(killer)) {
			notifyCreativeExcluded(killerPlayer);
			return false;
		}
		MobMmrProfile hostile = MobMmrService.ensureInitialized(hostileMob);
		if (hostile == null) {
			return false;
		}
		// String.valueOf turns a null registry key into text instead of throwing; the string
		// becomes the species key for credit limits.
		String speciesId = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(hostileMob.getType()));
		// Block coordinates are reduced to area coordinates, and the area id joins dimension, x
		// and z with a bar. Kills in the same dimension and area therefore share one key.
		int areaX = MmrRuntimeBalance.areaCoordinate(server, hostileMob.blockPosition().getX());
		int areaZ = MmrRuntimeBalance.areaCoordinate(server, hostileMob.blockPosition().getZ());
		String areaId = hostileMob.level().dimension().identifier() + "|" + areaX + "|" + areaZ;
		// The reservation is made before the commit below and is not undone here if that commit
		// fails.
		MmrPveCreditPolicy.Decision credit = state.reservePveCredit(
				killerPlayer.getUUID(),
				speciesId,
				areaId,
				MobThreatAttachments.spawnOrigin(hostileMob).spawnerLike(),
				System.currentTimeMillis(),
				MmrRuntimeBalance.pveCreditSettings(server)
		);
		var result = MmrCombatResultRules.playerDefeatsHostile(
				killer,
				hostile,
				credit.credited()
		);
		MmrProfile updated = result.player();
		MobMmrProfile updatedHostile = result.hostile();
		if (!state.commitPlayerKilledHostile(resultId, updated, updatedHostile)) {
			return false;
		}
		publish(server, state, killerPlayer, updated);
		BalanceCampaignService.recordMmr(killerPlayer, "pve_kill", updated.rating() - killer.rating());
		if (!credit.credited()) {
			notifyPveLimit(killerPlayer, credit);
		}
		return true;
	}

	/**
	 * Unrated players only have their combat state cleared. Otherwise the tracker resolves with no
	 * killer id, and only a rated candidate with an online, distinct, rated and non-allied winner
	 * produces a PvP loss for the leaver, plus assists.
	 */
	private static void resolveCombatLogout(ServerPlayer victim) {
		if (!isRatedMode(victim)) {
			MmrCombatTracker.clear(victim);
			return;
		}
		MmrCombatTracker.Resolution group = MmrCombatTracker.resolve(victim, null, System.currentTimeMillis());
		if (!group.ratedCandidate()) {
			return;
		}
		// winnerId is looked up among online players, so a winner who has already left ends the
		// logout resolution.
		ServerPlayer winner = victim.level().getServer().getPlayerList().getPlayer(group.winnerId());
		if (winner == null || winner == victim || !isRatedMode(winner) || areAllies(winner, victim)) {
			return;
		}
		// Uses the same cached id a death would, so logging out after this instance's death was
		// already settled is rejected by hasProcessed.
		UUID resultId = deathResultId(victim);
		if (!resolvePvp(resultId, winner, victim)) {
			return;
		}
		// Logout bookkeeping, assists and the winner's message happen only when the PvP result
		// actually committed.
		BalanceCampaignService.recordCombatLogout(victim);
		resolveAssists(resultId, group.assistIds(), victim);
		winner.sendSystemMessage(Component.translatable("mmr.braritec_rpg.combat_logout_win"));
	}

	/**
	 * Skips offline assisters, the victim, unrated players and allies. Each remaining assist gets
	 * its own id, derived from the defeat id and the assister id.
	 */
	static void resolveAssists(UUID defeatResultId, List<UUID> assistIds, ServerPlayer victim) {
		for (UUID assistId : assistIds) {
			ServerPlayer assister = victim.level().getServer().getPlayerList().getPlayer(assistId);
			if (assister == null || assister == victim || !isRatedMode(assister) || areAllies(assister, victim)) {
				continue;
			}
			resolveAssist(MmrResultIds.assist(defeatResultId, assistId), assister, victim);
		}
	}

	/**
	 * Awards the assister a share of a full kill: pvpDelta at the pair's factor, reduced by
	 * assistDelta. The victim's rating is untouched and only the assister's profile is committed.
	 * A non-positive factor or delta ends without a result, and a Creative block hints only to the
	 * assister.
	 */
	static boolean resolveAssist(UUID resultId, ServerPlayer assisterPlayer, ServerPlayer victimPlayer) {
		MinecraftServer server = assisterPlayer.level().getServer();
		MmrWorldState state = MmrStateRepository.state(server);
		if (state.hasProcessed(resultId)) {
			return false;
		}
		if (state.recentlyTeamed(assisterPlayer.getUUID(), victimPlayer.getUUID(), System.currentTimeMillis())) {
			return false;
		}
		MmrProfile assister = state.getOrCreateProfile(assisterPlayer.getUUID(), assisterPlayer.getScoreboardName());
		MmrProfile victim = state.getOrCreateProfile(victimPlayer.getUUID(), victimPlayer.getScoreboardName());
		if (!MmrCreativeIntegrityPolicy.allowsRatedInteraction(assister)
				|| !MmrCreativeIntegrityPolicy.allowsRatedInteraction(victim)) {
			notifyCreativeExcluded(assisterPlayer);
			return false;
		}
		PairKey key = PairKey.canonical(assister.playerId(), victim.playerId());
		PairHistory previous = state.pairHistory(key);
		double factor = previous.nextFactor();
		if (factor <= 0.0) {
			return false;
		}
		int fullDelta = MmrRuntimeBalance.pvpDelta(server, assister.rating(), victim.rating(), factor);
		int delta = MmrRuntimeBalance.assistDelta(server, fullDelta);
		if (delta <= 0) {
			return false;
		}
		boolean credit = previous.canCredit(assister.playerId());
		MmrProfile updated = assister.withRatedResult(EloCalculator.addClamped(assister.rating(), delta), credit);
		// Only the assister's canonical slot can be marked credited; the victim's slot is always
		// false.
		PairHistory updatedPair = previous.record(
				key.isFirst(assister.playerId()) && credit,
				!key.isFirst(assister.playerId()) && credit
		);
		if (!state.commitAssist(resultId, updated, updatedPair)) {
			return false;
		}
		publish(server, state, assisterPlayer, updated);
		BalanceCampaignService.recordMmr(assisterPlayer, "pvp_assist", updated.rating() - assister.rating());
		assisterPlayer.sendSystemMessage(Component.translatable("mmr.braritec_rpg.assist", delta, updated.rating()));
		return true;
	}

	private static void notifyPveLimit(ServerPlayer player, MmrPveCreditPolicy.Decision decision) {
		// Locale.ROOT keeps the lowercase key independent of the server locale. The decision's
		// enum name then selects both the hint key and its translation key.
		String suffix = decision.name().toLowerCase(java.util.Locale.ROOT);
		ContextualFeedbackService.hint(
				player,
				"mmr.antifarm." + suffix,
				30_000L,
				"feedback.braritec_rpg.mmr.antifarm." + suffix
		);
	}

	private static void notifyCreativeExcluded(ServerPlayer player) {
		ContextualFeedbackService.hint(
				player,
				"mmr.creative_excluded",
				30_000L,
				"feedback.braritec_rpg.mmr.creative_excluded"
		);
	}

	/**
	 * Ensures the profile exists before setting visibility, then syncs the returned profile; the
	 * scoreboard is not rebuilt here.
	 */
	public static MmrProfile setVisibility(ServerPlayer player, MmrVisibilityMode mode) {
		MmrWorldState state = MmrStateRepository.state(player.level().getServer());
		state.getOrCreateProfile(player.getUUID(), player.getScoreboardName());
		MmrProfile updated = state.setVisibility(player.getUUID(), mode);
		PlayerMmrAttachments.sync(player, updated);
		return updated;
	}

	/**
	 * Applies an official duel result between two distinct rated players who
	 * are not allies.
	 */
	public static boolean resolveOfficialDuel(ServerPlayer winner, ServerPlayer loser) {
		// Null or identical players return before the try, so no combat state is cleared for them.
		if (winner == null || loser == null || winner == loser) {
			return false;
		}
		try {
			if (!isRatedMode(winner) || !isRatedMode(loser) || areAllies(winner, loser)) {
				return false;
			}
			MmrWorldState state = MmrStateRepository.state(winner.level().getServer());
			// Each duel allocates a fresh result id instead of using the cached death id, so
			// DEATH_RESULT_IDS is left alone.
			UUID resultId = state.allocateResultId(loser.getUUID());
			return resolvePvp(resultId, winner, loser);
		} finally {
			// Both fighters leave the duel with a cleared combat state,
			// whatever the outcome.
			MmrCombatTracker.clear(winner);
			MmrCombatTracker.clear(loser);
		}
	}

	/** Records that the player has used Creative. */
	public static void markCreativeUsed(ServerPlayer player) {
		// Unlike onJoin, flags the profile without syncing attachments or rebuilding the
		// scoreboard.
		MmrWorldState state = MmrStateRepository.state(player.level().getServer());
		state.getOrCreateProfile(player.getUUID(), player.getScoreboardName());
		state.markPlayerUsedCreative(player.getUUID());
	}

	/** Whether the player ever used Creative; current or previous Creative mode is recorded first. */
	static boolean hasCreativeHistory(ServerPlayer player) {
		MmrWorldState state = MmrStateRepository.state(player.level().getServer());
		MmrProfile profile = state.getOrCreateProfile(player.getUUID(), player.getScoreboardName());
		if (player.gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE
				|| player.gameMode.getPreviousGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE) {
			profile = state.markPlayerUsedCreative(player.getUUID());
		}
		return profile.everUsedCreative();
	}

	/**
	 * Returns the credit flag of the canonical first id: the winner's if the winner is first,
	 * otherwise the loser's.
	 */
	private static boolean creditForCanonicalFirst(
			PairHistory history,
			MmrProfile winner,
			boolean creditWinner,
			MmrProfile loser,
			boolean creditLoser
	) {
		return history.key().first().equals(winner.playerId()) ? creditWinner : creditLoser;
	}

	/**
	 * Mirror of the first helper, for the canonical second id.
	 */
	private static boolean creditForCanonicalSecond(
			PairHistory history,
			MmrProfile winner,
			boolean creditWinner,
			MmrProfile loser,
			boolean creditLoser
	) {
		return history.key().second().equals(winner.playerId()) ? creditWinner : creditLoser;
	}

	/**
	 * Only a ServerPlayer, or an ownable entity whose root owner is a ServerPlayer, counts; any
	 * other entity, including null, gives null.
	 */
	private static ServerPlayer responsiblePlayer(Entity responsible) {
		if (responsible instanceof ServerPlayer player) {
			return player;
		}
		if (responsible instanceof OwnableEntity ownable && ownable.getRootOwner() instanceof ServerPlayer owner) {
			return owner;
		}
		return null;
	}

	/**
	 * Tries the source entity, then the mob's last attacker, then kill credit, moving on while the
	 * candidate is not a LivingEntity. The last fallback is returned even if it is null or not
	 * living.
	 */
	private static Entity responsibleForMobDeath(Mob victim, DamageSource source) {
		Entity responsible = source.getEntity();
		if (!(responsible instanceof LivingEntity)) {
			responsible = victim.getLastHurtByMob();
		}
		if (!(responsible instanceof LivingEntity)) {
			responsible = victim.getKillCredit();
		}
		return responsible;
	}

	private static boolean areAllies(ServerPlayer left, ServerPlayer right) {
		// Players without a team are never treated as allies, whatever isAlliedTo would report.
		return left.getTeam() != null && left.isAlliedTo(right);
	}

	public static boolean areAlliedPlayers(ServerPlayer left, ServerPlayer right) {
		return areAllies(left, right);
	}

	/** Rated modes are Survival and Adventure. */
	static boolean isRatedPlayer(ServerPlayer player) {
		return isRatedMode(player);
	}

	private static boolean isRatedMode(ServerPlayer player) {
		return isRatedGameType(player.gameMode());
	}

	static boolean isRatedGameType(GameType gameType) {
		// Creative and Spectator are unrated.
		return gameType == GameType.SURVIVAL || gameType == GameType.ADVENTURE;
	}

	/**
	 * Arguments must alternate ServerPlayer and MmrProfile in pairs; the scoreboard is rebuilt
	 * once, after all syncs.
	 */
	private static void publish(MinecraftServer server, MmrWorldState state, Object... playerAndProfilePairs) {
		for (int index = 0; index < playerAndProfilePairs.length; index += 2) {
			PlayerMmrAttachments.sync(
					(ServerPlayer) playerAndProfilePairs[index],
					(MmrProfile) playerAndProfilePairs[index + 1]
			);
		}
		MmrScoreboard.rebuild(server, state);
	}

}
