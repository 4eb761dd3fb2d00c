/*
 * Enforces beacon-anchored land claims on the server and runs the player commands that create,
 * renew, abandon and configure them. initialize wires block-break, block-use, pillar and tick
 * hooks once; those hooks, and the public allows* checks, resolve a position to a claim through
 * activeClaim, which drops any stored claim whose beacon pyramid is no longer active. Commands
 * first resolve the beacon the player is looking at with a short ray pick, then delegate the state
 * change to BeaconClaimState and turn its Result into chat feedback. They return 1 on success and
 * 0 on failure. FormTarget snapshots a targeted beacon so a later form submission can be rejected
 * if anything relevant changed.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.enemy.pillar.MeleePillarProtection;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.mixin.BeaconMenuAccessor;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.Comparator;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BeaconClaimService {
	private static final long MINUTE = 60_000L;
	public static final TagKey<Block> PROTECTED_ACCESS_BLOCKS = TagKey.create(
			Registries.BLOCK,
			Identifier.fromNamespaceAndPath("braritec_rpg", "protected_access_blocks")
	);
	public static final TagKey<Block> PROTECTED_CONTROL_BLOCKS = TagKey.create(
			Registries.BLOCK,
			Identifier.fromNamespaceAndPath("braritec_rpg", "protected_control_blocks")
	);
	/**
	 * Guards initialize so that repeated calls do not register every listener a second time.
	 */
	private static boolean initialized;

	private BeaconClaimService() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		BeaconClaimCommands.initialize();
		BasePlatform.install(new BeaconBaseAdapter());
		// Returning false from this BEFORE hook cancels the break. Non-server players are always
		// let through because claim state lives only on the server.
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
			if (!(player instanceof ServerPlayer serverPlayer)) {
				return true;
			}
			boolean allowed = allowsBuild(serverPlayer, pos);
			if (!allowed) {
				ContextualFeedbackService.denied(serverPlayer, "claim.build", "feedback.braritec_rpg.claim.build");
			}
			return allowed;
		});
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (!(player instanceof ServerPlayer serverPlayer)) {
				return InteractionResult.PASS;
			}
			// The bucket check runs before any block-kind check, so a denied fluid use fails even
			// when the clicked block is neither protected nor a placement target.
			if (!FluidProtectionService.allowsManualBucket(serverPlayer, player.getItemInHand(hand), hit)) {
				ContextualFeedbackService.denied(serverPlayer, "claim.fluid", "feedback.braritec_rpg.claim.fluid");
				return InteractionResult.FAIL;
			}
			BlockPos clicked = hit.getBlockPos();
			BlockState clickedState = level.getBlockState(clicked);
			// Any held BlockItem counts as a placement attempt, even when the click would really
			// open the clicked block rather than place one.
			boolean placement = player.getItemInHand(hand).getItem() instanceof BlockItem;
			boolean control = isProtectedControl(clickedState);
			boolean access = isProtectedAccess(clickedState);
			// Both the clicked block and its neighbour on the clicked face must be buildable. A
			// block placed against a wall lands in that neighbour cell, which may sit inside a
			// claim the clicked block does not.
			if (placement && (!allowsBuild(serverPlayer, clicked) || !allowsBuild(serverPlayer, clicked.relative(hit.getDirection())))) {
				ContextualFeedbackService.denied(serverPlayer, "claim.build", "feedback.braritec_rpg.claim.build");
				return InteractionResult.FAIL;
			}
			if (control && !allowsControl(serverPlayer, clicked)) {
				ContextualFeedbackService.denied(serverPlayer, "claim.control", "feedback.braritec_rpg.claim.control");
				return InteractionResult.FAIL;
			}
			if (access && !allowsAccess(serverPlayer, clicked, clickedState)) {
				ContextualFeedbackService.denied(serverPlayer, "claim.access", "feedback.braritec_rpg.claim.access");
				return InteractionResult.FAIL;
			}
			// PASS rather than SUCCESS lets vanilla and other listeners handle the interaction
			// once every claim check has passed.
			return InteractionResult.PASS;
		});
		// The guard returns true only where no active claim covers the position, so pillar
		// protection applies only outside claims.
		MeleePillarProtection.registerGuard((level, mob, pos) -> activeClaim(level, pos) == null);
		RpgServerTickCoordinator.register("beacon_claims", 1, server -> {
			int interval = RpgServerConfigService.current(server).territory().claimRefreshIntervalTicks();
			// The reconcile runs only on ticks that are a multiple of the configured interval.
			// With an interval of 20, it runs on ticks 0, 20, 40 and so on.
			if (Math.floorMod(server.getTickCount(), interval) == 0) {
				reconcileLoadedClaimAreas(server);
			}
		});
	}

	/**
	 * Validation runs in a fixed order: a targeted active beacon, an observable pyramid area, then
	 * a priced material in the main hand. Only after BeaconClaimState accepts the claim is one
	 * item consumed, so a rejected claim costs nothing.
	 */
	public static int claim(ServerPlayer player) {
		BlockPos beacon = targetedBeacon(player);
		if (beacon == null || !validBeacon(player.level(), beacon)) {
			return fail(player, text("look_active"));
		}
		OptionalInt observed = BeaconPyramidGeometry.observedArea(player.level(), beacon);
		if (observed.isEmpty()) {
			return fail(player, text("area_unobserved"));
		}
		long duration = durationFor(player.getMainHandItem());
		if (duration == 0L) {
			return fail(player, text("material_required"));
		}
		BeaconClaimState.Result result = BeaconClaimState.get(player.level().getServer()).create(
			dimension(player.level()), beacon, player.getUUID(), System.currentTimeMillis(),
			duration, observed.getAsInt());
		if (!result.succeeded()) {
			return fail(player, text("rejected", text("action.claim"),
				Component.translatable(BeaconProtectionNetworking.failureKey(result.status()))));
		}
		consumeOne(player, player.getMainHandItem());
		player.sendSystemMessage(text("claimed", formatDuration(duration)));
		ProgressiveHelpService.onMilestone(player, HelpMilestone.CLAIM_CREATED_OR_AUTHORIZED);
		return 1;
	}

	/**
	 * Unlike claim, this skips validBeacon. It does require an observable area, and it reconciles
	 * the stored area with that observation before renewing, so the renewal applies to the claim's
	 * current footprint.
	 */
	public static int maintain(ServerPlayer player) {
		BlockPos beacon = targetedBeacon(player);
		if (beacon == null) {
			return fail(player, text("look_maintain"));
		}
		long duration = durationFor(player.getMainHandItem());
		if (duration == 0L) {
			return fail(player, text("material_required"));
		}
		BeaconClaimState state = BeaconClaimState.get(player.level().getServer());
		OptionalInt observed = BeaconPyramidGeometry.observedArea(player.level(), beacon);
		if (observed.isEmpty()) {
			return fail(player, text("area_unobserved"));
		}
		state.reconcileArea(
			dimension(player.level()), beacon, System.currentTimeMillis(), observed.getAsInt());
		BeaconClaimState.Result renewResult = state.renew(
			player.getUUID(), dimension(player.level()), beacon,
			System.currentTimeMillis(), duration);
		if (!renewResult.succeeded()) {
			return fail(player, text("rejected", text("action.maintain"),
				Component.translatable(BeaconProtectionNetworking.failureKey(renewResult.status()))));
		}
		consumeOne(player, player.getMainHandItem());
		player.sendSystemMessage(text("maintained", formatDuration(duration)));
		ProgressiveHelpService.onMilestone(player, HelpMilestone.CLAIM_INTERACTION);
		return 1;
	}

	public static int abandon(ServerPlayer player) {
		BlockPos beacon = targetedBeacon(player);
		if (beacon == null) {
			return fail(player, text("look_abandon"));
		}
		BeaconClaimState.Result result = BeaconClaimState.get(player.level().getServer())
			.abandon(player.getUUID(), dimension(player.level()), beacon);
		if (!result.succeeded()) {
			return fail(player, text("rejected", text("action.abandon"),
				Component.translatable(BeaconProtectionNetworking.failureKey(result.status()))));
		}
		// Siege damage visuals tied to the abandoned claim are cleared only after the state has
		// accepted the abandon.
		SiegeDamageVisualService.clearClaim(player.level(), result.claim());
		player.sendSystemMessage(text("abandoned"));
		return 1;
	}

	public static int authorize(ServerPlayer owner, ServerPlayer target) {
		BlockPos beacon = targetedBeacon(owner);
		if (beacon == null) {
			return fail(owner, text("look_permissions"));
		}
		BeaconClaimState.Result result = BeaconClaimState.get(owner.level().getServer()).authorize(
			owner.getUUID(), target.getUUID(), dimension(owner.level()), beacon,
			System.currentTimeMillis());
		if (!result.succeeded()) {
			return failAuthorization(owner, "authorize", result.status());
		}
		owner.sendSystemMessage(text("authorized_owner", target.getGameProfile().name()));
		target.sendSystemMessage(text("authorized_target", owner.getGameProfile().name()));
		ProgressiveHelpService.onMilestone(owner, HelpMilestone.CLAIM_INTERACTION);
		ProgressiveHelpService.onMilestone(target, HelpMilestone.CLAIM_CREATED_OR_AUTHORIZED);
		return 1;
	}

	public static int deauthorize(ServerPlayer owner, ServerPlayer target) {
		BlockPos beacon = targetedBeacon(owner);
		if (beacon == null) {
			return fail(owner, text("look_permissions"));
		}
		BeaconClaimState.Result result = BeaconClaimState.get(owner.level().getServer()).deauthorize(
			owner.getUUID(), target.getUUID(), dimension(owner.level()), beacon,
			System.currentTimeMillis());
		if (!result.succeeded()) {
			return failAuthorization(owner, "deauthorize", result.status());
		}
		owner.sendSystemMessage(text("deauthorized_owner", target.getGameProfile().name()));
		target.sendSystemMessage(text("deauthorized_target", owner.getGameProfile().name()));
		return 1;
	}

	public static int listAuthorized(ServerPlayer owner) {
		BlockPos beacon = targetedBeacon(owner);
		if (beacon == null) {
			return fail(owner, text("look_permissions"));
		}
		BeaconClaimState.Result result = BeaconClaimState.get(owner.level().getServer())
			.viewAuthorizations(owner.getUUID(), dimension(owner.level()), beacon, System.currentTimeMillis());
		if (!result.succeeded()) {
			return failAuthorization(owner, "list_authorized", result.status());
		}
		// Sorting by UUID string gives a stable order across calls. The reduce joins the labels
		// with ", ", and an empty set falls back to the plain "none" text.
		String authorized = result.claim().authorizedIds().stream()
			.sorted(Comparator.comparing(UUID::toString))
			.map(id -> authorizedLabel(owner, id))
			.reduce((left, right) -> left + ", " + right).orElse(LibraryDocuments.plain(owner, text("none")));
		owner.sendSystemMessage(text("authorized_list", result.claim().authorizedIds().size(), 32, authorized));
		return 1;
	}

	public static int deauthorizeAll(ServerPlayer owner) {
		BlockPos beacon = targetedBeacon(owner);
		if (beacon == null) {
			return fail(owner, text("look_permissions"));
		}
		BeaconClaimState.Result result = BeaconClaimState.get(owner.level().getServer()).deauthorizeAll(
			owner.getUUID(), dimension(owner.level()), beacon, System.currentTimeMillis());
		if (!result.succeeded()) {
			return failAuthorization(owner, "deauthorize_all", result.status());
		}
		owner.sendSystemMessage(text("deauthorized_all"));
		return 1;
	}

	/**
	 * The code format is checked before the beacon lookup, so malformed input never reaches claim
	 * state.
	 */
	public static int setCode(ServerPlayer owner, String code) {
		if (!BeaconCodeRules.validCode(code)) {
			return fail(owner, Component.translatable("beacon_ui.braritec_rpg.status.code_format"));
		}
		BlockPos beacon = targetedBeacon(owner);
		if (beacon == null) {
			return fail(owner, text("look_code"));
		}
		BeaconClaim claim = activeClaim(owner.level(), beacon);
		// activeClaim can return a claim whose area merely covers this beacon. The extra position
		// check requires the targeted beacon to be the claim's own anchor.
		if (claim == null || !claim.beaconPos().equals(beacon)) {
			return fail(owner, Component.translatable("beacon_ui.braritec_rpg.status.not_found"));
		}
		if (!CodeLockModuleService.hasBeaconModule(owner.level(), claim)) {
			return fail(owner, Component.translatable("beacon_ui.braritec_rpg.status.module_required"));
		}
		BeaconClaimState.Result result = BeaconClaimState.get(owner.level().getServer()).setCode(
			owner.getUUID(), dimension(owner.level()), beacon, System.currentTimeMillis(), code);
		if (!result.succeeded()) {
			return failCode(owner, "set_code", result);
		}
		owner.sendSystemMessage(text("code_set"));
		ProgressiveHelpService.onMilestone(owner, HelpMilestone.CODE_LOCK_CONFIGURED);
		return 1;
	}

	public static int disableCode(ServerPlayer owner) {
		BlockPos beacon = targetedBeacon(owner);
		if (beacon == null) {
			return fail(owner, text("look_code"));
		}
		BeaconClaimState.Result result = BeaconClaimState.get(owner.level().getServer()).disableCode(
			owner.getUUID(), dimension(owner.level()), beacon, System.currentTimeMillis());
		if (!result.succeeded()) {
			return failCode(owner, "disable_code", result);
		}
		owner.sendSystemMessage(text("code_disabled"));
		ProgressiveHelpService.onMilestone(owner, HelpMilestone.CODE_LOCK_CONFIGURED);
		return 1;
	}

	public static int useCode(ServerPlayer player, String code) {
		if (!BeaconCodeRules.validCode(code)) {
			return fail(player, Component.translatable("beacon_ui.braritec_rpg.status.code_format"));
		}
		BlockPos beacon = targetedBeacon(player);
		if (beacon == null) {
			return fail(player, text("look_code"));
		}
		// The timestamp is taken once so the state call and the blocked-time message in failCode
		// measure from the same instant.
		long now = System.currentTimeMillis();
		BeaconClaimState.Result result = BeaconClaimState.get(player.level().getServer()).useCode(
			player.getUUID(), dimension(player.level()), beacon, now, code);
		if (!result.succeeded()) {
			return failCode(player, "use_code", result, now);
		}
		player.sendSystemMessage(text("code_accepted"));
		// The owner is notified only while online. Offline owners get no message.
		ServerPlayer owner = player.level().getServer().getPlayerList().getPlayer(result.claim().ownerId());
		if (owner != null) {
			owner.sendSystemMessage(text("code_owner_notice", player.getGameProfile().name()));
		}
		ProgressiveHelpService.onMilestone(player, HelpMilestone.CODE_LOCK_INTERACTION);
		ProgressiveHelpService.onMilestone(player, HelpMilestone.CLAIM_CREATED_OR_AUTHORIZED);
		return 1;
	}

	/**
	 * A position is buildable only when the claim allows it and TerritoryCompatibility also allows
	 * BUILD there. Either one can veto.
	 */
	public static boolean allowsBuild(ServerPlayer player, BlockPos pos) {
		BeaconClaim claim = activeClaim(player.level(), pos);
		return canBuild(claim, player.getUUID())
			&& TerritoryCompatibility.allows(
				player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.BUILD);
	}

	public static boolean allowsControl(ServerPlayer player, BlockPos pos) {
		BeaconClaim claim = activeClaim(player.level(), pos);
		return canControl(claim, player.getUUID())
			&& TerritoryCompatibility.allows(
				player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.CONTROL);
	}

	/**
	 * Players not in a beacon menu are unaffected. Inside one, an unresolvable position counts as
	 * a denial rather than an allowance.
	 */
	public static boolean allowsOpenBeaconConfiguration(ServerPlayer player) {
		if (!(player.containerMenu instanceof BeaconMenu)) {
			return true;
		}
		BlockPos pos = openBeaconPosition(player);
		return pos != null && allowsControl(player, pos);
	}

	public static BlockPos openBeaconPosition(ServerPlayer player) {
		if (player.containerMenu instanceof BeaconMenu menu
				&& menu instanceof BeaconMenuAccessor accessor) {
			// immutable() detaches the returned position from whatever instance the menu's access
			// supplies.
			return accessor.braritecRpg$getAccess().evaluate((level, pos) -> pos.immutable()).orElse(null);
		}
		return null;
	}

	private static boolean allowsAccess(ServerPlayer player, BlockPos pos, BlockState state) {
		if (!canAccess(activeClaim(player.level(), pos), player.getUUID())) {
			return false;
		}
		if (!TerritoryCompatibility.allows(
				player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.ACCESS)) {
			return false;
		}
		// For a double chest, the other half must also be claim-accessible. It can lie in a
		// different claim than the clicked half, and opening one half exposes both inventories.
		if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
			BlockPos connected = ChestBlock.getConnectedBlockPos(pos, state);
			return canAccess(activeClaim(player.level(), connected), player.getUUID());
		}
		return true;
	}

	/**
	 * Builds on allowsAccess, which already checked the claim on both chest halves. For a double
	 * chest, the second branch adds the compatibility ACCESS and AUTOMATION checks on the
	 * connected half.
	 */
	public static boolean allowsStorageAutomation(ServerPlayer player, BlockPos pos) {
		BlockState state = player.level().getBlockState(pos);
		if (!allowsAccess(player, pos, state)
				|| !TerritoryCompatibility.allows(
					player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.AUTOMATION)) {
			return false;
		}
		if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
			BlockPos connected = ChestBlock.getConnectedBlockPos(pos, state);
			return TerritoryCompatibility.allows(
					player.level(), connected, player.getUUID(), TerritoryCompatibility.Action.ACCESS)
				&& TerritoryCompatibility.allows(
					player.level(), connected, player.getUUID(), TerritoryCompatibility.Action.AUTOMATION);
		}
		return true;
	}

	/**
	 * A null claim means unclaimed ground, which is open to everyone. Otherwise the claim's
	 * authorization list decides. canControl and canAccess apply the same rule.
	 */
	static boolean canBuild(BeaconClaim claim, UUID playerId) {
		return claim == null || claim.isAuthorized(playerId);
	}

	static boolean canControl(BeaconClaim claim, UUID playerId) {
		return claim == null || claim.isAuthorized(playerId);
	}

	static boolean canAccess(BeaconClaim claim, UUID playerId) {
		return claim == null || claim.isAuthorized(playerId);
	}

	/**
	 * A claim stored in BeaconClaimState still yields null here when its beacon pyramid is no
	 * longer active. A broken beacon therefore suspends protection without deleting the claim.
	 */
	public static BeaconClaim activeClaim(ServerLevel level, BlockPos pos) {
		long now = System.currentTimeMillis();
		BeaconClaim claim = BeaconClaimState.get(level.getServer())
			.claimAt(dimension(level), pos, now);
		if (claim == null) {
			return null;
		}
		return beaconStillValid(level, claim.beaconPos()) ? claim : null;
	}

	private static boolean beaconStillValid(ServerLevel level, BlockPos pos) {
		return BeaconPyramidGeometry.active(level, pos);
	}

	/**
	 * Requires a loaded beacon block whose block entity currently has beam sections, plus a full
	 * 3x3 layer of beacon-base blocks directly below it.
	 */
	public static boolean validBeacon(ServerLevel level, BlockPos pos) {
		if (!level.isLoaded(pos) || !level.getBlockState(pos).is(Blocks.BEACON)
				|| !(level.getBlockEntity(pos) instanceof BeaconBlockEntity beacon)
				|| beacon.getBeamSections().isEmpty()) {
			return false;
		}
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				if (!level.isLoaded(pos.offset(x, -1, z))
						|| !level.getBlockState(pos.offset(x, -1, z)).is(BlockTags.BEACON_BASE_BLOCKS)) {
					return false;
				}
			}
		}
		return true;
	}

	static int areaSize(ServerLevel level, BlockPos beaconPos) {
		return BeaconPyramidGeometry.area(level, beaconPos);
	}

	/**
	 * Layer n is the (2n+1) by (2n+1) square n blocks below the beacon. Counting stops at the
	 * first incomplete layer. With layers 1 and 2 full and one block missing from layer 3, the
	 * result is 2. The floor of 1 is returned even when layer 1 is incomplete.
	 */
	public static int pyramidLevels(ServerLevel level, BlockPos beaconPos) {
		int completed = 0;
		for (int layer = 1; layer <= 4; layer++) {
			boolean valid = true;
			// The inner break only leaves the z loop. The valid condition here is what stops the x
			// loop as well.
			for (int x = -layer; x <= layer && valid; x++) {
				for (int z = -layer; z <= layer; z++) {
					BlockPos basePos = beaconPos.offset(x, -layer, z);
					if (!level.isLoaded(basePos)
							|| !level.getBlockState(basePos).is(BlockTags.BEACON_BASE_BLOCKS)) {
						valid = false;
						break;
					}
				}
			}
			if (!valid) {
				break;
			}
			completed = layer;
		}
		return Math.max(1, completed);
	}

	private static boolean fullNetheritePyramid(ServerLevel level, BlockPos beaconPos) {
		for (int layer = 1; layer <= 4; layer++) {
			for (int x = -layer; x <= layer; x++) {
				for (int z = -layer; z <= layer; z++) {
					BlockPos basePos = beaconPos.offset(x, -layer, z);
					if (!level.isLoaded(basePos) || !level.getBlockState(basePos).is(Blocks.NETHERITE_BLOCK)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Each still-active claim is matched to the level of its dimension. Claims whose beacon is
	 * unloaded are skipped, and the area is refreshed only when the beacon is valid and its
	 * pyramid area can be observed.
	 */
	private static void reconcileLoadedClaimAreas(MinecraftServer server) {
		BeaconClaimState state = BeaconClaimState.get(server);
		long now = System.currentTimeMillis();
		for (BeaconClaim claim : state.claims()) {
			if (!claim.activeAt(now)) {
				continue;
			}
			for (ServerLevel level : server.getAllLevels()) {
				if (!dimension(level).equals(claim.dimensionId())
						|| !level.isLoaded(claim.beaconPos())) {
					continue;
				}
				if (validBeacon(level, claim.beaconPos())) {
					BeaconPyramidGeometry.observedArea(level, claim.beaconPos())
						.ifPresent(area -> state.reconcileArea(
							claim.dimensionId(), claim.beaconPos(), now, area));
				}
				// At most one level matches a dimension id, so the search ends after the first
				// match.
				break;
			}
		}
	}

	/**
	 * Confirms the player still has a live, valid beacon menu open on exactly this position in
	 * their own level, and that the block there is still a beacon.
	 */
	static boolean isOpenTarget(ServerPlayer player, BlockPos pos) {
		if (!player.isAlive() || player.isSpectator() || !player.containerMenu.stillValid(player)
				|| !(player.containerMenu instanceof BeaconMenu menu)
				|| !(menu instanceof BeaconMenuAccessor accessor)) {
			return false;
		}
		return accessor.braritecRpg$getAccess().evaluate((level, open) ->
			level == player.level()
				&& open.equals(pos)
				&& level.hasChunkAt(open)
				&& level.getBlockState(open).is(Blocks.BEACON)).orElse(false);
	}

	/**
	 * Snapshot of a targeted beacon taken when a form opens: actor, level, position, exact claim,
	 * held stack, selected slot, creative flag and the stack's duration. current compares a later
	 * player state against it.
	 */
	public static final class FormTarget {
		private final ServerLevel level;
		private final BlockPos pos;
		private final BeaconClaim before;
		private final ItemStack held;
		private final int slot;
		private final boolean creative;
		private final long duration;
		private final UUID actor;

		private FormTarget(ServerPlayer player, BlockPos pos) {
			this.actor = player.getUUID();
			this.level = player.level();
			this.pos = pos.immutable();
			this.before = exactClaim(level, pos);
			// The held stack is copied so later changes to the player's inventory cannot alter the
			// snapshot. material() copies again for the same reason.
			this.held = player.getMainHandItem().copy();
			this.slot = player.getInventory().getSelectedSlot();
			this.creative = player.isCreative();
			this.duration = durationFor(held);
		}

		public BlockPos position() {
			return pos;
		}

		public ItemStack material() {
			return held.copy();
		}

		public long maintenanceMillis() {
			return duration;
		}

		/**
		 * Creative players pay nothing, which matches consumeOne skipping the shrink in creative.
		 */
		public int materialCost() {
			return creative ? 0 : 1;
		}

		/**
		 * With material false, only the actor, connection, level, loaded chunk, targeted beacon
		 * and unchanged claim are checked. With material true, it also requires an observable area
		 * and the same slot, game mode, exact stack and duration.
		 */
		public boolean current(ServerPlayer player, boolean material) {
			if (!actor.equals(player.getUUID()) || player.hasDisconnected()
					|| player.level() != level || !level.hasChunkAt(pos)
					|| !pos.equals(targetedBeacon(player)) || !sameClaim(exactClaim(level, pos))) {
				return false;
			}
			if (!material) {
				return true;
			}
			if (BeaconPyramidGeometry.observedArea(level, pos).isEmpty()) {
				return false;
			}
			return slot == player.getInventory().getSelectedSlot()
				&& creative == player.isCreative()
				&& ItemStack.matches(held, player.getMainHandItem())
				&& duration == durationFor(player.getMainHandItem());
		}

		/**
		 * Two nulls compare equal, and one null alone differs. Otherwise every visible claim field
		 * must match, including this actor's own code-attempt record, so a failed code attempt in
		 * the meantime also invalidates the snapshot.
		 */
		private boolean sameClaim(BeaconClaim now) {
			if (before == null || now == null) {
				return before == now;
			}
			return before.claimId().equals(now.claimId())
				&& before.ownerId().equals(now.ownerId())
				&& before.expiresAtMillis() == now.expiresAtMillis()
				&& before.areaSize() == now.areaSize()
				&& before.authorizedIds().equals(now.authorizedIds())
				&& before.permissions().equals(now.permissions())
				&& before.codeHash().equals(now.codeHash())
				&& Objects.equals(
					before.codeAttempts().get(actor), now.codeAttempts().get(actor));
		}
	}

	/**
	 * Like activeClaim, but keeps the claim only when pos is its anchor beacon, not just a
	 * position inside its area.
	 */
	private static BeaconClaim exactClaim(ServerLevel level, BlockPos pos) {
		BeaconClaim claim = activeClaim(level, pos);
		return claim == null || !claim.beaconPos().equals(pos) ? null : claim;
	}

	public static FormTarget observeFormTarget(ServerPlayer player) {
		BlockPos pos = targetedBeacon(player);
		return pos == null ? null : new FormTarget(player, pos);
	}

	/**
	 * Casts a 6-block look ray and returns the hit position only when it is a beacon in a loaded
	 * chunk. Otherwise it returns null.
	 */
	private static BlockPos targetedBeacon(ServerPlayer player) {
		Vec3 start = player.getEyePosition();
		Vec3 end = start.add(player.getLookAngle().scale(6.0));
		BlockPos startPos = BlockPos.containing(start);
		BlockPos endPos = BlockPos.containing(end);
		// Every chunk the look ray can cross must be loaded before picking.
		for (int x = Math.floorDiv(Math.min(startPos.getX(), endPos.getX()), 16);
				x <= Math.floorDiv(Math.max(startPos.getX(), endPos.getX()), 16); x++) {
			for (int z = Math.floorDiv(Math.min(startPos.getZ(), endPos.getZ()), 16);
					z <= Math.floorDiv(Math.max(startPos.getZ(), endPos.getZ()), 16); z++) {
				if (!player.level().hasChunkAt(new BlockPos(x << 4, startPos.getY(), z << 4))) {
					return null;
				}
			}
		}
		// The false argument makes the pick ignore fluids, so looking through water still reaches
		// a beacon behind it.
		HitResult hit = player.pick(6.0, 0.0F, false);
		return hit instanceof BlockHitResult blockHit
			&& player.level().hasChunkAt(blockHit.getBlockPos())
			&& player.level().getBlockState(blockHit.getBlockPos()).is(Blocks.BEACON)
				? blockHit.getBlockPos() : null;
	}

	/**
	 * Maps the held item to maintenance time in milliseconds. Anything unpriced, including an
	 * empty stack, yields 0, which callers treat as "no valid material".
	 */
	static long durationFor(ItemStack stack) {
		if (stack.is(FantasyMineralContent.STARSTEEL_INGOT)) {
			return 48L * 60L * MINUTE;
		}
		if (stack.is(Items.NETHERITE_INGOT)) {
			return durationForMaterial(MaintenanceMaterial.NETHERITE);
		}
		if (stack.is(Items.EMERALD)) {
			return durationForMaterial(MaintenanceMaterial.EMERALD);
		}
		if (stack.is(Items.DIAMOND)) {
			return durationForMaterial(MaintenanceMaterial.DIAMOND);
		}
		if (stack.is(Items.GOLD_INGOT)) {
			return durationForMaterial(MaintenanceMaterial.GOLD);
		}
		if (stack.is(Items.IRON_INGOT)) {
			return durationForMaterial(MaintenanceMaterial.IRON);
		}
		return 0L;
	}

	/**
	 * Gives 15 min for iron, 2 h for gold, 6 h for diamond, 12 h for emerald and 24 h for
	 * netherite. Starsteel's 48 h is handled directly in durationFor.
	 */
	static long durationForMaterial(MaintenanceMaterial material) {
		return switch (material) {
			case IRON -> 15L * MINUTE;
			case GOLD -> 2L * 60L * MINUTE;
			case DIAMOND -> 6L * 60L * MINUTE;
			case EMERALD -> 12L * 60L * MINUTE;
			case NETHERITE -> 24L * 60L * MINUTE;
		};
	}

	enum MaintenanceMaterial {
		IRON,
		GOLD,
		DIAMOND,
		EMERALD,
		NETHERITE
	}

	/**
	 * Shrinks the given stack object in place. Callers pass the live main-hand stack, so the
	 * player's inventory changes.
	 */
	private static void consumeOne(ServerPlayer player, ItemStack stack) {
		if (!player.isCreative()) {
			stack.shrink(1);
		}
	}

	static boolean isProtectedControl(Block block) {
		return isProtectedControlType(block.getClass());
	}

	/**
	 * A block counts as a control block if it is in the datapack tag or if its class extends one
	 * of the listed redstone control types.
	 */
	static boolean isProtectedControl(BlockState state) {
		return state.is(PROTECTED_CONTROL_BLOCKS) || isProtectedControl(state.getBlock());
	}

	/**
	 * isAssignableFrom also matches subclasses, so modded blocks extending these vanilla classes
	 * are protected too.
	 */
	static boolean isProtectedControlType(Class<? extends Block> blockType) {
		return ButtonBlock.class.isAssignableFrom(blockType)
			|| LeverBlock.class.isAssignableFrom(blockType)
			|| RepeaterBlock.class.isAssignableFrom(blockType)
			|| ComparatorBlock.class.isAssignableFrom(blockType)
			|| DaylightDetectorBlock.class.isAssignableFrom(blockType);
	}

	static boolean isProtectedAccess(Block block) {
		return isProtectedAccessType(block.getClass());
	}

	static boolean isProtectedAccess(BlockState state) {
		return state.is(PROTECTED_ACCESS_BLOCKS) || isProtectedAccess(state.getBlock());
	}

	/**
	 * Covers containers, doors, gates, beds, respawn anchors and crafting tables by class
	 * hierarchy. The access tag adds more blocks on top of this list.
	 */
	static boolean isProtectedAccessType(Class<? extends Block> blockType) {
		return ChestBlock.class.isAssignableFrom(blockType)
			|| BarrelBlock.class.isAssignableFrom(blockType)
			|| ShulkerBoxBlock.class.isAssignableFrom(blockType)
			|| AbstractFurnaceBlock.class.isAssignableFrom(blockType)
			|| BrewingStandBlock.class.isAssignableFrom(blockType)
			|| DoorBlock.class.isAssignableFrom(blockType)
			|| TrapDoorBlock.class.isAssignableFrom(blockType)
			|| FenceGateBlock.class.isAssignableFrom(blockType)
			|| BedBlock.class.isAssignableFrom(blockType)
			|| RespawnAnchorBlock.class.isAssignableFrom(blockType)
			|| CraftingTableBlock.class.isAssignableFrom(blockType);
	}

	/**
	 * The dimension identifier string is the key that BeaconClaimState uses to tell claims in
	 * different levels apart.
	 */
	static String dimension(ServerLevel level) {
		return level.dimension().identifier().toString();
	}

	private static MutableComponent text(String key, Object... args) {
		return Component.translatable("progress.braritec_rpg.claim." + key, args);
	}

	/**
	 * The 0 returned here is the failure count that command callers receive. Success paths return
	 * 1.
	 */
	private static int fail(ServerPlayer player, Component message) {
		player.sendSystemMessage(message);
		return 0;
	}

	private static int failAuthorization(
			ServerPlayer player,
			String action,
			BeaconClaimState.Status status) {
		return fail(player, text("rejected", text("action." + action),
			Component.translatable(BeaconProtectionNetworking.failureKey(status))));
	}

	private static int failCode(
			ServerPlayer player, String action, BeaconClaimState.Result result) {
		return failCode(player, action, result, System.currentTimeMillis());
	}

	private static int failCode(
			ServerPlayer player,
			String action,
			BeaconClaimState.Result result,
			long nowMillis) {
		Component reason = Component.translatable(BeaconProtectionNetworking.failureKey(result.status()));
		BeaconClaim claim = result.claim();
		// The attempt record is read from the Result's claim, which reflects the state after the
		// failed use.
		BeaconCodeAttempt attempt = claim == null ? null : claim.codeAttempts().get(player.getUUID());
		if (result.status() == BeaconClaimState.Status.CODE_INCORRECT && attempt != null) {
			// With 1 failed attempt this reports 2 remaining. The max keeps the value from
			// dropping below 0.
			reason = text("code_remaining", Math.max(
				0, 3 - attempt.failedAttempts()));
		} else if (result.status() == BeaconClaimState.Status.CODE_BLOCKED && attempt != null) {
			long remaining = Math.max(0L, attempt.blockedUntilMillis() - nowMillis);
			// Blocked time is rounded up to whole minutes with a minimum of 1. A remaining 61 000
			// ms becomes (61 000 + 59 999) / 60 000 = 2, and 0 ms reports 1.
			reason = text("code_blocked_remaining", Math.max(1L, (remaining + MINUTE - 1L) / MINUTE));
		}
		return fail(player, text("rejected", text("action." + action), reason));
	}

	/**
	 * Shows the online player's name, falling back to the raw UUID string when that player is
	 * offline.
	 */
	static String authorizedLabel(ServerPlayer owner, UUID id) {
		ServerPlayer online = owner.level().getServer().getPlayerList().getPlayer(id);
		return online == null ? id.toString() : online.getGameProfile().name();
	}

	/**
	 * Hours are truncated: 90 minutes shows as "1 h". Anything under an hour shows as whole
	 * minutes, for example "15 min".
	 */
	private static String formatDuration(long millis) {
		return millis >= 60L * MINUTE
			? (millis / (60L * MINUTE)) + " h"
			: (millis / MINUTE) + " min";
	}
}
