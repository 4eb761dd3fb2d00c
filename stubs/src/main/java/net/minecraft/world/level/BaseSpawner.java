// Stand-in for Minecraft's net.minecraft.world.level.BaseSpawner: a mob spawner's next entity and timing.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BaseSpawner {
    protected SpawnData nextSpawnData = new SpawnData();
    protected int spawnDelay = 20;
    protected int minSpawnDelay = 200;
    protected int maxSpawnDelay = 800;
    protected int spawnCount = 4;
    protected int requiredPlayerRange = 16;
    private int maxNearbyEntities = 6;
    private int spawnRange = 4;

    public SpawnData getNextSpawnData() {
        return nextSpawnData;
    }

    public void setNextSpawnData(Level level, BlockPos pos, SpawnData data) {
        this.nextSpawnData = data;
    }

    /**
     * MaxNearbyEntities, SpawnRange and SpawnPotentials are neither read nor saved by this stub,
     * unlike Minecraft.
     */
    public void load(Level level, BlockPos pos, ValueInput input) {
        this.spawnDelay = input.getIntOr("Delay", 20);
        this.minSpawnDelay = input.getIntOr("MinSpawnDelay", 200);
        this.maxSpawnDelay = input.getIntOr("MaxSpawnDelay", 800);
        this.spawnCount = input.getIntOr("SpawnCount", 4);
        this.requiredPlayerRange = input.getIntOr("RequiredPlayerRange", 16);
        // The entity it makes next ("SpawnData", its "entity").
        input.child("SpawnData").flatMap(data -> data.read("entity", net.minecraft.nbt.CompoundTag.CODEC))
                .ifPresent(entity -> setNextSpawnData(level, pos, new SpawnData(entity)));
    }

    public void save(ValueOutput output) {
        output.putInt("Delay", spawnDelay);
        output.putInt("MinSpawnDelay", minSpawnDelay);
        output.putInt("MaxSpawnDelay", maxSpawnDelay);
        output.putInt("SpawnCount", spawnCount);
        output.putInt("RequiredPlayerRange", requiredPlayerRange);
        output.child("SpawnData").store("entity", net.minecraft.nbt.CompoundTag.CODEC, nextSpawnData.getEntityToSpawn());
    }

    private boolean isNearPlayer(Level level, BlockPos pos) {
        return level.hasNearbyAlivePlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, requiredPlayerRange);
    }

    public void serverTick(ServerLevel level, BlockPos pos) {
        if (!isNearPlayer(level, pos)) return;
        if (spawnDelay > 0) {
            spawnDelay--;
            return;
        }
        EntityType<?> type = EntityType.byId(Identifier.tryParse(nextSpawnData.getEntityToSpawn().getStringOr("id", "")));
        for (int i = 0; type != null && i < spawnCount; i++) {
            Entity entity = type.create(level, EntitySpawnReason.SPAWNER);
            if (entity == null) break;
            // Every mob is placed at the block's centre, and spawnRange and maxNearbyEntities are
            // never used. Minecraft picks a random spot within the range and stops at the
            // nearby-entity cap.
            entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            level.tryAddFreshEntityWithPassengers(entity);
        }
        // The next delay is always the minimum here, where Minecraft picks a random value between
        // the minimum and maximum delays.
        spawnDelay = minSpawnDelay;
    }
}
