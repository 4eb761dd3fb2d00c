/*
 * Rebuilds a small restoration scene at an ecos site the player has discovered: a 3x3 pale brick
 * floor one block below the center and a row of three pieces along the x axis at center height,
 * chosen by kind. Every target position is checked and every material taken from a working
 * inventory before anything changes. UtilityWorldOps.commit then applies the block changes and
 * inventory under a key built from dimension, site and kind.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class UtilityRestoration {
	public static boolean restore(ServerPlayer player, BlockPos center, int kind) {
		// Only kinds 0, 1 and 2 exist; any other value returns false without a message.
		if (!UtilityOrders.safe(player) || kind < 0 || kind > 2) return false;
		EcosRuntime.Site site = EcosRuntime.site(player.level(), center);
		if (site == null || !EcosRuntime.knows(player, site.kind())) return fail(player, "discovery");
		String stable = player.level().dimension().identifier() + "/" + site.key() + "/utility/" + kind;
		ArrayList<UtilityWorldOps.Change> changes = new ArrayList<>();
		// 3x3 brick floor beneath the center
		for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
			BlockPos q = center.offset(x, -1, z);
			// Each floor cell must be inside the site, loaded, currently air and allowed by both
			// the ecos and civic build rules; one bad cell aborts the whole restoration.
			if (!site.bounds().isInside(q) || !player.level().hasChunkAt(q) || !player.level().getBlockState(q).isAir()
				|| !EcosRuntime.build(player, q) || !CivicRuntime.allowed(player, q, false)) return fail(player, "restoration_space");
			changes.add(new UtilityWorldOps.Change(q, player.level().getBlockState(q), EcosCatalog.block("pale_bricks").defaultBlockState()));
		}
		List<Block> pieces = switch (kind) {
			case 0 -> List.of(Blocks.LECTERN, Blocks.CHISELED_BOOKSHELF, Blocks.CHISELED_BOOKSHELF);
			case 1 -> List.of(Blocks.DECORATED_POT, Blocks.DECORATED_POT, Blocks.LECTERN);
			default -> List.of(Blocks.CAMPFIRE, Blocks.OAK_FENCE, EcosCatalog.block("membrane_canopy"));
		};
		for (int n = 0; n < 3; n++) {
			BlockPos q = center.offset(n - 1, 0, 0);
			// Pieces also need air directly above them.
			if (!site.bounds().isInside(q) || !player.level().hasChunkAt(q) || !player.level().getBlockState(q).isAir()
				|| !player.level().getBlockState(q.above()).isAir() || !EcosRuntime.build(player, q) || !CivicRuntime.allowed(player, q, false)) return fail(player, "restoration_space");
			changes.add(new UtilityWorldOps.Change(q, player.level().getBlockState(q), pieces.get(n).defaultBlockState()));
		}
		List<ItemStack> inv = ProfessionTransaction.inventory(player);
		// The nine pale bricks match the nine floor cells. Each piece then costs one of its own
		// item, so kind 1 takes two decorated pots.
		if (!ProfessionTransaction.take(player, inv, EcosCatalog.item("pale_bricks"), 9)
			|| !ProfessionTransaction.take(player, inv, EcosCatalog.item("ancient_inlay"), 2)) return fail(player, "materials");
		for (Block block : pieces) if (!ProfessionTransaction.take(player, inv, block.asItem(), 1)) return fail(player, "materials");
		boolean done = UtilityWorldOps.commit(player, inv, changes, null, null, stable);
		if (done) player.sendSystemMessage(UtilityService.text("restored"));
		return done;
	}

	private static boolean fail(ServerPlayer player, String key) { player.sendOverlayMessage(UtilityService.text(key)); return false; }
	private UtilityRestoration() {}
}
