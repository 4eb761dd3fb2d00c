/*
 * Opens and closes owned colony doors for workers. approach opens one reachable closed door beside
 * a worker and stores the time under a "door_open/" key plus the packed position in the town's
 * numbers map. closeIdle later scans those keys and shuts doors whose record is older than 100
 * ticks and that have no living entity nearby. Both act only on positions the town records as
 * owned and that ColonyRuntime permits.
 */
package dev.braritec.rpg.settlement.colony;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Lets colony workers open owned doors they can reach, and closes doors left open while idle. */
public final class ColonyDoors {
    private ColonyDoors() {}

    public static void approach(Villager worker, ServerLevel level, ColonyTown town) {
        // Scans the 3 by 2 by 3 box around the worker's feet and opens at most one door per call.
        for (BlockPos p : BlockPos.betweenClosed(worker.blockPosition().offset(-1, 0, -1),
                worker.blockPosition().offset(1, 1, 1))) {
            if (!level.hasChunkAt(p) || !town.strings.containsKey("owned/" + p.asLong())
                    || !ColonyRuntime.permitted(level, town, p, false)) continue;
            BlockState state = level.getBlockState(p);
            // Doors already open or held by redstone power are left alone, so a powered door is
            // never recorded.
            if (!(state.getBlock() instanceof DoorBlock door) || state.getValue(DoorBlock.OPEN)
                    || state.getValue(DoorBlock.POWERED)) continue;
            BlockHitResult clip = level.clip(new ClipContext(worker.getEyePosition(), Vec3.atCenterOf(p),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, worker));
            // The door counts as reachable if the ray from the eyes hits nothing or first hits the
            // door itself, so doors behind a wall are skipped.
            if (clip.getType() == HitResult.Type.MISS || clip.getBlockPos().equals(p)) {
                door.setOpen(worker, level, state, p, true);
                town.numbers.put("door_open/" + p.asLong(), ColonyRuntime.now(level));
                ColonyState.get(level.getServer()).setDirty();
                break;
            }
        }
    }

    public static void closeIdle(ServerLevel level, ColonyTown town) {
        int checked = 0;
        // Iterates a copy so entries can be removed mid-loop. The counter rises only for door
        // records older than 100 ticks, so at most four such records are acted on per call.
        for (Map.Entry<String, Long> entry : List.copyOf(town.numbers.entrySet())) {
            if (!entry.getKey().startsWith("door_open/")
                    || ColonyRuntime.now(level) - entry.getValue() <= 100L || checked++ >= 4) continue;
            // Offset 10 is the length of the door_open/ prefix.
            BlockPos p = BlockPos.of(Long.parseLong(entry.getKey().substring(10)));
            if (!level.hasChunkAt(p)) continue;
            BlockState state = level.getBlockState(p);
            // Records for positions no longer owned, no longer permitted, or no longer holding a
            // door are dropped without touching the block.
            if (!town.strings.containsKey("owned/" + p.asLong())
                    || !ColonyRuntime.permitted(level, town, p, false)
                    || !(state.getBlock() instanceof DoorBlock door)) {
                town.numbers.remove(entry.getKey());
                continue;
            }
            // A powered door, or any living entity within two blocks, keeps the door open; the
            // record then stays with a fresh time for a later call.
            if (!state.getValue(DoorBlock.POWERED)
                    && level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(p).inflate(2.0),
                            Entity::isAlive).isEmpty()) {
                door.setOpen(null, level, state, p, false);
                town.numbers.remove(entry.getKey());
                ColonyState.get(level.getServer()).setDirty();
            } else {
                town.numbers.put(entry.getKey(), ColonyRuntime.now(level));
                ColonyState.get(level.getServer()).setDirty();
            }
        }
    }
}
