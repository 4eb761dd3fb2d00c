// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion: a thrown potion carrying its item.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * The potion falls with ThrowableProjectile's gravity of 0.03 here, unlike Minecraft, where
 * potions fall at 0.05.
 */
public class AbstractThrownPotion extends ThrowableProjectile {
    private ItemStack item = ItemStack.EMPTY;

    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level) {
        super(type, level);
    }

    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level, double x, double y, double z, ItemStack stack) {
        this(type, level);
        setPos(x, y, z);
        this.item = stack.copy();
    }

    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level, LivingEntity owner, ItemStack stack) {
        this(type, level, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), stack);
        setOwner(owner);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack.copy();
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (level() instanceof ServerLevel server) {
            onHitAsPotion(server, getItem(), hit);
            discard();
        }
    }

    /**
     * This does nothing here. In Minecraft this method is abstract, and splash and lingering
     * potions spread their effects through it.
     */
    protected void onHitAsPotion(ServerLevel level, ItemStack stack, HitResult hit) {
    }
}
