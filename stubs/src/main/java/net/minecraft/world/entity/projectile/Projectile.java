// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: a projectile with its owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Projectile extends Entity implements TraceableEntity {
    protected EntityReference<Entity> owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner == null ? null : EntityReference.of(owner);
    }

    public void setOwner(EntityReference<Entity> owner) {
        this.owner = owner;
    }

    public Entity getOwner() {
        return owner == null ? null : owner.getEntity();
    }

    /**
     * The inaccuracy argument is ignored and the rotation is left as it was, unlike Minecraft,
     * which adds random spread and turns the projectile to face its flight.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length == 0.0) return;
        setDeltaMovement(x / length * velocity, y / length * velocity, z / length * velocity);
    }

    public static <T extends Projectile> T spawnProjectileUsingShoot(ProjectileFactory<T> factory, ServerLevel level, ItemStack stack, LivingEntity shooter, double x, double y, double z, float velocity, float inaccuracy) {
        return spawnProjectileUsingShoot(factory.create(level, shooter, stack), level, stack, x, y, z, velocity, inaccuracy);
    }

    /** A projectile that joined the level takes the enchantments of the stack it was shot with. */
    public void applyOnProjectileSpawned(ServerLevel level, ItemStack stack) {
        net.minecraft.world.item.enchantment.EnchantmentHelper.onProjectileSpawned(level, stack, this, item -> { });
    }

    protected void onDeflection(boolean byPlayer) {
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) onHitEntity(entityHit);
        else if (hit instanceof BlockHitResult blockHit) onHitBlock(blockHit);
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    /** The block struck hears of it (a target block, TNT). */
    protected void onHitBlock(BlockHitResult hit) {
        net.minecraft.world.level.block.state.BlockState state = level().getBlockState(hit.getBlockPos());
        state.onProjectileHit(level(), state, hit, this);
    }

    /** A projectile hits what projectiles may hit, other than its owner and what rides with it. */
    protected boolean canHitEntity(Entity target) {
        // Unlike Minecraft, the owner can never be hit. Minecraft lets a projectile hit its owner
        // once the projectile has left the owner's box.
        if (!target.canBeHitByProjectile() || target.isSpectator()) return false;
        Entity owner = getOwner();
        return owner == null || target != owner && !owner.isPassengerOfSameVehicle(target);
    }

    /** What the projectile flies into on this tick's way, through onHit. */
    protected HitResult hitOnTheWay() {
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS && !isRemoved()) onHit(hit);
        return hit;
    }

    /**
     * Neither the owner nor any other projectile state is saved here, unlike Minecraft, which
     * stores the owner with the entity.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    @FunctionalInterface
    public interface ProjectileFactory<T extends Projectile> {
        T create(ServerLevel level, LivingEntity shooter, ItemStack stack);
    }

    public static <T extends Projectile> T spawnProjectileUsingShoot(T projectile, ServerLevel level, ItemStack stack, double x, double y, double z, float velocity, float inaccuracy) {
        projectile.shoot(x, y, z, velocity, inaccuracy);
        level.addFreshEntity(projectile);
        projectile.applyOnProjectileSpawned(level, stack);
        return projectile;
    }
}
