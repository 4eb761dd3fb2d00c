/*
 * Builds a player's starter kit and hands it over in two separate calls. prepare derives a seed
 * from the world seed and the player's UUID, asks the generator for a plan, and turns each planned
 * entry into a vanilla stack, enchanting it when the entry carries an enchantment. It also puts a
 * guide book first. deliver then places those prepared stacks into the inventory, so prepare must
 * run before deliver. A failure while enchanting or placing one stack is logged, and the rest of
 * the kit still goes through.
 */
package dev.braritec.rpg.starter;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public final class StarterKitService {
    private StarterKitService() {
    }

    /**
     * Capacity is the plan size plus one for the guide book, which is always the first element.
     * The returned list is an unmodifiable copy.
     */
    public static List<ItemStack> prepare(ServerPlayer player) {
        long rootSeed = StarterKitGenerator.seedFor(player.level().getSeed(), player.getUUID());
        StarterKitPlan plan = StarterKitGenerator.generate(rootSeed);
        List<ItemStack> stacks = new ArrayList<>(plan.entries().size() + 1);
        stacks.add(RpgGuideBook.create());
        for (StarterKitEntry entry : plan.entries()) {
            ItemStack stack = new ItemStack(vanillaItem(entry.item()), entry.count());
            // Only entries that carry an enchantment go through the registry lookup; all others
            // stay plain stacks with the planned count.
            if (entry.enchantment().isPresent()) {
                applyEnchantment(player, stack, entry);
            }
            stacks.add(stack);
        }
        return List.copyOf(stacks);
    }

    /**
     * Each stack is placed independently. A RuntimeException on one stack is logged and the loop
     * moves on, so a player can end up with part of the kit.
     */
    public static void deliver(ServerPlayer player, List<ItemStack> preparedStacks) {
        for (ItemStack stack : preparedStacks) {
            try {
                player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
            } catch (RuntimeException exception) {
                BraritecRpgMod.LOGGER.error(
                        "No se pudo entregar una pieza del starter a {}; no se repetira la tirada.",
                        player.getScoreboardName(),
                        exception
                );
            }
        }
    }

    /**
     * The enchantment is resolved through the player's registry access. The stack is left
     * unenchanted when the key is absent, when the item cannot take that enchantment, or when the
     * planned level is too high; for example, level 4 against a maximum of 3 is skipped.
     */
    private static void applyEnchantment(ServerPlayer player, ItemStack stack, StarterKitEntry entry) {
        // prepare only calls this when the enchantment is present, so orElseThrow does not throw
        // here.
        StarterKitItem.Enchantment selected = entry.enchantment().orElseThrow();
        ResourceKey<Enchantment> key = vanillaEnchantment(selected);
        try {
            Holder.Reference<Enchantment> holder = player.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .get(key)
                    .orElse(null);
            if (holder == null
                    || !holder.value().canEnchant(stack)
                    || entry.enchantmentLevel() > holder.value().getMaxLevel()) {
                BraritecRpgMod.LOGGER.warn(
                        "Se omitio el encantamiento starter {} para {} por incompatibilidad del registro.",
                        selected,
                        entry.item()
                );
                return;
            }
            stack.enchant(holder, entry.enchantmentLevel());
        } catch (RuntimeException exception) {
            BraritecRpgMod.LOGGER.warn(
                    "Se omitio el encantamiento starter {} para {}; la pieza se entregara sin modificar.",
                    selected, entry.item(), exception
            );
        }
    }

    /**
     * The switch expression has no default, so adding an enum constant without a matching case
     * stops compilation instead of failing at runtime.
     */
    static Item vanillaItem(StarterKitItem item) {
        return switch (item) {
            case SPYGLASS -> Items.SPYGLASS;
            case WOODEN_SWORD -> Items.WOODEN_SWORD;
            case COPPER_SWORD -> Items.COPPER_SWORD;
            case WOODEN_SPEAR -> Items.WOODEN_SPEAR;
            case COPPER_SPEAR -> Items.COPPER_SPEAR;
            case WOODEN_PICKAXE -> Items.WOODEN_PICKAXE;
            case WOODEN_AXE -> Items.WOODEN_AXE;
            case WOODEN_SHOVEL -> Items.WOODEN_SHOVEL;
            case WOODEN_HOE -> Items.WOODEN_HOE;
            case COPPER_PICKAXE -> Items.COPPER_PICKAXE;
            case COPPER_AXE -> Items.COPPER_AXE;
            case COPPER_SHOVEL -> Items.COPPER_SHOVEL;
            case COPPER_HOE -> Items.COPPER_HOE;
            case LEATHER_HELMET -> Items.LEATHER_HELMET;
            case LEATHER_CHESTPLATE -> Items.LEATHER_CHESTPLATE;
            case LEATHER_LEGGINGS -> Items.LEATHER_LEGGINGS;
            case LEATHER_BOOTS -> Items.LEATHER_BOOTS;
            case COPPER_HELMET -> Items.COPPER_HELMET;
            case COPPER_CHESTPLATE -> Items.COPPER_CHESTPLATE;
            case COPPER_LEGGINGS -> Items.COPPER_LEGGINGS;
            case COPPER_BOOTS -> Items.COPPER_BOOTS;
            case BEETROOT -> Items.BEETROOT;
            case DRIED_KELP -> Items.DRIED_KELP;
            case MELON_SLICE -> Items.MELON_SLICE;
            case GLOW_BERRIES -> Items.GLOW_BERRIES;
        };
    }

    /**
     * This is exhaustive like vanillaItem; every enchantment the generator can pick needs a case
     * here.
     */
    static ResourceKey<Enchantment> vanillaEnchantment(StarterKitItem.Enchantment enchantment) {
        return switch (enchantment) {
            case SHARPNESS -> Enchantments.SHARPNESS;
            case SMITE -> Enchantments.SMITE;
            case BANE_OF_ARTHROPODS -> Enchantments.BANE_OF_ARTHROPODS;
            case KNOCKBACK -> Enchantments.KNOCKBACK;
            case EFFICIENCY -> Enchantments.EFFICIENCY;
            case PROTECTION -> Enchantments.PROTECTION;
            case PROJECTILE_PROTECTION -> Enchantments.PROJECTILE_PROTECTION;
            case FIRE_PROTECTION -> Enchantments.FIRE_PROTECTION;
            case BLAST_PROTECTION -> Enchantments.BLAST_PROTECTION;
            case FEATHER_FALLING -> Enchantments.FEATHER_FALLING;
            case UNBREAKING -> Enchantments.UNBREAKING;
        };
    }
}
