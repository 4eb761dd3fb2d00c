// Stand-in for Minecraft's net.minecraft.world.level.block.EnchantingTableBlock: the enchanting table.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnchantingTableBlock extends BaseEntityBlock {
    public static final List<BlockPos> BOOKSHELF_OFFSETS = bookshelfOffsets();

    public EnchantingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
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
        return level.getBlockState(table.offset(offset)).is(Blocks.BOOKSHELF)
                && level.getBlockState(table.offset(offset.getX() / 2, offset.getY(), offset.getZ() / 2)).canBeReplaced();
    }
}
