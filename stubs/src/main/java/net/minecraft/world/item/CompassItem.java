// Stand-in for Minecraft's net.minecraft.world.item.CompassItem: the compass, which binds to a lodestone it is used on.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

public class CompassItem extends Item {
    public CompassItem(Item.Properties properties) {
        super(properties);
    }

    /** Used on a lodestone, the compass (or, from a stack, one taken from it) points at it. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!context.getLevel().getBlockState(context.getClickedPos()).is(Blocks.LODESTONE)) return super.useOn(context);
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        LodestoneTracker tracker = new LodestoneTracker(Optional.of(GlobalPos.of(context.getLevel().dimension(), context.getClickedPos())), true);
        if (stack.getCount() == 1 || player != null && player.hasInfiniteMaterials()) {
            stack.set(DataComponents.LODESTONE_TRACKER, tracker);
        } else {
            ItemStack bound = stack.copyWithCount(1);
            stack.consume(1, player);
            bound.set(DataComponents.LODESTONE_TRACKER, tracker);
            if (player != null && !player.getInventory().add(bound)) player.drop(bound, false);
        }
        return InteractionResult.SUCCESS;
    }
}
