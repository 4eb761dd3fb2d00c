// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: an allay with its brain, item slot and dancing flag.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Allay extends PathfinderMob {
    private SimpleContainer inventory = new SimpleContainer(1);
    private boolean dancing;

    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Allay> getBrain() {
        return (Brain<Allay>) (Brain<?>) super.getBrain();
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public boolean isDancing() {
        return dancing;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
    }

    protected void pickUpItem(ServerLevel level, ItemEntity entity) {
        ItemStack rest = inventory.addItem(entity.getItem());
        if (rest.isEmpty()) entity.discard();
        else entity.setItem(rest);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }
}
