// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: a container that may still have a loot table to unpack.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public void setLootTableSeed(long seed) {
        this.lootTableSeed = seed;
    }

    public long getLootTableSeed() {
        return lootTableSeed;
    }

    /** The loot table, once, fills the container: rolled at the container for the player opening it (if one does), with the table's seed. */
    public void unpackLootTable(Player player) {
        if (lootTable == null || !(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        LootTable table = server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.LOOT_TABLE).getOptional(lootTable).orElse(LootTable.EMPTY);
        lootTable = null;
        // Unlike Minecraft, this roll adds no luck from the opening player and fires no loot
        // advancement trigger for them.
        table.fill(this, new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(worldPosition))
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, player)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST), lootTableSeed);
        setChanged();
    }

    /** A container opened by a player unpacks its loot first. */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, Player player) {
        if (canOpen(player)) unpackLootTable(player);
        return super.createMenu(containerId, inventory, player);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.lootTable = input.read("LootTable", ResourceKey.codec(Registries.LOOT_TABLE)).orElse(null);
        this.lootTableSeed = input.getLongOr("LootTableSeed", 0L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.storeNullable("LootTable", ResourceKey.codec(Registries.LOOT_TABLE), lootTable);
        if (lootTableSeed != 0L) output.putLong("LootTableSeed", lootTableSeed);
    }
}
