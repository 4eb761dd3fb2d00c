/*
 * Prepares an enchanting service from the player's study record. It resolves the focused
 * enchantment and checks eligibility, research charges and cost. At service level exactly 30 it
 * builds an enchanted book; at any other level it enchants the item in the selected hotbar slot.
 * It returns an Offer describing the result, or null after telling the player why; nothing here
 * deducts experience or charges.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.enchanting.RunicGrades;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;
import dev.braritec.rpg.settlement.enchantstudy.StudyState;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ProfessionEnchantmentServices {
    /**
     * levels is the experience cost; a book offer has target -1, and a gear offer has an EMPTY
     * book and the slot index as target.
     */
    public record Offer(int levels, Holder<Enchantment> enchantment, int rank, ItemStack book, int target) {}

    public static Offer prepare(
            ServerPlayer p,
            ProfessionServices.Service service,
            List<ItemStack> slots
    ) {
        StudyState.Record record = StudyService.record(p);
        Holder<Enchantment> e = StudyService.resolve(p.level(), record.focus());
        BlockPos q = ProfessionServices.context(p, service);
        // Rejects the request when the focus does not resolve, is not allowed, is treasure or a
        // curse, when no charges remain, or when there is no service context position.
        if (e == null
                || !StudyService.allowed(e)
                || e.is(EnchantmentTags.TREASURE)
                || e.is(EnchantmentTags.CURSE)
                || record.charges() < 1
                || q == null) {
            ProfessionWork.tell(p, "enchantment_research");
            return null;
        }
        // Rank is the applied level from the study record, clamped to the enchantment's maximum;
        // for example, applied 5 on an enchantment with max level 3 gives rank 3, and rank 0 is
        // rejected below.
        int rank = Math.min(record.entry(record.focus()).applied(), e.value().getMaxLevel());
        int levels = StudyService.required(rank, e.value().getAnvilCost(), false);
        // The enchanting power at the context position and the player's experience levels must
        // both reach the computed cost.
        if (rank < 1
                || StudyService.power(p.level(), q) < levels
                || p.experienceLevel < levels) {
            ProfessionWork.tell(p, "enchantment_cost", levels);
            return null;
        }
        int target = -1;
        ItemStack book = ItemStack.EMPTY;
        if (service.level() == 30) {
            book = new ItemStack(Items.ENCHANTED_BOOK);
            ItemEnchantments.Mutable values = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            values.set(e, rank);
            book.set(DataComponents.STORED_ENCHANTMENTS, values.toImmutable());
            ProfessionActions.rememberEnchantments(book);
        } else {
            target = p.getInventory().getSelectedSlot();
            // Indexing slots by the selected hotbar slot assumes slots is ordered like the
            // inventory.
            ItemStack gear = slots.get(target);
            ItemEnchantments enchants = StudyService.enchants(gear);
            // Fails when the item cannot take the enchantment, already has it at rank or above, or
            // carries a different enchantment that conflicts with it; the same enchantment is left
            // out of the conflict test.
            if (!RunicGrades.supports(e, gear)
                    || enchants.getLevel(e) >= rank
                    || enchants.keySet().stream().anyMatch(other -> !other.equals(e)
                    && !Enchantment.areCompatible(e, other))) {
                ProfessionWork.tell(p, "enchantment_compatible");
                return null;
            }
            // The check above ensures the current level is below rank, so the stack held in slots
            // ends at exactly rank.
            gear.enchant(e, rank);
            ProfessionActions.rememberEnchantments(gear);
        }
        return new Offer(levels, e, rank, book, target);
    }

    private ProfessionEnchantmentServices() {
    }
}
