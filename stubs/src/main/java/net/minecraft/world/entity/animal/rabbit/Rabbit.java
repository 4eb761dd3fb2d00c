// Stand-in for Minecraft's net.minecraft.world.entity.animal.rabbit.Rabbit: a rabbit with its variant, which breeds on carrots and dandelions.
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    /** Carrots, golden carrots and dandelions are what a rabbit eats and breeds on. */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.CARROT) || stack.is(Items.GOLDEN_CARROT) || stack.is(Items.DANDELION);
    }

    /** Two rabbits have a kit of one parent's variant. */
    @Override
    public Rabbit getBreedOffspring(ServerLevel level, AgeableMob other) {
        Rabbit child = EntityTypes.RABBIT.create(level, EntitySpawnReason.BREEDING);
        if (child != null && other instanceof Rabbit mate) child.setVariant(getRandom().nextBoolean() ? variant : mate.variant);
        return child;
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
