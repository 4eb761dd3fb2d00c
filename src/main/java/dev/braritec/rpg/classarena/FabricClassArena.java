/*
 * Connects the class arena to the Fabric server and to the rest of the RPG mod. initialize gives
 * ClassArena an instance of this class as its ArenaPlatform, then routes commands, server start
 * and stop, joins, disconnects and a tick hook to ClassArena's static entry points. ClassArena
 * calls back through the overrides for several jobs: checking lobby and duel status, resetting or
 * loading player attachments for builds, races and islands, reporting resources and environment
 * for combat logs, and wiping per-dimension world data when a season resets.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonObject;

import dev.braritec.rpg.agriculture.AgricultureState;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeAttachments;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeData;
import dev.braritec.rpg.attributes.PlayerAttributeEffects;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.combat.ActiveCombatService;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.death.DeathRemains;
import dev.braritec.rpg.death.DeathRemainsState;
import dev.braritec.rpg.endgame.EndProgressionAttachments;
import dev.braritec.rpg.endgame.EndProgressionData;
import dev.braritec.rpg.energy.EnergyRules;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.tanning.TanningService;
import dev.braritec.rpg.industry.ui.SurvivalAdvice;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.inventory.InventoryLockData;
import dev.braritec.rpg.mmr.MmrCombatTracker;
import dev.braritec.rpg.nether.NetherProgressionAttachments;
import dev.braritec.rpg.nether.NetherProgressionData;
import dev.braritec.rpg.nutrition.DietData;
import dev.braritec.rpg.nutrition.NutritionAttachments;
import dev.braritec.rpg.ocean.OceanProgressionAttachments;
import dev.braritec.rpg.ocean.OceanProgressionData;
import dev.braritec.rpg.official.OfficialBuildIdentity;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.profession.ProfessionMasteryAttachments;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.season.SeasonClimateService;
import dev.braritec.rpg.specialization.PlayerSpecializationAttachments;
import dev.braritec.rpg.specialization.RpgSpecialization;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimState;
import dev.braritec.rpg.territory.CodeLockModuleState;
import dev.braritec.rpg.territory.SiegeDamage;
import dev.braritec.rpg.territory.SiegeDamageState;
import dev.braritec.rpg.territory.SiegeSessionState;
import dev.braritec.rpg.thirst.ClimateRules;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.PlayerThirstData;
import dev.braritec.rpg.thirst.PlayerThirstService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

public final class FabricClassArena implements ArenaPlatform {
	/**
	 * Built on the first environment call and reused after that; callers only ever receive deep
	 * copies of it.
	 */
	private JsonObject identity;
	public static void initialize() {
		// The platform is set before any callback is registered, so ClassArena already has it when
		// the first command, start, join or tick event arrives.
		ClassArena.configure(new FabricClassArena());
		CommandRegistrationCallback.EVENT.register((d, r, e) -> ClassArena.commands(d));
		ServerLifecycleEvents.SERVER_STARTED.register(ClassArena::start);
		ServerLifecycleEvents.SERVER_STOPPING.register(ClassArena::stop);
		ServerPlayConnectionEvents.JOIN.register((h, s, v) -> ClassArena.join(h.player));
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> ClassArena.disconnect(h.player));
		RpgServerTickCoordinator.register("class_arena", 1, ClassArena::tick);
	}
	/**
	 * A player is authorized only while the security service accepts them and they are not in a
	 * personal duel, so a player in a duel is kept out of arena actions until it ends.
	 */
	@Override public boolean authorized(ServerPlayer p) { return OfficialSecurityService.isAuthorized(p) && !OfficialLobbyService.isPersonalDuelPlayer(p); }
	@Override public boolean inLobby(ServerPlayer p) { return OfficialLobbyService.isLobbyPlayer(p); }
	@Override public boolean privateDuelsSupported() { return true; }
	@Override public boolean privateDuel(ServerPlayer first, ServerPlayer second) { return OfficialLobbyService.privateStart(first, second); }
	@Override public boolean privateDuelActive(ServerPlayer p) { return OfficialLobbyService.isPersonalDuelPlayer(p); }
	@Override public void leavePrivateDuel(ServerPlayer p) { OfficialLobbyService.requestLobby(p); }
	@Override public void leaveOtherQueue(ServerPlayer p) { OfficialLobbyService.leavePersonalDuelQueue(p); }
	/**
	 * Replaces progression with fixed values plus the build's attributes, then sets the
	 * specialization and reapplies attribute effects. The effects step must come after the update,
	 * because it reads the progression attachment back instead of reading the build.
	 */
	@Override public void applyBuild(ServerPlayer p, ArenaBuilds.Build build) {
		PlayerProgressionAttachments.update(p, old -> new PlayerProgressionData(4, 100, 0, 100,
			build.attributes(), 1_000, false));
		PlayerSpecializationAttachments.set(p, build.specialization());
		PlayerAttributeEffects.apply(p, PlayerProgressionAttachments.getOrCreate(p));
		// Energy starts full for the build. Its maximum comes from the build's attributes and the
		// attribute section of the current server config, so the same build can get a different
		// cap under a different config.
		p.setAttached(PlayerEnergyAttachments.PLAYER_ENERGY, PlayerEnergyData.initial(EnergyRules.maximumEnergy(build.attributes(),
				RpgServerConfigService.current(p.level().getServer()).attributes())));
		p.setAttached(PlayerThirstAttachments.PLAYER_THIRST, PlayerThirstData.initial());
		p.setAttached(InventoryLockAttachments.INVENTORY_LOCKS, InventoryLockData.initial());
		NutritionAttachments.set(p, DietData.initial());
	}
	/**
	 * Resets progression, energy, thirst, locks and diet to their starting values but leaves
	 * specialization alone. Energy here uses a fixed starting value, not one derived from
	 * attributes.
	 */
	@Override public void prepareRace(ServerPlayer p) {
		PlayerProgressionAttachments.update(p, old -> PlayerProgressionData.initial());
		p.setAttached(PlayerEnergyAttachments.PLAYER_ENERGY, PlayerEnergyData.initial(100));
		p.setAttached(PlayerThirstAttachments.PLAYER_THIRST, PlayerThirstData.initial());
		p.setAttached(InventoryLockAttachments.INVENTORY_LOCKS, InventoryLockData.initial());
		NutritionAttachments.set(p, DietData.initial());
	}
	/**
	 * Does everything prepareRace does, then also clears the specialization and the profession,
	 * Nether, End, ocean and alchemy records, which gives the player a full fresh start.
	 */
	@Override public void prepareIsland(ServerPlayer p) {
		prepareRace(p);
		PlayerSpecializationAttachments.set(p, RpgSpecialization.NONE);
		p.setAttached(ProfessionMasteryAttachments.DATA, ProfessionMasteryData.initial());
		p.setAttached(NetherProgressionAttachments.DATA, NetherProgressionData.initial());
		p.setAttached(EndProgressionAttachments.DATA, EndProgressionData.initial());
		p.setAttached(OceanProgressionAttachments.DATA, OceanProgressionData.initial());
		p.setAttached(AlchemyKnowledgeAttachments.DATA, AlchemyKnowledgeData.initial());
	}
	@Override public boolean tutorialReturning(ServerPlayer p) { return OfficialLobbyService.hasSurvivalRoute(p); }
	@Override public void tutorialThirst(ServerPlayer p) { PlayerThirstService.consumeForSalt(p, 14); }
	/**
	 * The topic string is resolved through HelpTopic.valueOf, so the caller must pass the exact
	 * constant name.
	 */
	@Override public void tutorialLearn(ServerPlayer p, String topic) { ProgressiveHelpService.discover(p, HelpTopic.valueOf(topic)); }
	/**
	 * Reapplies attribute effects from whatever progression attachment the player now holds, so
	 * the effects match the restored data.
	 */
	@Override public void afterRestore(ServerPlayer p) { PlayerAttributeEffects.apply(p, PlayerProgressionAttachments.getOrCreate(p)); }
	@Override public void resetTransientCombat(ServerPlayer p) {
		ActiveCombatService.clearArenaState(p);
		MmrCombatTracker.clear(p);
	}
	/**
	 * Builds the advice from live readings: thirst, energy, exhaustion and recovery percent. It
	 * adds a climate profile made from local temperature, Nether, rain at the player's block and
	 * burning, adjusted for fire resistance. TanningService changes the climate's thirst-drain
	 * percent before it reaches SurvivalAdvice.document along with the sprint, regeneration and
	 * exhaustion-recovery thresholds from the current config.
	 */
	@Override public Component survivalAdvice(ServerPlayer p) {
		ServerLevel level = p.level();
		BlockPos pos = p.blockPosition();
		boolean overworld = Level.OVERWORLD.equals(level.dimension());
		boolean nether = Level.NETHER.equals(level.dimension());
		boolean sheltered = !level.canSeeSky(pos);
		RpgServerConfig config = RpgServerConfigService.current(level.getServer());
		float temperature = SeasonClimateService.localTemperature(p);
		int thirst = PlayerThirstAttachments.getOrCreate(p).thirstLevel();
		int energy = PlayerEnergyAttachments.getOrCreate(p).energyLevel();
		boolean exhausted = PlayerEnergyAttachments.getOrCreate(p).exhausted();
		int recovery = SeasonClimateService.energyRecoveryPercent(p);
		ClimateRules.ClimateProfile climate = ClimateRules.prepared(ClimateRules.profile(temperature, nether, level.isRainingAt(pos), p.isOnFire()),
				p.hasEffect(MobEffects.FIRE_RESISTANCE));
		int drain = TanningService.thirst(p, climate.thirstDrainPercent(), temperature, nether);
		return SurvivalAdvice.document(thirst, config.survivalAdvanced().minimumThirstToSprint(),
				config.survivalAdvanced().minimumThirstForRegeneration(), energy, exhausted,
				config.survivalAdvanced().energyExhaustionRecoveryThreshold(), climate.translationSuffix(), drain, recovery);
	}
	/**
	 * A snapshot of energy, thirst, primary attributes and specialization id, packed as JSON
	 * fields for the combat log.
	 */
	@Override public JsonObject resources(ServerPlayer p) {
		return ArenaCombatLog.fields("energy", PlayerEnergyAttachments.getOrCreate(p).energyLevel(),
			"thirst", PlayerThirstAttachments.getOrCreate(p).thirstLevel(),
			"attributes", PlayerProgressionAttachments.getOrCreate(p).primaryAttributes(),
			"specialization", PlayerSpecializationAttachments.getOrCreate(p).id());
	}
	@Override public JsonObject environment(MinecraftServer server) {
		// The build identity and Minecraft version are looked up only on the first call and then
		// kept in identity.
		if (identity == null) {
			OfficialBuildIdentity build = OfficialBuildIdentity.inspectRuntime();
			identity = ArenaCombatLog.fields("loader", "fabric", "modVersion", build.version(),
					"modSha256", build.buildSha256(), "modInventory", build.modInventory(),
					"minecraft", server.getServerVersion());
		}
		// The deep copy keeps the per-call fields below out of the cached object; without it,
		// every call would add them to the shared identity.
		JsonObject result = identity.deepCopy();
		// Boolean.getBoolean reads a JVM system property and returns true only when it is set to
		// "true", ignoring case; an unset property gives false.
		result.addProperty("automatedQA", Boolean.getBoolean("forest.classArena.qa"));
		// The whole current server config is serialized into the report, so each log records the
		// balance settings in force at that moment.
		result.add("balance", ArenaCombatLog.JSON.toJsonTree(RpgServerConfigService.current(server)));
		return result;
	}
	/**
	 * Removes every record tied to one of the given dimensions: beacon claims, code-lock modules,
	 * siege damage, death remains, and then agriculture and challenge data. An empty set changes
	 * nothing.
	 */
	@Override public void resetSeasonWorldData(MinecraftServer server, Set<String> dimensions) {
		BeaconClaimState claims = BeaconClaimState.get(server);
		HashSet<UUID> retired = new HashSet<>();
		// Each claim in a listed dimension is abandoned and its id is kept, so the siege sessions
		// tied to those claims can be dropped afterwards.
		for (BeaconClaim c : claims.claims()) if (dimensions.contains(c.dimensionId())) {
			retired.add(c.claimId());
			claims.abandon(c.ownerId(), c.dimensionId(), c.beaconPos());
		}
		// Runs after the claim loop, because only then does retired hold every claim that was
		// removed.
		SiegeSessionState.get(server).removeClaims(retired);
		CodeLockModuleState locks = CodeLockModuleState.get(server);
		for (CodeLockModuleState.InstalledModule e : locks.modules()) if (dimensions.contains(e.dimension())) {
			locks.remove(e.dimension(), e.pos());
		}
		SiegeDamageState damage = SiegeDamageState.get(server);
		for (SiegeDamage e : damage.entries()) if (dimensions.contains(e.dimensionId())) {
			damage.clear(e.dimensionId(), e.pos());
		}
		DeathRemainsState remains = DeathRemainsState.get(server);
		for (DeathRemains e : remains.entries()) if (dimensions.contains(e.dimensionId())) {
			remains.remove(e.dimensionId(), e.position());
		}
		AgricultureState.get(server).removeDimensions(dimensions);
		ChallengeGeneratorState.get(server).removeDimensions(dimensions);
	}
}
