// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: read and write access to a level's blocks and entities.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelAccessor extends LevelReader, EntityGetter, ScheduledTickAccess {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft);

    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        return destroyBlock(pos, drop, breaker, 512);
    }

    default boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    boolean addFreshEntity(Entity entity);

    MinecraftServer getServer();

    RandomSource getRandom();

    default Difficulty getDifficulty() {
        return getCurrentDifficultyAt(BlockPos.ZERO).getDifficulty();
    }

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    /**
     * Plays nothing in this stub, and the levelEvent and gameEvent defaults below likewise do
     * nothing, where Minecraft's levels send sounds and level events to players and pass game
     * events to listeners.
     */
    default void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    default void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    default void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    default void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(except, pos, sound, source, 1.0F, 1.0F);
    }

    default void levelEvent(Entity source, int type, BlockPos pos, int data) {
    }

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }

    default void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, pos, GameEvent.Context.of(source));
    }

    default void gameEvent(Entity source, Holder<GameEvent> event, net.minecraft.world.phys.Vec3 pos) {
        gameEvent(event, net.minecraft.core.BlockPos.containing(pos), GameEvent.Context.of(source));
    }

    default void blockUpdated(BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    @Override
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return EntityGetter.super.getEntityCollisions(entity, box);
    }
}
