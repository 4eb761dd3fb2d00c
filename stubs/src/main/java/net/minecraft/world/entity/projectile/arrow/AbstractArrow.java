// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow: an arrow with its pickup rule, damage, item and weapon.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;
    private byte pierceLevel;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack stack, ItemStack weapon) {
        this(type, level);
        setPos(x, y, z);
        this.pickupItemStack = stack.copy();
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack stack, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, stack, weapon);
        setOwner(owner);
    }

    public void setBaseDamage(double damage) {
        this.baseDamage = damage;
    }

    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    public byte getPierceLevel() {
        return pierceLevel;
    }

    public boolean isNoPhysics() {
        return noPhysics;
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
