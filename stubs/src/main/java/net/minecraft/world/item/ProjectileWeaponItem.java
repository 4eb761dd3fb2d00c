// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: a weapon that shoots projectiles, with the ammunition it accepts.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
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

    protected static List<ItemStack> draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        if (ammo.isEmpty()) return List.of();
        ItemStack drawn = useAmmo(weapon, ammo, shooter, shooter instanceof Player player && player.hasInfiniteMaterials());
        return drawn.isEmpty() ? List.of() : List.of(drawn);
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
