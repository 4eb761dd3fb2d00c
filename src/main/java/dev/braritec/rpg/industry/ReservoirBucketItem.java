/*
 * A single-stack bucket item holds up to a per-tier number of water or lava source units and keeps
 * the fluid name and unit count in the stack's custom data. units, fluid and store are the only
 * readers and writers of that data, and the bar, tooltip and use all go through them. Using the
 * item either picks a source block up into it or pours one unit out through the vanilla water or
 * lava bucket's placement logic, after checks of interaction, fortification and territory rights.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.combat.PearlActionCooldown;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ReservoirBucketItem extends Item {
	public final FortificationTier tier;
	public final int capacity;

	public ReservoirBucketItem(FortificationTier tier) {
		super(IndustryCatalog.properties(InfrastructureCatalog.bucket(tier)).stacksTo(1));
		this.tier = tier;
		this.capacity = InfrastructureCatalog.capacity(tier);
	}

	public static int units(ItemStack stack) {
		if (stack.getItem() instanceof ReservoirBucketItem bucket) {
			// The stored count is clamped to 0..capacity, so oversized data never reports more
			// than the bucket holds; stacks of other items read as 0.
			return Math.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr("forest_fluid_units", 0), 0, bucket.capacity);
		}
		return 0;
	}

	public static String fluid(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("forest_fluid", "");
	}

	/**
	 * A count of 0 removes both keys instead of storing zero, so an emptied bucket reads its fluid
	 * as the empty string and can then take either fluid.
	 */
	public static void store(ItemStack stack, String fluid, int count) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			if (count == 0) {
				tag.remove("forest_fluid");
				tag.remove("forest_fluid_units");
			} else {
				tag.putString("forest_fluid", fluid);
				tag.putInt("forest_fluid_units", count);
			}
		});
	}

	@Override
	public boolean isBarVisible(ItemStack stack) {
		return units(stack) > 0;
	}

	@Override
	public int getBarWidth(ItemStack stack) {
		// Scales units to the 13-wide bar; for example, 3 units in a bucket of capacity 8 gives
		// round(4.875) = 5.
		return Math.round(13F * units(stack) / capacity);
	}

	@Override
	public int getBarColor(ItemStack stack) {
		return fluid(stack).equals("lava") ? 0xEF7824 : 0x399FEA;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		int n = units(stack);
		// An empty bucket always fills; sneaking fills a partly filled one instead of pouring.
		boolean filling = n == 0 || player.isShiftKeyDown();
		// Filling traces to source fluid blocks so the hit is the liquid itself, while pouring
		// ignores fluids and hits the block behind them.
		BlockHitResult hit = getPlayerPOVHitResult(level, player, filling ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE);
		if (hit.getType() != HitResult.Type.BLOCK) {
			return InteractionResult.PASS;
		}
		BlockPos pos = hit.getBlockPos();
		BlockPos adjacent = pos.relative(hit.getDirection());
		// Filling needs rights at the clicked fluid, and pouring needs them at the neighbouring
		// block on the hit face, where the fluid will appear.
		if (!level.mayInteract(player, pos) || !player.mayUseItemAt(filling ? pos : adjacent, hit.getDirection(), stack)) {
			return InteractionResult.FAIL;
		}
		// These checks run only for server players. Everything is refused while fortification
		// hooks are not ready, and pouring must also be allowed at the adjacent block.
		if (player instanceof ServerPlayer server && (!FortificationHooks.ready() || !allowed(server, pos) || !filling && !allowed(server, adjacent))) {
			return InteractionResult.FAIL;
		}
		if (filling) {
			BlockState state = level.getBlockState(pos);
			FluidState fluidState = state.getFluidState();
			String type = fluidState.getType() == Fluids.WATER ? "water" : fluidState.getType() == Fluids.LAVA ? "lava" : "";
			// Refuses anything but water or lava, non-source fluid, blocks that cannot be picked
			// up, a full bucket, or a fluid other than the one a partly filled bucket already
			// holds.
			if (type.isEmpty() || !fluidState.isSource() || !(state.getBlock() instanceof BucketPickup pickup) || n >= capacity || n > 0 && !type.equals(fluid(stack))) {
				return InteractionResult.FAIL;
			}
			// The client reports success without changing anything; the pickup and the count
			// update happen only on the server.
			if (level.isClientSide()) {
				return InteractionResult.SUCCESS;
			}
			ItemStack picked = pickup.pickupBlock(player, level, pos, state);
			if (picked.isEmpty()) {
				return InteractionResult.FAIL;
			}
			store(stack, type, n + 1);
			level.playSound(null, pos, type.equals("lava") ? SoundEvents.BUCKET_FILL_LAVA : SoundEvents.BUCKET_FILL, SoundSource.PLAYERS, 1F, 1F);
			level.gameEvent(player, GameEvent.FLUID_PICKUP, pos);
			return InteractionResult.SUCCESS;
		}
		String type = fluid(stack);
		if (!type.equals("water") && !type.equals("lava")) {
			return InteractionResult.FAIL;
		}
		boolean lava = type.equals("lava");
		if (lava && player.getCooldowns().isOnCooldown(Items.LAVA_BUCKET.getDefaultInstance())) {
			return InteractionResult.FAIL;
		}
		BucketItem bucket = (BucketItem) (lava ? Items.LAVA_BUCKET : Items.WATER_BUCKET);
		// Water poured onto a LiquidBlockContainer goes into that block itself, while lava, and
		// water poured onto any other block, goes to the neighbouring position.
		BlockPos target = !lava && level.getBlockState(pos).getBlock() instanceof LiquidBlockContainer ? pos : adjacent;
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (!bucket.emptyContents(player, level, target, hit)) {
			return InteractionResult.FAIL;
		}
		// Players with instabuild pour without using up units.
		if (!player.getAbilities().instabuild) {
			store(stack, type, n - 1);
		}
		if (lava) {
			// Lava pours share the vanilla lava bucket's cooldown, checked above, and the cooldown
			// length comes from PearlActionCooldown.
			player.getCooldowns().addCooldown(Items.LAVA_BUCKET.getDefaultInstance(), PearlActionCooldown.ticks());
		}
		return InteractionResult.SUCCESS;
	}

	private static boolean allowed(ServerPlayer p, BlockPos at) {
		return FortificationHooks.get().build(p, at) && TerritoryCompatibility.allows(p.level(), at, p.getUUID(), TerritoryCompatibility.Action.FLUID);
	}

	public void tooltip(ItemStack stack, List<Component> lines) {
		// Shows units out of capacity and the fluid name, and uses the empty label whenever no
		// units are stored.
		lines.add(Component.translatable("infrastructure.braritec_rpg.bucket", units(stack), capacity,
				Component.translatable("infrastructure.braritec_rpg.fluid." + (units(stack) == 0 ? "empty" : fluid(stack)))).withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("infrastructure.braritec_rpg.bucket_use").withStyle(ChatFormatting.GRAY));
	}
}
