// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: a weapon that shoots projectiles, with the ammunition it accepts.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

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
}
