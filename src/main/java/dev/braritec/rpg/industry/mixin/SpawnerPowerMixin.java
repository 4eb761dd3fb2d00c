/*
 * Adds fuel-driven behaviour to spawners marked as crafted and exposes their state through
 * ManagedSpawner. The crafted flag and the energy count are loaded from and saved with the
 * spawner's data. Refuel adds 4 energy at a time when SpawnerProgression allows it. At the head of
 * each server tick a reason is chosen, and the tick is cancelled whenever the spawner must pause.
 * Each spawn attempt is wrapped to tag the entity, check the 64-mob cap again and charge energy
 * per successful birth. Spawners that are not crafted keep vanilla spawning except in
 * tutorial-managed levels.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.ManagedSpawner;
import dev.braritec.rpg.industry.SpawnerProgression;
import dev.braritec.rpg.tutorial.FarmText;
import dev.braritec.rpg.tutorial.TutorialWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BaseSpawner.class) abstract class SpawnerPowerMixin implements ManagedSpawner {
    @Shadow private SpawnData nextSpawnData;
    @Shadow private int spawnDelay;
    @Shadow private int maxNearbyEntities;
    @Shadow private int spawnRange;
    @Shadow private boolean isNearPlayer(Level level, BlockPos pos) { throw new AssertionError(); }

    /**
     * Only crafted spawners use energy, save extra data, or pass through the signal, fuel and
     * population gates.
     */
    @Unique private boolean forest$crafted;
    /**
     * Load resets this to 0 for spawners that are not crafted, so only crafted ones ever hold
     * energy.
     */
    @Unique private int forest$energy;
    /**
     * Holds the latest pause or wait reason. It is rewritten on every server tick and when a birth
     * is capped, and it is empty while a spawner that is not crafted runs normally.
     */
    @Unique private Component forest$reason = Component.empty();

    /**
     * Renders the current reason as plain text in the es_es locale.
     */
    @Override public String forest$pause() { return FarmText.plain("es_es", forest$reason); }

    @Override
    public Component forest$pauseMessage() { return forest$reason; }

    @Override
    public boolean forest$crafted() { return forest$crafted; }

    @Override
    public String forest$species() {
        String id = nextSpawnData == null ? "" : nextSpawnData.getEntityToSpawn().getStringOr("id", "");
        // The namespace is stripped only for minecraft and braritec_rpg ids. Any other
        // namespace, or a missing id, gives an empty species. For example, "minecraft:zombie"
        // gives "zombie", while "othermod:x" gives "".
        return id.startsWith("minecraft:") || id.startsWith("braritec_rpg:") ? id.substring(id.indexOf(':') + 1) : "";
    }

    @Override
    public int forest$energy() { return forest$energy; }

    @Override
    public boolean forest$refuel() {
        SpawnerProgression.Stage stage = SpawnerProgression.get(forest$species());
        // Refuelling fails for spawners that are not crafted, for species with no stage, for
        // stages that cost no energy, or when room rejects the current energy. The +4 itself is
        // not capped here.
        if (!forest$crafted || stage == null || stage.energyPerBirth() == 0 || !SpawnerProgression.room(forest$energy)) return false;
        forest$energy += 4;
        return true;
    }

    @Inject(method = "load", at = @At("TAIL")) private void forest$read(Level level, BlockPos pos, ValueInput input, CallbackInfo ci) {
        forest$crafted = input.getBooleanOr("ForestCraftedSpawner", false);
        // Stored energy passes through SpawnerProgression.stored on load, and spawners that are
        // not crafted always start at 0.
        forest$energy = forest$crafted ? SpawnerProgression.stored(input.getIntOr("ForestSpawnerEnergy", 0)) : 0;
    }

    @Inject(method = "save", at = @At("TAIL")) private void forest$write(ValueOutput output, CallbackInfo ci) {
        // Spawners that are not crafted write no extra keys, so their saved data stays as the
        // vanilla spawner writes it.
        if (!forest$crafted) return;
        output.putBoolean("ForestCraftedSpawner", true);
        output.putInt("ForestSpawnerEnergy", forest$energy);
    }

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private void forest$power(ServerLevel level, BlockPos pos, CallbackInfo ci) {
        // Order matters. The tutorial check pauses every spawner, crafted or not, before anything
        // else runs. A redstone signal then pauses crafted spawners only.
        if (TutorialWorld.managed(level)) { forest$reason = forest$why("academy"); ci.cancel(); return; }
        if (forest$crafted && level.hasNeighborSignal(pos)) { forest$reason = forest$why("signal"); ci.cancel(); return; }
        // Clearing the reason here leaves spawners that are not crafted with an empty reason and
        // an uncancelled vanilla tick.
        forest$reason = Component.empty();
        SpawnerProgression.Stage spec = SpawnerProgression.get(forest$species());
        if (!forest$crafted) return;
        // The gates run in order: no stage for the species, too little energy, no player in range,
        // then spawners disabled by the level. Only the first failing gate sets the reason and
        // cancels the tick.
        if (spec == null) { forest$reason = forest$why("incompatible"); ci.cancel(); }
        else if (forest$energy < spec.energyPerBirth()) { forest$reason = forest$why("fuel"); ci.cancel(); }
        else if (!isNearPlayer(level, pos)) { forest$reason = forest$why("player"); ci.cancel(); }
        else if (!level.isSpawnerBlockEnabled()) { forest$reason = forest$why("disabled"); ci.cancel(); }
        else {
            int population = forest$population(level, pos);
            // When 64 or more living mobs of any kind stand within 16 blocks, the spawner pauses.
            // The reason carries the count, the cap of 64 and the radius of 16.
            if (population >= 64) { forest$reason = forest$why("population", population, 64, 16); ci.cancel(); return; }
            String id = nextSpawnData == null ? "" : nextSpawnData.getEntityToSpawn().getStringOr("id", "");
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(id));
            AABB area = new AABB(pos).inflate(Math.max(0, spawnRange));
            // This counts living entities of the next spawn type inside the block's box grown by
            // spawnRange on every side, with a negative range treated as 0. For example, range 4
            // gives a 9x9x9 box.
            int nearby = level.getEntitiesOfClass(Entity.class, area, e -> e.getType() == type && e.isAlive()).size();
            if (nearby >= maxNearbyEntities) { forest$reason = forest$why("species", nearby, maxNearbyEntities); ci.cancel(); }
            else forest$reason = spawnDelay > 0 ? forest$why("wait", (spawnDelay + 19) / 20) : forest$why("space");
        }
    }

    @WrapOperation(method = "serverTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;tryAddFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean forest$birth(ServerLevel level, Entity entity, Operation<Boolean> original, ServerLevel tickLevel, BlockPos pos) {
        // Every entity a spawner tries to add gets this tag, crafted spawner or not, even if the
        // add later fails.
        entity.addTag("forest_profession_farmed");
        if (!forest$crafted) return original.call(level, entity);
        // The cap is checked again for each entity because one tick can try several spawns. A
        // refusal reports 64 rather than the counted number and returns false as a failed add.
        int population = forest$population(level, pos);
        if (population >= 64) {
            forest$reason = forest$why("population", 64, 64, 16);
            return false;
        }
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Here the species comes from the actual entity type rather than from the spawn data, with
        // the same namespace filter as forest$species.
        SpawnerProgression.Stage spec = id.getNamespace().equals("minecraft") || id.getNamespace().equals("braritec_rpg")
                ? SpawnerProgression.get(id.getPath()) : null;
        // Refused births consume no energy.
        if (spec == null || forest$energy < spec.energyPerBirth()) return false;
        boolean born = original.call(level, entity);
        // Energy is charged only after a successful add. Stages that cost no energy return early
        // without marking the block changed.
        if (!born || spec.energyPerBirth() <= 0) return born;
        forest$energy -= spec.energyPerBirth();
        BlockEntity block = level.getBlockEntity(pos);
        // setChanged marks the spawner's block entity as modified, so the lowered energy is saved.
        if (block != null) block.setChanged();
        return true;
    }

    /**
     * Every reason text uses a key under the "reason." prefix, formatted through FarmText with the
     * given arguments.
     */
    @Unique private Component forest$why(String key, Object... args) { return FarmText.text("reason." + key, args); }

    @Unique private int forest$population(ServerLevel level, BlockPos pos) {
        // This counts living mobs of every type in the block's box grown by 16 on each side, a
        // 33x33x33 region.
        return level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(16), Entity::isAlive).size();
    }

}
