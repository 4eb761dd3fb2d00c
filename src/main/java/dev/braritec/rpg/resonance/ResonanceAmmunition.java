/*
 * Supplies substitute ammunition to creative players firing resonance weapons.
 */
package dev.braritec.rpg.resonance;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;

public final class ResonanceAmmunition {
  private static final Identifier ENCHANTED_STONE = Identifier.fromNamespaceAndPath(
      "braritec_rpg", "enchanted_stone");

  private ResonanceAmmunition() {
  }

  public static ItemStack creativeFallback(Player player, ItemStack weapon, ItemStack selected) {
    if (!player.getAbilities().instabuild || !(weapon.getItem() instanceof ResonanceWeapon)
        || !(weapon.getItem() instanceof ProjectileWeaponItem projectileWeapon)
        || !selected.is(Items.ARROW) || projectileWeapon.getAllSupportedProjectiles().test(selected)) {
      // The selected stack is kept unless the player has instabuild, the weapon is both a
      // ResonanceWeapon and a ProjectileWeaponItem, and the selection is a plain arrow that the
      // weapon cannot fire.
      return selected;
    }
    Item ammunition = BuiltInRegistries.ITEM.getValue(ENCHANTED_STONE);
    // Gives one enchanted stone, or EMPTY if the registry entry is not an EnchantedStoneItem.
    return ammunition instanceof EnchantedStoneItem ? new ItemStack(ammunition) : ItemStack.EMPTY;
  }
}
