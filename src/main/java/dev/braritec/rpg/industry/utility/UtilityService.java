/*
 * Routes player interactions into the utility menu. block recognises three triggers and picks the
 * menu mode, and villager opens the order menu from a nearby villager. Both first run
 * world-operation recovery and expedition recovery and delivery, then open UtilityMenu at the
 * target position.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public final class UtilityService {
	/**
	 * All utility messages share the utility.braritec_rpg. translation prefix.
	 */
	public static MutableComponent text(String key, Object... args) { return Component.translatable("utility.braritec_rpg." + key, args); }

	/**
	 * Returns null for interactions it does not recognise, FAIL when civic or ecos access denies
	 * the block, and SUCCESS once the menu is open.
	 */
	public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
		if (hand != InteractionHand.MAIN_HAND || !ProfessionWork.ready()) return null;
		BlockPos q = hit.getBlockPos();
		boolean catalogue = held.is(Items.BOOK) && player.level().getBlockState(q).is(Blocks.CARTOGRAPHY_TABLE),
			expedition = EcosCatalog.is(held, "singing_dust") && (player.level().getBlockState(q).is(EcosCatalog.block("garden_altar"))
				|| player.level().getBlockState(q).is(EcosCatalog.block("loom_router"))),
			restoration = held.is(Items.BOOK) && player.isShiftKeyDown() && EcosRuntime.site(player.level(), q) != null;
		if (!catalogue && !expedition && !restoration) return null;
		if (!CivicRuntime.allowed(player, q, false) || !EcosRuntime.access(player, q)) return InteractionResult.FAIL;
		UtilityWorldOps.recover(player); UtilityExpedition.recoverStart(player); UtilityExpedition.deliver(player);
		// Mode 1 is expedition, 2 restoration and 0 catalogue. Sneaking with a book on a
		// cartography table inside a site matches both book triggers and opens restoration.
		UtilityMenu.open(player, q, null, expedition ? 1 : restoration ? 2 : 0);
		return InteractionResult.SUCCESS;
	}

	public static boolean villager(ServerPlayer player, Villager villager) {
		if (!player.isShiftKeyDown() || !player.getMainHandItem().is(Items.BOOK) || !ProfessionWork.ready()) return false;
		// 36 is a squared distance, so the villager must be within 6 blocks.
		if (villager.distanceToSqr(player) > 36d || !CivicRuntime.allowed(player, villager.blockPosition(), false)) return false;
		UtilityWorldOps.recover(player); UtilityExpedition.recoverStart(player); UtilityExpedition.deliver(player);
		// Passes the villager's UUID along with mode 0.
		UtilityMenu.open(player, villager.blockPosition(), villager.getUUID(), 0); return true;
	}

	private UtilityService() {}
}
