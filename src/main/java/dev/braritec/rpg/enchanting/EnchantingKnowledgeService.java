/*
 * Builds the enchantments an enchanting table can offer for a target item, taken from enchanted
 * books or silvered references stored in nearby chiseled bookshelves. The basic offers method
 * counts valid power providers to cap the required level, reads every reachable shelf slot, and
 * keeps the highest level for each enchantment id. The player-aware overload drops offers the
 * player may not access, merges in RunicGrades advanced offers, keeps one offer per sortId, and
 * puts any StudyService focus offer first. consumeTreasureReference removes the source book when a
 * treasure or silvered offer is used.
 */
package dev.braritec.rpg.enchanting;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;

public final class EnchantingKnowledgeService {
    private EnchantingKnowledgeService() {}

    public static List<Offer> offers(Level level, BlockPos tablePos, ItemStack target) {
        // Plain books and items that cannot be enchanted get no offers.
        if (level == null || tablePos == null || target == null || target.isEmpty()
                || target.is(Items.BOOK) || !target.isEnchantable()) {
            return List.of();
        }
        int powerProviders = 0;
        // Provider positions in unloaded chunks are skipped before any block lookup is made.
        for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
            BlockPos providerPos = tablePos.offset(offset);
            if (hasChunk(level, providerPos) && EnchantingTableBlock.isValidBookShelf(level, tablePos, offset)) {
                powerProviders++;
            }
        }
        int maximumRequirement = EnchantingKnowledgeRules.maxRequiredLevelForPower(powerProviders);
        // Keyed by enchantment id in insertion order; only the highest level found for each id is
        // kept.
        Map<String, Offer> best = new LinkedHashMap<>();
        for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
            BlockPos shelfPos = tablePos.offset(offset);
            if (!hasChunk(level, shelfPos)
                    || !(level.getBlockEntity(shelfPos) instanceof ChiseledBookShelfBlockEntity shelf)) {
                continue;
            }
            // The gap is the block halfway between table and shelf: x and z are halved with
            // integer division and y is unchanged. For example, offset (2, 1, -2) checks (1, 1,
            // -1). The gap must transmit enchantment power.
            BlockPos gap = tablePos.offset(offset.getX() / 2, offset.getY(), offset.getZ() / 2);
            if (!level.getBlockState(gap).is(BlockTags.ENCHANTMENT_POWER_TRANSMITTER)) {
                continue;
            }
            for (int slot = 0; slot < shelf.getContainerSize(); slot++) {
                ItemStack book = shelf.getItem(slot);
                boolean silverReference = book.is(FantasyMineralContent.SILVERED_REFERENCE);
                if (!book.is(Items.ENCHANTED_BOOK) && !silverReference) {
                    continue;
                }
                ItemEnchantments stored = book.getOrDefault(
                        DataComponents.STORED_ENCHANTMENTS,
                        ItemEnchantments.EMPTY
                );
                for (var enchantment : stored.keySet()) {
                    // A stored level above the enchantment's max level is reduced to the max.
                    int levelValue = Math.min(
                            stored.getLevel(enchantment),
                            enchantment.value().getMaxLevel()
                    );
                    // StudyService.allowed and RunicGrades.supports decide which enchantments, and
                    // which targets, qualify.
                    if (!StudyService.allowed(enchantment) || levelValue < 1 || !supports(enchantment, target)) {
                        continue;
                    }
                    // The id is the registry key, or the registered name when the holder has no
                    // key.
                    String id = enchantment.unwrapKey()
                            .map(key -> key.identifier().toString())
                            .orElse(enchantment.getRegisteredName());
                    boolean treasure = enchantment.is(EnchantmentTags.TREASURE);
                    int requiredLevel = EnchantingKnowledgeRules.requiredLevel(
                            levelValue,
                            enchantment.value().getAnvilCost(),
                            treasure
                    );
                    // Offers that need more than the current power allows are dropped, not capped.
                    if (requiredLevel > maximumRequirement) {
                        continue;
                    }
                    Offer candidate = new Offer(
                            enchantment,
                            levelValue,
                            shelfPos,
                            slot,
                            treasure,
                            silverReference,
                            requiredLevel,
                            id
                    );
                    Offer current = best.get(id);
                    // When levels are equal the first shelf slot found is kept, because only a
                    // strictly higher level replaces it.
                    if (current == null || candidate.level() > current.level()) {
                        best.put(id, candidate);
                    }
                }
            }
        }
        List<Offer> result = new ArrayList<>(best.values());
        // Sorted by id, with higher levels first within an id.
        result.sort(Comparator.comparing(Offer::sortId)
                .thenComparing(Comparator.comparingInt(Offer::level).reversed()));
        return List.copyOf(result);
    }

    private static boolean supports(Holder<Enchantment> enchantment, ItemStack target) {
        return RunicGrades.supports(enchantment, target);
    }

    /**
     * Returns the enchantment's numeric id in the enchantment registry; lookupOrThrow throws if
     * that registry cannot be found.
     */
    public static int registryId(Level level, Holder<Enchantment> enchantment) {
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).asHolderIdMap().getId(enchantment);
    }

    /**
     * Ordinary offers need nothing consumed and return true. Treasure or silvered offers return
     * false when their shelf is unloaded or is no longer a chiseled bookshelf.
     */
    public static boolean consumeTreasureReference(Level level, Offer offer) {
        if ((!offer.treasure() && !offer.silverReference()) || !hasChunk(level, offer.shelfPos())
                || !(level.getBlockEntity(offer.shelfPos()) instanceof ChiseledBookShelfBlockEntity shelf)) {
            return !offer.treasure() && !offer.silverReference();
        }
        ItemStack book = shelf.getItem(offer.shelfSlot());
        ItemEnchantments stored = book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        // The slot must still hold a qualifying book at the offered level or higher, because the
        // shelf may have changed since the offer was built.
        if ((!book.is(Items.ENCHANTED_BOOK) && !book.is(FantasyMineralContent.SILVERED_REFERENCE))
                || stored.getLevel(offer.enchantment()) < offer.level()) {
            return false;
        }
        // Exactly one item is removed from the slot, and setChanged flags the shelf block entity
        // as modified.
        shelf.removeItem(offer.shelfSlot(), 1);
        shelf.setChanged();
        return true;
    }

    public static List<Offer> offers(Level level, BlockPos tablePos, ItemStack target, ServerPlayer player) {
        // Basic offers at shelves the player may not access are dropped before merging.
        ArrayList<Offer> combined = new ArrayList<>(offers(level, tablePos, target).stream()
                .filter(offer -> authorized(player, offer))
                .toList());
        for (RunicGrades.AdvancedOffer advanced : RunicGrades.advanced(level, tablePos, target, player)) {
            // Advanced offers are marked as treasure and not silvered, so consumeTreasureReference
            // requires their shelf book.
            combined.add(new Offer(advanced.enchantment(), advanced.level(), advanced.shelfPos(), advanced.shelfSlot(),
                    true, false, advanced.requiredLevel(), advanced.sortId()));
        }
        // The TreeMap orders offers by sortId and keeps the highest level per sortId across basic
        // and advanced offers.
        TreeMap<String, Offer> unique = new TreeMap<>();
        for (Offer offer : combined) {
            Offer prior = unique.get(offer.sortId());
            if (prior == null || offer.level() > prior.level()) unique.put(offer.sortId(), offer);
        }
        List<Offer> base = List.copyOf(unique.values());
        StudyService.Focus focus = StudyService.focus(player, tablePos, target);
        if (focus == null) return base;
        ArrayList<Offer> result = new ArrayList<>();
        // The focus offer points at the table itself with slot 0, is not treasure, and is marked
        // as researched.
        result.add(new Offer(focus.enchantment(), focus.level(), tablePos, 0, false, false,
                focus.required(), StudyService.id(focus.enchantment()), true));
        for (Offer offer : base) {
            // Offers for the focused enchantment at or below the focus level are hidden; higher
            // levels stay in the list.
            if (offer.enchantment().equals(focus.enchantment()) && offer.level() <= focus.level()) continue;
            result.add(offer);
        }
        return List.copyOf(result);
    }

    public static boolean authorized(ServerPlayer player, Offer offer) {
        // Requires both civic permission and pet access at the shelf; a null player is never
        // authorized.
        return player != null && CivicRuntime.allowed(player, offer.shelfPos(), false)
                && PetService.access(player, offer.shelfPos());
    }

    private static boolean hasChunk(Level level, BlockPos pos) {
        // Shifting by 4 turns block coordinates into chunk coordinates, so x = 17 is chunk 1 and x
        // = -1 is chunk -1.
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * The eight-argument constructor sets researched to false.
     */
    public record Offer(
            Holder<Enchantment> enchantment,
            int level,
            BlockPos shelfPos,
            int shelfSlot,
            boolean treasure,
            boolean silverReference,
            int requiredLevel,
            String sortId,
            boolean researched
    ) {
        public Offer(Holder<Enchantment> enchantment, int level, BlockPos shelfPos, int shelfSlot, boolean treasure,
                boolean silverReference, int requiredLevel, String sortId) {
            this(enchantment, level, shelfPos, shelfSlot, treasure, silverReference, requiredLevel, sortId, false);
        }

        public Offer {
            // shelfSlot must be 0..5, the slot range of a chiseled bookshelf.
            if (enchantment == null || level < 1 || shelfPos == null || shelfSlot < 0 || shelfSlot >= 6
                    || requiredLevel < 1 || sortId == null || sortId.isBlank()) {
                throw new IllegalArgumentException("Invalid enchanting knowledge offer");
            }
            // Stores an immutable copy of the position, so a mutable BlockPos passed in cannot
            // change the offer later.
            shelfPos = shelfPos.immutable();
        }
    }
}
