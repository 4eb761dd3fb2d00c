// Stand-in for Minecraft's net.minecraft.world.entity.animal.bee.Bee: a bee with its flower, nectar and anger.
package net.minecraft.world.entity.animal.bee;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Bee extends Animal {
    private BlockPos savedFlowerPos;
    private boolean nectar;
    private int remainingPersistentAngerTime;
    private int ticksWithoutNectarSinceExitingHive;

    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    public static boolean attractsBees(BlockState state) {
        return state.is(BlockTags.FLOWERS);
    }

    public BlockPos getSavedFlowerPos() {
        return savedFlowerPos;
    }

    public void setSavedFlowerPos(BlockPos value) {
        this.savedFlowerPos = value;
    }

    public boolean hasNectar() {
        return nectar;
    }

    /**
     * Nothing sets the anger time here, so this is always false.
     */
    public boolean isAngry() {
        return remainingPersistentAngerTime > 0;
    }

    public void resetTicksWithoutNectarSinceExitingHive() {
        this.ticksWithoutNectarSinceExitingHive = 0;
    }

    private void setHasNectar(boolean nectar) {
        this.nectar = nectar;
    }

    /**
     * Saves no bee state here; the game saves its flower, nectar and anger.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }
}
