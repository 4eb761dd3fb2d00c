// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow: an arrow with its pickup rule, damage, item and weapon.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;
    private byte pierceLevel;
    private boolean inGround;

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

    protected boolean isInGround() {
        return inGround;
    }

    /** In flight the arrow hits what it flies into (onHit), moves, slows (0.99) and falls (0.05); stuck in a block it stays. */
    @Override
    public void tick() {
        super.tick();
        Vec3 movement = getDeltaMovement();
        // A stuck arrow stays forever here, unlike Minecraft, where it despawns after a while in
        // the ground.
        if (inGround || isRemoved()) return;
        if (!isNoPhysics() && level() instanceof ServerLevel) {
            hitOnTheWay();
            if (isRemoved() || inGround) return;
        }
        setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
        // The slowing is 0.99 even in water here, unlike Minecraft, where arrows slow much harder
        // in water.
        setDeltaMovement(movement.scale(0.99).subtract(0.0, isNoGravity() ? 0.0 : 0.05, 0.0));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity target = hit.getEntity();
        if (isOnFire()) target.igniteForSeconds(5.0F);
        // Damage is the flat base damage here, unlike Minecraft, which scales it by the arrow's
        // speed and adds extra on a critical hit.
        if (level() instanceof ServerLevel server && target.hurtServer(server, damageSources().arrow(this, getOwner()), (float) baseDamage) && target instanceof LivingEntity living) doPostHurtEffects(living);
        if (pierceLevel <= 0) discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        inGround = true;
        setPos(hit.getLocation());
        setDeltaMovement(Vec3.ZERO);
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
