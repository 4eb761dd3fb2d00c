// Stand-in for Minecraft's net.minecraft.world.item.AxeItem: the axe; scrapes a weathered copper block back one stage or takes its wax off, wearing the axe.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;

public class AxeItem extends Item {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        Optional<BlockState> changed = evaluateNewBlockState(level, pos, player, level.getBlockState(pos));
        if (changed.isEmpty()) return InteractionResult.PASS;
        level.setBlock(pos, changed.get(), Block.UPDATE_ALL_IMMEDIATE);
        if (player != null) context.getItemInHand().hurtAndBreak(1, player, context.getHand().asEquipmentSlot());
        return InteractionResult.SUCCESS;
    }

    /** The block after one scrape: the previous weathering stage, else the unwaxed block; empty when the axe changes nothing. */
    private Optional<BlockState> evaluateNewBlockState(Level level, BlockPos pos, Player player, BlockState state) {
        Optional<BlockState> scraped = WeatheringCopper.getPrevious(state);
        if (scraped.isPresent()) return scraped;
        return Optional.ofNullable(HoneycombItem.WAX_OFF_BY_BLOCK.get().get(state.getBlock())).map(block -> block.withPropertiesOf(state));
    }
}
