/*
 * Exposes the archive table as a server-side item index over chests that linked copper golems
 * remember, and moves items between those chests and the player. A tuning fork is first bound to a
 * valid table, then used on golems to link them to that table's record. Each client request
 * re-validates the structure and rebuilds a `Projection` from the live world: active golems, the
 * chests they found, and item groups. Transfers run only when enough golems are active and the
 * client's view token matches. Every change is followed by a fresh snapshot, sent in size-bounded
 * batches.
 */
package dev.braritec.rpg.archive;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.copper.CopperChestEntry;
import dev.braritec.rpg.copper.CopperGolemChestMemory;
import dev.braritec.rpg.copper.CopperGolemMemoryAttachments;
import dev.braritec.rpg.crafting.ConnectedStores;
import dev.braritec.rpg.crafting.FabricConnectedCrafting;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.inventory.InventoryLockData;
import dev.braritec.rpg.official.OfficialInventoryInvariant;
import dev.braritec.rpg.storage.StorageChestBlock;
import dev.braritec.rpg.storage.StorageChestTopology;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Serverside truth for linked golems, bounded indexing, activity status, and debited transfers.
 */
public final class ResonanceArchiveService {
	/**
	 * Transfers and connected crafting are enabled only when at least this many linked golems pass
	 * `active` in the current projection.
	 */
	public static final int MIN_ACTIVE_GOLEMS = 5;
	/**
	 * Each active golem contributes at most this many chests, and each linked golem adds this much
	 * to the chest capacity.
	 */
	public static final int CHESTS_PER_GOLEM = 8;
	/**
	 * Squared distance from the player to the table centre, so the reach is 8 blocks.
	 */
	public static final double MAX_DISTANCE_SQUARED = 64.0D;

	/**
	 * Custom-data keys written by `bindFork` and read back by `linkGolem`.
	 */
	private static final String FORK_DIMENSION = "archive_dimension";
	private static final String FORK_TABLE = "archive_table";
	private static final String FORK_BOUND = "archive_bound";
	// Only one request per player is handled in a single game tick.
	private static final Map<ServerPlayer, Long> LAST_REQUEST_TICK = new WeakHashMap<>();
	/**
	 * Per-player view state that ties the indices a client sees to the token issued with its last
	 * snapshot.
	 */
	private static final ArchiveViewSessions<ServerPlayer> VIEWS = new ArchiveViewSessions<>();
	private static boolean initialized;

	private ResonanceArchiveService() {
	}

	/**
	 * Synchronized with the `initialized` flag so that payload types and event handlers are
	 * registered once, even if this is called again.
	 */
	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		PayloadTypeRegistry.serverboundPlay().register(ArchiveRequestPayload.TYPE, ArchiveRequestPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ArchiveSnapshotPayload.TYPE, ArchiveSnapshotPayload.CODEC);
		// The networking callback defers to `server().execute`, so `handle` and every world access
		// after it run on the server thread.
		ServerPlayNetworking.registerGlobalReceiver(ArchiveRequestPayload.TYPE,
			(payload, context) -> context.server().execute(() -> handle(context.player(), payload)));

		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (!level.getBlockState(hit.getBlockPos()).is(ResonanceArchiveContent.ARCHIVE_TABLE)) {
				return InteractionResult.PASS;
			}
			// On the client the table use reports success without doing anything, so the server
			// alone opens or binds.
			if (level.isClientSide()) {
				return InteractionResult.SUCCESS;
			}
			// Only the main hand acts, but the table still returns `SUCCESS` for the off hand,
			// which consumes that use too.
			if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
				if (serverPlayer.getItemInHand(hand).is(ResonanceArchiveContent.COPPER_TUNING_FORK)) {
					bindFork(serverPlayer, hit.getBlockPos(), serverPlayer.getItemInHand(hand));
				} else {
					open(serverPlayer, hit.getBlockPos());
				}
			}
			return InteractionResult.SUCCESS;
		});

		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			if (player instanceof ServerPlayer serverPlayer
				&& entity instanceof CopperGolem golem
				&& serverPlayer.getItemInHand(hand).is(ResonanceArchiveContent.COPPER_TUNING_FORK)) {
				return linkGolem(serverPlayer, golem, serverPlayer.getItemInHand(hand), hand);
			}
			return InteractionResult.PASS;
		});
		BraritecRpgMod.LOGGER.info("Índice del Almacén registrado con vínculos y transferencias autoritativas.");
	}

	/**
	 * Registers or refreshes the record for a structurally valid table and sends a snapshot
	 * flagged as opening; an invalid structure only produces a status message.
	 */
	public static void open(ServerPlayer player, BlockPos tablePos) {
		ResonanceArchiveStructure.Validation validation = ResonanceArchiveStructure.validate(player, tablePos);
		if (!validation.valid()) {
			player.sendSystemMessage(Component.translatable(validation.status().translationKey()), true);
			return;
		}
		ResonanceArchiveRecord record = state(player).register(dimension(player.level()), tablePos, tablePos.below(), validation.boundary());
		sendSnapshot(player, project(player, record), true);
	}

	/**
	 * Ensures a record exists for the table, then stamps the fork with its dimension and packed
	 * position. Binding again overwrites the previous table.
	 */
	private static void bindFork(ServerPlayer player, BlockPos tablePos, ItemStack fork) {
		ResonanceArchiveStructure.Validation validation = ResonanceArchiveStructure.validate(player, tablePos);
		if (!validation.valid()) {
			player.sendSystemMessage(Component.translatable(validation.status().translationKey()), true);
			return;
		}
		ResonanceArchiveRecord record = state(player).register(dimension(player.level()), tablePos, tablePos.below(), validation.boundary());
		CustomData.update(DataComponents.CUSTOM_DATA, fork, tag -> {
			tag.putBoolean(FORK_BOUND, true);
			tag.putString(FORK_DIMENSION, record.dimensionId());
			tag.putLong(FORK_TABLE, record.tablePos().asLong());
		});
		player.sendSystemMessage(Component.translatable("archive.braritec_rpg.fork.bound"), true);
	}

	/**
	 * The checks run in a fixed order: the fork must be bound, in the same dimension, and point at
	 * a recorded, still-valid table whose boundary holds the golem. The golem must also stand in a
	 * beacon claim whose beacon is the record's beacon. Only a new link costs fork durability.
	 */
	private static InteractionResult linkGolem(ServerPlayer player, CopperGolem golem, ItemStack fork, InteractionHand hand) {
		CustomData data = fork.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		CompoundTag tag = data.copyTag();
		if (!tag.getBooleanOr(FORK_BOUND, false)) {
			player.sendSystemMessage(Component.translatable("archive.braritec_rpg.fork.unbound"), true);
			return InteractionResult.FAIL;
		}
		String dimension = tag.getStringOr(FORK_DIMENSION, "");
		// A missing table tag falls back to `Long.MIN_VALUE`. It is reached only after the bound
		// flag has passed.
		BlockPos tablePos = BlockPos.of(tag.getLongOr(FORK_TABLE, Long.MIN_VALUE));
		if (dimension.equals(dimension(player.level()))) {
			ResonanceArchiveRecord record = state(player).find(dimension, tablePos);
			ResonanceArchiveStructure.Validation validation = ResonanceArchiveStructure.validate(player, tablePos);
			if (record == null || !validation.valid() || !record.boundary().contains(golem.blockPosition())) {
				player.sendSystemMessage(Component.translatable("archive.braritec_rpg.golem.outside"), true);
				return InteractionResult.FAIL;
			}
			BeaconClaim golemClaim = BeaconClaimService.activeClaim(player.level(), golem.blockPosition());
			if (golemClaim == null || !golemClaim.beaconPos().equals(record.beaconPos())) {
				player.sendSystemMessage(Component.translatable("archive.braritec_rpg.golem.claim"), true);
				return InteractionResult.FAIL;
			}
			try {
				ResonanceArchiveRecord linked = state(player).link(record, golem.getUUID());
				// When `link` returns the same record instance, the golem was already linked: the
				// result is reported as success but no durability is taken.
				if (linked == record) {
					player.sendSystemMessage(Component.translatable("archive.braritec_rpg.golem.already_linked"), true);
					return InteractionResult.SUCCESS;
				}
				if (!player.isCreative()) {
					fork.hurtAndBreak(1, player, hand);
				}
				player.sendSystemMessage(Component.translatable("archive.braritec_rpg.golem.linked", linked.linkedGolems().size(), 8), true);
				ProgressiveHelpService.onMilestone(player, HelpMilestone.ARCHIVE_GOLEM_LINKED);
				return InteractionResult.SUCCESS;
			} catch (IllegalStateException limit) {
				player.sendSystemMessage(Component.translatable("archive.braritec_rpg.golem.limit", 8), true);
				return InteractionResult.FAIL;
			}
		}
		player.sendSystemMessage(Component.translatable("archive.braritec_rpg.fork.wrong_dimension"), true);
		return InteractionResult.FAIL;
	}

	private static void handle(ServerPlayer player, ArchiveRequestPayload request) {
		long tick = player.level().getGameTime();
		// The tick is stored before any validation, so a rejected request still uses up the
		// player's one request for that tick.
		Long previous = LAST_REQUEST_TICK.put(player, tick);
		if (previous != null && previous == tick) {
			return;
		}
		if (!validTarget(player, request.tablePos())) {
			return;
		}
		ResonanceArchiveStructure.Validation validation = ResonanceArchiveStructure.validate(player, request.tablePos());
		if (!validation.valid()) {
			player.sendSystemMessage(Component.translatable(validation.status().translationKey()), true);
			return;
		}
		// A table whose structure is valid but that has no record yet is registered here, so
		// `handle` can act on a table never opened through `open`.
		ResonanceArchiveRecord record = state(player).find(dimension(player.level()), request.tablePos());
		if (record == null) {
			record = state(player).register(dimension(player.level()), request.tablePos(), request.tablePos().below(), validation.boundary());
		}
		Projection projection = project(player, record);
		// A refresh, or a stale or mismatched view revision, only resends the snapshot. This keeps
		// an index the client picked from an old list from ever reaching a transfer.
		if (request.action() == ArchiveAction.REFRESH || !VIEWS.matches(player, dimension(player.level()), request.tablePos(), projection.record().revision(), request.revision())) {
			sendSnapshot(player, projection);
			return;
		}
		if (!projection.snapshot().transfersEnabled()) {
			player.sendSystemMessage(Component.translatable("archive.braritec_rpg.status.read_only", MIN_ACTIVE_GOLEMS), true);
			sendSnapshot(player, projection);
			return;
		}
		// Connected crafting is reachable only after the read-only check, so it also needs enough
		// active golems.
		if (request.action() == ArchiveAction.OPEN_CRAFTING) {
			FabricConnectedCrafting.runtime().open(player, request.tablePos(), true);
			return;
		}
		// The client index is resolved against the samples of the fresh projection. A deposit
		// ignores this and uses the raw index as a player inventory slot.
		int selected = VIEWS.resolveIndex(player, request.index(), projection.groups().stream().map(ItemGroup::sample).toList());
		switch (request.action()) {
			case WITHDRAW_STACK -> withdraw(player, projection, selected, false);
			case WITHDRAW_ONE -> withdraw(player, projection, selected, true);
			case DEPOSIT_PLAYER_SLOT -> deposit(player, projection, request.index());
			default -> {
			}
		}
		// The snapshot is rebuilt from the world after the transfer, so the client sees the new
		// counts and a new token.
		sendSnapshot(player, project(player, projection.record()));
	}

	/**
	 * Moves one item or up to a full stack of the chosen group into the player's unlocked slots.
	 * For example, with 100 cobblestone (max stack 64) and room for 20 in the player inventory,
	 * `wanted` is 64 and `movable` is 20.
	 */
	private static void withdraw(ServerPlayer player, Projection projection, int index, boolean single) {
		if (index < 0 || index >= projection.groups().size()) {
			return;
		}
		ItemGroup group = projection.groups().get(index);
		int wanted = single ? 1 : Math.min(group.sample().getMaxStackSize(), group.count());
		int movable = Math.min(wanted, playerCapacity(player, group.sample()));
		if (movable <= 0) {
			player.sendSystemMessage(Component.translatable("archive.braritec_rpg.status.inventory_full"), true);
			return;
		}
		List<Container> participants = participants(player, projection.containers());
		// The player inventory and every chest take part in the invariant run. The lambda throws
		// if the player did not receive exactly what was removed, and the milestone fires only
		// when `run` reports success.
		boolean conserved = OfficialInventoryInvariant.run(player, "resonance_archive_withdraw", participants, () -> {
			int removed = remove(projection.containers(), group.sample(), movable);
			int inserted = addToPlayer(player, group.sample(), removed);
			if (inserted != removed) {
				throw new IllegalStateException("Archive player capacity changed during transfer");
			}
		});
		if (conserved) {
			ProgressiveHelpService.onMilestone(player, HelpMilestone.ARCHIVE_TRANSFER_COMPLETED);
		}
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Moves part or all of one unlocked player slot into the archive chests, capped by the free
	 * room `chestCapacity` computes up front.
	 */
	private static void deposit(ServerPlayer player, Projection projection, int slot) {
		if (!InventoryLockData.validSlot(slot) || InventoryLockAttachments.get(player).isLocked(slot)) {
			return;
		}
		ItemStack source = player.getInventory().getItem(slot);
		if (source.isEmpty()) {
			return;
		}
		int movable = Math.min(source.getCount(), chestCapacity(projection.containers(), source));
		if (movable <= 0) {
			player.sendSystemMessage(Component.translatable("archive.braritec_rpg.status.storage_full"), true);
			return;
		}
		List<Container> participants = participants(player, projection.containers());
		boolean conserved = OfficialInventoryInvariant.run(player, "resonance_archive_deposit", participants, () -> {
			// `source` is the live slot stack, so the copy is taken before the shrink, and the
			// shrink empties or reduces the player's slot in place.
			ItemStack moving = source.copyWithCount(movable);
			source.shrink(movable);
			int inserted = addToChests(projection.containers(), moving);
			if (inserted != movable) {
				throw new IllegalStateException("Archive chest capacity changed during transfer");
			}
		});
		if (conserved) {
			ProgressiveHelpService.onMilestone(player, HelpMilestone.ARCHIVE_TRANSFER_COMPLETED);
		}
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Returns null on any failure (automation permission, reach, structure, no record, or too few
	 * active golems). Otherwise it resolves stores from the record's known chests within the
	 * boundary. Item indexing is skipped because only the containers are needed.
	 */
	public static List<Container> craftingContainers(ServerPlayer player, BlockPos table) {
		if (!BeaconClaimService.allowsStorageAutomation(player, table)
			|| !validTarget(player, table)
			|| !ResonanceArchiveStructure.validate(player, table).valid()) {
			return null;
		}
		ResonanceArchiveRecord record = state(player).find(dimension(player.level()), table);
		if (record == null) {
			return null;
		}
		Projection projection = project(player, record, false);
		if (!projection.snapshot().transfersEnabled()) {
			return null;
		}
		return ConnectedStores.resolve(player, projection.record().knownChests(),
			pos -> projection.record().boundary().contains(pos)
				&& BeaconClaimService.allowsStorageAutomation(player, pos));
	}

	private static Projection project(ServerPlayer player, ResonanceArchiveRecord original) {
		return project(player, original, true);
	}

	/**
	 * Builds the current view of a record. Active golems feed chest discovery from their memory,
	 * the record remembers what was found, and the containers and item groups come from the
	 * remembered chests that are still reachable.
	 */
	private static Projection project(ServerPlayer player, ResonanceArchiveRecord original, boolean indexItems) {
		ServerLevel level = player.level();
		List<CopperGolem> active = new ArrayList<>();
		LinkedHashSet<BlockPos> discovered = new LinkedHashSet<>();
		for (UUID id : original.linkedGolems()) {
			Entity loaded = level.getEntity(id);
			// Golems that are unloaded or inactive add no chests, but they still count toward
			// capacity, because capacity uses the linked count.
			if (loaded instanceof CopperGolem golem && active(golem, original.boundary())) {
				active.add(golem);
				CopperGolemChestMemory memory = golem.getAttached(CopperGolemMemoryAttachments.CHESTS);
				if (memory == null) {
					continue;
				}
				// Memory positions are reduced to unique stores inside the boundary, and at most
				// `CHESTS_PER_GOLEM` of them are kept per golem. The `LinkedHashSet` removes
				// stores that several golems share and keeps the order in which they were
				// discovered.
				StorageChestTopology.uniqueStores(level,
						memory.entriesFromCursor().stream().map(CopperChestEntry::pos).toList(),
						original.boundary()::contains)
					.stream()
					.limit(CHESTS_PER_GOLEM)
					.forEach(discovered::add);
			}
		}
		// The capacity is 8 per linked golem with a hard cap of 64. For example, 5 golems give 40
		// and 9 golems give min(64, 72) = 64.
		int capacity = Math.min(64, original.linkedGolems().size() * CHESTS_PER_GOLEM);
		ResonanceArchiveRecord record = state(player).rememberChests(original, discovered, capacity);
		// A null from `rememberChests` keeps the original record, so the rest of the method always
		// has a record to use.
		if (record == null) {
			record = original;
		}
		List<Container> containers = new ArrayList<>();
		ResonanceArchiveRecord selected = record;
		// The final containers come from the remembered chests, not only the ones discovered this
		// time. Each must lie in the boundary and allow storage automation at its own position.
		for (BlockPos pos : StorageChestTopology.uniqueStores(level, record.knownChests(),
				endpoint -> selected.boundary().contains(endpoint)
					&& BeaconClaimService.allowsStorageAutomation(player, endpoint))) {
			Container container = chest(level, pos);
			if (container != null) {
				containers.add(container);
			}
		}
		List<ItemGroup> groups = indexItems ? group(containers) : List.of();
		List<ArchiveSnapshotPayload.Entry> entries = groups.stream()
			.map(value -> new ArchiveSnapshotPayload.Entry(value.sample(), value.count(), true))
			.toList();
		// The snapshot reports active, linked, accessible and capacity counts. Transfers are
		// enabled only when the active count reaches `MIN_ACTIVE_GOLEMS`.
		ArchiveSnapshotPayload snapshot = new ArchiveSnapshotPayload(record.tablePos(), record.revision(), active.size(), record.linkedGolems().size(), containers.size(), capacity, active.size() >= MIN_ACTIVE_GOLEMS, entries);
		return new Projection(record, snapshot, List.copyOf(containers), groups);
	}

	/**
	 * A golem counts as active only if it is alive, has AI, stands inside the boundary and is not
	 * fully oxidized.
	 */
	private static boolean active(CopperGolem golem, ArchiveBoundary boundary) {
		return golem.isAlive() && !golem.isNoAi() && boundary.contains(golem.blockPosition())
			&& golem.getWeatherState() != WeatheringCopper.WeatherState.OXIDIZED;
	}

	/**
	 * Returns null for anything other than a plain chest, trapped chest or `StorageChestBlock`, so
	 * other containers never enter the archive.
	 */
	private static Container chest(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof ChestBlock block && isOrdinaryChest(state)) {
			return ChestBlock.getContainer(block, state, level, pos, true);
		}
		return null;
	}

	private static boolean isOrdinaryChest(BlockState state) {
		return state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.getBlock() instanceof StorageChestBlock;
	}

	private static List<ItemGroup> group(List<Container> containers) {
		return ArchiveItemGroups.collect(containers).stream()
			.map(group -> new ItemGroup(group.sample(), group.count()))
			.toList();
	}

	/**
	 * Takes matching items from containers in list order until `count` is met, marking each
	 * touched container changed. It returns the amount actually removed, which can be less when
	 * stock ran short.
	 */
	private static int remove(List<Container> containers, ItemStack sample, int count) {
		int remaining = count;
		for (Container container : containers) {
			for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
				ItemStack stack = container.getItem(slot);
				if (ItemStack.isSameItemSameComponents(sample, stack)) {
					int taken = Math.min(remaining, stack.getCount());
					stack.shrink(taken);
					remaining -= taken;
					container.setChanged();
				}
			}
			if (remaining == 0) {
				break;
			}
		}
		return count - remaining;
	}

	/**
	 * The first pass tops up matching stacks and the second fills empty slots, so existing stacks
	 * fill before new ones are started. Both passes skip locked slots and cover slots 0–35, the
	 * same slots `playerCapacity` counts.
	 */
	private static int addToPlayer(ServerPlayer player, ItemStack sample, int count) {
		Inventory inventory = player.getInventory();
		InventoryLockData locks = InventoryLockAttachments.get(player);
		int remaining = count;
		for (int slot = 0; slot < 36 && remaining > 0; slot++) {
			if (locks.isLocked(slot)) {
				continue;
			}
			ItemStack current = inventory.getItem(slot);
			if (!current.isEmpty() && ItemStack.isSameItemSameComponents(sample, current)) {
				int moved = Math.min(remaining, current.getMaxStackSize() - current.getCount());
				if (moved > 0) {
					current.grow(moved);
					remaining -= moved;
				}
			}
		}
		for (int slot = 0; slot < 36 && remaining > 0; slot++) {
			if (!locks.isLocked(slot) && inventory.getItem(slot).isEmpty()) {
				int moved = Math.min(remaining, sample.getMaxStackSize());
				inventory.setItem(slot, sample.copyWithCount(moved));
				remaining -= moved;
			}
		}
		inventory.setChanged();
		return count - remaining;
	}

	/**
	 * This mirrors `addToPlayer` for chests. Stack size is limited by both the container and the
	 * item, and `canPlaceItem` is checked only when an empty slot is filled.
	 */
	private static int addToChests(List<Container> containers, ItemStack source) {
		int remaining = source.getCount();
		for (Container container : containers) {
			for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
				ItemStack current = container.getItem(slot);
				if (!current.isEmpty() && ItemStack.isSameItemSameComponents(source, current)) {
					int moved = Math.min(remaining, Math.min(container.getMaxStackSize(current), current.getMaxStackSize()) - current.getCount());
					if (moved > 0) {
						current.grow(moved);
						remaining -= moved;
						container.setChanged();
					}
				}
			}
		}
		for (Container container : containers) {
			for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
				if (container.getItem(slot).isEmpty() && container.canPlaceItem(slot, source)) {
					int moved = Math.min(remaining, Math.min(container.getMaxStackSize(source), source.getMaxStackSize()));
					container.setItem(slot, source.copyWithCount(moved));
					remaining -= moved;
					container.setChanged();
				}
			}
		}
		return source.getCount() - remaining;
	}

	/**
	 * Counts free room for the sample across unlocked slots 0–35: a full stack size for each empty
	 * slot and the remaining headroom for each matching stack.
	 */
	private static int playerCapacity(ServerPlayer player, ItemStack sample) {
		int capacity = 0;
		InventoryLockData locks = InventoryLockAttachments.get(player);
		for (int slot = 0; slot < 36; slot++) {
			if (locks.isLocked(slot)) {
				continue;
			}
			ItemStack current = player.getInventory().getItem(slot);
			if (current.isEmpty()) {
				capacity = saturatedAdd(capacity, sample.getMaxStackSize());
			} else if (ItemStack.isSameItemSameComponents(sample, current)) {
				capacity = saturatedAdd(capacity, current.getMaxStackSize() - current.getCount());
			}
		}
		return capacity;
	}

	/**
	 * Counts free room in the same way `addToChests` fills, using the container and item limits
	 * together, so the deposit lambda's exact-count check holds when nothing changes in between.
	 */
	private static int chestCapacity(List<Container> containers, ItemStack source) {
		int capacity = 0;
		for (Container container : containers) {
			for (int slot = 0; slot < container.getContainerSize(); slot++) {
				ItemStack current = container.getItem(slot);
				if (current.isEmpty() && container.canPlaceItem(slot, source)) {
					capacity = saturatedAdd(capacity, Math.min(container.getMaxStackSize(source), source.getMaxStackSize()));
				} else if (ItemStack.isSameItemSameComponents(source, current)) {
					capacity = saturatedAdd(capacity, Math.min(container.getMaxStackSize(current), current.getMaxStackSize()) - current.getCount());
				}
			}
		}
		return capacity;
	}

	/**
	 * The player inventory is listed first, followed by every archive chest, as the set of
	 * containers the invariant watches.
	 */
	private static List<Container> participants(ServerPlayer player, Collection<? extends Container> chests) {
		List<Container> result = new ArrayList<>();
		result.add(player.getInventory());
		result.addAll(chests);
		return result;
	}

	private static void sendSnapshot(ServerPlayer player, Projection projection) {
		sendSnapshot(player, projection, false);
	}

	/**
	 * Entries are measured into batches first. An item that cannot be represented invalidates the
	 * view: an empty snapshot with transfers disabled is sent, so no old index can be used.
	 */
	private static void sendSnapshot(ServerPlayer player, Projection projection, boolean opening) {
		if (ServerPlayNetworking.canSend(player, ArchiveSnapshotPayload.TYPE)) {
			ArchiveSnapshotPayload snapshot = projection.snapshot();
			List<ArchiveWireBatches.Range> ranges;
			try {
				ranges = ArchiveWireBatches.measure(snapshot.entries(), ArchiveSnapshotPayload.Entry::sample, player.level().registryAccess());
			} catch (ArchiveWireBatches.UnrepresentableItem excessive) {
				long invalidated = VIEWS.issue(player, dimension(player.level()), snapshot.tablePos(), projection.record().revision(), List.of(), opening, true);
				ServerPlayNetworking.send(player, new ArchiveSnapshotPayload(snapshot.tablePos(), invalidated, snapshot.activeGolems(), snapshot.linkedGolems(), snapshot.accessibleChests(), snapshot.chestCapacity(), false, List.of()));
				player.sendSystemMessage(Component.translatable("archive.braritec_rpg.status.excessive_data"), true);
				return;
			}
			// The issued token, not the record revision, goes to the client as the snapshot
			// revision. `handle` checks it through `VIEWS.matches`.
			long token = VIEWS.issue(player, dimension(player.level()), snapshot.tablePos(), projection.record().revision(),
				snapshot.entries().stream().map(ArchiveSnapshotPayload.Entry::sample).toList(), opening);
			for (ArchiveWireBatches.Range range : ranges) {
				// Each batch carries its start offset and the total entry count, which the client
				// needs to rebuild the full list from the pieces.
				ServerPlayNetworking.send(player, new ArchiveSnapshotPayload(snapshot.tablePos(), token, snapshot.activeGolems(), snapshot.linkedGolems(), snapshot.accessibleChests(), snapshot.chestCapacity(), snapshot.transfersEnabled(), snapshot.entries().subList(range.start(), range.end()), range.start(), snapshot.entries().size()));
			}
		}
	}

	private static boolean validTarget(ServerPlayer player, BlockPos pos) {
		// The loaded-chunk check comes before `getBlockState`, so a far request never forces a
		// chunk load. `>> 4` turns block coordinates into chunk coordinates.
		return player.level().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
			&& player.level().getBlockState(pos).is(ResonanceArchiveContent.ARCHIVE_TABLE)
			&& player.position().distanceToSqr(Vec3.atCenterOf(pos)) <= MAX_DISTANCE_SQUARED;
	}

	/**
	 * Archive records live in one server-wide state and are keyed by dimension string and table
	 * position.
	 */
	private static ResonanceArchiveState state(ServerPlayer player) {
		return ResonanceArchiveState.get(player.level().getServer());
	}

	private static String dimension(ServerLevel level) {
		return level.dimension().identifier().toString();
	}

	/**
	 * Adds in `long` and clamps to `Integer.MAX_VALUE`. For example, (MAX_VALUE − 1) + 64 returns
	 * MAX_VALUE instead of wrapping negative.
	 */
	private static int saturatedAdd(int left, int right) {
		long value = (long) left + right;
		return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
	}

	/**
	 * One indexed item kind and its total count across all archive containers; `sample` is what
	 * transfers compare against.
	 */
	private record ItemGroup(ItemStack sample, int count) {
	}

	/**
	 * A single consistent view: the record it was built from, the snapshot to send, the reachable
	 * containers, and the item groups whose order matches the snapshot entries.
	 */
	private record Projection(ResonanceArchiveRecord record, ArchiveSnapshotPayload snapshot, List<Container> containers, List<ItemGroup> groups) {
	}
}
