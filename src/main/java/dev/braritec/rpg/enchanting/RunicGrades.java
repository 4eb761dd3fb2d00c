/*
 * Works out enchantment grades above the native limits for anvil merges, amethyst promotions and
 * enchanting-table offers. The anvil flow can go two ways. diagnostic returns a translatable
 * reason why an operation is blocked. quote repeats those checks and builds the priced result, or
 * returns null. Any grade above 5 also needs a minimum experience level (requirement) and a nearby
 * enchanting table with enough visible shelves (library, shelvesFor, shelves). advanced lists
 * table offers drawn from books in nearby chiseled bookshelves. context and safe gate every
 * player-driven path, and the rule limits come from RunicArtRules.
 */
package dev.braritec.rpg.enchanting;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mastery.RunicArtRules;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class RunicGrades {
    /**
     * These three limits are read once when the class loads. requirement and tableRequirement call
     * RunicArtRules.get() on every call instead.
     */
    public static final int MAX = RunicArtRules.get().maximumGrade();
    public static final int TABLE_MAX = RunicArtRules.get().tableMaximumGrade();
    public static final int ADVANCED_SHELVES = RunicArtRules.get().advancedShelves();

    /**
     * levels holds the fee, clamped to 1..100. materialCount is how many addition items are
     * consumed. minimumLevel is 1 unless the highest grade is above 5.
     */
    public record Quote(ItemStack result, int levels, int materialCount, int minimumLevel) {}

    /**
     * shelfPos and shelfSlot locate the source book. sortId is the StudyService id, which advanced
     * uses to keep one offer per enchantment.
     */
    public record AdvancedOffer(Holder<Enchantment> enchantment, int level, BlockPos shelfPos, int shelfSlot,
                                int requiredLevel, String sortId) {}

    /**
     * An empty stack is never equipment. Compass and spyglass are added on top of anything
     * damageable, equippable or a tool.
     */
    public static boolean equipment(ItemStack item) {
        return !item.isEmpty() && (item.isDamageableItem() || item.has(DataComponents.EQUIPPABLE)
                || item.has(DataComponents.TOOL) || item.is(Items.COMPASS) || item.is(Items.SPYGLASS));
    }

    /**
     * Only enchantments in the minecraft namespace count. A holder with no key gives false.
     */
    public static boolean vanilla(Holder<Enchantment> enchantment) {
        return enchantment.unwrapKey().map(k -> k.identifier().getNamespace().equals("minecraft")).orElse(false);
    }

    /**
     * Vanilla enchantments may reach the shared MAX. Others stop at their own native maximum.
     */
    public static int maximum(Holder<Enchantment> enchantment) {
        return vanilla(enchantment) ? MAX : enchantment.value().getMaxLevel();
    }

    public static boolean supports(Holder<Enchantment> enchantment, ItemStack target) {
        // && binds tighter, so this reads (vanilla and equipment) or canEnchant. Any vanilla
        // enchantment therefore fits any equipment item.
        return vanilla(enchantment) && equipment(target) || enchantment.value().canEnchant(target);
    }

    /**
     * Up to grade 5 the cost is 6 levels per grade with a floor of 1, so grade 3 needs 18 and
     * grade 0 needs 1. Above grade 5 it is advancedMinimumLevel plus 2 per extra grade, capped at
     * advancedMaximumLevel. With bounds of 30 and 50, grade 8 needs 36.
     */
    public static int requirement(int grade) {
        var rules = RunicArtRules.get();
        return grade <= 5 ? Math.max(1, grade * 6)
                : Math.min(rules.advancedMaximumLevel(), rules.advancedMinimumLevel() + (grade - 5) * 2);
    }

    public static int shelvesFor(int grade) {
        // Up to grade 5 it is 3 shelves per grade, capped at 15. Above that it rises linearly from
        // 15 toward ADVANCED_SHELVES at TABLE_MAX and is rounded up. With 30 and 10, grade 6 needs
        // 15 + ceil(15/5) = 18. Grades past TABLE_MAX are clamped. Math.max(1, …) avoids dividing
        // by zero when TABLE_MAX is 5.
        if (grade <= 5) return Math.min(15, grade * 3);
        return Math.min(ADVANCED_SHELVES, 15 + (int) Math.ceil((Math.min(grade, TABLE_MAX) - 5)
                * (ADVANCED_SHELVES - 15.0) / Math.max(1, TABLE_MAX - 5)));
    }

    /**
     * Matches requirement up to grade 5. Above it, this one spreads
     * advancedMinimumLevel..advancedMaximumLevel evenly across grades 6..TABLE_MAX and rounds up.
     * With 30, 50 and TABLE_MAX 10, grade 6 needs 30 + ceil(20/5) = 34.
     */
    public static int tableRequirement(int grade) {
        var rules = RunicArtRules.get();
        return grade <= 5 ? requirement(grade)
                : Math.min(rules.advancedMaximumLevel(), rules.advancedMinimumLevel()
                + (int) Math.ceil((Math.min(grade, TABLE_MAX) - 5)
                * (rules.advancedMaximumLevel() - rules.advancedMinimumLevel())
                / (double) Math.max(1, TABLE_MAX - 5)));
    }

    // Counts bookshelves around the table that have a clear line of sight to it.
    public static int shelves(Level level, BlockPos table) {
        int count = 0;
        // Rays start 0.35 above the table's block centre and end at each shelf's centre.
        Vec3 origin = Vec3.atCenterOf(table).add(0, 0.35, 0);
        // Covers heights 0..2 in a 7x7 square. Positions whose Chebyshev distance is below 2 are
        // skipped, leaving a ring 2 to 3 blocks out.
        for (int y = 0; y <= 2; y++) for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            if (Math.max(Math.abs(x), Math.abs(z)) < 2) continue;
            BlockPos at = table.offset(x, y, z);
            // Unloaded positions are skipped rather than loaded.
            if (!level.hasChunkAt(at)) continue;
            BlockState state = level.getBlockState(at);
            // A plain bookshelf always counts. A chiseled one counts only when its block entity
            // holds at least one book.
            boolean shelf = state.is(Blocks.BOOKSHELF) || state.is(Blocks.CHISELED_BOOKSHELF)
                    && level.getBlockEntity(at) instanceof ChiseledBookShelfBlockEntity b && !b.isEmpty();
            if (!shelf) continue;
            BlockHitResult ray = level.clip(new ClipContext(origin, Vec3.atCenterOf(at),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            // A shelf counts only when the first collider the ray hits is the shelf itself. Any
            // block in between hides it.
            if (ray.getType() == HitResult.Type.BLOCK && ray.getBlockPos().equals(at)) count++;
        }
        return Math.min(ADVANCED_SHELVES, count);
    }

    /**
     * Returns the first enchanting table found within 3 blocks horizontally and 1 vertically of
     * the anvil that the player may use and that shows at least shelvesFor(grade) shelves. Returns
     * null if none qualifies. Each candidate table runs a full shelves scan.
     */
    public static BlockPos library(ServerPlayer player, BlockPos anvil, int grade) {
        int needed = shelvesFor(grade);
        for (int y = -1; y <= 1; y++) for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            BlockPos at = anvil.offset(x, y, z);
            if (player.level().hasChunkAt(at) && player.level().getBlockState(at).is(Blocks.ENCHANTING_TABLE)
                    && StudyService.access(player, at) && shelves(player.level(), at) >= needed) return at.immutable();
        }
        return null;
    }

    /**
     * Allowed pairs are an enchanted book onto equipment or onto another book, and amethyst onto
     * an enchanted book. An empty base is always rejected.
     */
    public static boolean operation(ItemStack base, ItemStack addition) {
        return !base.isEmpty() && (addition.is(Items.ENCHANTED_BOOK)
                && (equipment(base) || base.is(Items.ENCHANTED_BOOK))
                || base.is(Items.ENCHANTED_BOOK) && addition.is(Items.AMETHYST_SHARD));
    }

    /**
     * An invalid ProfessionWork state is excused only for a player with infinite materials who is
     * alive, not spectating, not economy-locked and not down. Every other check after that always
     * applies.
     */
    public static boolean context(ServerPlayer p) {
        return ProfessionWork.ready() && (!ProfessionWork.invalid(p) || p.hasInfiniteMaterials() && p.isAlive()
                && !p.isSpectator() && !EconomyJournal.locked(p) && !WoundedService.down(p))
                && !ClassArena.activityLocked(p) && !AdventureGames.borrowed(p) && !AstralRuntime.active(p)
                && !MorphRuntime.active(p) && EconomyJournal.ready() && !AccountRuntime.blocked(p)
                && !TutorialService.borrowed(p) && !SurvivalCombat.active(p) && !p.isUsingItem();
    }

    /**
     * A reach margin of 0 means the anvil must be within normal interaction range. Both access
     * hooks must also allow the position.
     */
    private static boolean safe(ServerPlayer p, BlockPos at) {
        return context(p) && p.isWithinBlockInteractionRange(at, 0) && LivingTools.access(p, at, false)
                && FortificationHooks.get().use(p, at);
    }

    /**
     * Walks the same checks in order and returns the first failing reason. It falls through to
     * grade_unchanged when nothing blocks.
     */
    public static Component diagnostic(ServerPlayer player, BlockPos anvil, ItemStack base, ItemStack addition) {
        String prefix = "mastery.braritec_rpg.";
        if (!safe(player, anvil)) return Component.translatable(prefix + "grade_context");
        int grade = 1;
        int materials = 1;
        if (base.getCount() != 1) return Component.translatable(prefix + "grade_one_item");
        if (PreparationGrades.operation(base, addition)) {
            var contents = base.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            // A potion's grade is its highest amplifier plus 2, so amplifier 3 gives grade 5, and
            // that costs 2 + 5/5 = 3 items.
            for (var effect : contents.getAllEffects()) grade = Math.max(grade, effect.getAmplifier() + 2);
            materials = 2 + grade / 5;
        } else if (addition.is(Items.AMETHYST_SHARD)) { ItemEnchantments baseEnchantments = StudyService.enchants(base);
            if (baseEnchantments.size() != 1) return Component.translatable(prefix + "grade_one_enchantment");
            Holder<Enchantment> enchantment = baseEnchantments.keySet().iterator().next();
            int current = baseEnchantments.getLevel(enchantment);
            grade = current + 1;
            if (current >= MAX) return Component.translatable(prefix + "grade_maximum", MAX);
            if (current < enchantment.value().getMaxLevel()) return Component.translatable(
                    prefix + "grade_native_first", enchantment.value().getMaxLevel());
            if (StudyService.record(player).entry(StudyService.id(enchantment)).applied() < current)
                return Component.translatable(prefix + "grade_apply_first", current);
            // Integer division, so the amethyst count grows by one every promotionAmethystDivisor
            // grades.
            materials = RunicArtRules.get().promotionAmethystBase()
                    + grade / RunicArtRules.get().promotionAmethystDivisor();
        } else {
            ItemEnchantments before = StudyService.enchants(base);
            for (Holder<Enchantment> enchantment : StudyService.enchants(addition).keySet()) {
                int incoming = StudyService.enchants(addition).getLevel(enchantment);
                // Equal levels raise the grade by one; otherwise the incoming level is used.
                // Sharpness 4 onto Sharpness 4 gives 5. A level 3 book onto level 4 yields grade 3
                // here.
                grade = Math.max(grade, incoming == before.getLevel(enchantment) ? incoming + 1 : incoming);
                if (!base.is(Items.ENCHANTED_BOOK) && !supports(enchantment, base))
                    return Component.translatable(prefix + "grade_unsupported");
                for (Holder<Enchantment> existing : before.keySet()) if (!existing.equals(enchantment)
                        && !Enchantment.areCompatible(existing, enchantment))
                    return Component.translatable(prefix + "grade_conflict", existing.value().description(),
                            enchantment.value().description());
            }
        }
        // A grade of 5 or less skips both the level check and the library check.
        if (grade > MAX) return Component.translatable(prefix + "grade_maximum", MAX);
        if (addition.getCount() < materials)
            return Component.translatable(prefix + "grade_material", materials, addition.getHoverName());
        if (grade > 5 && player.experienceLevel < requirement(grade))
            return Component.translatable(prefix + "grade_level", requirement(grade));
        if (grade > 5 && library(player, anvil, grade) == null)
            return Component.translatable(prefix + "grade_library", shelvesFor(grade));
        return Component.translatable(prefix + "grade_unchanged");
    }

    /**
     * Every failed condition returns null rather than a partial quote. Players with infinite
     * materials skip the study-record, amethyst-count, level and library checks.
     */
    public static Quote quote(ServerPlayer player, BlockPos anvil, ItemStack base, ItemStack addition, String name) {
        if (!operation(base, addition) || base.getCount() != 1 || !safe(player, anvil)) return null;
        ItemEnchantments old = StudyService.enchants(base);
        ItemEnchantments.Mutable merged = new ItemEnchantments.Mutable(old);
        int highest = 0;
        int materialCount = 1;
        int fee = 0;
        boolean changed = false;
        if (addition.is(Items.AMETHYST_SHARD)) {
            if (old.size() != 1) return null;
            Holder<Enchantment> enchantment = old.keySet().iterator().next();
            int rank = old.getLevel(enchantment);
            // Only vanilla enchantments can be promoted past their native maximum.
            if (!vanilla(enchantment) || rank < enchantment.value().getMaxLevel() || rank >= MAX
                    || !player.hasInfiniteMaterials()
                    && StudyService.record(player).entry(StudyService.id(enchantment)).applied() < rank) return null;
            highest = rank + 1;
            materialCount = RunicArtRules.get().promotionAmethystBase()
                    + highest / RunicArtRules.get().promotionAmethystDivisor();
            if (!player.hasInfiniteMaterials() && addition.getCount() < materialCount) return null;
            merged.set(enchantment, highest);
            changed = true;
            // The fee is promotionBaseFee plus half of grade+1, so promoting to 7 costs the base
            // plus 4.
            fee = RunicArtRules.get().promotionBaseFee() + (highest + 1) / 2;
        } else {
            ItemEnchantments incoming = StudyService.enchants(addition);
            if (incoming.isEmpty()) return null;
            for (Holder<Enchantment> enchantment : incoming.keySet()) {
                int right = incoming.getLevel(enchantment);
                int left = old.getLevel(enchantment);
                // One incoming enchantment out of range, or not applicable to a non-book base,
                // rejects the whole merge.
                if (right < 1 || right > maximum(enchantment) || !base.is(Items.ENCHANTED_BOOK)
                        && !supports(enchantment, base)) return null;
                // Equal levels step up by one, capped at maximum. Otherwise the higher level wins.
                // Left 3 and right 3 gives 4. Left 5 and right 2 keeps 5 and is skipped, so it
                // adds no fee and gets no conflict check.
                int next = left == right ? Math.min(maximum(enchantment), right + 1) : Math.max(left, right);
                if (next == left) continue;
                // Conflicts are checked against merged, so incoming enchantments added earlier in
                // this loop count too.
                for (Holder<Enchantment> existing : merged.toImmutable().keySet()) if (!existing.equals(enchantment)
                        && !Enchantment.areCompatible(existing, enchantment)) return null;
                merged.set(enchantment, next);
                highest = Math.max(highest, next);
                // Each changed enchantment adds 2 plus half of next+1. Reaching 6 adds 2 + 3 = 5.
                fee += 2 + (next + 1) / 2;
                changed = true;
            }
        }
        if (!changed) return null;
        int minimum = highest > 5 ? requirement(highest) : 1;
        if (!player.hasInfiniteMaterials() && highest > 5 && (player.experienceLevel < minimum
                || library(player, anvil, highest) == null)) return null;
        ItemStack result = base.copyWithCount(1);
        // Books keep enchantments in STORED_ENCHANTMENTS and other items in ENCHANTMENTS, matching
        // what StudyService.enchants reads back.
        result.set(base.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
                merged.toImmutable());
        // The repair cost is set explicitly from the base and defaults to 0, so anvil merges here
        // never raise it.
        result.set(DataComponents.REPAIR_COST, base.getOrDefault(DataComponents.REPAIR_COST, 0));
        // A blank name, or one equal to the current hover name, leaves the name untouched.
        if (name != null && !name.isBlank() && !name.equals(base.getHoverName().getString()))
            result.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return new Quote(result, Math.clamp(fee, 1, 100), materialCount, minimum);
    }

    public static List<AdvancedOffer> advanced(Level level, BlockPos table, ItemStack target, ServerPlayer player) {
        // Returns an empty list unless there is a player with table access and an enchantable
        // equipment target. The table must also show enough shelves for grade 6.
        if (player == null || !StudyService.access(player, table) || !equipment(target) || !target.isEnchantable())
            return List.of();
        int shelves = shelves(level, table);
        if (shelves < shelvesFor(6)) return List.of();
        ArrayList<AdvancedOffer> result = new ArrayList<>();
        // Unlike shelves, this scans the whole 7x7x3 box including the inner ring, with no
        // line-of-sight check.
        for (BlockPos offset : BlockPos.betweenClosed(-3, 0, -3, 3, 2, 3)) {
            BlockPos at = table.offset(offset);
            if (!level.hasChunkAt(at) || !CivicRuntime.allowed(player, at, false)
                    || !PetService.access(player, at)
                    || !(level.getBlockEntity(at) instanceof ChiseledBookShelfBlockEntity shelf)) continue;
            for (int slot = 0; slot < shelf.getContainerSize(); slot++) {
                ItemStack book = shelf.getItem(slot);
                if (!book.is(Items.ENCHANTED_BOOK)) continue;
                ItemEnchantments stored = StudyService.enchants(book);
                for (Holder<Enchantment> enchantment : stored.keySet()) {
                    // Curses, non-vanilla enchantments and ones the target cannot take are never
                    // offered.
                    if (!vanilla(enchantment) || enchantment.is(EnchantmentTags.CURSE)
                            || !supports(enchantment, target)) continue;
                    // The book level is clamped to TABLE_MAX. An offer exists only above grade 5,
                    // with enough shelves for that grade and a study record applied at least that
                    // high.
                    int grade = Math.min(TABLE_MAX, stored.getLevel(enchantment));
                    if (grade > 5 && shelves >= shelvesFor(grade)
                            && StudyService.record(player).entry(StudyService.id(enchantment)).applied() >= grade)
                        result.add(new AdvancedOffer(enchantment, grade, at, slot, tableRequirement(grade),
                                StudyService.id(enchantment)));
                }
            }
        }
        // One offer is kept per sortId, namely the highest level; on a tie the first found stays.
        // The TreeMap also returns the offers sorted by id.
        TreeMap<String, AdvancedOffer> best = new TreeMap<>();
        for (AdvancedOffer offer : result) {
            var before = best.get(offer.sortId());
            if (before != null && offer.level() <= before.level()) continue;
            best.put(offer.sortId(), offer);
        }
        return List.copyOf(best.values());
    }

    private RunicGrades() {}
}
