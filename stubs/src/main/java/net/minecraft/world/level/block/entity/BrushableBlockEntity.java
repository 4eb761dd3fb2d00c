// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrushableBlockEntity: suspicious sand or gravel holding one item.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

public class BrushableBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    private ResourceKey<LootTable> lootTable;
    private int brushCount;
    private long coolDownEndsAtTick;

    public BrushableBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.item = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        this.lootTable = input.read("LootTable", ResourceKey.codec(Registries.LOOT_TABLE)).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!item.isEmpty()) output.store("item", ItemStack.CODEC, item);
        if (lootTable != null) output.store("LootTable", ResourceKey.codec(Registries.LOOT_TABLE), lootTable);
    }

    public boolean brush(long time, ServerLevel level, LivingEntity user, Direction direction, ItemStack tool) {
        if (time < coolDownEndsAtTick) return false;
        coolDownEndsAtTick = time + 10;
        // Strokes never reset and the loot table is never rolled in this stub; in Minecraft idle
        // brushing lets the count decay and the first stroke fills the item from the loot table.
        brushCount++;
        setChanged();
        if (brushCount < 10) return false;
        brushingCompleted(level, user, tool);
        return true;
    }

    private void brushingCompleted(ServerLevel level, LivingEntity user, ItemStack tool) {
        if (!item.isEmpty()) Block.popResource(level, worldPosition.above(), item);
        item = ItemStack.EMPTY;
        level.setBlock(worldPosition, (getBlockState().is(Blocks.SUSPICIOUS_GRAVEL) ? Blocks.GRAVEL : Blocks.SAND).defaultBlockState(), Block.UPDATE_ALL);
    }
}
