// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.AllayAi: allay brain rules.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class AllayAi {
    private AllayAi() {
    }

    /** The allay likes the note block it heard and keeps to it for the next 600 ticks. */
    public static void hearNoteblock(LivingEntity entity, BlockPos pos) {
        // Overwrites the liked block each call; the game keeps a liked block, refreshing the
        // cooldown only when it plays.
        entity.getBrain().setMemory(MemoryModuleType.LIKED_NOTEBLOCK_POSITION, GlobalPos.of(entity.level().dimension(), pos));
        entity.getBrain().setMemory(MemoryModuleType.LIKED_NOTEBLOCK_COOLDOWN_TICKS, 600);
    }

    private static void throwItem(ServerLevel level, Allay allay, Vec3 target) {
        ItemStack stack = allay.getInventory().removeItemNoUpdate(0);
        if (stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level, allay.getX(), allay.getEyeY(), allay.getZ(), stack);
        item.setDeltaMovement(target.subtract(allay.position()).normalize().scale(0.3));
        level.addFreshEntity(item);
    }
}
