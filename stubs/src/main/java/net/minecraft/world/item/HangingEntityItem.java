// Stand-in for Minecraft's net.minecraft.world.item.HangingEntityItem: an item that hangs its entity (an item frame) on the face of the block it is used on.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class HangingEntityItem extends Item {
    private final EntityType<? extends BlockAttachedEntity> type;

    public HangingEntityItem(EntityType<? extends BlockAttachedEntity> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Direction face = context.getClickedFace();
        BlockPos pos = context.getClickedPos().relative(face);
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        if (player != null && !player.mayUseItemAt(pos, face, stack)) return InteractionResult.FAIL;
        // Only item frames hang in this stub; the game's item also places paintings and glow item
        // frames, and checks the entity can survive there.
        if (type != EntityTypes.ITEM_FRAME) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockAttachedEntity entity = new ItemFrame(level, pos, face);
        if (!level.isClientSide()) {
            entity.playPlacementSound();
            level.addFreshEntity(entity);
        }
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
