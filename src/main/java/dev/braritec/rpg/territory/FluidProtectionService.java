/*
 * Limits how fluids may change blocks across territory borders. allowsFlow covers spontaneous flow
 * between two positions. allowsDispenser covers buckets or tagged fluid containers fired from a
 * dispenser. allowsManualBucket covers a player clicking with one. Items that are neither a
 * BucketItem nor in the fluid_containers item tag always pass the item-based checks, and a null
 * active claim counts as unclaimed, where anyone may act.
 */
package dev.braritec.rpg.territory;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

/** First-party fluid containment, including convention-based containers. */
public final class FluidProtectionService {
	/**
	 * Package-visible so other code in this package can refer to the same tag id that
	 * FLUID_CONTAINERS is built from.
	 */
	static final Identifier FLUID_CONTAINERS_ID
		= Identifier.fromNamespaceAndPath("braritec_rpg", "fluid_containers");
	private static final TagKey<Item> FLUID_CONTAINERS
		= TagKey.create(Registries.ITEM, FLUID_CONTAINERS_ID);

	private FluidProtectionService() {
	}

	public static boolean allowsFlow(LevelAccessor level, BlockPos source, BlockPos destination) {
		// Because && binds tighter than ||, a non-server level always passes; on the server, the
		// boundary check and FLUID compatibility at both ends must all hold.
		return !(level instanceof ServerLevel serverLevel)
			|| BeaconTerritoryBoundary.allowsTransfer(serverLevel, source, destination)
				&& TerritoryCompatibility.allows(serverLevel, source, null, TerritoryCompatibility.Action.FLUID)
				&& TerritoryCompatibility.allows(serverLevel, destination, null, TerritoryCompatibility.Action.FLUID);
	}

	public static boolean allowsDispenser(BlockSource source, ItemStack stack) {
		if (!(stack.getItem() instanceof BucketItem) && !stack.is(FLUID_CONTAINERS)) return true;
		Direction facing = source.state().getValue(DispenserBlock.FACING);
		// The dispenser acts on the single block directly in front of its FACING side.
		BlockPos destination = source.pos().relative(facing);
		// The dispenser's own position is judged as AUTOMATION and the block it pours into as
		// FLUID.
		return BeaconTerritoryBoundary.allowsTransfer(source.level(), source.pos(), destination)
			&& TerritoryCompatibility.allows(source.level(), source.pos(), null,
				TerritoryCompatibility.Action.AUTOMATION)
			&& TerritoryCompatibility.allows(source.level(), destination, null,
				TerritoryCompatibility.Action.FLUID);
	}

	public static boolean allowsManualBucket(ServerPlayer player, ItemStack stack, BlockHitResult hit) {
		if (!(stack.getItem() instanceof BucketItem) && !stack.is(FLUID_CONTAINERS)) return true;
		BlockPos clicked = hit.getBlockPos();
		BlockPos mutation = clicked;
		// A filled bucket normally places fluid beside the clicked face. Water clicked onto a
		// LiquidBlockContainer targets the clicked block itself instead. An empty bucket keeps
		// mutation at the clicked block. For example, lava clicked on the UP face of (0,64,0) is
		// checked at (0,65,0).
		if (stack.getItem() instanceof BucketItem bucket && bucket.getContent() != Fluids.EMPTY) {
			boolean waterlogClicked = bucket.getContent() == Fluids.WATER
				&& player.level().getBlockState(clicked).getBlock() instanceof LiquidBlockContainer;
			mutation = waterlogClicked ? clicked : clicked.relative(hit.getDirection());
		} else if (!(stack.getItem() instanceof BucketItem)) {
			BlockPos adjacent = clicked.relative(hit.getDirection());
			return manualMutationAllowed(BeaconClaimService.activeClaim(player.level(), clicked), player.getUUID())
				&& manualMutationAllowed(BeaconClaimService.activeClaim(player.level(), adjacent), player.getUUID())
				&& TerritoryCompatibility.allows(player.level(), clicked, player.getUUID(),
					TerritoryCompatibility.Action.FLUID)
				&& TerritoryCompatibility.allows(player.level(), adjacent, player.getUUID(),
					TerritoryCompatibility.Action.FLUID);
		}
		return manualMutationAllowed(BeaconClaimService.activeClaim(player.level(), mutation), player.getUUID())
			&& TerritoryCompatibility.allows(player.level(), mutation, player.getUUID(),
				TerritoryCompatibility.Action.FLUID);
	}

	/**
	 * A null claim means the position is unclaimed and any player may change it.
	 */
	static boolean manualMutationAllowed(BeaconClaim targetClaim, UUID playerId) {
		return targetClaim == null || targetClaim.isAuthorized(playerId);
	}
}
