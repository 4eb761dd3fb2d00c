/*
 * A material crafting bench (copper to netherite). It works as a crafting table whose menu reports
 * the bench tier, read back from the placed block through IndustryCatalog.tier, so BenchRules can
 * allow the results that need that tier or a lower one. A normal use is taken over by connected
 * crafting first; this menu is what a player gets when that hook passes, for example while
 * sneaking. The menu stays open only while the same bench stands at its position and the player
 * is within reach, and reports tier -1 once that no longer holds.
 */
package dev.braritec.rpg.industry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class CraftingBenchBlock extends CraftingTableBlock {
	private static final Component TITLE = Component.translatable("container.crafting");

	public CraftingBenchBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
		return new SimpleMenuProvider((id, inventory, player) -> new BenchMenu(id, inventory,
				ContainerLevelAccess.create(level, pos), this), TITLE);
	}

	/**
	 * The vanilla crafting menu with the bench's tier and a validity check against this bench
	 * instead of the vanilla table.
	 */
	public static final class BenchMenu extends CraftingMenu implements BenchRules.Access {
		private final ContainerLevelAccess access;
		private final CraftingBenchBlock bench;
		private final Player player;

		BenchMenu(int id, Inventory inventory, ContainerLevelAccess access, CraftingBenchBlock bench) {
			super(id, inventory, access);
			this.access = access;
			this.bench = bench;
			this.player = inventory.player;
		}

		@Override
		public boolean stillValid(Player player) {
			return stillValid(access, player, bench);
		}

		@Override
		public int forest$benchTier() {
			if (!stillValid(player)) return -1;
			return access.evaluate((level, pos) -> IndustryCatalog.tier(level.getBlockState(pos)), 0);
		}
	}
}
