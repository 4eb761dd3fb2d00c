// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper: a creeper with its swell and charge.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swell;
    private int oldSwell;
    private int swellDir = -1;
    private boolean powered;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public float getSwelling(float partialTick) {
        return (oldSwell + (swell - oldSwell) * partialTick) / 28.0F;
    }

    public int getSwellDir() {
        return swellDir;
    }

    public boolean isPowered() {
        return powered;
    }

    public boolean isIgnited() {
        return ignited;
    }

    public void ignite() {
        this.ignited = true;
    }
}
