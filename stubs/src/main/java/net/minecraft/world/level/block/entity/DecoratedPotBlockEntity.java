// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DecoratedPotBlockEntity: a decorated pot with its sherds and one stored item; clients are sent its sherds and item.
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
        // Only remembers the style in this stub; Minecraft sends a block event so clients play the
        // wobble.
        this.lastWobble = style;
    }

    public enum WobbleStyle { POSITIVE, NEGATIVE }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.decorations = input.read("sherds", PotDecorations.CODEC).orElse(PotDecorations.EMPTY);
        this.item = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!decorations.equals(PotDecorations.EMPTY)) output.store("sherds", PotDecorations.CODEC, decorations);
        if (!item.isEmpty()) output.store("item", ItemStack.CODEC, item);
    }

    /** Clients are sent what the pot saves (its sherds and the item kept in it). */
    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
