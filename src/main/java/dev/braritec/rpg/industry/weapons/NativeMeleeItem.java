/*
 * Item class shared by every MeleeFamily weapon. Its constructor turns the family's stats into
 * mainhand attribute modifiers and item properties. hurtEnemy hands each landed hit to
 * MeleeRuntime.hit after the default handling, and the tooltip adds the family's description plus
 * a two-handed line when flagged. The family field is what MeleeFamily.of reads back from a stack.
 */
package dev.braritec.rpg.industry.weapons;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;

public final class NativeMeleeItem extends Item {
  public final MeleeFamily family;

  public NativeMeleeItem(MeleeFamily family) {
    super(properties(family));
    this.family = family;
  }

  /**
   * Family stats are totals and become offsets from the player's base values of damage 1, speed 4
   * and reach 3. For a halberd, damage 7.0 gives +6, speed 1.1 gives -2.9, and reach 3.5 gives
   * +0.5.
   */
  private static Item.Properties properties(MeleeFamily f) {
    ItemAttributeModifiers.Builder attributes =
        ItemAttributeModifiers.builder().add(
            Attributes.ATTACK_DAMAGE,
            new AttributeModifier(
                Item.BASE_ATTACK_DAMAGE_ID,
                f.damage - 1.0,
                AttributeModifier.Operation.ADD_VALUE
            ),
            EquipmentSlotGroup.MAINHAND
        ).add(
            Attributes.ATTACK_SPEED,
            new AttributeModifier(
                Item.BASE_ATTACK_SPEED_ID,
                f.speed - 4.0,
                AttributeModifier.Operation.ADD_VALUE
            ),
            EquipmentSlotGroup.MAINHAND
        ).add(
            Attributes.ENTITY_INTERACTION_RANGE,
            new AttributeModifier(
                Identifier.parse("forest_rpg:melee_reach"),
                f.reach - 3.0,
                AttributeModifier.Operation.ADD_VALUE
            ),
            EquipmentSlotGroup.MAINHAND
        );
    // Only the greatsword adds +0.35 to its sweeping damage ratio.
    if (f == MeleeFamily.GREATSWORD) {
      attributes.add(
          Attributes.SWEEPING_DAMAGE_RATIO,
          new AttributeModifier(
              Identifier.parse("forest_rpg:greatsword_sweep"),
              .35,
              AttributeModifier.Operation.ADD_VALUE
          ),
          EquipmentSlotGroup.MAINHAND
      );
    }
    // Durability comes from the family rather than from the iron material, and repairs use iron
    // ingots.
    return new Item.Properties()
        .setId(ResourceKey.create(Registries.ITEM, f.id()))
        .sword(ToolMaterial.IRON, 3F, -2.4F)
        .durability(f.durability)
        .repairable(Items.IRON_INGOT)
        .attributes(attributes.build());
  }

  @Override
  public void hurtEnemy(
      ItemStack stack,
      LivingEntity target,
      LivingEntity attacker) {
    // Default handling runs first, then the family control effects.
    super.hurtEnemy(stack, target, attacker);
    MeleeRuntime.hit(stack, target, attacker);
  }

  @Override
  public void appendHoverText(
      ItemStack stack,
      Item.TooltipContext context,
      TooltipDisplay display,
      Consumer<Component> lines,
      TooltipFlag flag) {
    super.appendHoverText(stack, context, display, lines, flag);
    lines.accept(
        Component.translatable(
            "melee.forest_rpg." + family.name().toLowerCase(Locale.ROOT)
        )
    );
    if (family.twoHanded) {
      lines.accept(Component.translatable("melee.forest_rpg.two_handed"));
    }
  }
}
