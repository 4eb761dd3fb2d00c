/*
 * Wires the industry content into a Fabric server through one static initialize method. It adds
 * blocks, block items, items, menus, entity types with default attributes, block entity types and
 * mob effects to the built-in registries, and feeds many of them into creative tabs. It declares
 * network payload types with their receivers and hooks service classes into Fabric events: server
 * lifecycle, player join and leave, chunk and entity load, commands and entity use. Injected
 * callbacks connect packages that never import each other, such as energy spending and restoring,
 * claim lookups, PvP checks and packet senders. Registry writes happen at once, while event and
 * tick callbacks run only later, so any step that reads a registered value must come after the
 * step that registers it.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.account.EssenceMirrorBlock;
import dev.braritec.rpg.adventure.ContextJournal;
import dev.braritec.rpg.adventure.DiscoveryCatalog;
import dev.braritec.rpg.attributes.IntelligenceExperienceService;
import dev.braritec.rpg.building.community.CreationPayload;
import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.building.community.CreationUpload;
import dev.braritec.rpg.combat.CombatControl;
import dev.braritec.rpg.combat.CombatStylePresentation;
import dev.braritec.rpg.endgame.EndgameService;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyService;
import dev.braritec.rpg.fortification.FortificationCatalog;
import dev.braritec.rpg.help.HelpDocuments;
import dev.braritec.rpg.industry.ailment.AilmentEffect;
import dev.braritec.rpg.industry.ailment.Ailments;
import dev.braritec.rpg.industry.allay.AllayService;
import dev.braritec.rpg.industry.artifact.ArtifactItem;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactTypes;
import dev.braritec.rpg.industry.artifact.DungeonsEffect;
import dev.braritec.rpg.industry.artisan.ArtisanCatalog;
import dev.braritec.rpg.industry.botany.AncientBotany;
import dev.braritec.rpg.industry.botany.GardenCatalog;
import dev.braritec.rpg.industry.cargo.CargoItem;
import dev.braritec.rpg.industry.cargo.CargoMenu;
import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.industry.cargo.CargoState;
import dev.braritec.rpg.industry.cargo.CargoWrapItem;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.industry.city.DrinkFlaskItem;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.city.GolemEffigyItem;
import dev.braritec.rpg.industry.city.PotionCauldronBlock;
import dev.braritec.rpg.industry.city.PotionCauldronEntity;
import dev.braritec.rpg.industry.drake.DrakeBirthState;
import dev.braritec.rpg.industry.drake.DrakeMenu;
import dev.braritec.rpg.industry.drake.DrakeRelicItem;
import dev.braritec.rpg.industry.drake.DrakeService;
import dev.braritec.rpg.industry.drake.DrakeTypes;
import dev.braritec.rpg.industry.dungeon.DungeonAwardOutbox;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.finance.BankMenu;
import dev.braritec.rpg.industry.finance.FinanceConfig;
import dev.braritec.rpg.industry.finance.FinanceState;
import dev.braritec.rpg.industry.forging.ForgingConfig;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.forging.MaterialThermalMenu;
import dev.braritec.rpg.industry.guild.GuildMenu;
import dev.braritec.rpg.industry.guild.GuildState;
import dev.braritec.rpg.industry.household.HouseholdBookItem;
import dev.braritec.rpg.industry.household.HouseholdDeaths;
import dev.braritec.rpg.industry.household.HouseholdMenu;
import dev.braritec.rpg.industry.household.HouseholdState;
import dev.braritec.rpg.industry.jewelry.JewelItem;
import dev.braritec.rpg.industry.jewelry.JewelKind;
import dev.braritec.rpg.industry.jewelry.JewelryMenu;
import dev.braritec.rpg.industry.jewelry.JewelryService;
import dev.braritec.rpg.industry.lapidary.FacetConfig;
import dev.braritec.rpg.industry.lapidary.FacetItem;
import dev.braritec.rpg.industry.lapidary.FacetKind;
import dev.braritec.rpg.industry.legends.LegendsItem;
import dev.braritec.rpg.industry.legends.LegendsKind;
import dev.braritec.rpg.industry.living.CohortDifficulty;
import dev.braritec.rpg.industry.living.LivingArenaFixtureEntity;
import dev.braritec.rpg.industry.living.LivingArenaFixtures;
import dev.braritec.rpg.industry.living.LivingDecorCatalog;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.locks.AdventureLocks;
import dev.braritec.rpg.industry.locks.LockpickItem;
import dev.braritec.rpg.industry.maps.MapPolicyView;
import dev.braritec.rpg.industry.maps.XaeroServerPolicy;
import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.industry.mastery.MasterContent;
import dev.braritec.rpg.industry.mastery.PreparationSignals;
import dev.braritec.rpg.industry.mastery.WorkRunes;
import dev.braritec.rpg.industry.mill.MillAction;
import dev.braritec.rpg.industry.monument.MonumentPlatform;
import dev.braritec.rpg.industry.morph.MorphForm;
import dev.braritec.rpg.industry.morph.MorphRuneItem;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.music.CombatBard;
import dev.braritec.rpg.industry.naval.ShipGangplanks;
import dev.braritec.rpg.industry.oath.OathService;
import dev.braritec.rpg.industry.origin.OriginConfig;
import dev.braritec.rpg.industry.origin.OriginMenu;
import dev.braritec.rpg.industry.origin.OriginState;
import dev.braritec.rpg.industry.pale.PaleDecor;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.pets.RefugeService;
import dev.braritec.rpg.industry.rail.FreightAction;
import dev.braritec.rpg.industry.rail.RailwayDeskBlock;
import dev.braritec.rpg.industry.rail.RailwayVillager;
import dev.braritec.rpg.industry.ritual.RitualService;
import dev.braritec.rpg.industry.rope.FenceRopes;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.spell.BoneEffigyItem;
import dev.braritec.rpg.industry.spell.CarmineSealItem;
import dev.braritec.rpg.industry.spell.Chronomancy;
import dev.braritec.rpg.industry.spell.Countermagic;
import dev.braritec.rpg.industry.spell.CountermagicItem;
import dev.braritec.rpg.industry.spell.EchoDecoy;
import dev.braritec.rpg.industry.spell.EchoDecoyItem;
import dev.braritec.rpg.industry.spell.Hemomancy;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.industry.spell.ScrollAction;
import dev.braritec.rpg.industry.spell.ScrollInscription;
import dev.braritec.rpg.industry.spell.SpellAssets;
import dev.braritec.rpg.industry.spell.SpellConfig;
import dev.braritec.rpg.industry.spell.SpellForgeBlock;
import dev.braritec.rpg.industry.spell.SpellRuntime;
import dev.braritec.rpg.industry.spell.SpellScrollItem;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.spirit.AstralTransport;
import dev.braritec.rpg.industry.spirit.AstralView;
import dev.braritec.rpg.industry.spirit.SpiritMenu;
import dev.braritec.rpg.industry.spirit.SpiritRuntime;
import dev.braritec.rpg.industry.spirit.SpiritState;
import dev.braritec.rpg.industry.stables.StableService;
import dev.braritec.rpg.industry.tempering.TemperingConfig;
import dev.braritec.rpg.industry.textile.TextileService;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.utility.ResinRouteTile;
import dev.braritec.rpg.industry.utility.UtilityContent;
import dev.braritec.rpg.industry.voyage.VoyageService;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.industry.wounded.WoundedEffect;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.nutrition.FabricFreshness;
import dev.braritec.rpg.official.AntiXrayConfig;
import dev.braritec.rpg.official.LobbyGuides;
import dev.braritec.rpg.official.OfficialAntiXrayService;
import dev.braritec.rpg.official.OfficialBedrockIdentity;
import dev.braritec.rpg.official.ProgressLobby;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBandageItem;
import dev.braritec.rpg.profession.ProfessionTable;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionAttachments;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.settlement.colony.ColonyDepotBlock;
import dev.braritec.rpg.settlement.colony.ColonyDepotEntity;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.diplomacy.TreatyMenu;
import dev.braritec.rpg.settlement.faction.FactionAffiliation;
import dev.braritec.rpg.settlement.faction.FactionMenu;
import dev.braritec.rpg.settlement.faction.FactionService;
import dev.braritec.rpg.settlement.justice.JusticeConfig;
import dev.braritec.rpg.settlement.justice.JusticeMenu;
import dev.braritec.rpg.settlement.justice.JusticeProofs;
import dev.braritec.rpg.settlement.justice.JusticeService;
import dev.braritec.rpg.settlement.justice.JusticeState;
import dev.braritec.rpg.territory.BeaconClaimState;
import dev.braritec.rpg.territory.BeaconMonumentAdapter;
import dev.braritec.rpg.tutorial.FarmWorkshop;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps no state of its own: everything this class sets up lives in the registries, in Fabric
 * event listener lists, in RpgServerTickCoordinator or in the static hooks of the target classes.
 */
public final class FabricIndustryContent {
	/**
	 * Must run once during mod initialization, while the built-in registries still accept new
	 * entries. A second call would register the same ids and listeners again.
	 */
	public static void initialize() {
		// The lambda runs whenever the server builds its command dispatcher, not now, so
		// ProgressLobby.commands is called again for every dispatcher the server builds.
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> ProgressLobby.commands(dispatcher));
		ServerLifecycleEvents.SERVER_STOPPED.register(ProgressLobby::stop);
		// The clientbound type must be registered before any LobbyGuides.View can be sent. The
		// sender below picks the channel for each player at send time.
		PayloadTypeRegistry.clientboundPlay().register(LobbyGuides.View.TYPE, LobbyGuides.View.CODEC);
		LobbyGuides.sender((p, view) -> {
			// canSend is true only for clients that announced they accept this payload type. Every
			// other client gets the same topic as a system chat message built by HelpDocuments, so
			// a guide is never silently lost.
			if (ServerPlayNetworking.canSend(p, LobbyGuides.View.TYPE)) ServerPlayNetworking.send(p, view);
			else p.sendSystemMessage(HelpDocuments.document(p, view.topic()));
		});
		// The policy starts on SERVER_STARTED and stops on SERVER_STOPPED, so it is active only
		// between a fully started server and one that has finished shutting down.
		ServerLifecycleEvents.SERVER_STARTED.register(XaeroServerPolicy::start);
		ServerLifecycleEvents.SERVER_STOPPED.register(XaeroServerPolicy::stop);
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> XaeroServerPolicy.commands(dispatcher));
		PayloadTypeRegistry.clientboundPlay().register(MapPolicyView.TYPE, MapPolicyView.CODEC);
		// Unlike the lobby guide sender, this one has no fallback: players whose client cannot
		// take MapPolicyView receive nothing.
		XaeroServerPolicy.sender((p, view) -> {
			if (ServerPlayNetworking.canSend(p, MapPolicyView.TYPE)) ServerPlayNetworking.send(p, view);
		});
		// Each joining player is handed to XaeroServerPolicy.joined, which can then use the sender
		// registered above.
		ServerPlayerEvents.JOIN.register(XaeroServerPolicy::joined);
		// SERVER_STARTING fires before the worlds load, so the anti-xray configuration is in place
		// before the first CHUNK_LOAD reaches OfficialAntiXrayService.
		ServerLifecycleEvents.SERVER_STARTING.register(AntiXrayConfig::start);
		ServerLifecycleEvents.SERVER_STOPPED.register(AntiXrayConfig::stop);
		// The fresh flag is ignored, so newly generated chunks and chunks read back from disk both
		// go through loaded.
		ServerChunkEvents.CHUNK_LOAD.register((level, chunk, fresh) -> OfficialAntiXrayService.loaded(level, chunk));
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> CreationRuntime.commands(dispatcher));
		ServerLifecycleEvents.SERVER_STARTED.register(CreationRuntime::start);
		// CreationRuntime stops on SERVER_STOPPING, while players and worlds still exist, and is
		// not tied to SERVER_STOPPED like the lobby and map policy.
		ServerLifecycleEvents.SERVER_STOPPING.register(CreationRuntime::stop);
		// Two serverbound types are registered, Request and CreationUpload. Each needs both a type
		// registration and a global receiver, or its packets cannot be decoded or handled.
		PayloadTypeRegistry.serverboundPlay().register(CreationPayload.Request.TYPE, CreationPayload.Request.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(CreationUpload.TYPE, CreationUpload.CODEC);
		// The frame is handed to server.execute, so CreationUpload.receive runs as a queued server
		// task and not inside the packet callback itself.
		ServerPlayNetworking.registerGlobalReceiver(CreationUpload.TYPE,
				(frame, context) -> context.server().execute(() -> CreationUpload.receive(context.player(), frame)));
		// Uses the connection DISCONNECT event, not ServerPlayerEvents.LEAVE, so
		// CreationRuntime.closed runs for every dropped connection with the handler's player.
		ServerPlayConnectionEvents.DISCONNECT.register(
				(handler, server) -> CreationRuntime.closed(handler.player));
		// The Reply type is clientbound, the opposite direction from Request and Upload, and is
		// used only by the sender installed just below.
		PayloadTypeRegistry.clientboundPlay().register(CreationPayload.Reply.TYPE, CreationPayload.Reply.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(CreationPayload.Request.TYPE,
				(request, context) -> context.server().execute(
						() -> CreationRuntime.receive(context.player(), request)));
		// Clients that cannot take a Reply get the translated "client_required" text as an overlay
		// message instead of the reply.
		CreationRuntime.sender((p, reply) -> {
			if (ServerPlayNetworking.canSend(p, CreationPayload.Reply.TYPE)) ServerPlayNetworking.send(p, reply);
			else p.sendOverlayMessage(CreationRuntime.text("client_required"));
		});
	// One thermal menu type per material family, with id "material_" plus the family id. ANVIL is
	// the one family that gets none here.
	for (MaterialStations.Family family : MaterialStations.Family.values()) {
		if (family != MaterialStations.Family.ANVIL) Registry.register(BuiltInRegistries.MENU,
				IndustryCatalog.id("material_" + family.id), MaterialThermalMenu.create(family));
	}
	// Only specs whose register() is true become a block and a BlockItem under the same id. The
	// tab callback below applies the same filter, so each id it looks up has been registered.
	for (MaterialStations.Spec spec : MaterialStations.ALL) if (spec.register()) {
		var block = Registry.register(BuiltInRegistries.BLOCK, spec.id(), MaterialStations.block(spec));
		Registry.register(BuiltInRegistries.ITEM, spec.id(), new net.minecraft.world.item.BlockItem(block, MaterialStations.properties(spec)));
	}
	// The creative tab callback runs when tab contents are built, long after this loop, so looking
	// items up by id then finds them.
	CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(entries -> {
		for (MaterialStations.Spec spec : MaterialStations.ALL) if (spec.register()) entries.accept(BuiltInRegistries.ITEM.getValue(spec.id()));
	});
	// Cleared on SERVER_STOPPING, so whatever ForgingConfig holds does not carry over into a later
	// server started in the same process.
	ServerLifecycleEvents.SERVER_STOPPING.register(ForgingConfig::clear);
	// Each coordinator task gets a unique name, a number and a tick function. The astral and
	// spirit tasks use 1, while most services further down use 2, 5, 20 or 40.
	RpgServerTickCoordinator.register("astral_projection", 1, AstralRuntime::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(AstralRuntime::clear);
	// A leaving player is passed to AstralRuntime.leave, so a projection does not outlive its
	// player's connection.
	ServerPlayerEvents.LEAVE.register(AstralRuntime::leave);
	PayloadTypeRegistry.clientboundPlay().register(AstralView.TYPE, AstralView.CODEC);
	// supports requires the player to be its own camera, not viewing through another entity, and a
	// client able to receive AstralView. show returns false rather than sending when supports
	// fails, so the caller can tell whether the view reached the client.
	AstralTransport.java(new AstralTransport.Port() {
		public boolean supports(ServerPlayer p) { return p.getCamera() == p && ServerPlayNetworking.canSend(p, AstralView.TYPE); }
		public boolean show(ServerPlayer p, AstralView view) { if (!supports(p)) return false; ServerPlayNetworking.send(p, view); return true; }
		// clear sends a closing view for the same lease in the player's current dimension, with
		// zero position, a (0, 0, 1) direction, zero numbers and a false flag. Unsupported players
		// get nothing.
		public void clear(ServerPlayer p, UUID lease) { if (supports(p)) ServerPlayNetworking.send(p, new AstralView(lease, p.level().dimension().identifier().toString(), Vec3.ZERO, new Vec3(0, 0, 1), 0, 0, false)); }
	});
	// Snapshot the player's energy so a failed action can restore it.
	AstralRuntime.effort(PlayerEnergyService::trySpend, p -> { var before = PlayerEnergyAttachments.getOrCreate(p); return () -> PlayerEnergyAttachments.update(p, current -> current.withState(before.energyLevel(), before.exhausted())); });
	// The spawn hook prepares the mob through the endgame platform with an empty string and false,
	// then returns addFreshEntity's result, so the caller learns whether the mob really entered
	// the world. The cast assumes the mob is in a ServerLevel.
	SpiritRuntime.install(EndgameService::runtime, (mob, seed, rating) -> {
		EndgameService.runtime().platform().prepareMob(mob, seed, rating, "", false);
		return ((ServerLevel) mob.level()).addFreshEntity(mob);
	});
	// Menu types built with FeatureFlags.VANILLA_SET are available in every world and need no
	// experimental feature.
	Registry.register(BuiltInRegistries.MENU, SpiritMenu.ID, new net.minecraft.world.inventory.MenuType<>(SpiritMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	RpgServerTickCoordinator.register("spirit_halls", 1, SpiritRuntime::tick);
	// The returned state is discarded: the call is made for its effect, so SpiritState is set up
	// as soon as the server has started and not on first use.
	ServerLifecycleEvents.SERVER_STARTED.register(server -> SpiritState.get(server));
	ServerLifecycleEvents.SERVER_STOPPING.register(SpiritRuntime::clear);
	// Gangplank registration is left entirely to ShipGangplanks.
	ShipGangplanks.register();
	// Each MorphForm gets a MorphRuneItem registered under form.item. The tools tab callback below
	// adds them by the same ids, in enum order.
	for (var form : MorphForm.values()) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(form.item), new MorphRuneItem(form));
	CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(entries -> {
		for (var form : MorphForm.values()) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(form.item)));
	});
	ServerLifecycleEvents.SERVER_STOPPING.register(MorphRuntime::clear);
	ServerPlayerEvents.LEAVE.register(MorphRuntime::leave);
	// The lockpick item, the lock tick task, the stop-time clear and cancel on LEAVE together make
	// sure no lock attempt keeps running for an absent player or a stopped server.
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("adventure_lockpick"), new LockpickItem());
	RpgServerTickCoordinator.register("adventure_locks", 1, AdventureLocks::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(AdventureLocks::clear);
	ServerPlayerEvents.LEAVE.register(AdventureLocks::cancel);
	// Facet items are registered by id here, but the functional tab later reads them through
	// facet.item(), so both paths must name the same item.
	for (FacetKind facet : FacetKind.values()) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(facet.id), new FacetItem(facet));
	ServerLifecycleEvents.SERVER_STOPPING.register(FacetConfig::clear);
	ServerLifecycleEvents.SERVER_STOPPING.register(TemperingConfig::clear);
	// Faction work is split into two tasks with different numbers, 5 for services and 20 for
	// previews.
	RpgServerTickCoordinator.register("faction_services", 5, FactionService::tick);
	RpgServerTickCoordinator.register("faction_previews", 20, FactionAffiliation::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(FactionService::clear);
	// A leaving player's faction action is cancelled through FactionService.cancel.
	ServerPlayerEvents.LEAVE.register(FactionService::cancel);
	Registry.register(BuiltInRegistries.MENU, FactionMenu.ID, new net.minecraft.world.inventory.MenuType<>(FactionMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	RpgServerTickCoordinator.register("jewelry", 20, JewelryService::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(JewelryService::clear);
	ServerPlayerEvents.LEAVE.register(JewelryService::disconnect);
	// Guild and household state register themselves. Their menus are registered further down,
	// which is fine because only registry and event wiring happens here, not menu use.
	GuildState.register();
	HouseholdState.register();
	Registry.register(BuiltInRegistries.MENU, TreatyMenu.ID, new net.minecraft.world.inventory.MenuType<>(TreatyMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	RpgServerTickCoordinator.register("settlement_diplomacy", 20, DiplomacyService::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(DiplomacyService::clear);
	// Installs the checkpoint reward from IntelligenceExperienceService as the journal's auxiliary
	// reward before recover runs on SERVER_STARTED, so anything recovered can use it.
	DungeonRewardJournal.installAuxiliary(IntelligenceExperienceService::rewardCheckpoint);
	ServerLifecycleEvents.SERVER_STARTED.register(DungeonRewardJournal::recover);
	// One listener clears the reward journal first and then the award outbox, keeping that order
	// on every shutdown.
	ServerLifecycleEvents.SERVER_STOPPING.register(server -> { DungeonRewardJournal.clear(server); DungeonAwardOutbox.clear(server); });
	DrakeBirthState.register();
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("chorus_drake_relic"), new DrakeRelicItem());
	// The attribute registry receives the exact EntityType instance returned by the entity
	// registry, as Fabric needs default attributes for a living entity type.
	FabricDefaultAttributeRegistry.register(Registry.register(BuiltInRegistries.ENTITY_TYPE, DrakeTypes.ID, DrakeTypes.build()), DrakeTypes.attributes());
	Registry.register(BuiltInRegistries.MENU, DrakeMenu.ID, new net.minecraft.world.inventory.MenuType<>(DrakeMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	// Drakes start on SERVER_STARTED, tick with number 20 and clear on SERVER_STOPPING, matching
	// the other world services.
	ServerLifecycleEvents.SERVER_STARTED.register(DrakeService::start);
	RpgServerTickCoordinator.register("drake_hatches", 20, DrakeService::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(DrakeService::clear);
	// Justice state registers itself, and on SERVER_STARTED available is called only for its
	// effect, with the result discarded, so justice data is ready before the first hearing tick.
	JusticeState.register();
	ServerLifecycleEvents.SERVER_STARTED.register(server -> JusticeState.available(server));
	Registry.register(BuiltInRegistries.MENU, JusticeMenu.ID, new net.minecraft.world.inventory.MenuType<>(JusticeMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	RpgServerTickCoordinator.register("civic_hearings", 40, JusticeService::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(JusticeConfig::clear);
	// Both justice configuration and proofs are cleared on SERVER_STOPPING, the same way as
	// forging and tempering.
	ServerLifecycleEvents.SERVER_STOPPING.register(JusticeProofs::clear);
	FinanceState.register();
	Registry.register(BuiltInRegistries.MENU, BankMenu.ID, new net.minecraft.world.inventory.MenuType<>(BankMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	ServerLifecycleEvents.SERVER_STOPPING.register(FinanceConfig::clear);
	CargoState.register();
	Registry.register(BuiltInRegistries.MENU, CargoMenu.ID, new net.minecraft.world.inventory.MenuType<>(CargoMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	// Registry.register returns the registered item, so it is kept in locals and the tab lambda
	// can add cargoWrap and sealedCargo without another lookup.
	var cargoWrap = Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("cargo_wrap"), new CargoWrapItem());
	var sealedCargo = Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("sealed_cargo"), new CargoItem());
	CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(e -> { e.accept(cargoWrap); e.accept(sealedCargo); });
	// Sealed cargo ticks with number 2 and clears on SERVER_STOPPING.
	RpgServerTickCoordinator.register("sealed_cargo", 2, CargoService::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(CargoService::clear);
	OriginState.register();
	Registry.register(BuiltInRegistries.MENU, OriginMenu.ID, new net.minecraft.world.inventory.MenuType<>(OriginMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	// Cleared on SERVER_STOPPED, after the worlds have closed. The many hooks registered on
	// SERVER_STOPPING are cleared earlier, before the worlds close.
	ServerLifecycleEvents.SERVER_STOPPED.register(OriginConfig::clear);
	Registry.register(BuiltInRegistries.MENU, HouseholdMenu.ID, new net.minecraft.world.inventory.MenuType<>(HouseholdMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	var householdBook = Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("household_book"), new HouseholdBookItem());
	CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(e -> e.accept(householdBook));
	// HouseholdDeaths is cleared on SERVER_STOPPED, after the worlds have closed.
	ServerLifecycleEvents.SERVER_STOPPED.register(HouseholdDeaths::clear);
	Registry.register(BuiltInRegistries.MENU, GuildMenu.ID, new net.minecraft.world.inventory.MenuType<>(GuildMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	Registry.register(BuiltInRegistries.MENU, JewelryMenu.ID, new net.minecraft.world.inventory.MenuType<>(JewelryMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
	// Each jewel item is built from IndustryCatalog.properties with its own id, so each item's
	// properties carry the same id it is registered under.
	for (JewelKind jewel : JewelKind.values()) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(jewel.id), new JewelItem(jewel, IndustryCatalog.properties(jewel.id)));
	RpgServerTickCoordinator.register("chronal_focus", 1, Chronomancy::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(Chronomancy::clear);
	ServerPlayerEvents.LEAVE.register(Chronomancy::disconnect);
	// Freshness setup is left entirely to FabricFreshness.initialize.
	FabricFreshness.initialize();
	// The mill, freight and scroll actions all follow the same pattern: register the serverbound
	// type, then a receiver that queues receive on the server with the sending player.
	net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.serverboundPlay().register(MillAction.TYPE, MillAction.CODEC);
	net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.registerGlobalReceiver(MillAction.TYPE, (payload, context) ->
			context.server().execute(() -> MillAction.receive(context.player(), payload)));
	net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.serverboundPlay().register(FreightAction.TYPE, FreightAction.CODEC);
	net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.registerGlobalReceiver(FreightAction.TYPE,
			(payload, context) -> context.server().execute(() -> FreightAction.receive(context.player(), payload)));
	net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.serverboundPlay().register(ScrollAction.TYPE, ScrollAction.CODEC);
	net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.registerGlobalReceiver(ScrollAction.TYPE,
			(payload, context) -> context.server().execute(() -> ScrollAction.receive(context.player(), payload)));
	// Block first, then its BlockItem. useBlockDescriptionPrefix makes the item use the block's
	// description key, so one translation covers both.
	var essenceMirror = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id("essence_mirror"), new EssenceMirrorBlock());
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("essence_mirror"), new net.minecraft.world.item.BlockItem(essenceMirror, IndustryCatalog.properties("essence_mirror").useBlockDescriptionPrefix()));
	// The desk is registered under RailwayVillager.id, not IndustryCatalog.id. The item returned
	// by Registry.register is cast to BlockItem so the tab callback can add it directly.
	var railwayDesk = Registry.register(BuiltInRegistries.BLOCK, RailwayVillager.id("railway_signal_desk"), new RailwayDeskBlock());
	var railwayDeskItem = Registry.register(BuiltInRegistries.ITEM, RailwayVillager.id("railway_signal_desk"), new net.minecraft.world.item.BlockItem(railwayDesk, IndustryCatalog.properties("railway_signal_desk").useBlockDescriptionPrefix()));
	Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, RailwayVillager.POI, RailwayVillager.poi());
	Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, RailwayVillager.PROFESSION, RailwayVillager.profession());
	// Runs only after the desk block, its POI type and the profession are in their registries.
	// Moving it above them would call it before they exist.
	RailwayVillager.bindPoiStates();
	CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(e -> e.accept(railwayDeskItem));
	var depot = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id("community_depot"), new ColonyDepotBlock());
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("community_depot"), new net.minecraft.world.item.BlockItem(depot, IndustryCatalog.properties("community_depot").useBlockDescriptionPrefix()));
	// The depot block entity type is registered under the same id as its block and item.
	Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, IndustryCatalog.id("community_depot"), ColonyDepotEntity.createType());
	// FunctionMenus gets OfficialBedrockIdentity.authenticated before any of its menu types are
	// created by the loop below.
	FunctionMenus.bridge(OfficialBedrockIdentity::authenticated);
	for (FunctionMenus.Definition d : FunctionMenus.ALL) Registry.register(BuiltInRegistries.MENU, d.key(), FunctionMenus.create(d));
	UtilityContent.fabric();
	var spellForge = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id("spell_forge"), new SpellForgeBlock());
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("spell_forge"), new net.minecraft.world.item.BlockItem(spellForge, IndustryCatalog.properties("spell_forge").useBlockDescriptionPrefix()));
	// Spell assets are plain items with stack size 1, with no behaviour of their own.
	for (String id : SpellAssets.IDS) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(id), new net.minecraft.world.item.Item(IndustryCatalog.properties(id).stacksTo(1)));
	// The presentation gets read-only access: each call reads the current attachment and copies
	// only its energy level and exhausted flag into an EnergyView.
	CombatStylePresentation.energy(p -> { var d = PlayerEnergyAttachments.getOrCreate(p); return new CombatStylePresentation.EnergyView(d.energyLevel(), d.exhausted()); });
	// SpellRuntime and CombatRunes spend through the same PlayerEnergyService.trySpend, so both
	// draw on one energy pool per player. CombatRunes is cleared on SERVER_STOPPED.
	SpellRuntime.energy(PlayerEnergyService::trySpend); CombatRunes.energy(PlayerEnergyService::trySpend); ServerLifecycleEvents.SERVER_STOPPED.register(CombatRunes::clear);
	// Spell tuning, with the facet, scroll and echo tuning it drops, is read again after a
	// successful data pack reload, as the recipe catalog is.
	ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> { if (success) SpellConfig.reload(server); });
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("formula_scroll"), new SpellScrollItem());
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("echo_decoy"), new EchoDecoyItem());
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("dissonance_chime"), new CountermagicItem());
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("carmine_seal"), new CarmineSealItem());
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("bone_effigy"), new BoneEffigyItem());
	// Necromancy ticks with number 2. Its clear runs on SERVER_STOPPING and its disconnect runs on
	// LEAVE.
	RpgServerTickCoordinator.register("bone_guardians", 2, Necromancy::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(Necromancy::clear);
	ServerLifecycleEvents.SERVER_STOPPING.register(TextileService::clear);
	// CombatBard, WeatherService, RitualService and OathService each get the same pair as
	// AstralRuntime. Each builds its own restore, captured just before its own spend.
	CombatBard.energy(PlayerEnergyService::trySpend, p -> { var before = PlayerEnergyAttachments.getOrCreate(p); return () -> PlayerEnergyAttachments.update(p, current -> current.withState(before.energyLevel(), before.exhausted())); });
	WeatherService.effort(PlayerEnergyService::trySpend, p -> { var before = PlayerEnergyAttachments.getOrCreate(p); return () -> PlayerEnergyAttachments.update(p, current -> current.withState(before.energyLevel(), before.exhausted())); });
	RitualService.effort(PlayerEnergyService::trySpend, p -> { var before = PlayerEnergyAttachments.getOrCreate(p); return () -> PlayerEnergyAttachments.update(p, current -> current.withState(before.energyLevel(), before.exhausted())); });
	RpgServerTickCoordinator.register("local_weather", 2, WeatherService::tick);
	RpgServerTickCoordinator.register("confluence_ritual", 2, RitualService::tick);
	ServerLifecycleEvents.SERVER_STOPPING.register(WeatherService::clear);
	ServerLifecycleEvents.SERVER_STOPPING.register(RitualService::clear);
	// Weather and ritual state for a leaving player is dropped through each service's disconnect.
	ServerPlayerEvents.LEAVE.register(WeatherService::disconnect);
	ServerPlayerEvents.LEAVE.register(RitualService::disconnect);
	OathService.effort(PlayerEnergyService::trySpend, p -> { var before = PlayerEnergyAttachments.getOrCreate(p); return () -> PlayerEnergyAttachments.update(p, current -> current.withState(before.energyLevel(), before.exhausted())); });
	ServerLifecycleEvents.SERVER_STOPPING.register(OathService::clear);
	ServerPlayerEvents.LEAVE.register(OathService::disconnect);
	ServerLifecycleEvents.SERVER_STOPPING.register(CombatBard::clear);
	ServerPlayerEvents.LEAVE.register(Necromancy::disconnect);
	// Interactions with marked bone guardians are handled by Necromancy; the client just reports success.
	UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
		// Entities that Necromancy has not marked return PASS, so other handlers and vanilla
		// interaction go on unchanged.
		if (!Necromancy.marked(entity)) return InteractionResult.PASS;
		// On the server, Necromancy decides. A null result is turned into PASS so the event never
		// returns null.
		if (player instanceof ServerPlayer p) { var result = Necromancy.interact(p, entity, hand); return result == null ? InteractionResult.PASS : result; }
		return InteractionResult.SUCCESS;
	});
	// Hemomancy, Countermagic and EchoDecoy each tick with number 2, are cleared on SERVER_STOPPED
	// rather than SERVER_STOPPING, and drop a leaving player through disconnect.
	RpgServerTickCoordinator.register("carmine_pacts", 2, Hemomancy::tick);
	ServerLifecycleEvents.SERVER_STOPPED.register(Hemomancy::clear);
	ServerPlayerEvents.LEAVE.register(Hemomancy::disconnect);
	RpgServerTickCoordinator.register("countermagic_draws", 2, Countermagic::tick);
	ServerLifecycleEvents.SERVER_STOPPED.register(Countermagic::clear);
	ServerPlayerEvents.LEAVE.register(Countermagic::disconnect);
	RpgServerTickCoordinator.register("echo_decoys", 2, EchoDecoy::tick);
	ServerLifecycleEvents.SERVER_STOPPED.register(EchoDecoy::clear);
	ServerPlayerEvents.LEAVE.register(EchoDecoy::disconnect);
	// SpellRuntime receives its restore function separately from the spend function given to it
	// earlier, which differs from the services that take both in one effort call.
	SpellRuntime.energySnapshot(p -> { var before = PlayerEnergyAttachments.getOrCreate(p); return () -> PlayerEnergyAttachments.update(p, current -> current.withState(before.energyLevel(), before.exhausted())); });
	// Scroll inscriptions tick with number 40 and are closed for a leaving player through close.
	RpgServerTickCoordinator.register("scroll_quotes", 40, ScrollInscription::tick);
	ServerLifecycleEvents.SERVER_STOPPED.register(ScrollInscription::clear);
	ServerPlayerEvents.LEAVE.register(ScrollInscription::close);
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("profession_bandage"), new ProfessionBandageItem());
	for (ProfessionTable.Kind kind : ProfessionTable.Kind.values()) {
		// Each ProfessionTable.Kind gets a block and a BlockItem under kind.id(). The functional
		// tab later adds kind.block(), which resolves to that item.
		var b = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(kind.id()), new ProfessionTable(kind));
		Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(kind.id()), new net.minecraft.world.item.BlockItem(b, IndustryCatalog.properties(kind.id()).useBlockDescriptionPrefix()));
	}
	// Icon items carry only properties. Their ids are "profession_icon_" plus each profession's
	// serialized name, so renaming a profession changes its icon id.
	for (Profession profession : Profession.values()) { var id = "profession_icon_" + profession.getSerializedName(); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(id), new net.minecraft.world.item.Item(ProfessionTable.iconProperties(id))); }
	// Four fixed status icons are registered, for example "profession_status_paused", all built
	// from ProfessionTable.iconProperties like the profession icons.
	for (String status : java.util.List.of("lock", "automatic", "reserved", "paused")) { var id = "profession_status_" + status; Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(id), new net.minecraft.world.item.Item(ProfessionTable.iconProperties(id))); }
	// MasterContent registers its own content first. Work runes and preparation signals then tick
	// with numbers 10 and 20 and are cleared on SERVER_STOPPED.
	MasterContent.fabric(); RpgServerTickCoordinator.register("professional_runes", 10, WorkRunes::tick); RpgServerTickCoordinator.register("preparation_signals", 20, PreparationSignals::tick); ServerLifecycleEvents.SERVER_STOPPED.register(PreparationSignals::clear); ServerLifecycleEvents.SERVER_STOPPED.register(WorkRunes::clear);
	// Three DungeonsEffect mob effects are registered, each constructed with its own id.
	for (String id : List.of("dungeons_tempo", "dungeons_exposure", "dungeons_charm")) Registry.register(BuiltInRegistries.MOB_EFFECT, IndustryCatalog.id(id), new DungeonsEffect(id));
	for (LegendsKind k : LegendsKind.values()) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(k.id), new LegendsItem(k));
	for (ArtifactKind k : ArtifactKind.values()) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(k.id), new ArtifactItem(k, IndustryCatalog.properties(k.id)));
	// The fence rope entity type gets no default attributes, unlike the artifact field type just
	// below.
	Registry.register(BuiltInRegistries.ENTITY_TYPE, IndustryCatalog.id("fence_rope"), FenceRopes.build());
	// The artifact field entity type is kept in a local because its default attributes must be
	// registered against this same instance.
	var ritual = Registry.register(BuiltInRegistries.ENTITY_TYPE, IndustryCatalog.id("artifact_field"), ArtifactTypes.build());
	FabricDefaultAttributeRegistry.register(ritual, ArtifactTypes.attributes());
	// Every entity that loads into a server world passes through both ArtifactRuntime.arrowLoaded
	// and FarmWorkshop.loaded, in that order.
	ServerEntityEvents.ENTITY_LOAD.register(ArtifactRuntime::arrowLoaded);
	ServerEntityEvents.ENTITY_LOAD.register(FarmWorkshop::loaded);
	// Artifact PvP between the first and second player is allowed when SeasonService pairs them,
	// or else when the second player has no active new-player protection. A protected, unpaired
	// second player makes it false.
	ArtifactRuntime.pvp((first, second) -> SeasonService.pair(first, second) || !NewPlayerPvpProtectionAttachments.isActive(second));
	// Combat control of a player is allowed only when
	// NewPlayerPvpProtectionService.allowIncomingControl agrees.
	CombatControl.authorization(NewPlayerPvpProtectionService::allowIncomingControl);
	// Tool ids gain the "living_" prefix here, while the tab reads them through
	// LivingTools.item(id) with the bare id.
	for (String id : LivingTools.IDS) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("living_" + id), new LivingTools(id));
	for (String id : Ailments.KINDS) Registry.register(BuiltInRegistries.MOB_EFFECT, IndustryCatalog.id(id), new AilmentEffect(id));
	Registry.register(BuiltInRegistries.MOB_EFFECT, WoundedService.EFFECT, new WoundedEffect());
	// Monument views come from BeaconMonumentAdapter.view, linking monuments to beacon claims
	// without a direct dependency.
	MonumentPlatform.configure(BeaconMonumentAdapter::view);
	for (String id : ArtisanCatalog.IDS) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(id), ArtisanCatalog.create(id));
	// Each fixture kind's registry id comes from LivingArenaFixtures.name(kind), and both the
	// block and the item use that id.
	for (String kind : LivingArenaFixtures.KINDS) {
		String name = LivingArenaFixtures.name(kind);
		var block = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(name), LivingArenaFixtures.create(kind));
		Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(name), LivingArenaFixtures.item(kind, block));
	}
	// One block entity type serves all arena fixture kinds.
	Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, IndustryCatalog.id("living_arena_fixture"), LivingArenaFixtureEntity.createType());
	for (LivingDecorCatalog.Piece piece : LivingDecorCatalog.ALL) { var b = Registry.register(BuiltInRegistries.BLOCK, LivingDecorCatalog.id(piece), LivingDecorCatalog.make(piece)); Registry.register(BuiltInRegistries.ITEM, LivingDecorCatalog.id(piece), LivingDecorCatalog.makeItem(piece, b)); }
	// PaleDecor blocks and items are built from their list index n, while their ids come from the
	// same index in PaleDecor.IDS.
	for (int n = 0; n < PaleDecor.IDS.size(); n++) { String id = PaleDecor.IDS.get(n); var b = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(id), PaleDecor.create(n)); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(id), PaleDecor.createItem(n, b)); }
	for (var v : GardenCatalog.ALL) { var b = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(v.id()), GardenCatalog.create(v)); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(v.id()), GardenCatalog.item(v, b)); }
	// The ancient pollen trace is a block with no item, so it cannot be added to a creative tab.
	Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id("ancient_pollen_trace"), AncientBotany.trace());
	for (var s : AncientBotany.ALL) { var b = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(s.id()), AncientBotany.create(s)); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(s.id()), AncientBotany.seed(s, b)); }
	for (var f : DiscoveryCatalog.ALL) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(f.id()), DiscoveryCatalog.create(f));
	// Returns the owner id of the beacon claim covering pos in the level's dimension at the
	// current time, or null when no claim covers it.
	CityRaidRules.bases((level, pos) -> { var claim = BeaconClaimState.get(level.getServer()).claimAt(level.dimension().identifier().toString(), pos, System.currentTimeMillis()); return claim == null ? null : claim.ownerId(); });
	// True when any claim active right now authorizes the id. Every claim is scanned on each call.
	CityProtection.claims((server, id) -> BeaconClaimState.get(server).claims().stream().anyMatch(claim -> claim.activeAt(System.currentTimeMillis()) && claim.isAuthorized(id)));
	// The two players count as sharing a base only if a single active claim authorizes both.
	// Separate claims, one per player, give false.
	CohortDifficulty.bases((first, second) -> BeaconClaimState.get(first.level().getServer()).claims().stream().anyMatch(claim -> claim.activeAt(System.currentTimeMillis()) && claim.isAuthorized(first.getUUID()) && claim.isAuthorized(second.getUUID())));
	// Only custom golem specs get an entity type with default attributes. Every spec in ALL gets
	// an effigy item and a flask item named from its material.
	for (var s : GolemCatalog.custom()) FabricDefaultAttributeRegistry.register(Registry.register(BuiltInRegistries.ENTITY_TYPE, IndustryCatalog.id(s.id()), GolemCatalog.build(s)), GolemCatalog.attributes(s));
	for (var s : GolemCatalog.ALL) { Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(s.item()), new GolemEffigyItem(s)); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(DrinkFlaskItem.id(s.material())), new DrinkFlaskItem(s.material())); }
	// The cauldron copies every vanilla cauldron property, is given the same resource key it is
	// registered under, and is IMMOVEABLE, so pistons cannot push it.
	var pot = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id("potion_cauldron"), new PotionCauldronBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(net.minecraft.world.level.block.Blocks.CAULDRON).setId(ResourceKey.create(net.minecraft.core.registries.Registries.BLOCK, IndustryCatalog.id("potion_cauldron"))).pushReaction(net.minecraft.world.level.material.PushReaction.IMMOVEABLE)));
	// This block entity type is valid only on the potion cauldron block.
	Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, IndustryCatalog.id("potion_cauldron"), new net.minecraft.world.level.block.entity.BlockEntityType<>(PotionCauldronEntity::new, java.util.Set.of(pot)));
	// One command callback registers six command trees in a fixed order each time the dispatcher
	// is built.
	CommandRegistrationCallback.EVENT.register((d, c, e) -> { TroopControls.register(d); ContextJournal.register(d); PetService.register(d); AllayService.register(d); StableService.register(d); VoyageService.register(d); });
	// An amethyst shard on a pet opens its refuge menu; a true result from RefugeService.interact
	// consumes the interaction.
	UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> player instanceof ServerPlayer p && RefugeService.interact(p, entity, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS);
	var core = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id("arcane_herding_core"), InfrastructureCatalog.herdingCore());
	Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("arcane_herding_core"), new net.minecraft.world.item.BlockItem(core, IndustryCatalog.properties("arcane_herding_core").useBlockDescriptionPrefix()));
	for (var t : InfrastructureCatalog.LADDERS) { String id = InfrastructureCatalog.ladder(t); var b = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(id), InfrastructureCatalog.ladderBlock(t)); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(id), new net.minecraft.world.item.BlockItem(b, IndustryCatalog.properties(id).useBlockDescriptionPrefix())); }
	// Each fortification tier gets a glass block, its BlockItem and a command baton, with every id
	// taken from InfrastructureCatalog.
	for (var t : FortificationCatalog.TIERS) { String id = InfrastructureCatalog.glass(t); var b = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(id), InfrastructureCatalog.glassBlock(t)); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(id), new net.minecraft.world.item.BlockItem(b, IndustryCatalog.properties(id).useBlockDescriptionPrefix())); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(InfrastructureCatalog.baton(t)), new CommandBatonItem(t)); }
	for (var t : InfrastructureCatalog.BUCKETS) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(InfrastructureCatalog.bucket(t)), new ReservoirBucketItem(t));
	for (var b : IndustryCatalog.BENCHES) { var block = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(b.id()), IndustryCatalog.bench(b)); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(b.id()), new net.minecraft.world.item.BlockItem(block, IndustryCatalog.properties(b.id()).useBlockDescriptionPrefix())); }
	// Each cage entry becomes a CraftedSpawnerItem under its id.
	for (var c : IndustryCatalog.CAGES) Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(c.id()), new CraftedSpawnerItem(c));
	// Each void artisan id gets an entity type with default attributes registered against the
	// returned instance.
	for (String id : VoidArtisans.IDS) FabricDefaultAttributeRegistry.register(Registry.register(BuiltInRegistries.ENTITY_TYPE, IndustryCatalog.id(id), VoidArtisans.build(id)), VoidArtisans.attributes(id));
	// This key names the vanilla functional_blocks tab, the same tab used for the stations and the
	// railway desk. Its lambda runs when the tab is built, after every lookup below has been
	// registered.
	CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, net.minecraft.resources.Identifier.withDefaultNamespace("functional_blocks"))).register(entries -> {
		// The two block references resolve to their registered BlockItems, while the three spell
		// items are looked up by id.
		entries.accept(spellForge); entries.accept(depot); entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("dissonance_chime"))); entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("carmine_seal"))); entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("bone_effigy")));
		for (String id : ResinRouteTile.IDS) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id)));
		// Profession tables are added through kind.block(), which resolves to the BlockItem
		// registered for each kind.
		for (var kind : ProfessionTable.Kind.values()) entries.accept(kind.block());
		for (LegendsKind k : LegendsKind.values()) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(k.id)));
		for (FacetKind facet : FacetKind.values()) entries.accept(facet.item());
		for (JewelKind jewel : JewelKind.values()) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(jewel.id)));
		for (ArtifactKind a : ArtifactKind.values()) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(a.id)));
		for (String id : LivingTools.IDS) entries.accept(LivingTools.item(id));
		for (String id : ArtisanCatalog.IDS) entries.accept(ArtisanCatalog.item(id));
		// For each golem, its effigy is added before its flask.
		for (var s : GolemCatalog.ALL) { entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(s.item()))); entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(DrinkFlaskItem.id(s.material())))); }
		for (var f : DiscoveryCatalog.ALL) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(f.id())));
		for (var v : GardenCatalog.ALL) entries.accept(v.item());
		for (int n = 0; n < 4; n++) entries.accept(PaleDecor.item(n));
		for (String kind : LivingArenaFixtures.KINDS) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(LivingArenaFixtures.name(kind))));
		for (var piece : LivingDecorCatalog.ALL) entries.accept(LivingDecorCatalog.item(piece));
		for (var s : AncientBotany.ALL) entries.accept(s.item());
		// Infrastructure items come from InfrastructureCatalog.items() as ids, each of which must
		// already be registered for the lookup to find it.
		for (String id : InfrastructureCatalog.items()) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id)));
		for (var b : IndustryCatalog.BENCHES) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(b.id())));
		for (var c : IndustryCatalog.CAGES) entries.accept(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(c.id())));
	});
}

}
