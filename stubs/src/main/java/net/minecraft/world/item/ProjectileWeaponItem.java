// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: a weapon that shoots projectiles, with the ammunition it accepts.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> getSupportedHeldProjectiles() {
        return getAllSupportedProjectiles();
    }

    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return stack -> stack.is(Items.ARROW);
    }

    public int getDefaultProjectileRange() {
        return 15;
    }

    /** The ammunition one shot takes: one, or as many as the weapon's enchantments make it (processProjectileCount), the extra ones free. */
    protected static List<ItemStack> draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        if (ammo.isEmpty()) return List.of();
        int count = shooter.level() instanceof ServerLevel server ? EnchantmentHelper.processProjectileCount(server, weapon, shooter, 1) : 1;
        boolean infinite = shooter instanceof Player player && player.hasInfiniteMaterials();
        List<ItemStack> drawn = new java.util.ArrayList<>();
        ItemStack copy = ammo.copy();
        for (int i = 0; i < count; i++) {
            ItemStack one = useAmmo(weapon, i == 0 ? ammo : copy, shooter, i > 0 || infinite);
            if (!one.isEmpty()) drawn.add(one);
        }
        return drawn;
    }

    /**
     * Shoots the drawn ammunition where the shooter looks, spread as the weapon's enchantments make it
     * (processProjectileSpread): each projectile is made from its ammunition (createProjectile), joins the level with the
     * ammunition's enchantments, and wears the weapon by one.
     */
    protected void shoot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon, List<ItemStack> projectiles, float velocity,
            float inaccuracy, boolean critical, LivingEntity target) {
        float spread = EnchantmentHelper.processProjectileSpread(level, weapon, shooter, 0.0F);
        for (int i = 0; i < projectiles.size(); i++) {
            ItemStack ammo = projectiles.get(i);
            if (ammo.isEmpty()) continue;
            float yaw = projectiles.size() == 1 ? 0.0F : -spread / 2.0F + spread * i / (projectiles.size() - 1);
            net.minecraft.world.phys.Vec3 look = net.minecraft.world.phys.Vec3.directionFromRotation(shooter.getXRot(), shooter.getYRot() + yaw);
            Projectile.spawnProjectileUsingShoot(createProjectile(level, shooter, weapon, ammo, critical), level, ammo, look.x, look.y, look.z, velocity, inaccuracy);
            weapon.hurtAndBreak(1, shooter, hand);
            if (weapon.isEmpty()) break;
        }
    }

    protected static ItemStack useAmmo(ItemStack weapon, ItemStack ammo, LivingEntity shooter, boolean infinite) {
        return infinite ? ammo.copyWithCount(1) : ammo.split(1);
    }

    /** The projectile a shot makes from the ammunition: the ammo item's own arrow, or a plain arrow. */
    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean critical) {
        AbstractArrow arrow = ammo.getItem() instanceof ArrowItem item ? item.createArrow(level, ammo, shooter, weapon) : null;
        return arrow != null ? arrow : new Arrow(level, shooter, ammo.copyWithCount(1), weapon);
    }
}
