/*
 * Spawns regional bosses for structures or tests, turning each into a mythic enemy with fixed
 * catalog abilities and boosted stats. It tracks them in static maps shared across servers, so
 * every pass filters by server. Each tick it advances health phases, emits aura particles and
 * syncs a boss bar with nearby players. A confirmed death stages trophy and experience awards in
 * the challenge state; these are drained two per call into DungeonAwardOutbox and later delivered
 * by deliverReward. initializeRewards must run before any staged award can be delivered.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.enemy.EnemyLootState;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.EnemyProfileGenerator;
import dev.braritec.rpg.enemy.EnemyRarity;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.enemy.equipment.EnemyRewardRules;
import dev.braritec.rpg.industry.dungeon.DungeonAwardOutbox;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.mmr.MobMmrProfile;
import dev.braritec.rpg.mmr.MobThreatSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.slf4j.LoggerFactory;

public class RegionalBossRuntime {
	/**
	 * Tag added by confirmedDeath; reward and untrack act on a dead boss only when it carries this
	 * tag, so a boss that died or vanished without it is forgotten with no award.
	 */
	private static final String CONFIRMED_DEATH = "forest_regional_confirmed_death_v1";
	/**
	 * Squared 72-block radius, compared against distanceToSqr both for boss bar visibility and for
	 * reward eligibility when no encounter is recorded.
	 */
	private static final double BAR_RADIUS_SQR = 72D * 72D;
	/**
	 * Tracked bosses by UUID across all servers; a dead boss whose awards failed to stage is kept
	 * or re-added here so tick retries the reward.
	 */
	private static final Map<UUID, Mob> ACTIVE = new HashMap<>();
	/**
	 * Boss bars keyed by the same UUIDs as ACTIVE; created lazily in tick and emptied of players
	 * in forget.
	 */
	private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
	/**
	 * Last spawn tick per level; weak keys let unloaded levels be collected, and a missing entry
	 * reads as -1.
	 */
	private static final Map<ServerLevel, Long> LAST_SPAWN_TICK = new WeakHashMap<>();

	/**
	 * Protected so RegionalBossService can extend this class and call its static members
	 * unqualified.
	 */
	protected RegionalBossRuntime() {
	}

	/**
	 * Routes outbox awards whose structure starts with "regional_boss/" to deliverReward.
	 */
	public static void initializeRewards() {
		DungeonAwardOutbox.installFor("regional_boss", RegionalBossRuntime::known, RegionalBossRuntime::deliverReward);
	}

	/**
	 * Moves staged regional awards into the outbox in order, stopping at the first refusal so
	 * later awards never overtake an earlier one; regionalQueued records each hand-off.
	 */
	private static void drainRewards(MinecraftServer server) {
		ChallengeGeneratorState run = ChallengeGeneratorState.get(server);
		if (!run.valid()) {
			return;
		}
		// The post-decrement check admits two awards: budget 2 and 1 pass, the third sees 0 and
		// breaks.
		int budget = 2;
		for (DungeonAwardOutbox.Award award : run.regionalAwards()) {
			if (budget-- <= 0 || !DungeonAwardOutbox.enqueue(server, award)) {
				break;
			}
			run.regionalQueued(award);
		}
	}

	/**
	 * Rebuilds the grant from the structure string written by reward; any malformed part returns
	 * RECOVERY without giving anything.
	 */
	private static DungeonRewardJournal.Result deliverReward(ServerPlayer player, DungeonAwardOutbox.Award award) {
		// Structure format: regional_boss/<bossId>/<trophy item>/<count>
		String[] parts = award.structure().split("/", -1);
		boolean valid = parts.length == 4 && RegionalBossCatalog.byId(parts[1]) != null;
		if (!valid) {
			return DungeonRewardJournal.Result.RECOVERY;
		}
		// Only the three trophies that reward can choose are accepted; any other item id leaves
		// null and leads to RECOVERY.
		Item trophy = switch (parts[2]) {
			case "minecraft:emerald" -> Items.EMERALD;
			case "minecraft:netherite_scrap" -> Items.NETHERITE_SCRAP;
			case "minecraft:shulker_shell" -> Items.SHULKER_SHELL;
			default -> null;
		};
		int amount;
		try {
			amount = Integer.parseInt(parts[3]);
		} catch (NumberFormatException invalidAmount) {
			return DungeonRewardJournal.Result.RECOVERY;
		}
		// A count of zero is valid: experience and the notice are still given, but no item stack.
		if (trophy == null || amount < 0 || amount > 4096) {
			return DungeonRewardJournal.Result.RECOVERY;
		}
		// The grant runs inside DungeonRewardJournal.claim under the award's key and run; only a
		// DELIVERED result is reported to the platform.
		DungeonRewardJournal.Result result = DungeonRewardJournal.claim(player, award.key(), award.run(), () -> {
			if (amount > 0) {
				DungeonRewardJournal.give(player, new ItemStack(trophy, amount));
			}
			player.giveExperiencePoints(award.xp());
			DungeonRewardJournal.notice(player,
					Component.translatable("encounter.braritec_rpg.reward", award.xp(), amount, new ItemStack(trophy).getHoverName()));
			return true;
		});
		if (result == DungeonRewardJournal.Result.DELIVERED) {
			EncounterMaterialization.platform().rewardObserved(player, award.xp());
		}
		return result;
	}

	private static boolean known(DungeonAwardOutbox.Award award) {
		return award.structure().startsWith("regional_boss/");
	}

	/**
	 * Same as the full overload with a no-op hook.
	 */
	public static Mob spawnForStructure(ServerLevel level, BlockPos pos, String structureType, long seed, List<UUID> participants) {
		return spawnForStructure(level, pos, structureType, seed, participants, mob -> {
		});
	}

	/**
	 * Picks a boss for the level's dimension and the structure, then spawns it; returns null when
	 * nothing could be spawned.
	 */
	public static Mob spawnForStructure(
			ServerLevel level, BlockPos pos, String structureType, long seed, List<UUID> participants, Consumer<Mob> beforeAdmission) {
		SpecialEncounterCatalog.Entry boss = selectBoss(level, structureType, seed);
		return spawnEntry(level, pos, boss, seed, participants, beforeAdmission);
	}

	/**
	 * An unknown id leaves boss null, so spawnEntry returns null. The seed mixes world seed,
	 * position and game time so repeated test spawns differ, and the creative mark makes reward
	 * and confirmedDeath skip awards.
	 */
	public static Mob spawnForTest(ServerLevel level, BlockPos pos, String bossId, ServerPlayer owner) {
		SpecialEncounterCatalog.Entry boss = SpecialEncounterCatalog.bosses().stream()
				.filter(entry -> entry.id().equals(bossId)).findFirst().orElse(null);
		return spawnEntry(level, pos, boss, level.getSeed() ^ pos.asLong() ^ level.getGameTime(), List.of(),
				mob -> CreativeMobContexts.mark(mob, owner, false));
	}

	/**
	 * Everything tick and reward later read (profile, regional data, name, boosted stats) is
	 * attached before EncounterMaterialization.add admits the mob.
	 */
	private static Mob spawnEntry(ServerLevel level, BlockPos pos, SpecialEncounterCatalog.Entry boss, long seed,
			List<UUID> participants, Consumer<Mob> beforeAdmission) {
		// Caps this server's tracked bosses at 512, counting dead ones still waiting for their
		// awards to stage.
		if (ACTIVE.values().stream().filter(active -> active.level().getServer() == level.getServer()).count() >= 512L) {
			return null;
		}
		if (boss == null || !level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
			return null;
		}
		Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(boss.speciesId())).create(level, EntitySpawnReason.TRIGGERED);
		// A created entity that is not a Mob cannot carry boss data, so it is discarded.
		if (!(entity instanceof Mob mob)) {
			if (entity != null) {
				entity.discard();
			}
			return null;
		}
		// If the catalog lacks this id, fixed is null and the exception it causes below is caught,
		// the mob discarded and null returned.
		RegionalBossCatalog.Profile fixed = RegionalBossCatalog.byId(boss.id());
		try {
			EncounterMaterialization.position(mob, pos);
			EncounterMaterialization.finalizeSpawn(level, mob);
			if (!mob.checkSpawnObstruction(level)) {
				mob.discard();
				return null;
			}
			// Stats come from a mythic profile seeded by seed and boss id; the copy keeps them but
			// takes abilities from the catalog and a readable name from displayName.
			EnemyProfile generated = EnemyProfileGenerator.generateFixedRarityForMob(
					seed, "REGIONAL_BOSS:" + boss.id(), EnemyRarity.MYTHIC, false, mob);
			EnemyProfile fixedProfile = new EnemyProfile(
					generated.schemaVersion(), generated.generationSeed(), generated.rarity(),
					generated.primaryAttributes(), fixed.abilities(), displayName(boss.id()), "", generated.origin());
			EnemyRuntime.profile(mob, fixedProfile);
			EnemyRuntime.loot(mob, EnemyLootState.generated(0, false));
			// Starts at phase 1 and stores the participants that later limit who is rewarded.
			EnemyRuntime.regional(mob, new RegionalBossData(1, boss.id(), 1, false, participants));
			mob.setCustomName(phaseName(boss.id(), 1, fixed));
			mob.setCustomNameVisible(true);
			boost(mob);
			beforeAdmission.accept(mob);
			if (!EncounterMaterialization.add(level, mob,
					EncounterMaterialization.plan(level, pos, seed, 1000, boss.speciesId()))) {
				mob.discard();
				return null;
			}
			// boost raised maximum health after the mob was set up, so health is refilled to the
			// new maximum.
			mob.setHealth(mob.getMaxHealth());
			track(mob);
			return mob;
		} catch (RuntimeException exception) {
			mob.discard();
			LoggerFactory.getLogger("ForestRegionalBosses").error("No se pudo crear el jefe regional {}", boss.id(), exception);
			return null;
		}
	}

	/**
	 * Only checks chance and spacing via EncounterFrequencyPolicy; it records nothing, so callers
	 * must call recordSpawn after a successful spawn.
	 */
	public static boolean shouldAttempt(ServerLevel level, long seed) {
		RpgServerConfig.EncounterBalance config = EnemyRuntime.config(level.getServer()).encounters();
		return EncounterFrequencyPolicy.allowed(seed, config.regionalBossChancePerTenThousand(), level.getGameTime(),
				LAST_SPAWN_TICK.getOrDefault(level, -1L), config.minimumTicksBetweenRegionalBosses());
	}

	public static void recordSpawn(ServerLevel level) {
		LAST_SPAWN_TICK.put(level, level.getGameTime());
	}

	private static SpecialEncounterCatalog.Entry selectBoss(ServerLevel level, String structure, long seed) {
		// Matches by suffix of the dimension id, so an entry dimension of "the_nether" matches
		// "minecraft:the_nether".
		List<SpecialEncounterCatalog.Entry> candidates = SpecialEncounterCatalog.bosses().stream()
				.filter(entry -> level.dimension().identifier().toString().endsWith(entry.dimension()))
				.toList();
		return SpecialEncounterCatalog.selectForContext(candidates, structure, seed);
	}

	/**
	 * Health is tripled within 40 to 1024 (20 becomes 60, 10 becomes 40, 500 becomes 1024); armor
	 * gains 8 up to 30 and knockback resistance 0.35 up to 1.
	 */
	private static void boost(Mob mob) {
		AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
		if (health != null) {
			health.setBaseValue(Math.min(1024D, Math.max(40D, health.getBaseValue() * 3D)));
		}
		AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
		if (armor != null) {
			armor.setBaseValue(Math.min(30D, armor.getBaseValue() + 8D));
		}
		AttributeInstance knockback = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
		if (knockback != null) {
			knockback.setBaseValue(Math.min(1D, knockback.getBaseValue() + 0.35D));
		}
	}

	/**
	 * Drains awards first, then walks a copy of ACTIVE because forget and reward change the map
	 * during the loop.
	 */
	public static void tick(MinecraftServer server) {
		drainRewards(server);
		for (Map.Entry<UUID, Mob> entry : Map.copyOf(ACTIVE).entrySet()) {
			Mob mob = entry.getValue();
			if (mob.level().getServer() != server) {
				continue;
			}
			RegionalBossData data = EnemyRuntime.regional(mob);
			if (data == null) {
				forget(entry.getKey());
				continue;
			}
			// A dead boss loses its bar at once; without the confirmed tag it is dropped,
			// otherwise reward is retried every tick until staging succeeds, and only then is the
			// defeat recorded.
			if (!mob.isAlive()) {
				ServerBossEvent deadBar = BARS.remove(entry.getKey());
				if (deadBar != null) {
					deadBar.removeAllPlayers();
				}
				if (!mob.entityTags().contains(CONFIRMED_DEATH)) {
					forget(entry.getKey());
					continue;
				}
				if (reward(mob) && mob.level() instanceof ServerLevel deadLevel) {
					ChallengeGeneratorState.get(server)
							.markDefeated(deadLevel.dimension().identifier().toString(), mob.getUUID());
					AdventureGames.confirmedDungeonDeath(deadLevel, mob.getUUID());
				}
				continue;
			}
			// Alive but removed, for example unloaded, goes through untrack.
			if (mob.isRemoved()) {
				untrack(entry.getKey());
				continue;
			}
			RegionalBossCatalog.Profile fixed = RegionalBossCatalog.byId(data.bossId());
			// Dividing by at least 1 keeps the ratio finite when maximum health is zero.
			float health = mob.getHealth() / Math.max(1F, mob.getMaxHealth());
			// Phases only ever rise: a three-phase boss at 50% is in phase 2 and stays there if
			// healed back to 80%.
			int next = phaseFor(fixed, data.phase(), health);
			if (next > data.phase()) {
				EnemyRuntime.regional(mob, data.advanceTo(next));
				if (mob.level() instanceof ServerLevel level) {
					// A 28-particle burst marks the phase change; the regular aura every 20 ticks
					// uses 3 + 2 × phase, so 9 in phase 3.
					emitAura(level, mob, fixed, next, 28);
				}
			}
			if (mob.tickCount % 20 == 0 && mob.level() instanceof ServerLevel level) {
				emitAura(level, mob, fixed, next, 3 + next * 2);
			}
			Component name = phaseName(data.bossId(), next, fixed);
			// Compares rendered text so the name is only reset when it actually changed.
			if (mob.getCustomName() == null || !mob.getCustomName().getString().equals(name.getString())) {
				mob.setCustomName(name);
			}
			// Created once per boss; three-phase bosses get 6 notches, others 10.
			ServerBossEvent bar = BARS.computeIfAbsent(entry.getKey(), ignored -> new ServerBossEvent(entry.getKey(), mob.getDisplayName(),
					bossBarColor(fixed.presentation()),
					fixed.phases() == 3 ? BossEvent.BossBarOverlay.NOTCHED_6 : BossEvent.BossBarOverlay.NOTCHED_10));
			bar.setName(name);
			bar.setProgress(Math.clamp(health, 0F, 1F));
			// Nearby means non-spectators within 72 blocks; the two loops make the bar's viewers
			// match that set, iterating a copy because removePlayer changes it.
			Set<ServerPlayer> nearby = mob.level() instanceof ServerLevel level
					? level.players().stream()
					.filter(player -> !player.isSpectator() && player.distanceToSqr(mob) <= BAR_RADIUS_SQR)
					.collect(Collectors.toSet())
					: Set.of();
			for (ServerPlayer player : Set.copyOf(bar.getPlayers())) {
				if (!nearby.contains(player)) {
					bar.removePlayer(player);
				}
			}
			for (ServerPlayer player : nearby) {
				if (!bar.getPlayers().contains(player)) {
					bar.addPlayer(player);
				}
			}
		}
	}

	/**
	 * Creative and non-regional mobs always pass; a regional boss needs a valid challenge state
	 * holding at most 8188 staged regional awards.
	 */
	public static boolean rewardCapacity(Mob mob) {
		if (CreativeMobContexts.test(mob)) {
			return true;
		}
		if (EnemyRuntime.regional(mob) == null) {
			return true;
		}
		if (!(mob.level() instanceof ServerLevel level)) {
			return false;
		}
		ChallengeGeneratorState run = ChallengeGeneratorState.get(level.getServer());
		return run.valid() && run.regionalAwardCount() <= 8188;
	}

	/**
	 * Tags the boss so reward will act, then tries to reward; creative test bosses are only
	 * forgotten.
	 */
	public static boolean confirmedDeath(LivingEntity dead) {
		if (CreativeMobContexts.test(dead)) {
			forget(dead.getUUID());
			return true;
		}
		if (dead instanceof Mob mob && EnemyRuntime.regional(mob) != null) {
			mob.addTag(CONFIRMED_DEATH);
			return reward(dead);
		}
		return true;
	}

	/**
	 * Returns true when there is nothing left to do and false only when the state is invalid or
	 * staging fails; rewardGranted makes repeated calls grant once.
	 */
	public static boolean reward(LivingEntity dead) {
		if (CreativeMobContexts.test(dead)) {
			forget(dead.getUUID());
			return true;
		}
		if (!(dead instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
			return true;
		}
		if (mob.isAlive() || !mob.entityTags().contains(CONFIRMED_DEATH)) {
			return true;
		}
		RegionalBossData data = EnemyRuntime.regional(mob);
		if (data == null) {
			return true;
		}
		if (data.rewardGranted()) {
			return true;
		}
		ChallengeGeneratorState run = ChallengeGeneratorState.get(level.getServer());
		if (!run.valid()) {
			return false;
		}
		ChallengeGenerator encounter = run.encounterForFoe(mob.getUUID());
		MobMmrProfile competitive = EnemyRuntime.competitive(mob);
		MobThreatSnapshot snapshot = EnemyRuntime.threat(mob);
		// Uses the competitive rating, else the threat snapshot, else 1000.
		int mmr = competitive != null ? competitive.rating()
				: snapshot != null ? snapshot.threatMmr() : 1_000;
		EnemyRewardRules.Band rewards = EnemyRewardRules.forMmr(mmr,
				EnemyRuntime.config(level.getServer()).rewards());
		// Trophy by dimension: scrap in the Nether, shulker shells in the End, emeralds elsewhere,
		// matching what deliverReward accepts.
		Item trophy = Level.NETHER.equals(level.dimension()) ? Items.NETHERITE_SCRAP
				: Level.END.equals(level.dimension()) ? Items.SHULKER_SHELL : Items.EMERALD;
		// Without a recorded encounter the identity falls back to "legacy/" plus the boss UUID
		// with generation 1.
		String authority = encounter == null ? "legacy/" + mob.getUUID() : encounter.rewardIdentity();
		long generation = encounter == null ? 1L : encounter.activation();
		// Without an encounter, recipients are participants present within the bar radius; with
		// one, contributors who are also participants.
		List<UUID> recipients = encounter == null
				? level.players().stream()
						.filter(player -> eligibleForReward(data, player.getUUID(), player.isSpectator(), player.distanceToSqr(mob)))
						.map(Entity::getUUID).toList()
				: encounter.contributors().stream().filter(data.participants()::contains).toList();
		ArrayList<DungeonAwardOutbox.Award> awards = new ArrayList<>();
		// Splits recipients into groups of 64: 130 players give three awards of 64, 64 and 2 with
		// key suffixes 0, 1 and 2. Keys are hashes of stable text, so a retry yields the same
		// keys.
		for (int offset = 0; offset < recipients.size(); offset += 64) {
			String key = ArenaFiles.sha(("regional/" + authority + "/" + data.bossId() + "/" + offset / 64).getBytes(StandardCharsets.UTF_8));
			String metadata = "regional_boss/" + data.bossId() + "/" + BuiltInRegistries.ITEM.getKey(trophy) + "/"
					+ rewards.regionalBossTrophyCount();
			awards.add(new DungeonAwardOutbox.Award(key, generation, metadata, generation,
					rewards.regionalBossExperience(), recipients.subList(offset, Math.min(offset + 64, recipients.size()))));
		}
		// Staging failed: the boss is put back into ACTIVE so tick calls reward again.
		if (!run.stageRegional(awards)) {
			ACTIVE.put(mob.getUUID(), mob);
			return false;
		}
		// Marked rewarded before draining and forgetting, so any later call returns early.
		EnemyRuntime.regional(mob, data.rewarded());
		drainRewards(level.getServer());
		forget(mob.getUUID());
		return true;
	}

	/**
	 * Only mobs carrying regional data are tracked; tactics are installed on each.
	 */
	public static void track(Entity entity) {
		if (entity instanceof Mob mob && EnemyRuntime.regional(mob) != null) {
			ACTIVE.put(mob.getUUID(), mob);
			RegionalBossTactics.install(mob);
		}
	}

	/**
	 * A confirmed-dead boss whose awards are not yet staged stays tracked so tick can still reward
	 * it; everything else is forgotten.
	 */
	public static void untrack(UUID id) {
		Mob mob = ACTIVE.get(id);
		if (mob != null && !mob.isAlive() && mob.entityTags().contains(CONFIRMED_DEATH)) {
			RegionalBossData data = EnemyRuntime.regional(mob);
			if (data == null || data.rewardGranted()) {
				forget(id);
			}
			return;
		}
		forget(id);
	}

	/**
	 * Clears the boss's arena, drops tracking and hides its bar from all players.
	 */
	private static void forget(UUID id) {
		Mob mob = ACTIVE.get(id);
		if (mob != null) {
			RegionalBossArena.clear(mob);
		}
		ACTIVE.remove(id);
		ServerBossEvent bar = BARS.remove(id);
		if (bar != null) {
			bar.removeAllPlayers();
		}
	}

	/**
	 * Drops this server's bosses and spawn times, leaving other servers' entries.
	 */
	public static void clear(MinecraftServer server) {
		for (Map.Entry<UUID, Mob> entry : Map.copyOf(ACTIVE).entrySet()) {
			if (entry.getValue().level().getServer() == server) {
				forget(entry.getKey());
			}
		}
		LAST_SPAWN_TICK.keySet().removeIf(level -> level.getServer() == server);
	}

	/**
	 * Capitalizes each underscore-separated part: "stone_warden" becomes "Stone Warden".
	 */
	private static String displayName(String id) {
		String[] parts = id.split("_");
		StringBuilder name = new StringBuilder();
		for (String part : parts) {
			if (!name.isEmpty()) {
				name.append(' ');
			}
			name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return name.toString();
	}

	/**
	 * Translated boss name with current and total phases, bold in the presentation's color.
	 */
	private static Component phaseName(String id, int phase, RegionalBossCatalog.Profile profile) {
		return Component.translatable("encounter.braritec_rpg.phase",
				Component.translatable("encounter.braritec_rpg.name." + id), phase, profile.phases())
				.withStyle(nameColor(profile.presentation()), ChatFormatting.BOLD);
	}

	private static BossEvent.BossBarColor bossBarColor(RegionalBossCatalog.Presentation presentation) {
		return switch (presentation) {
			case WILDS -> BossEvent.BossBarColor.GREEN;
			case VOID -> BossEvent.BossBarColor.PURPLE;
			case INFERNAL -> BossEvent.BossBarColor.RED;
			case FROST -> BossEvent.BossBarColor.BLUE;
			case WARLORD -> BossEvent.BossBarColor.YELLOW;
		};
	}

	private static ChatFormatting nameColor(RegionalBossCatalog.Presentation presentation) {
		return switch (presentation) {
			case WILDS -> ChatFormatting.DARK_GREEN;
			case VOID -> ChatFormatting.LIGHT_PURPLE;
			case INFERNAL -> ChatFormatting.RED;
			case FROST -> ChatFormatting.AQUA;
			case WARLORD -> ChatFormatting.GOLD;
		};
	}

	/**
	 * Looks up a particle by lower-cased presentation, e.g. FROST gives "boss_signature/frost".
	 */
	private static ParticleOptions auraParticle(RegionalBossCatalog.Presentation presentation) {
		return EndContent.particle("boss_signature/" + presentation.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Spread scales with the bounding box (at least 0.25) and particle speed grows with phase.
	 */
	private static void emitAura(ServerLevel level, Mob mob, RegionalBossCatalog.Profile profile, int phase, int count) {
		double width = Math.max(0.25D, mob.getBbWidth() * 0.55D);
		level.sendParticles(auraParticle(profile.presentation()), mob.getX(), mob.getY() + mob.getBbHeight() * 0.55D,
				mob.getZ(), count, width, Math.max(0.25D, mob.getBbHeight() * 0.35D), width, 0.01D * phase);
	}

	/**
	 * Two-phase bosses switch at 50% health; others at 66% and 33%; the ratio is clamped to 0..1.
	 */
	static int phaseFor(RegionalBossCatalog.Profile profile, int persistedPhase, float healthRatio) {
		float ratio = Math.clamp(healthRatio, 0F, 1F);
		int computed = profile.phases() == 2 ? (ratio <= 0.50F ? 2 : 1) : (ratio <= 0.33F ? 3 : ratio <= 0.66F ? 2 : 1);
		return Math.max(persistedPhase, computed);
	}

	/**
	 * Requires a non-spectating participant within the bar radius.
	 */
	static boolean eligibleForReward(RegionalBossData data, UUID playerId, boolean spectator, double distanceSquared) {
		return !spectator && distanceSquared <= BAR_RADIUS_SQR && data.participants().contains(playerId);
	}

}
