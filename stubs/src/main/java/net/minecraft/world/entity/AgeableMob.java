// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: a mob with an age: negative while a baby; whether it is a baby is synced to the clients that see it.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class AgeableMob extends PathfinderMob {
    /** Whether the mob is a baby: the server keeps it with the age, a client's copy reads it. */
    private static final EntityDataAccessor<Boolean> DATA_BABY_ID = SynchedEntityData.defineId(AgeableMob.class, EntityDataSerializers.BOOLEAN);
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BABY_ID, false);
    }

    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setAge(input.getIntOr("Age", 0));
    }

    /** On the server a baby grows a tick older each tick, and a grown mob's wait to breed again runs down. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (level() instanceof ServerLevel && isAlive()) {
            if (age < 0) setAge(age + 1);
            else if (age > 0) setAge(age - 1);
        }
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
        entityData.set(DATA_BABY_ID, age < 0);
    }

    public void ageUp(int seconds) {
        if (age < 0) setAge(Math.min(0, age + seconds * 20));
    }

    /** On the server the age tells; a client's copy, which has no age, reads the synced flag. */
    @Override
    public boolean isBaby() {
        return level().isClientSide() ? entityData.get(DATA_BABY_ID) : age < 0;
    }

    @Override
    public void setBaby(boolean baby) {
        setAge(baby ? -24000 : 0);
    }
}
