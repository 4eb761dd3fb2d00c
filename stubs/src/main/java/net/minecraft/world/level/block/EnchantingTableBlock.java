// Stand-in for Minecraft's net.minecraft.world.level.block.EnchantingTableBlock: the enchanting table; using it opens its menu.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class EnchantingTableBlock extends BaseEntityBlock {
    public static final List<BlockPos> BOOKSHELF_OFFSETS = bookshelfOffsets();

    public EnchantingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) serverPlayer.openMenu(state.getMenuProvider(level, pos));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // Always the fixed title; Minecraft shows the table's custom name when it has one.
        return new SimpleMenuProvider((id, inventory, player) -> new EnchantmentMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
                Component.translatable("container.enchant"));
    }

    private static List<BlockPos> bookshelfOffsets() {
        List<BlockPos> offsets = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (Math.abs(x) == 2 || Math.abs(z) == 2) {
                    for (int y = 0; y <= 1; y++) offsets.add(new BlockPos(x, y, z));
                }
            }
        }
        return List.copyOf(offsets);
    }

    public static boolean isValidBookShelf(Level level, BlockPos table, BlockPos offset) {
        // Only the bookshelf block counts, with any replaceable block between; Minecraft checks
        // the enchantment power provider and transmitter tags.
        return level.getBlockState(table.offset(offset)).is(Blocks.BOOKSHELF)
                && level.getBlockState(table.offset(offset.getX() / 2, offset.getY(), offset.getZ() / 2)).canBeReplaced();
    }
}
