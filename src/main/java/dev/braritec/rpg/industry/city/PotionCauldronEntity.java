/*
 * Keeps up to three doses of one drink in a cauldron, storing a single-count sample stack and a
 * dose counter. Callers use accepts before add, because add throws on a mismatch, and remove hands
 * out copies of the sample. Every change goes through changed, which marks the entity for saving,
 * sets the block's FILL property or reverts to a plain cauldron at zero doses, and pushes an
 * update to clients. Saved data is checked again on load.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class PotionCauldronEntity extends BlockEntity {
    private ItemStack sample = ItemStack.EMPTY;
    private int doses;

    public PotionCauldronEntity(BlockPos pos, BlockState state) { super(type(), pos, state); }
    @SuppressWarnings("unchecked")
    public static BlockEntityType<PotionCauldronEntity> type() {
        // The type is looked up in the registry by its catalog id, and the unchecked cast assumes
        // that id was registered with this class.
        return (BlockEntityType<PotionCauldronEntity>) BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(IndustryCatalog.id("potion_cauldron"));
    }
    public int doses() { return doses; }
    /**
     * A copy, so callers cannot change the stored sample.
     */
    public ItemStack sample() { return sample.copy(); }
    public boolean accepts(ItemStack liquid) {
        // With two doses of the same drink this passes; at three doses, or with a different drink,
        // it fails; at zero doses any drink passes whatever the old sample was.
        return DrinkFlaskItem.drink(liquid) && doses < 3
            && (doses == 0 || ItemStack.isSameItemSameComponents(sample, liquid));
    }
    public void add(ItemStack liquid) {
        if (!accepts(liquid)) throw new IllegalArgumentException("Different drink or full cauldron");
        // Only one item of the given stack is kept; the caller's stack is not reduced here.
        sample = liquid.copyWithCount(1);
        doses++;
        changed();
    }
    public ItemStack remove() {
        // After the last dose is taken the sample stays stored, but accepts ignores it once doses
        // is zero.
        if (doses == 0) return ItemStack.EMPTY;
        ItemStack dose = sample.copy();
        doses--;
        changed();
        return dose;
    }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    /**
     * Sends the full saved data, drink and doses, so the client copy matches the server.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }
    private void changed() {
        setChanged();
        if (level != null) {
            // An empty cauldron reverts to the vanilla block
            if (doses == 0) level.setBlock(worldPosition, Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
            else level.setBlock(worldPosition, getBlockState().setValue(PotionCauldronBlock.FILL, doses), Block.UPDATE_ALL);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }
    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.store("drink", ItemStack.OPTIONAL_CODEC, sample);
        out.putInt("doses", doses);
    }
    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        sample = in.read("drink", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        // Out-of-range saved values are clamped, so a stored 5 loads as 3 and -2 loads as 0.
        doses = Math.clamp(in.getIntOr("doses", 0), 0, 3);
        // A sample that DrinkFlaskItem.drink rejects leaves the cauldron empty.
        if (!DrinkFlaskItem.drink(sample)) doses = 0;
    }
}
