// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: an allay with its brain, item slot and dancing flag.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.level.Level;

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
}
