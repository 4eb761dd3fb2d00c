/*
 * Runs the /aldea command flow for village construction projects: a player previews a plot, begins
 * it, then contributes materials stage by stage, repairs finished stages or cancels. Previews stay
 * in memory for each server and player until they expire. Started projects are stored and advanced
 * through VillageCommissionState. Every action checks the plot through a chain: checkFootprint
 * calls checkPlot, which calls checkAccess. build takes materials, places blocks, verifies them
 * and advances the stage; if any step throws, it restores both the world and the inventory. tick
 * removes stale previews and redraws particle outlines once a second.
 */
package dev.braritec.rpg.economy;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionWorldLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Village construction projects: plot previews, staged building, repairs and cancellation. */
public final class VillageProjectRuntime {
	/**
	 * Hooks supplied by the host: who may use projects at all, who may build at a given position,
	 * and which inventory slots may be drawn from when paying.
	 */
	public interface Platform {
		boolean authorized(ServerPlayer player);

		boolean canBuild(ServerPlayer player, BlockPos position);

		boolean unlockedSlot(ServerPlayer player, int slot);
	}

	/**
	 * A plot that passed validation but has not started, plus the server tick after which begin
	 * rejects it and tick discards it.
	 */
	private record Preview(VillageProject project, long expires) {
	}

	/**
	 * One planned withdrawal. snapshot is a copy of the slot taken when the withdrawal was
	 * planned. It is used to confirm the slot is unchanged before shrinking it and to restore the
	 * slot after a failed placement.
	 */
	private record Debit(int slot, ItemStack snapshot, int count) {
	}

	private final Platform platform;
	/**
	 * Keyed by server identity so each server instance has its own previews. The inner map keys on
	 * player UUID, so a player holds at most one preview, and a new preview of any kind replaces
	 * the old one.
	 */
	private final Map<MinecraftServer, Map<UUID, Preview>> previews = new IdentityHashMap<>();

	public VillageProjectRuntime(Platform platform) {
		this.platform = Objects.requireNonNull(platform);
	}

	/**
	 * Only pending previews are dropped; started projects live in VillageCommissionState and are
	 * untouched.
	 */
	public void clear(MinecraftServer server) {
		this.previews.remove(server);
	}

	/**
	 * Registering "plano", "comenzar" and so on once per kind relies on Brigadier merging children
	 * that share a name, which yields one node per verb with a child for each kind.
	 */
	public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		var root = Commands.literal("aldea")
				.executes(context -> this.show(context.getSource().getPlayerOrException()));
		root.then(Commands.literal("estado").executes(context -> this.show(context.getSource().getPlayerOrException())));
		for (var kind : VillageProjectPlan.Kind.values()) {
			root.then(Commands.literal("plano").then(Commands.literal(kind.command()).executes(context -> {
				var player = context.getSource().getPlayerOrException();
				// Targets the solid block the player looks at within 8 blocks, ignoring fluids;
				// the plot is requested on the block above it.
				if (player.pick(8.0, 0.0F, false) instanceof BlockHitResult hit
						&& hit.getType() == HitResult.Type.BLOCK)
					return preview(player, kind, hit.getBlockPos().above());
				return fail(player, "aim_ground");
			})));
			root.then(Commands.literal("comenzar").then(Commands.literal(kind.command()).executes(context -> this
					.begin(context.getSource().getPlayerOrException(), kind))));
			root.then(Commands.literal("aportar").then(Commands.literal(kind.command()).executes(context -> this
					.build(context.getSource().getPlayerOrException(), kind, false))));
			root.then(Commands.literal("reparar").then(Commands.literal(kind.command()).executes(context -> this
					.build(context.getSource().getPlayerOrException(), kind, true))));
			root.then(Commands.literal("cancelar").then(Commands.literal(kind.command()).executes(context -> this
					.cancel(context.getSource().getPlayerOrException(), kind))));
		}
		dispatcher.register(root);
	}

	/**
	 * Lists the village's development, then, for each kind, either its availability (with a
	 * preview button or the reason it is locked) or its progress with action buttons. Returns 1,
	 * or 0 through fail.
	 */
	public int show(ServerPlayer player) {
		if (!this.platform.authorized(player))
			return fail(player, "unavailable");
		var village = this.nearbyVillage(player);
		if (village == null)
			return fail(player, "no_village");
		var state = VillageCommissionState.get(player.level().getServer());
		showDevelopment(player, state.village(village));
		for (var kind : VillageProjectPlan.Kind.values()) {
			var active = state.project(village, kind);
			if (active == null) {
				// A null result means the player may start this kind; otherwise it is a
				// translation key suffix explaining the lock, formatted with the required level.
				var locked = state.projectUnlock(player.getUUID().toString(), village, kind);
				var line = Component.translatable("village_project.braritec_rpg.available", title(kind),
						kind.requiredLevel());
				if (locked == null)
					line.append(button("preview", "/aldea plano " + kind.command()));
				else
					line.append(Component.literal(" ")).append(Component.translatable(
							"village_project.braritec_rpg." + locked, kind.requiredLevel())
							.withStyle(ChatFormatting.GRAY));
				player.sendSystemMessage(line);
			} else {
				player.sendSystemMessage(Component.translatable("village_project.braritec_rpg.progress",
						title(kind), active.stage(), 3, active.origin().getX(),
						active.origin().getY(), active.origin().getZ()));
				// A completed project only offers repair. An unfinished one offers build plus
				// cancel, followed by the cost of its next stage.
				player.sendSystemMessage(button(active.complete() ? "repair" : "build",
						"/aldea " + (active.complete() ? "reparar " : "aportar ") + kind.command()).append(
								active.complete() ? Component.empty()
										: button("cancel", "/aldea cancelar " + kind.command())));
				if (!active.complete())
					costMessage(player, VillageProjectPlan.stage(active, active.stage() + 1));
			}
		}
		return 1;
	}

	public static void showDevelopment(ServerPlayer player, VillageProgress status) {
		// Development needed for the next level is 25 at level 0, 60 at level 1 and 120 otherwise.
		// For example, level 1 with 45 development shows 15 remaining; a value above the target is
		// clamped to 0.
		var target = status.level() == 0 ? 25 : status.level() == 1 ? 60 : 120;
		var remaining = Math.max(0, target - status.development());
		player.sendSystemMessage(Component.translatable(
				status.level() == 3
						? "village_project.braritec_rpg.development_max"
						: "village_project.braritec_rpg.development", status.level(), status.development(),
				remaining, status.recoveryDebt()));
		player.sendSystemMessage(Component.translatable("village_project.braritec_rpg.open").withStyle(
				style -> style.withColor(ChatFormatting.GREEN).withClickEvent(new ClickEvent.RunCommand("/aldea"))));
	}

	public int preview(ServerPlayer player, VillageProjectPlan.Kind kind, BlockPos requested) {
		if (!this.canAct(player))
			return fail(player, "unavailable");
		var village = this.nearbyVillage(player);
		// The block being aimed at must belong to the same village as the nearest villager, so a
		// plot cannot be placed in a neighbouring village's area.
		if (village == null || !village.equals(VillageCommissionRuntime.villageKey(player.level(), requested)))
			return fail(player, "no_village");
		var state = VillageCommissionState.get(player.level().getServer());
		var locked = state.projectUnlock(player.getUUID().toString(), village, kind);
		if (locked != null)
			return fail(player, locked, kind.requiredLevel());
		// Also blocks a preview while any project in this village is unfinished, so a village only
		// ever has one project in progress.
		if (state.project(village, kind) != null || state.projects(village).stream().anyMatch(p -> !p.complete()))
			return fail(player, "existing");
		// Rotation comes from the player's facing: south 0, west 1, north 2, and east 3.
		var rotation = switch (player.getDirection()) {
		case SOUTH -> 0;
		case WEST -> 1;
		case NORTH -> 2;
		default -> 3;
		};
		var originalBelow = new ArrayList<Integer>();
		// Paths are anchored one block lower so their 3 by 9 strip replaces the ground surface.
		// Each ground block's soil code is recorded in z-then-x order so later checks can tell
		// whether that ground has changed. A negative soil code means the block cannot carry a
		// path.
		var origin = kind == VillageProjectPlan.Kind.PATH ? requested.below() : requested;
		if (kind == VillageProjectPlan.Kind.PATH) {
			for (var z = 0; z < 9; z++)
				for (var x = 0; x < 3; x++) {
					var target = VillageProjectPlan.position(origin, rotation, new BlockPos(x, 0, z));
					if (!player.level().hasChunkAt(target))
						return fail(player, "unloaded");
					var support = VillageProjectPlan.soil(player.level().getBlockState(target));
					if (support < 0 || player.level().getBlockEntity(target) != null)
						return fail(player, "soil_required");
					originalBelow.add(support);
				}
		}
		var project = new VillageProject(village, player.getUUID().toString(), kind.name(), origin, 0, 1,
				rotation, originalBelow);
		var denied = this.checkFootprint(player, project);
		if (denied != null)
			return fail(player, denied);
		// The preview expires 600 ticks after creation, which is 30 seconds at the normal 20 ticks
		// per second.
		this.previews.computeIfAbsent(player.level().getServer(), server -> new HashMap<>()).put(player.getUUID(),
				new Preview(project, player.level().getServer().getTickCount() + 600L));
		outline(player, project);
		player.sendSystemMessage(Component.translatable("village_project.braritec_rpg.preview", title(kind),
				origin.getX(), origin.getY(), origin.getZ(), VillageProjectPlan.width(project),
				VillageProjectPlan.length(project), VillageProjectPlan.height(project)));
		if (kind == VillageProjectPlan.Kind.PATH)
			player.sendSystemMessage(Component.translatable("village_project.braritec_rpg.path_surface"));
		costMessage(player, VillageProjectPlan.cells(project));
		player.sendSystemMessage(button("begin", "/aldea comenzar " + kind.command()));
		return 1;
	}

	/**
	 * Validation is repeated here because the world, the player's position or the village unlocks
	 * may have changed since the preview.
	 */
	public int begin(ServerPlayer player, VillageProjectPlan.Kind kind) {
		if (!this.canAct(player))
			return fail(player, "unavailable");
		var previews = this.previews.get(player.level().getServer());
		var preview = previews == null ? null : previews.get(player.getUUID());
		if (preview == null || preview.project().type() != kind
				|| preview.expires() < player.level().getServer().getTickCount())
			return fail(player, "preview_expired");
		var project = preview.project();
		var denied = this.checkFootprint(player, project);
		if (denied != null)
			return fail(player, denied);
		if (!project.villageKey().equals(this.nearbyVillage(player)))
			return fail(player, "no_village");
		var state = VillageCommissionState.get(player.level().getServer());
		var locked = state.projectUnlock(player.getUUID().toString(), project.villageKey(), kind);
		if (locked != null)
			return fail(player, locked, kind.requiredLevel());
		// beginProject returns false when another project was registered meanwhile. The preview is
		// removed only on success, so a failed attempt can be retried until it expires.
		if (!state.beginProject(project))
			return fail(player, "existing");
		previews.remove(player.getUUID());
		player.sendSystemMessage(Component.translatable("village_project.braritec_rpg.started", title(kind)));
		costMessage(player, VillageProjectPlan.stage(project, 1));
		player.sendSystemMessage(button("build", "/aldea aportar " + kind.command()));
		return 1;
	}

	/**
	 * Building adds the cells of the next stage; every cell of stages already built must still be
	 * intact, or the player is sent to repair first. Repairing adds only the missing cells of
	 * built stages, and only where the spot is now air.
	 */
	public int build(ServerPlayer player, VillageProjectPlan.Kind kind, boolean repair) {
		if (!this.canAct(player))
			return fail(player, "unavailable");
		var state = VillageCommissionState.get(player.level().getServer());
		var project = this.nearbyProject(player, kind);
		if (project == null)
			return fail(player, "no_project");
		if (!repair && project.complete())
			return fail(player, "complete");
		var denied = this.checkPlot(player, project, repair);
		if (denied != null)
			return fail(player, denied);
		var work = new ArrayList<VillageProjectPlan.Cell>();
		for (var cell : VillageProjectPlan.cells(project)) {
			var position = VillageProjectPlan.position(project, cell.offset());
			var current = player.level().getBlockState(position);
			if (cell.stage() <= project.stage()) {
				if (!current.is(cell.block())) {
					if (!repair)
						return fail(player, "repair_first");
					if (!current.isAir())
						return fail(player, "occupied");
					work.add(cell);
				}
			} else if (!repair && cell.stage() == project.stage() + 1) {
				// A next-stage cell may replace air, or the original ground recorded at preview
				// time, which is what lets path surfaces be laid over soil.
				if (!current.isAir() && !VillageProjectPlan.originalGround(project, cell.offset(), current))
					return fail(player, "occupied");
				work.add(cell);
			}
		}
		if (work.isEmpty())
			return fail(player, "nothing_to_repair");
		// A null result means some material is short, so the cost of exactly this work is shown
		// before failing.
		var debits = this.debits(player, work);
		if (debits == null) {
			costMessage(player, work);
			return fail(player, "materials");
		}
		// Every planned slot must still hold exactly its snapshot before anything is taken, so
		// payment never works from stale counts.
		for (var debit : debits)
			if (!ItemStack.matches(player.getInventory().getItem(debit.slot()), debit.snapshot()))
				return fail(player, "materials");
		// Prior states are recorded in work order before any change, so the rollback can restore
		// them in reverse.
		var original = new LinkedHashMap<BlockPos, BlockState>();
		for (var cell : work) {
			var position = VillageProjectPlan.position(project, cell.offset());
			original.put(position, player.level().getBlockState(position));
		}
		// Items are taken before placement. On failure, each slot gets a copy of its snapshot
		// back, restoring the whole original stack.
		for (var debit : debits)
			player.getInventory().getItem(debit.slot()).shrink(debit.count());
		try {
			for (var cell : work) {
				var position = VillageProjectPlan.position(project, cell.offset());
				// Blocks are placed without neighbour updates. Shapes and neighbours are refreshed
				// only after every placement has succeeded, so a rollback does not leave cascaded
				// changes behind. A rejected placement throws, which triggers the rollback.
				if (!player.level().setBlock(position, VillageProjectPlan.state(project, cell),
						Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE))
					throw new IllegalStateException("Placement rejected");
				ProfessionWorldLedger.get(player.level().getServer()).manufactured(player.level(), position);
			}
			// This second pass catches a later placement that altered an earlier one before the
			// stage is committed.
			for (var cell : work) {
				if (!player.level().getBlockState(VillageProjectPlan.position(project, cell.offset())).is(cell.block()))
					throw new IllegalStateException("Placement changed");
			}
			// Only builds advance the stored stage. A false result means the stored project no
			// longer matches, so the whole contribution is undone.
			if (!repair && !state.advanceProject(project))
				throw new IllegalStateException("Project changed");
		} catch (RuntimeException exception) {
			// Undo placed blocks in reverse order and give the materials back
			var rollback = new ArrayList<>(original.entrySet());
			Collections.reverse(rollback);
			for (var value : rollback)
				player.level().setBlock(value.getKey(), value.getValue(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			for (var debit : debits)
				player.getInventory().setItem(debit.slot(), debit.snapshot().copy());
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
			return fail(player, "changed");
		}
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		// Each placed block recomputes its shape from its finished neighbours and then notifies
		// them, so connecting blocks join up with the new structure.
		for (var position : original.keySet()) {
			var updated = player.level().getBlockState(position);
			player.level().setBlock(position, Block.updateFromNeighbourShapes(updated, player.level(), position),
					Block.UPDATE_CLIENTS);
			player.level().updateNeighborsAt(position, player.level().getBlockState(position).getBlock(), null);
		}
		// The evidence id combines origin, type, stage and the repair flag. A repair is weighted
		// 24, a built stage 60.
		ProfessionEvidence.completed(player, Profession.SETTLEMENT_MANAGEMENT,
				repair ? "community_restoration" : "community_project",
				project.origin() + ":" + project.type() + ":" + project.stage() + ":" + repair, repair ? 24 : 60);
		player.sendSystemMessage(Component.translatable(
				repair ? "village_project.braritec_rpg.repaired" : "village_project.braritec_rpg.stage_built",
				title(kind), repair ? work.size() : project.stage() + 1));
		// Shows the cost of the stage after the one just built. For example, after building stage
		// 1 from stage 0 it lists stage 2; after building stage 3 nothing follows.
		if (!repair && project.stage() + 1 < 3) {
			costMessage(player, VillageProjectPlan.stage(project, project.stage() + 2));
			player.sendSystemMessage(button("build", "/aldea aportar " + kind.command()));
		}
		return 1;
	}

	/**
	 * Only the owner can cancel, while within 16 blocks of the origin (a squared distance of 256)
	 * and allowed to build there. A false result from cancelProject is reported as "complete".
	 */
	public int cancel(ServerPlayer player, VillageProjectPlan.Kind kind) {
		if (!this.canAct(player))
			return fail(player, "unavailable");
		var state = VillageCommissionState.get(player.level().getServer());
		var project = this.nearbyProject(player, kind);
		if (project == null || !project.owner().equals(player.getUUID().toString()))
			return fail(player, "owner");
		if (player.distanceToSqr(Vec3.atCenterOf(project.origin())) > 256.0
				|| !this.platform.canBuild(player, project.origin()))
			return fail(player, "protected");
		if (!state.cancelProject(project, player.getUUID().toString()))
			return fail(player, "complete");
		player.sendSystemMessage(Component.translatable("village_project.braritec_rpg.cancelled"));
		return 1;
	}

	/**
	 * Previews are pruned every tick when expired or when their player is offline. Outlines are
	 * redrawn only on ticks that are multiples of 20, and only while the player may still act and
	 * the plot still passes access checks.
	 */
	public void tick(MinecraftServer server) {
		var previews = this.previews.get(server);
		if (previews == null)
			return;
		previews.entrySet().removeIf(entry -> entry.getValue().expires() < server.getTickCount()
				|| server.getPlayerList().getPlayer(entry.getKey()) == null);
		if (server.getTickCount() % 20 != 0)
			return;
		for (var entry : previews.entrySet()) {
			var player = server.getPlayerList().getPlayer(entry.getKey());
			if (this.canAct(player) && this.checkAccess(player, entry.getValue().project()) == null)
				outline(player, entry.getValue().project());
		}
	}

	/**
	 * Village keys are sampled at the player's position and at eight neighbours 128 blocks away on
	 * x and z, so projects in adjoining village cells are found. Of these, the project whose
	 * origin is closest is returned, but only if its squared distance is under 257; otherwise the
	 * result is null.
	 */
	private VillageProject nearbyProject(ServerPlayer player, VillageProjectPlan.Kind kind) {
		var state = VillageCommissionState.get(player.level().getServer());
		VillageProject best = null;
		var distance = 257.0;
		for (var x = -1; x <= 1; x++)
			for (var z = -1; z <= 1; z++) {
				var project = state.project(VillageCommissionRuntime.villageKey(player.level(),
						player.blockPosition().offset(x * 128, 0, z * 128)), kind);
				if (project != null) {
					var value = player.distanceToSqr(Vec3.atCenterOf(project.origin()));
					if (value < distance) {
						best = project;
						distance = value;
					}
				}
			}
		return best;
	}

	/**
	 * Also handles a null player, which tick can pass for a UUID no longer online.
	 */
	private boolean canAct(ServerPlayer player) {
		return player != null && player.isAlive() && player.gameMode.isSurvival()
				&& Level.OVERWORLD.equals(player.level().dimension()) && this.platform.authorized(player);
	}

	/**
	 * The village is the key of the closest living adult villager within 32 blocks of the player's
	 * bounding box, or null when there is none.
	 */
	private String nearbyVillage(ServerPlayer player) {
		return player.level().getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(32.0),
				villager -> villager.isAlive() && !villager.isBaby()).stream()
				.min(Comparator.comparingDouble(player::distanceToSqr))
				.map(VillageCommissionRuntime::villageKey).orElse(null);
	}

	/**
	 * Returns a translation key suffix or null. The check covers the full box plus the layer
	 * beneath it, which must be within build height, inside the world border, loaded and
	 * buildable. The layer beneath must also have sturdy top faces, and no living entity may stand
	 * in the volume.
	 */
	private String checkAccess(ServerPlayer player, VillageProject project) {
		if (!project.villageKey().equals(VillageCommissionRuntime.villageKey(player.level(), project.origin())))
			return "near_plot";
		if (player.distanceToSqr(Vec3.atCenterOf(project.origin())) > 256.0)
			return "near_plot";
		for (var local : BlockPos.betweenClosed(new BlockPos(0, -1, 0), new BlockPos(
				VillageProjectPlan.width(project) - 1, VillageProjectPlan.height(project) - 1,
				VillageProjectPlan.length(project) - 1))) {
			var position = VillageProjectPlan.position(project, local);
			if (!player.level().isInsideBuildHeight(position) || !player.level().getWorldBorder().isWithinBounds(position)
					|| !player.level().hasChunkAt(position))
				return "unloaded";
			if (!player.level().mayInteract(player, position) || !this.platform.canBuild(player, position))
				return "protected";
		}
		for (var x = 0; x < VillageProjectPlan.width(project); x++)
			for (var z = 0; z < VillageProjectPlan.length(project); z++) {
				var support = VillageProjectPlan.position(project, new BlockPos(x, -1, z));
				if (!player.level().getBlockState(support).isFaceSturdy(player.level(), support, Direction.UP))
					return "support";
			}
		var volume = bounds(project);
		if (!player.level().getEntitiesOfClass(LivingEntity.class, volume, LivingEntity::isAlive).isEmpty())
			return "entity";
		return null;
	}

	/**
	 * Beyond the plot check, rejects any overlap with a stored project, finished or not, in this
	 * village key or the eight neighbouring ones.
	 */
	private String checkFootprint(ServerPlayer player, VillageProject projectValue) {
		var failure = this.checkPlot(player, projectValue, false);
		if (failure != null)
			return failure;
		for (var x = -1; x <= 1; x++)
			for (var z = -1; z <= 1; z++) {
				var status = VillageCommissionState.get(player.level().getServer()).projects(VillageCommissionRuntime
						.villageKey(player.level(), projectValue.origin().offset(x * 128, 0, z * 128)));
				for (var candidate : status) {
					var first = bounds(projectValue);
					var second = bounds(candidate);
					if (first.intersects(second))
						return "existing";
				}
			}
		return null;
	}

	/**
	 * Walks every position of the plot's box. Cells of built stages must hold their block. Air is
	 * tolerated only when differences are ignored for repairs, and any other block or a block
	 * entity counts as occupied. In an unfinished project, every other position must be air with
	 * no block entity, except the ground layer of a layout 1 path, which must still match its
	 * recorded ground.
	 */
	private String checkPlot(ServerPlayer player, VillageProject project, boolean ignoreCompletedDifferences) {
		var access = this.checkAccess(player, project);
		if (access != null)
			return access;
		var plan = new HashMap<BlockPos, VillageProjectPlan.Cell>();
		for (var cell : VillageProjectPlan.cells(project))
			plan.put(cell.offset(), cell);
		for (var local : BlockPos.betweenClosed(BlockPos.ZERO, new BlockPos(VillageProjectPlan.width(project) - 1,
				VillageProjectPlan.height(project) - 1, VillageProjectPlan.length(project) - 1))) {
			var cell = plan.get(local);
			var position = VillageProjectPlan.position(project, local);
			var current = player.level().getBlockState(position);
			if (cell != null && cell.stage() <= project.stage()) {
				if (!current.is(cell.block())) {
					if (!current.isAir() || player.level().getBlockEntity(position) != null)
						return "occupied";
					if (!ignoreCompletedDifferences)
						return "repair_first";
				}
			} else if (!project.complete()) {
				if (player.level().getBlockEntity(position) != null)
					return "occupied";
				if (project.layout() == 1 && project.type() == VillageProjectPlan.Kind.PATH && local.getY() == 0) {
					if (!VillageProjectPlan.originalGround(project, local, current))
						return "ground_changed";
				} else if (!current.isAir())
					return "occupied";
			}
		}
		return null;
	}

	/**
	 * Spans from the origin to the rotated far corner, using min and max on x and z because
	 * rotation can place that corner on either side. For example, origin (10,64,10) with far
	 * corner (8,66,14) gives x 8 to 11, y 64 to 67 and z 10 to 15.
	 */
	private static AABB bounds(VillageProject project) {
		var first = project.origin();
		var last = VillageProjectPlan.position(project, new BlockPos(VillageProjectPlan.width(project) - 1,
				VillageProjectPlan.height(project) - 1, VillageProjectPlan.length(project) - 1));
		return new AABB(Math.min(first.getX(), last.getX()), first.getY(), Math.min(first.getZ(), last.getZ()),
				Math.max(first.getX(), last.getX()) + 1, last.getY() + 1, Math.max(first.getZ(), last.getZ()) + 1);
	}

	/**
	 * Fills each item's need greedily from unlocked slots 9 to 35, skipping the hotbar. A stack
	 * matches only if its item and components equal a plain new stack of that item. For example,
	 * needing 20 planks with 16 in slot 9 and 64 in slot 12 yields debits of 16 from slot 9 and 4
	 * from slot 12.
	 */
	private List<Debit> debits(ServerPlayer player, List<VillageProjectPlan.Cell> work) {
		var cost = cost(work);
		var debits = new ArrayList<Debit>();
		for (var entry : cost.entrySet()) {
			int remaining = entry.getValue();
			for (var slot = 9; slot < 36 && remaining > 0; slot++) {
				var stored = player.getInventory().getItem(slot);
				if (this.platform.unlockedSlot(player, slot)
						&& ItemStack.isSameItemSameComponents(stored, new ItemStack(entry.getKey()))) {
					var count = Math.min(remaining, stored.getCount());
					debits.add(new Debit(slot, stored.copy(), count));
					remaining -= count;
				}
			}
			if (remaining > 0)
				return null;
		}
		return debits;
	}

	/**
	 * Each cell costs one of its block's item. The map keeps items in the order they first appear,
	 * which fixes the order of the cost message.
	 */
	private static Map<Item, Integer> cost(List<VillageProjectPlan.Cell> work) {
		var map = new LinkedHashMap<Item, Integer>();
		for (var cell : work)
			map.merge(cell.block().asItem(), 1, Integer::sum);
		return map;
	}

	/**
	 * Lists each item as a count, a multiplication sign and the item's display name.
	 */
	private static void costMessage(ServerPlayer player, List<VillageProjectPlan.Cell> cells) {
		var message = Component.translatable("village_project.braritec_rpg.cost");
		for (var entry : cost(cells).entrySet())
			message.append(Component.literal(" " + entry.getValue() + "\u00d7 "))
					.append(new ItemStack(entry.getKey()).getHoverName());
		player.sendSystemMessage(message);
	}

	/**
	 * Only every third cell gets a particle, at the block centre, which keeps the outline light
	 * while still tracing the shape.
	 */
	private static void outline(ServerPlayer player, VillageProject project) {
		var count = 0;
		for (var cell : VillageProjectPlan.cells(project)) {
			count++;
			if (count % 3 != 0)
				continue;
			var position = VillageProjectPlan.position(project, cell.offset());
			player.level().sendParticles(ParticleTypes.END_ROD, position.getX() + 0.5,
					position.getY() + 0.5, position.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
		}
	}

	private static Component title(VillageProjectPlan.Kind kind) {
		return Component.translatable("village_project.braritec_rpg.kind." + kind.command());
	}

	/**
	 * Produces aqua text that runs the given command when clicked in chat.
	 */
	private static MutableComponent button(String key, String command) {
		return Component.translatable("village_project.braritec_rpg.button." + key)
				.withStyle(style -> style.withColor(ChatFormatting.AQUA)
						.withClickEvent(new ClickEvent.RunCommand(command)));
	}

	/**
	 * Shows a red translated message and returns 0, the failure result passed back to Brigadier.
	 */
	private static int fail(ServerPlayer player, String key, Object... arguments) {
		player.sendSystemMessage(
				Component.translatable("village_project.braritec_rpg." + key, arguments).withStyle(ChatFormatting.RED));
		return 0;
	}
}
