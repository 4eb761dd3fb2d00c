/*
 * Defines four melee weapon kinds, each with its registry path, stats and two-hand flag.
 * NativeMeleeItem turns these stats into item properties, and of() maps a held stack back to its
 * kind.
 */
package dev.braritec.rpg.industry.weapons;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum MeleeFamily {
  /**
   * Arguments in order: registry path, damage, attack speed, reach, durability, two-handed.
   */
  DAGGER("iron_dagger", 5.5, 2.0, 2.1, 480, false),
  GREATSWORD("iron_greatsword", 9.0, 1.0, 3.0, 720, true),
  HALBERD("iron_halberd", 7.0, 1.1, 3.5, 700, true),
  FLAIL("iron_flail", 8.0, 1.0, 3.0, 800, true);

  public final String path;
  public final double damage;
  public final double speed;
  public final double reach;
  public final int durability;
  public final boolean twoHanded;

  MeleeFamily(
      String path,
      double damage,
      double speed,
      double reach,
      int durability,
      boolean twoHanded
  ) {
    this.path = path;
    this.damage = damage;
    this.speed = speed;
    this.reach = reach;
    this.durability = durability;
    this.twoHanded = twoHanded;
  }

  public Identifier id() {
    return Identifier.fromNamespaceAndPath("forest_rpg", path);
  }

  public Item item() {
    // Looks the item up by id() in the item registry, so it depends on the item having been
    // registered under that key.
    return BuiltInRegistries.ITEM.getValue(id());
  }

  public NativeMeleeItem create() {
    return new NativeMeleeItem(this);
  }

  public static MeleeFamily of(ItemStack stack) {
    // Any stack whose item is not a NativeMeleeItem yields null, which callers read as "not a
    // family weapon".
    return
        stack.getItem() instanceof NativeMeleeItem item ? item.family : null;
  }
}
