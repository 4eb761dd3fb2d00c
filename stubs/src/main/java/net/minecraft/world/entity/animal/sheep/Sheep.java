// Stand-in for Minecraft's net.minecraft.world.entity.animal.sheep.Sheep: a sheep that can be sheared and breeds on wheat.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private boolean sheared;
    private DyeColor color = DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    public boolean isSheared() {
        return sheared;
    }

    public void setSheared(boolean value) {
        this.sheared = value;
    }

    /** Wheat is what a sheep eats and breeds on. */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(net.minecraft.world.item.Items.WHEAT);
    }

    /** Two sheep have a lamb whose wool is one parent's colour. */
    @Override
    public Sheep getBreedOffspring(ServerLevel level, net.minecraft.world.entity.AgeableMob other) {
        Sheep child = net.minecraft.world.entity.EntityTypes.SHEEP.create(level, net.minecraft.world.entity.EntitySpawnReason.BREEDING);
        if (child != null && other instanceof Sheep mate) child.setColor(getRandom().nextBoolean() ? color : mate.color);
        return child;
    }

    /** Shears on an unsheared grown sheep shear it and wear by one. */
    @Override
    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(net.minecraft.world.item.Items.SHEARS) || isSheared() || isBaby()) return super.mobInteract(player, hand);
        if (level() instanceof ServerLevel server) {
            shear(server, SoundSource.PLAYERS, stack);
            stack.hurtAndBreak(1, player, hand);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Shorn, the sheep drops what its shearing loot table gives (its wool) and is sheared. */
    public void shear(ServerLevel level, SoundSource source, ItemStack tool) {
        dropFromShearingLootTable(level, net.minecraft.world.level.storage.loot.BuiltInLootTables.SHEAR_SHEEP, tool, (at, stack) -> spawnAtLocation(at, stack));
        setSheared(true);
    }

    /** The sheep's colour is its entity component, as loot conditions and the mod read it. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> component) {
        return component == net.minecraft.core.component.DataComponents.SHEEP_COLOR ? (T) color : super.get(component);
    }
}
