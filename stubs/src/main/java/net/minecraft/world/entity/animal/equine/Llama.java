// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.Llama: a llama with its strength and caravan.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Llama extends AbstractChestedHorse {
    private int strength = 1;
    private Llama caravanHead;
    private Llama caravanTail;

    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }

    public int getStrength() {
        return strength;
    }

    public boolean inCaravan() {
        return caravanHead != null;
    }

    public boolean hasCaravanTail() {
        return caravanTail != null;
    }

    /**
     * Does nothing here; Minecraft's llama spits at the target.
     */
    public void performRangedAttack(LivingEntity target, float power) {
    }
}
