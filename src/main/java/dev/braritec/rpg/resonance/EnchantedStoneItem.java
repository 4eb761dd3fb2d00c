/*
 * Arrow-type ammunition whose tooltip adds a hint line and a recipe line, and whose fired
 * projectile is a plain Arrow that cannot be picked up.
 */
package dev.braritec.rpg.resonance;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class EnchantedStoneItem extends ArrowItem {
  public EnchantedStoneItem(Item.Properties properties) {
    super(properties);
  }

  @Override
  public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
      Consumer<Component> output, TooltipFlag flag) {
    super.appendHoverText(stack, context, display, output, flag);
    output.accept(Component.translatable("resonance.braritec_rpg.stone_hint").withStyle(ChatFormatting.GRAY));
    output.accept(Component.translatable("resonance.braritec_rpg.stone_recipe").withStyle(ChatFormatting.DARK_GRAY));
  }

  @Override
  public AbstractArrow createArrow(Level level, ItemStack ammo, LivingEntity shooter, ItemStack weapon) {
    // Single-item copies keep the projectile's ammo and weapon stacks independent of the stacks
    // passed in.
    Arrow projectile = new Arrow(level, shooter, ammo.copyWithCount(1), weapon.copyWithCount(1));
    projectile.pickup = AbstractArrow.Pickup.DISALLOWED;
    if (weapon.getItem() instanceof ResonanceWeapon resonanceWeapon) {
      float velocity = resonanceWeapon.resonanceKind() == ResonanceWeapon.Kind.STAFF ? 3.15F : 3.0F;
      // A vanilla arrow's hit damage scales with its speed, so the weapon's target damage is
      // divided by the velocity picked here: 3.15 for staffs, 3.0 otherwise. A non-staff with
      // target 9 gets base 3.0. The 0.1 floor keeps the base positive.
      projectile.setBaseDamage(Math.max(0.1D, resonanceWeapon.targetDamage() / velocity));
    }
    return projectile;
  }
}
