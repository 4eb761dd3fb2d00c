/*
 * Builds the workshop screen text from a menu's slots, reading slot 0 as the base, slot 1 as the
 * addition and slot 2 as the preview result. shortText gives the one-line button label. lines
 * gives the full tooltip. For anvils the tempering text takes over when it applies. Otherwise the
 * tooltip covers salvage, an empty result, or a cost breakdown followed by durability, enchantment
 * and property changes. Every key passes through t, so all messages share the workshop translation
 * prefix.
 */
package dev.braritec.rpg.settlement.workshop;

import dev.braritec.rpg.industry.forging.AnvilMaterialReading;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.tempering.TemperingQuote;
import dev.braritec.rpg.repair.AnvilRepairQuote;
import dev.braritec.rpg.repair.AnvilRepairRules;
import dev.braritec.rpg.settlement.mixin.AnvilBudgetAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Describes the preview already produced by the vanilla workstation. */
public final class WorkshopQuote {
    public static MutableComponent t(String key, Object... args) {
        return Component.translatable("workshop.braritec_rpg." + key, args);
    }

    /**
     * Anvils must match the exact class, so AnvilMenu subclasses are excluded, while any
     * grindstone subclass counts.
     */
    public static boolean supported(AbstractContainerMenu menu) {
        return menu.getClass() == AnvilMenu.class || (Object) menu instanceof GrindstoneMenu;
    }

    /**
     * Durability points the preview restores: base damage 120 and result damage 40 give 80. The
     * result is 0 when the result slot is empty or either stack lacks durability, and it is never
     * negative.
     */
    public static int restored(AbstractContainerMenu menu) {
        ItemStack one = menu.getSlot(0).getItem();
        ItemStack result = menu.getSlot(2).getItem();
        return result.isEmpty() || !one.isDamageableItem() || !result.isDamageableItem()
            ? 0 : Math.max(0, one.getDamageValue() - result.getDamageValue());
    }

    public static Component shortText(AbstractContainerMenu menu) {
        if (!menu.getSlot(2).hasItem()) {
            return t("budget");
        }
        if (menu instanceof AnvilMenu) {
            return restored(menu) > 0 ? t("repaired_short", restored(menu)) : t("budget");
        }
        // A grindstone in salvage mode shows the destroy message; otherwise 0 and the restored
        // amount fill the short message.
        return ((RecoveryAccess) menu).forest$recovering()
            ? t("destroy") : t("short", 0, restored(menu));
    }

    public static List<Component> lines(AbstractContainerMenu menu, int levels) {
        if (menu instanceof AnvilMenu anvil) {
            List<Component> tempering = TemperingQuote.lines(anvil, levels);
            // A non-null list means the anvil is tempering, so only the anvil state lines and the
            // tempering text are shown and the usual breakdown is skipped.
            if (tempering != null) {
                ArrayList<Component> forging = new ArrayList<>();
                if (menu instanceof AnvilMaterialReading reading) {
                    // State 0 shows only its state line; other states add wear and experience
                    // rates, stored in hundredths, so 150 shows as 1.5.
                    forging.add(MaterialStations.text("anvil_state." + reading.forest$anvilState()));
                    if (reading.forest$anvilState() != 0) {
                        forging.add(MaterialStations.text("anvil_rates",
                            reading.forest$wearPercent() / 100.0,
                            reading.forest$experiencePercent() / 100.0));
                    }
                }
                forging.addAll(tempering);
                return forging;
            }
        }
        ArrayList<Component> lines = new ArrayList<>();
        ItemStack base = menu.getSlot(0).getItem();
        ItemStack addition = menu.getSlot(1).getItem();
        ItemStack output = menu.getSlot(2).getItem();
        boolean salvage = (Object) menu instanceof GrindstoneMenu
            && ((RecoveryAccess) menu).forest$recovering();
        if (menu instanceof AnvilMaterialReading reading) {
            lines.add(MaterialStations.text("anvil_state." + reading.forest$anvilState()));
            if (reading.forest$anvilState() != 0) {
                lines.add(MaterialStations.text("anvil_rates",
                    reading.forest$wearPercent() / 100.0,
                    reading.forest$experiencePercent() / 100.0));
            }
        }
        lines.add(t(salvage ? "salvage_title" : menu instanceof AnvilMenu ? "anvil_title" : "grind_title"));
        if (salvage) {
            lines.add(t("salvage_loss"));
            lines.add(t("salvage_bound"));
            lines.add(t("salvage_upgrade"));
            // An empty salvage preview is blamed on a curse when the base is cursed, matching the
            // check in RecoveryRules.result.
            if (output.isEmpty()) lines.add(t(RecoveryRules.cursed(base) ? "cursed" : "salvage_empty"));
            else lines.add(t("receive", output.getCount(), output.getHoverName()));
            lines.add(t("salvage_xp"));
            return lines;
        }
        if (output.isEmpty()) {
            lines.add(t("empty"));
            if (menu instanceof AnvilMenu) {
                lines.add(t("invalid"));
                // With no anvil result, each addition enchantment is checked against the base. It
                // is unsupported unless the base is an enchanted book. It clashes with each
                // different existing enchantment it is incompatible with, and each clash gets its
                // own line.
                for (Holder<Enchantment> book : EnchantmentHelper.getEnchantmentsForCrafting(addition).keySet()) {
                    if (!base.is(Items.ENCHANTED_BOOK) && !book.value().canEnchant(base)) {
                        lines.add(t("unsupported", book.value().description()));
                    }
                    for (Holder<Enchantment> existing : EnchantmentHelper.getEnchantmentsForCrafting(base).keySet()) {
                        if (!existing.equals(book) && !Enchantment.areCompatible(existing, book)) {
                            lines.add(t("incompatible", existing.value().description(), book.value().description()));
                        }
                    }
                }
            }
            return lines;
        }

        if (menu instanceof AnvilMenu anvil) {
            int cost = anvil.getCost();
            lines.add(t("cost", cost, levels));
            if (levels < cost) lines.add(t("missing", cost - levels));
            // The material count comes from the anvil's own tracking; if that reports 0 while slot
            // 1 holds something, the whole addition stack is assumed to be used up.
            int consumed = addition.isEmpty() ? 0 : ((AnvilBudgetAccessor) menu).forest$materials();
            if (consumed == 0 && !addition.isEmpty()) consumed = addition.getCount();
            if (consumed > 0) lines.add(t("consume", consumed, addition.getHoverName()));
            // A repair quote replaces the prior-work line with a cost breakdown; without one, the
            // base and result repair-cost values are shown.
            AnvilRepairQuote.Quote repair = AnvilRepairQuote.create(base, addition, output);
            if (repair != null) {
                AnvilRepairRules.RepairCost repairCost = repair.cost();
                lines.add(t("formula", repairCost.base(), repairCost.durability(), repairCost.materials(),
                    repairCost.enchantments(), repairCost.rename()));
                lines.add(t("repeatable"));
            } else {
                lines.add(t("prior", base.getOrDefault(DataComponents.REPAIR_COST, 0),
                    output.getOrDefault(DataComponents.REPAIR_COST, 0)));
            }
            lines.add(t("wear"));
        } else {
            lines.add(t("grind_free"));
            int enchantmentValue = 0;
            for (ItemStack item : List.of(base, addition)) {
                for (Holder<Enchantment> enchantment : EnchantmentHelper.getEnchantmentsForCrafting(item).keySet()) {
                    if (!enchantment.is(EnchantmentTags.CURSE)) {
                        enchantmentValue += enchantment.value().getMinCost(EnchantmentHelper.getEnchantmentsForCrafting(item).getLevel(enchantment));
                    }
                }
            }
            // low is half the summed minimum costs, rounded up, and the high end is 2 * low - 1: a
            // sum of 11 gives 6 to 11, a sum of 10 gives 5 to 9, and 0 gives 0 to 0. Curses add
            // nothing.
            int low = (enchantmentValue + 1) / 2;
            lines.add(t("xp", low, Math.max(0, low * 2 - 1)));
            lines.add(t("grind_inputs", (base.isEmpty() ? 0 : 1) + (addition.isEmpty() ? 0 : 1)));
            lines.add(t("curse_kept"));
        }
        // Base durability shows as 0 when the base cannot take damage.
        if (output.isDamageableItem()) {
            lines.add(t("durability", base.isDamageableItem() ? base.getMaxDamage() - base.getDamageValue() : 0,
                output.getMaxDamage() - output.getDamageValue(), output.getMaxDamage()));
        }
        ItemEnchantments before = EnchantmentHelper.getEnchantmentsForCrafting(base);
        ItemEnchantments after = EnchantmentHelper.getEnchantmentsForCrafting(output);
        // Each base enchantment is reported as kept at the same level, lost at level 0, or changed
        // otherwise; a raised level also gets a gain line in the next loop.
        for (Holder<Enchantment> enchantment : before.keySet()) {
            lines.add(t(after.getLevel(enchantment) == before.getLevel(enchantment) ? "kept"
                : after.getLevel(enchantment) == 0 ? "lost" : "changed",
                Enchantment.getFullname(enchantment, before.getLevel(enchantment))));
        }
        for (Holder<Enchantment> enchantment : after.keySet()) {
            if (after.getLevel(enchantment) > before.getLevel(enchantment)) {
                lines.add(t("gain", Enchantment.getFullname(enchantment, after.getLevel(enchantment))));
            }
        }
        // Addition enchantments whose level did not fully reach the output are named as not
        // transferred.
        for (Holder<Enchantment> incoming : EnchantmentHelper.getEnchantmentsForCrafting(addition).keySet()) {
            if (after.getLevel(incoming) < EnchantmentHelper.getEnchantmentsForCrafting(addition).getLevel(incoming)) {
                lines.add(t("not_transferred", incoming.value().description()));
            }
        }
        // Only properties the base has are reported, compared by equality with the output's value.
        for (DataComponentType<?> component : List.of(DataComponents.CUSTOM_NAME, DataComponents.DYED_COLOR, DataComponents.TRIM)) {
            if (base.has(component)) {
                lines.add(t(Objects.equals(base.get(component), output.get(component)) ? "property_kept" : "property_changed",
                    t(component == DataComponents.CUSTOM_NAME ? "name" : component == DataComponents.DYED_COLOR ? "dye" : "trim")));
            }
        }
        lines.add(t("take"));
        return lines;
    }

    private WorkshopQuote() {}
}
