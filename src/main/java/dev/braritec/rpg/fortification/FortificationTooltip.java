/*
 * Adds fortification lines to a block item's tooltip. It judges the block's default state with
 * FortificationRules, so placed-state details such as slab type are ignored.
 */
package dev.braritec.rpg.fortification;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class FortificationTooltip {
  public static void add(ItemStack item, List<Component> lines) {
    if (!(item.getItem() instanceof BlockItem blockItem)) return;
    var state = blockItem.getBlock().defaultBlockState();
    if (!FortificationRules.applies(state)) return;
    lines.add(
        Component.translatable(
                "fortification.braritec_rpg.resistance",
                FortificationRules.halfUnits(state) / 2,
                FortificationRules.hardness(state))
            .withStyle(ChatFormatting.GRAY));
    if (state.getBlock() instanceof ArcaneGateBlock) {
      lines.add(
          Component.translatable("fortification.braritec_rpg.gate_placement")
              .withStyle(ChatFormatting.DARK_AQUA));
    }
  }

  private FortificationTooltip() {}
}
