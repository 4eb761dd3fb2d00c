/*
 * Works out the enchantment grades a wearer effectively fights or works with. The slot lookups
 * take the best grade of a named default-namespace enchantment, while workTool builds a view of
 * the held item whose enchantments are merged with those of worn equipment under compatibility
 * rules. actionLevel reads grades from that view, and actionReport renders attributes, both hands
 * and the merged view as chat text.
 */
package dev.braritec.rpg.enchanting;

import dev.braritec.rpg.combat.DualWeapons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/** Equipment effects and physical/action runes for work tools. */
public final class RunicEquipment {
  /**
   * Returns 0 when the name is not a registered enchantment; otherwise it returns the highest
   * grade over every slot whose stack passes RunicGrades.equipment, clamped to 0..RunicGrades.MAX.
   */
  public static int level(LivingEntity wearer, String name) {
    Holder.Reference<Enchantment> enchantment = wearer.level().registryAccess()
        .lookupOrThrow(Registries.ENCHANTMENT)
        .get(Identifier.withDefaultNamespace(name)).orElse(null);
    if (enchantment == null) return 0;
    int grade = 0;
    for (EquipmentSlot slot : EquipmentSlot.VALUES) {
      ItemStack stack = wearer.getItemBySlot(slot);
      if (RunicGrades.equipment(stack)) {
        grade = Math.max(grade, stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY)
            .getLevel(enchantment));
      }
    }
    return Math.clamp(grade, 0, RunicGrades.MAX);
  }

  /**
   * Reads a single stack's grade without looking at other slots, with the same registry-miss rule
   * and clamp.
   */
  public static int level(ItemStack stack, Level level, String name) {
    Holder.Reference<Enchantment> enchantment = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
        .get(Identifier.withDefaultNamespace(name)).orElse(null);
    return enchantment == null ? 0 : Math.clamp(
        stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment), 0, RunicGrades.MAX);
  }

  public static int actionLevel(LivingEntity wearer, String name) {
    ItemStack actual = wearer.getWeaponItem();
    // With an empty hand the grade comes from equipment alone; otherwise it comes from the merged
    // work tool, which already folds in worn equipment.
    return actual.isEmpty() ? level(wearer, name) : level(workTool(actual, wearer), wearer.level(), name);
  }

  /**
   * While a player is using paired dual weapons, the hand not currently active is skipped, so only
   * one of the two weapons contributes; for non-players and unpaired players every slot counts.
   */
  private static boolean actionContributor(LivingEntity wearer, EquipmentSlot slot) {
    if (wearer instanceof Player player && DualWeapons.paired(player)) {
      EquipmentSlot inactive = DualWeapons.offhand(player) ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
      return slot != inactive;
    }
    return true;
  }

  public static ItemStack workTool(ItemStack actual, LivingEntity wearer) {
    if (actual.isEmpty()) return actual;
    ItemEnchantments original = actual.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    ItemEnchantments.Mutable merged = new ItemEnchantments.Mutable(original);
    List<Holder<Enchantment>> selected = new ArrayList<>();
    // Highest grade first, with ties broken by identifier, so the choice between two incompatible
    // enchantments is deterministic.
    Comparator<Holder<Enchantment>> order = Comparator.<Holder<Enchantment>>comparingInt(original::getLevel).reversed()
        .thenComparing(e -> e.unwrapKey().map(k -> k.identifier().toString()).orElse(""));
    for (Holder<Enchantment> enchantment : original.keySet().stream().sorted(order).toList()) {
      // Entries stored at grade 0 or less are cleared and never join the selection, so they cannot
      // block anything.
      if (original.getLevel(enchantment) <= 0) {
        merged.set(enchantment, 0);
        continue;
      }
      // Enchantments failing RunicGrades.vanilla keep their grade and are always selected, yet
      // they still exclude later incompatible vanilla ones.
      if (!RunicGrades.vanilla(enchantment)) {
        selected.add(enchantment);
        continue;
      }
      // With incompatible A at 5 and B at 3 on the item, A sorts first and B is cleared.
      if (selected.stream().anyMatch(chosen -> !Enchantment.areCompatible(chosen, enchantment))) {
        merged.set(enchantment, 0);
        continue;
      }
      merged.set(enchantment, Math.min(RunicGrades.MAX, original.getLevel(enchantment)));
      selected.add(enchantment);
    }

    // Best capped grade of each vanilla enchantment across every contributing slot, hands
    // included, whose stack passes RunicGrades.equipment.
    Map<Holder<Enchantment>, Integer> candidates = new HashMap<>();
    for (EquipmentSlot slot : EquipmentSlot.VALUES) {
      if (!actionContributor(wearer, slot)) continue;
      ItemStack equipped = wearer.getItemBySlot(slot);
      if (!RunicGrades.equipment(equipped)) continue;
      ItemEnchantments enchantments = equipped.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
      for (Holder<Enchantment> enchantment : enchantments.keySet()) {
        if (RunicGrades.vanilla(enchantment) && enchantments.getLevel(enchantment) > 0) {
          candidates.merge(enchantment, Math.min(RunicGrades.MAX, enchantments.getLevel(enchantment)), Math::max);
        }
      }
    }
    Comparator<Holder<Enchantment>> alternativeOrder = Comparator.<Holder<Enchantment>>comparingInt(candidates::get).reversed()
        .thenComparing(e -> e.unwrapKey().map(k -> k.identifier().toString()).orElse(""));
    // Equipment grades are added in descending order. A new enchantment is skipped if it conflicts
    // with anything already selected, and an already selected one is only raised, never lowered;
    // for example, item grade 2 and worn grade 4 yield 4.
    for (Holder<Enchantment> enchantment : candidates.keySet().stream().sorted(alternativeOrder).toList()) {
      if (!selected.contains(enchantment)) {
        if (selected.stream().anyMatch(chosen -> !Enchantment.areCompatible(chosen, enchantment))) continue;
        selected.add(enchantment);
      }
      if (candidates.get(enchantment) > merged.getLevel(enchantment)) merged.set(enchantment, candidates.get(enchantment));
    }

    ItemEnchantments result = merged.toImmutable();
    // When nothing changed, the same stack is returned, so callers must not assume a copy;
    // otherwise a copy carries the merged enchantments and the held item stays untouched.
    if (result.equals(original)) return actual;
    ItemStack copy = actual.copy();
    copy.set(DataComponents.ENCHANTMENTS, result);
    return copy;
  }

  private static String display(double value) {
    // Locale.ROOT keeps the decimal point independent of the server locale.
    return String.format(Locale.ROOT, "%.2f", value);
  }

  public static Component actionReport(ServerPlayer player) {
    ItemStack actual = player.getWeaponItem();
    MutableComponent out = Component.empty().append(Component.translatable("mastery.braritec_rpg.equipment_priority"));
    out.append("\n\n").append(Component.translatable("identity.braritec_rpg.equipment.actual_attributes",
        display(player.getAttributeValue(Attributes.ATTACK_DAMAGE)),
        display(player.getAttributeValue(Attributes.ATTACK_SPEED)),
        display(player.getAttributeValue(Attributes.ARMOR)),
        display(player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE))));

    // Each hand lists its enchantments and attribute modifiers as stored on the item, before any
    // merging.
    for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
      ItemStack held = player.getItemBySlot(slot);
      out.append("\n\n").append(Component.translatable("identity.braritec_rpg.equipment."
          + (slot == EquipmentSlot.MAINHAND ? "main" : "off"), held.isEmpty()
          ? Component.translatable("identity.braritec_rpg.equipment.empty") : held.getHoverName()));
      if (!held.isEmpty()) {
        out.append("\n").append(Component.translatable("identity.braritec_rpg.equipment.physical_scope"));
        ItemEnchantments physical = held.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> enchantment : physical.keySet().stream().sorted(Comparator.comparing(
            e -> e.unwrapKey().map(k -> k.identifier().toString()).orElse(""))).toList()) {
          out.append("\n").append(enchantment.value().description()).append(" ")
              .append(Integer.toString(physical.getLevel(enchantment)));
        }
        for (var entry : held.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
          out.append("\n").append(Component.translatable("identity.braritec_rpg.equipment.modifier",
              Component.translatable(entry.attribute().value().getDescriptionId()), display(entry.modifier().amount()),
              Component.translatable("identity.braritec_rpg.equipment.operation."
                  + entry.modifier().operation().name().toLowerCase(Locale.ROOT)), entry.slot().name()));
        }
      }
    }

    // Without a weapon item the report ends after the hands; otherwise it closes with the merged
    // view that actionLevel reads grades from.
    if (actual.isEmpty()) return out.append("\n").append(Component.translatable("mastery.braritec_rpg.equipment_empty"));
    ItemEnchantments view = workTool(actual, player).getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    out.append("\n").append(Component.translatable("mastery.braritec_rpg.equipment_action_tool", actual.getHoverName()));
    for (Holder<Enchantment> enchantment : view.keySet().stream().sorted(Comparator.comparing(
        e -> e.unwrapKey().map(k -> k.identifier().toString()).orElse(""))).toList()) {
      out.append("\n").append(enchantment.value().description()).append(" ").append(Integer.toString(view.getLevel(enchantment)));
    }
    return out;
  }

  private RunicEquipment() {}
}
