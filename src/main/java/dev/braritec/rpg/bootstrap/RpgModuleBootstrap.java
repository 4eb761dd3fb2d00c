/*
 * Calls each module's static initialize() in one fixed sequence. First come a few server-wide
 * setup modules, then content and attachment registration, then the cross-loader registry step,
 * then the world and creature, player gameplay, territory and support services. The steps share no
 * state except their order. Moving a call therefore changes what has already been initialized when
 * each later module starts. The grouping helpers are private and are reached only through
 * initializeAll.
 */
package dev.braritec.rpg.bootstrap;

import dev.braritec.rpg.advancement.RpgAdvancementService;
import dev.braritec.rpg.agriculture.AgricultureService;
import dev.braritec.rpg.agriculture.LivestockGeneticsAttachments;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeAttachments;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeService;
import dev.braritec.rpg.archive.ResonanceArchiveContent;
import dev.braritec.rpg.archive.ResonanceArchiveService;
import dev.braritec.rpg.attributes.IntelligenceExperienceService;
import dev.braritec.rpg.attributes.PlayerAttributeEffects;
import dev.braritec.rpg.backpack.BackpackItems;
import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.bedrock.BedrockInterfaceService;
import dev.braritec.rpg.building.FabricColoredBuildingContent;
import dev.braritec.rpg.challenge.ChallengeGeneratorBlocks;
import dev.braritec.rpg.challenge.ChallengeGeneratorService;
import dev.braritec.rpg.challenge.DungeonRelicItems;
import dev.braritec.rpg.classarena.FabricClassArena;
import dev.braritec.rpg.combat.ActiveCombatService;
import dev.braritec.rpg.combat.ShieldIdentityMigrationService;
import dev.braritec.rpg.combat.VanillaEquipmentRebalance;
import dev.braritec.rpg.companion.CompanionAttachments;
import dev.braritec.rpg.companion.CompanionItems;
import dev.braritec.rpg.companion.CompanionService;
import dev.braritec.rpg.companion.NeutralMountService;
import dev.braritec.rpg.companion.bond.FabricBondService;
import dev.braritec.rpg.copper.CopperGolemMemoryAttachments;
import dev.braritec.rpg.copper.CopperGolemMemoryService;
import dev.braritec.rpg.crafting.FabricConnectedCrafting;
import dev.braritec.rpg.creature.FabricCreatureContent;
import dev.braritec.rpg.death.DeathRemainsBlocks;
import dev.braritec.rpg.death.DeathRemainsService;
import dev.braritec.rpg.death.DeathWaypointAttachments;
import dev.braritec.rpg.demolition.FabricTntContent;
import dev.braritec.rpg.diagnostics.RpgDiagnosticsService;
import dev.braritec.rpg.economy.BasicCommerceService;
import dev.braritec.rpg.economy.VillageCommissionService;
import dev.braritec.rpg.endgame.EndProgressionAttachments;
import dev.braritec.rpg.endgame.EndgameItems;
import dev.braritec.rpg.endgame.EndgameService;
import dev.braritec.rpg.endgame.ecos.FabricEcosContent;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyRpgService;
import dev.braritec.rpg.enemy.mount.MountedFormationAttachments;
import dev.braritec.rpg.enemy.pillar.MeleePillarBlocks;
import dev.braritec.rpg.enemy.pillar.MeleePillarService;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyService;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.feedback.FeedbackEligibilityAttachments;
import dev.braritec.rpg.feedback.FeedbackEligibilityService;
import dev.braritec.rpg.feedback.OfficialFeedbackService;
import dev.braritec.rpg.fortification.FabricFortificationContent;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.hopper.CalibratedHopperBlocks;
import dev.braritec.rpg.hopper.CalibratedHopperNetworking;
import dev.braritec.rpg.hopper.HopperFilterAttachments;
import dev.braritec.rpg.identity.MobMmrIdentityAttachments;
import dev.braritec.rpg.identity.MobMmrIdentityService;
import dev.braritec.rpg.industry.FabricIndustryContent;
import dev.braritec.rpg.industry.electric.FabricElectricContent;
import dev.braritec.rpg.industry.ferment.FabricFermentContent;
import dev.braritec.rpg.industry.linked.FabricLinkedContent;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.mineral.FabricDimensionOres;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.mineral.FantasyMineralRecipes;
import dev.braritec.rpg.mineral.MineralUtilityService;
import dev.braritec.rpg.mixedslab.FabricMixedSlabs;
import dev.braritec.rpg.mmr.FabricMmrRepositoryEvents;
import dev.braritec.rpg.mmr.MmrService;
import dev.braritec.rpg.mmr.MobMmrService;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import dev.braritec.rpg.mmr.NeutralMobMmrAttachments;
import dev.braritec.rpg.mmr.NeutralMobMmrService;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.mobai.BatSupportService;
import dev.braritec.rpg.mobai.FabricMobIntelligence;
import dev.braritec.rpg.navigation.AtlasService;
import dev.braritec.rpg.navigation.AtlasWorkbenchService;
import dev.braritec.rpg.navigation.NavigationItems;
import dev.braritec.rpg.nether.NetherCampaignItems;
import dev.braritec.rpg.nether.NetherCampaignService;
import dev.braritec.rpg.nether.NetherProgressionAttachments;
import dev.braritec.rpg.network.CrossLoaderRegistryCompatibility;
import dev.braritec.rpg.network.RpgNetworking;
import dev.braritec.rpg.neutral.NeutralMobAttachments;
import dev.braritec.rpg.neutral.NeutralMobRpgService;
import dev.braritec.rpg.neutral.NeutralRetaliationService;
import dev.braritec.rpg.nutrition.NutritionAttachments;
import dev.braritec.rpg.nutrition.NutritionItems;
import dev.braritec.rpg.nutrition.NutritionService;
import dev.braritec.rpg.ocean.OceanCampaignItems;
import dev.braritec.rpg.ocean.OceanCampaignService;
import dev.braritec.rpg.ocean.OceanProgressionAttachments;
import dev.braritec.rpg.ocean.OceanVesselAttachments;
import dev.braritec.rpg.official.FabricOfficialLobbyService;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.particle.RpgParticles;
import dev.braritec.rpg.piston.MovingBlockEntityAttachments;
import dev.braritec.rpg.profession.ProfessionMasteryAttachments;
import dev.braritec.rpg.profession.ProfessionMasteryService;
import dev.braritec.rpg.progression.OverflowRewardAttachments;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionService;
import dev.braritec.rpg.progression.ProgressionWorkbenchService;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionAttachments;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionService;
import dev.braritec.rpg.railway.RailwayBlocks;
import dev.braritec.rpg.railway.RailwayService;
import dev.braritec.rpg.railway.TrainLinkAttachments;
import dev.braritec.rpg.recipecatalog.FabricRecipeCatalog;
import dev.braritec.rpg.recipes.NewPlayerRecipeService;
import dev.braritec.rpg.redstone.RedstoneWorkshopContent;
import dev.braritec.rpg.resonance.ResonanceCombatContent;
import dev.braritec.rpg.rest.RestService;
import dev.braritec.rpg.season.SeasonService;
import dev.braritec.rpg.settlement.FabricCivicService;
import dev.braritec.rpg.spawn.NightSpawnRandomizer;
import dev.braritec.rpg.spawn.RegionalBossAttachments;
import dev.braritec.rpg.spawn.RegionalBossService;
import dev.braritec.rpg.spawn.SpawnDirectorAttachments;
import dev.braritec.rpg.spawn.SpawnDirectorService;
import dev.braritec.rpg.spawn.SpecialEncounterService;
import dev.braritec.rpg.specialization.PlayerSpecializationAttachments;
import dev.braritec.rpg.spyglass.SpyglassNetworking;
import dev.braritec.rpg.starter.StarterKitAttachments;
import dev.braritec.rpg.stealth.StealthPerceptionService;
import dev.braritec.rpg.storage.StorageChestContent;
import dev.braritec.rpg.team.ClanTableBlocks;
import dev.braritec.rpg.team.ClanTableService;
import dev.braritec.rpg.team.RpgTeamService;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.BeaconOmenRaidService;
import dev.braritec.rpg.territory.BeaconProtectionNetworking;
import dev.braritec.rpg.territory.BeaconSiegeRepairService;
import dev.braritec.rpg.territory.CodeLockItems;
import dev.braritec.rpg.territory.CodeLockModuleService;
import dev.braritec.rpg.territory.SiegeDamageVisualService;
import dev.braritec.rpg.territory.SiegeInteractionService;
import dev.braritec.rpg.territory.SiegeSessionService;
import dev.braritec.rpg.territory.TerritorialDefenderOrderAttachments;
import dev.braritec.rpg.territory.TerritorialDefenderService;
import dev.braritec.rpg.territory.TerritorialGuardPostAttachments;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.PlayerThirstService;
import dev.braritec.rpg.travel.HearthStoneItems;
import dev.braritec.rpg.verticalslab.VerticalSlabBlocks;
import dev.braritec.rpg.voice.ProximityVoiceService;
import dev.braritec.rpg.wayplate.FabricWayplateContent;
import dev.braritec.rpg.worldgen.RpgWorldgenBootstrap;

/**
 * Explicit initialization order for the mod's modules, grouped by area.
 */
public final class RpgModuleBootstrap {
	/**
	 * The constructor is private and empty, so the class is never instantiated and is used only
	 * through its static methods.
	 */
	private RpgModuleBootstrap() {
	}

	/**
	 * This is the single public entry point, and it runs calls strictly top to bottom. An
	 * exception thrown by any initialize stops the sequence, and every module after it stays
	 * uninitialized.
	 */
	public static void initializeAll() {
		// These five calls run before any content is registered, so none of the blocks, items or
		// attachment modules from initializePersistentData exist yet when they start.
		VanillaEquipmentRebalance.initialize();
		OfficialSecurityService.initialize();
		FabricOfficialLobbyService.initialize();
		FabricClassArena.initialize();
		OfficialFeedbackService.initialize();
		// Content and attachment registration all happens here, ahead of every gameplay service
		// group below. The one exception is MobThreatAttachments, and even that is still before
		// CrossLoaderRegistryCompatibility.
		initializePersistentData();
		// It runs after initializePersistentData and before any service group, so it sees every
		// registration made in that group.
		CrossLoaderRegistryCompatibility.initialize();
		// The service groups follow in a fixed order: world and creatures, then player gameplay,
		// then territory, then support.
		initializeWorldAndCreatures();
		initializePlayerGameplay();
		initializeTerritory();
		// Support runs last, so BedrockInterfaceService and MmrService initialize after every
		// module in the other groups.
		initializeSupport();
	}

	/**
	 * Registers content modules first: creatures, minerals, industry, building, items and blocks.
	 * Then it registers attachment modules, and from there to the end of the method nothing else.
	 */
	private static void initializePersistentData() {
		// The content modules run in this exact order. FantasyMineralContent comes here, while
		// FantasyMineralRecipes waits until after ShieldIdentityMigrationService further down.
		FabricCreatureContent.initialize();
		FabricEcosContent.initialize();
		FantasyMineralContent.initialize();
		FabricIndustryContent.initialize();
		FabricLinkedContent.initialize();
		FabricElectricContent.initialize();
		FabricFermentContent.initialize();
		FabricFortificationContent.initialize();
		FabricWayplateContent.initialize();
		FabricTntContent.initialize();
		FabricDimensionOres.initialize();
		ResonanceCombatContent.initialize();
		HearthStoneItems.initialize();
		ResonanceArchiveContent.initialize();
		StorageChestContent.initialize();
		RedstoneWorkshopContent.initialize();
		// ShieldIdentityMigrationService sits among the content registrations. It comes after
		// every content module above and before the recipes, the code-lock items and worldgen.
		ShieldIdentityMigrationService.initialize();
		FantasyMineralRecipes.initialize();
		CodeLockItems.initialize();
		// Worldgen and particles start only after the mineral content and dimension ores above are
		// initialized.
		RpgWorldgenBootstrap.initialize();
		RpgParticles.initialize();
		FabricColoredBuildingContent.initialize();
		VerticalSlabBlocks.initialize();
		FabricMixedSlabs.initialize();
		// DeathRemainsBlocks and DeathWaypointAttachments are registered here, well before
		// DeathRemainsService in initializePlayerGameplay.
		DeathRemainsBlocks.initialize();
		DeathWaypointAttachments.initialize();
		// The item modules for backpacks, nutrition, relics and the campaigns all run before any
		// of the services that share their prefixes.
		BackpackItems.initialize();
		NutritionItems.initialize();
		DungeonRelicItems.initialize();
		EndgameItems.initialize();
		NetherCampaignItems.initialize();
		OceanCampaignItems.initialize();
		CompanionItems.initialize();
		NavigationItems.initialize();
		// RailwayBlocks, CalibratedHopperBlocks and ClanTableBlocks run here. Their related
		// RailwayService, CalibratedHopperNetworking and ClanTableService start later, in
		// initializePlayerGameplay.
		RailwayBlocks.initialize();
		CalibratedHopperBlocks.initialize();
		ClanTableBlocks.initialize();
		// Each attachment module here comes before the service that shares its prefix. For
		// example, PlayerThirstAttachments runs here and PlayerThirstService runs in
		// initializePlayerGameplay.
		HopperFilterAttachments.initialize();
		MovingBlockEntityAttachments.initialize();
		TrainLinkAttachments.initialize();
		LivestockGeneticsAttachments.initialize();
		AlchemyKnowledgeAttachments.initialize();
		NutritionAttachments.initialize();
		PlayerProgressionAttachments.initialize();
		ProfessionMasteryAttachments.initialize();
		ProgressiveHelpAttachments.initialize();
		FeedbackEligibilityAttachments.initialize();
		OverflowRewardAttachments.initialize();
		EndProgressionAttachments.initialize();
		NetherProgressionAttachments.initialize();
		OceanProgressionAttachments.initialize();
		OceanVesselAttachments.initialize();
		InventoryLockAttachments.initialize();
		PlayerSpecializationAttachments.initialize();
		PlayerThirstAttachments.initialize();
		PlayerEnergyAttachments.initialize();
		// PlayerMmrAttachments runs long before MmrService, which is the second-to-last call in
		// initializeSupport.
		PlayerMmrAttachments.initialize();
		StarterKitAttachments.initialize();
		NewPlayerPvpProtectionAttachments.initialize();
		CopperGolemMemoryAttachments.initialize();
		CompanionAttachments.initialize();
		TerritorialGuardPostAttachments.initialize();
		TerritorialDefenderOrderAttachments.initialize();
		EnemyAttachments.initialize();
		SpawnDirectorAttachments.initialize();
		RegionalBossAttachments.initialize();
		NeutralMobAttachments.initialize();
		MountedFormationAttachments.initialize();
		NeutralMobMmrAttachments.initialize();
		// MobMmrIdentityAttachments closes the group. MobMmrIdentityService runs later, in
		// initializeWorldAndCreatures.
		MobMmrIdentityAttachments.initialize();
	}

	/**
	 * Unlike the other service groups, this one also registers two block modules and one
	 * attachment module of its own, alongside the creature and spawn services.
	 */
	private static void initializeWorldAndCreatures() {
		// These two block modules run here rather than in initializePersistentData. They still
		// come ahead of MeleePillarService and ChallengeGeneratorService lower in this method.
		MeleePillarBlocks.initialize();
		ChallengeGeneratorBlocks.initialize();
		// FabricMmrRepositoryEvents runs before every mob MMR service below and before MmrService
		// in initializeSupport.
		FabricMmrRepositoryEvents.initialize();
		// The spawn director and night spawn randomizer start before the enemy, neutral and mob
		// intelligence services.
		SpawnDirectorService.initialize();
		NightSpawnRandomizer.initialize();
		EnemyRpgService.initialize();
		NeutralMobRpgService.initialize();
		NeutralRetaliationService.initialize();
		FabricMobIntelligence.initialize();
		BatSupportService.initialize();
		// This is the only attachment module not in initializePersistentData. It runs after
		// EnemyRpgService, NeutralMobRpgService, FabricMobIntelligence and BatSupportService, and
		// just before MobMmrService.
		MobThreatAttachments.initialize();
		MobMmrService.initialize();
		NeutralMobMmrService.initialize();
		MobMmrIdentityService.initialize();
		MeleePillarService.initialize();
		ChallengeGeneratorService.initialize();
		SpecialEncounterService.initialize();
		// The endgame, nether and ocean services start only after their item and attachment
		// modules from initializePersistentData.
		EndgameService.initialize();
		NetherCampaignService.initialize();
		OceanCampaignService.initialize();
		RegionalBossService.initialize();
		CopperGolemMemoryService.initialize();
		// FabricBondService comes before CompanionService, and both come before
		// NeutralMountService.
		FabricBondService.initialize();
		CompanionService.initialize();
		NeutralMountService.initialize();
		StealthPerceptionService.initialize();
	}

	/**
	 * Player-facing services run here, after the whole world and creature group. Every attachment
	 * and item module sharing their prefixes is already initialized.
	 */
	private static void initializePlayerGameplay() {
		RpgAdvancementService.initialize();
		FeedbackEligibilityService.initialize();
		ContextualFeedbackService.initialize();
		ProgressiveHelpService.initialize();
		DeathRemainsService.initialize();
		// RpgNetworking starts after the feedback, help and death-remains services and before
		// ProximityVoiceService and SpyglassNetworking.
		RpgNetworking.initialize();
		ProximityVoiceService.initialize();
		SpyglassNetworking.initialize();
		// Attribute effects and intelligence experience start before progression, profession
		// mastery and the survival services that follow.
		PlayerAttributeEffects.initialize();
		IntelligenceExperienceService.initialize();
		PlayerProgressionService.initialize();
		ProfessionMasteryService.initialize();
		PlayerThirstService.initialize();
		NutritionService.initialize();
		PlayerEnergyService.initialize();
		RestService.initialize();
		ActiveCombatService.initialize();
		AtlasService.initialize();
		AtlasWorkbenchService.initialize();
		RailwayService.initialize();
		CalibratedHopperNetworking.initialize();
		AlchemyKnowledgeService.initialize();
		NewPlayerPvpProtectionService.initialize();
		RpgTeamService.initialize();
		ClanTableService.initialize();
		ProgressionWorkbenchService.initialize();
		MineralUtilityService.initialize();
		ResonanceArchiveService.initialize();
		// Connected crafting and the recipe catalog close this group, after every player service
		// and after FantasyMineralRecipes.
		FabricConnectedCrafting.initialize();
		FabricRecipeCatalog.initialize();
	}

	/**
	 * Territory runs after all player gameplay, so RpgTeamService and ClanTableService are already
	 * initialized when any of these start.
	 */
	private static void initializeTerritory() {
		// CodeLockModuleService opens the group, after CodeLockItems. BeaconClaimService then
		// comes before the omen-raid and siege services.
		CodeLockModuleService.initialize();
		BeaconClaimService.initialize();
		BeaconOmenRaidService.initialize();
		SiegeSessionService.initialize();
		SiegeInteractionService.initialize();
		BeaconSiegeRepairService.initialize();
		SiegeDamageVisualService.initialize();
		// BeaconProtectionNetworking follows every siege service. TerritorialDefenderService comes
		// last, long after its guard-post and order attachments.
		BeaconProtectionNetworking.initialize();
		TerritorialDefenderService.initialize();
	}

	/**
	 * This is the final group, started only after territory services are up.
	 */
	private static void initializeSupport() {
		// BedrockInterfaceService is initialized only here, after every other module except the
		// support services below it.
		BedrockInterfaceService.initialize();
		BalanceCampaignService.initialize();
		SeasonService.initialize();
		AgricultureService.initialize();
		BasicCommerceService.initialize();
		VillageCommissionService.initialize();
		FabricCivicService.initialize();
		// Diagnostics start after every gameplay module except MmrService and
		// NewPlayerRecipeService.
		RpgDiagnosticsService.initialize();
		MmrService.initialize();
		// NewPlayerRecipeService is the last call made by initializeAll.
		NewPlayerRecipeService.initialize();
	}
}
