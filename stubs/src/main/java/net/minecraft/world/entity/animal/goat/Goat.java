// Stand-in for Minecraft's net.minecraft.world.entity.animal.goat.Goat: a goat with its horns, which breeds on wheat.
package net.minecraft.world.entity.animal.goat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Goat extends Animal {
    private boolean leftHorn = true;
    private boolean rightHorn = true;
    private boolean screaming;

    public Goat(EntityType<? extends Goat> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Goat> getBrain() {
        return (Brain<Goat>) (Brain<?>) super.getBrain();
    }

    /** Wheat is what a goat eats and breeds on. */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT);
    }

    /** Two goats have a kid. */
    @Override
    public Goat getBreedOffspring(ServerLevel level, AgeableMob other) {
        return EntityTypes.GOAT.create(level, EntitySpawnReason.BREEDING);
    }

    public boolean hasLeftHorn() {
        return leftHorn;
    }

    public boolean hasRightHorn() {
        return rightHorn;
    }

    public boolean isScreamingGoat() {
        return screaming;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        getBrain().tick(level, this);
        GoatAi.updateActivity(this);
        super.customServerAiStep(level);
    }

    public boolean dropHorn() {
        if (!leftHorn && !rightHorn) return false;
        // Takes the left horn first; Minecraft picks one at random when both remain, and its
        // dropped horn carries an instrument.
        if (leftHorn) leftHorn = false;
        else rightHorn = false;
        if (level() instanceof ServerLevel server) spawnAtLocation(server, Items.GOAT_HORN);
        return true;
    }
}
