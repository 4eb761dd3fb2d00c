// Stand-in for Minecraft's net.minecraft.world.entity.animal.rabbit.Rabbit: a rabbit with its variant.
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    private void setVariant(Variant variant) {
        this.variant = variant;
    }

    public enum Variant {
        BROWN, WHITE, BLACK, WHITE_SPLOTCHED, GOLD, SALT, EVIL
    }
}
