// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DecoratedPotBlockEntity: a decorated pot with its sherds and one stored item.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DecoratedPotBlockEntity extends BlockEntity {
    private PotDecorations decorations = PotDecorations.EMPTY;
    private ItemStack item = ItemStack.EMPTY;
    private WobbleStyle lastWobble;

    public DecoratedPotBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public PotDecorations getDecorations() {
        return decorations;
    }

    public void setDecorations(PotDecorations decorations) {
        this.decorations = decorations;
        setChanged();
    }

    public ItemStack getTheItem() {
        return item;
    }

    public void setTheItem(ItemStack item) {
        this.item = item;
        setChanged();
    }

    public Direction getDirection() {
        return getBlockState().getValueOrElse(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
    }

    public void wobble(WobbleStyle style) {
        this.lastWobble = style;
    }

    public enum WobbleStyle { POSITIVE, NEGATIVE }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.item = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!item.isEmpty()) output.store("item", ItemStack.CODEC, item);
    }
}
