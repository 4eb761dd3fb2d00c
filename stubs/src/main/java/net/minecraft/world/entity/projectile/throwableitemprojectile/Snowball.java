// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball: a thrown snowball.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Snowball extends ThrowableProjectile {
    private ItemStack item = ItemStack.EMPTY;

    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    public Snowball(Level level, LivingEntity owner, ItemStack stack) {
        this(EntityTypes.SNOWBALL, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        this.item = stack.copy();
    }

    public void setItem(ItemStack stack) {
        this.item = stack.copy();
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
    }

    @Override
    protected void onHit(HitResult hit) {
        // Unlike Minecraft, which removes a snowball on the server once it hits, this stub only
        // passes the hit to its parent.
        super.onHit(hit);
    }
}
