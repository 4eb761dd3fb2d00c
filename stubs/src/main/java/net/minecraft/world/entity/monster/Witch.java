// Stand-in for Minecraft's net.minecraft.world.entity.monster.Witch: a witch that drinks potions.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Witch extends Raider {
    private boolean drinking;

    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    public boolean isDrinkingPotion() {
        return drinking;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    /**
     * Throws nothing here, unlike Minecraft, where the witch throws a harmful potion.
     */
    public void performRangedAttack(LivingEntity target, float power) {
    }

    @Override
    public void aiStep() {
        super.aiStep();
    }
}
