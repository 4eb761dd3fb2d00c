/*
 * Runs a master villager's trial and reward flow for a player. start opens a trial at the highest
 * milestone (15, 30 or 50) that both the player and the teacher have reached, recording a baseline
 * of the player's profession evidence and a goal; status and journal report progress against it.
 * quote checks that the goal is met and issues a short-lived offer carrying a nonce. claim
 * re-validates that offer inside a colony commerce call, charges materials, hands over a rune book
 * or a reference document, and records a receipt. Reprint quotes let a player buy again the reward
 * of a milestone already learned. All state lives in the player's ProfessionWork activity tag, is
 * edited on a copy, and is written back through ProfessionWork.store.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.industry.mastery.MasterRules;
import dev.braritec.rpg.industry.mastery.WorkRunes;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionDocuments;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionServices;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class MasterTrials {

    /**
     * Per-profession trial records (tier, baseline, goal, teacher, town, claimed) are kept under
     * this key of the activity tag, one compound per profession serialized name.
     */
    private static final String TRIALS = "master_trials";
    /**
     * Maps each profession serialized name to the highest milestone whose trial was claimed;
     * known, reprint quotes and the tier used for rune choices all read it.
     */
    private static final String KNOWLEDGE = "master_knowledge";

    /**
     * A selectable reward: either a rune enchantment id from WorkRunes or CombatRunes, or the
     * fixed id "reference" for a profession document.
     */
    public record Choice(String id, Component name) {
    }

    /**
     * Offer handed to the player before claim: nonce identifies it in the receipts, customer and
     * teacher tie it to one player and villager, profession, tier and choice must still match at
     * claim time, and until is the game time after which claim rejects it.
     */
    public record Quote(UUID nonce, UUID customer, UUID teacher, String profession,
                        int tier, String choice, boolean reprint, long until) {
    }

    /**
     * Returns null whenever no reward may be offered right now, which preview turns into the
     * incomplete-trial text.
     */
    public static Quote quote(ServerPlayer player,
                              Villager teacher,
                              boolean reprint) {
        ColonyTown town = ColonyRuntime.town(teacher);
        if (!valid(player, teacher, town)) {
            return null;
        }
        Profession profession = MasterVocations.vocation(teacher, town);
        CompoundTag activity = ProfessionWork.activity(player);
        // Missing trial or profession entries read as empty compounds, so every field below falls
        // back to its default instead of failing.
        CompoundTag trial = activity.getCompoundOrEmpty(TRIALS)
                .getCompoundOrEmpty(profession.getSerializedName());
        // A reprint prices the milestone already stored in knowledge; a normal quote uses the open
        // trial's tier.
        int milestone = reprint
                ? activity.getCompoundOrEmpty(KNOWLEDGE)
                .getIntOr(profession.getSerializedName(), 0)
                : trial.getIntOr("tier", 0);
        // Only the three milestones are accepted, and the player's current tier with this teacher
        // must reach the milestone; for example a stored 30 with a current tier of 15 yields no
        // quote, even for a reprint.
        if (!Set.of(15, 30, 50).contains(milestone)
                || tier(player, teacher, town) < milestone) {
            return null;
        }
        if (!reprint) {
            // The goal must still equal the formula start used (tier 15 gives 3, 30 gives 5, 50
            // gives 7) and the baseline must have been written; then the evidence gained since the
            // baseline must reach the goal, e.g. baseline 10, count 14 and goal 5 give progress 4
            // and no quote.
            if (trial.getBooleanOr("claimed", false)
                    || trial.getIntOr("goal", 0) != 2 + milestone / 10
                    || trial.getLongOr("baseline", -1L) < 0L
                    || ProfessionEvidence.count(player, profession)
                    - trial.getLongOr("baseline", 0L)
                    < trial.getIntOr("goal", 0)) {
                return null;
            }
        }
        // An empty reward, such as a rune id missing from the enchantment registry, means nothing
        // could be handed over, so no quote is issued.
        if (reward(player, profession, milestone).isEmpty()) {
            return null;
        }
        // The choice is captured now so claim can reject the quote if the player cycles to another
        // reward in between.
        return new Quote(
                UUID.randomUUID(),
                player.getUUID(),
                teacher.getUUID(),
                profession.getSerializedName(),
                milestone,
                choice(player, profession, milestone).id(),
                reprint,
                ColonyRuntime.now(player.level())
                        + MasterRules.get().quoteTicks());
    }

    /**
     * The cost arguments repeat claim's formulas: paper and lapis 4*tier/15 each and amethyst
     * max(1, tier/15), so tier 15 costs 4, 4, 1, tier 30 costs 8, 8, 2 and tier 50 costs 13, 13, 3
     * (integer division), on top of the one book claim takes.
     */
    public static Component preview(Quote quote) {
        return quote == null
                ? MasterVocations.text("trial_incomplete")
                : MasterVocations.text(
                "trial_confirm",
                quote.choice().equals("reference")
                        ? MasterVocations.text("trial_reference")
                        : Component.translatable(
                        "enchantment.braritec_rpg."
                                + quote.choice()),
                quote.tier(),
                4 * quote.tier() / 15,
                4 * quote.tier() / 15,
                Math.max(1, quote.tier() / 15));
    }

    private MasterTrials() {
    }

    /**
     * Runes are listed work first, then combat, each only if its level does not exceed tier, and
     * "reference" is always appended last, so the list is never empty.
     */
    public static List<Choice> choices(Profession profession,
                                       int tier) {
        ArrayList<Choice> choices = new ArrayList<>();
        for (WorkRunes.Kind rune : WorkRunes.forProfession(
                profession)) {
            if (rune.level <= tier) {
                choices.add(new Choice(
                        rune.id,
                        Component.translatable(
                                "enchantment.braritec_rpg."
                                        + rune.id)));
            }
        }
        for (CombatRunes.Kind rune : CombatRunes.forProfession(
                profession)) {
            if (rune.level <= tier) {
                choices.add(new Choice(
                        rune.id,
                        Component.translatable(
                                "enchantment.braritec_rpg."
                                        + rune.id)));
            }
        }
        choices.add(new Choice(
                "reference",
                MasterVocations.text("trial_reference")));
        // An unmodifiable copy is returned, so callers cannot change the list.
        return List.copyOf(choices);
    }

    /**
     * Reads the stored choice id for the profession; if none is stored or it is not offered at
     * this tier, the first entry is used, which is the first qualifying rune, or "reference" when
     * no rune qualifies.
     */
    public static Choice choice(ServerPlayer player,
                                Profession profession,
                                int tier) {
        List<Choice> choices = choices(profession, tier);
        String selected = ProfessionWork.activity(player)
                .getCompoundOrEmpty("master_rune_choice")
                .getStringOr(profession.getSerializedName(), "");
        return choices.stream()
                .filter(c -> c.id().equals(selected))
                .findFirst()
                .orElse(choices.getFirst());
    }

    /**
     * Advances the stored reward choice by one option, wrapping around at the end of the list.
     */
    public static void cycle(ServerPlayer player,
                             Villager teacher) {
        ColonyTown town = ColonyRuntime.town(teacher);
        if (!valid(player, teacher, town)
                || !ProfessionWork.safe(player)) {
            return;
        }
        Profession profession =
                MasterVocations.vocation(teacher, town);
        // Uses the larger of the current tier and the learned knowledge, so a player who has
        // claimed 50 can still select 50-level runes for reprints while this teacher offers less.
        int tier = Math.max(
                tier(player, teacher, town),
                ProfessionWork.activity(player)
                        .getCompoundOrEmpty(KNOWLEDGE)
                        .getIntOr(profession.getSerializedName(),
                                0));
        List<Choice> choices = choices(profession, tier);
        // choice always returns a member of the same list, so index is never -1 here.
        int index = choices.indexOf(choice(player,
                profession,
                tier));
        // The activity tag is changed on a copy and written back through store, so the live tag is
        // only replaced as a whole.
        CompoundTag activity = ProfessionWork
                .activity(player)
                .copy();
        CompoundTag selected = activity
                .getCompoundOrEmpty("master_rune_choice");
        selected.putString(
                profession.getSerializedName(),
                choices.get((index + 1) % choices.size())
                        .id());
        activity.put("master_rune_choice", selected);
        ProfessionWork.store(
                player,
                ProfessionWork.data(player),
                activity);
    }

    /**
     * Names the currently selected reward, using the same tier rule as cycle so the display
     * matches what cycle steps through.
     */
    public static Component selection(ServerPlayer player,
                                      Villager teacher,
                                      ColonyTown town) {
        Profession profession =
                MasterVocations.vocation(teacher, town);
        int level = Math.max(
                tier(player, teacher, town),
                ProfessionWork.activity(player)
                        .getCompoundOrEmpty(KNOWLEDGE)
                        .getIntOr(profession.getSerializedName(),
                                0));
        return choice(player, profession, level).name();
    }

    /**
     * True only when the recorded knowledge is a real milestone at least as high as level; for
     * example knowledge 30 satisfies levels 15 and 30 but not 50.
     */
    public static boolean known(ServerPlayer player,
                                Profession profession,
                                int level) {
        if (!ProfessionWork.ready()) {
            return false;
        }
        int known = ProfessionWork.activity(player)
                .getCompoundOrEmpty(KNOWLEDGE)
                .getIntOr(profession.getSerializedName(), 0);
        return Set.of(15, 30, 50).contains(known)
                && known >= level;
    }

    /**
     * The player's learned level counts only while the profession is active for them, and the
     * teacher's level caps it; the minimum is rounded down to a milestone, e.g. player 42 and
     * teacher 35 give 35 and then 30, while anything under 15 gives 0.
     */
    private static int tier(ServerPlayer player,
                            Villager teacher,
                            ColonyTown town) {
        Profession profession =
                MasterVocations.vocation(teacher, town);
        int available = Math.min(
                ProfessionWork.data(player).active(profession)
                        ? ProfessionWork.data(player)
                        .learnedLevel(profession)
                        : 0,
                MasterVocations.level(
                        town, teacher, profession));
        return available >= 50
                ? 50
                : available >= 30
                ? 30
                : available >= 15 ? 15 : 0;
    }

    /**
     * Shared preconditions for every interaction: an active master session, an enabled town, a
     * living, adult, awake teacher in the same level within 8 blocks (64 squared) and in line of
     * sight, civic permission at the teacher's position, and a player outside creative and
     * spectator mode who is not blocked by the account or tutorial systems.
     */
    private static boolean valid(ServerPlayer player,
                                 Villager teacher,
                                 ColonyTown town) {
        return MasterSessions.active(player)
                && town != null
                && town.charter.enabled()
                && teacher.isAlive()
                && !teacher.isBaby()
                && teacher.level() == player.level()
                && !teacher.isSleeping()
                && player.distanceToSqr(teacher) <= 64.0D
                && player.hasLineOfSight(teacher)
                && CivicRuntime.allowed(
                player,
                teacher.blockPosition(),
                false)
                && ProfessionWork.ready()
                && !player.isCreative()
                && !player.isSpectator()
                && !AccountRuntime.blocked(player)
                && !TutorialService.borrowed(player);
    }

    /**
     * Opens a trial at the current tier; returns false without changes if the tier is 0, the tier
     * is already known, or an unclaimed trial for this profession is still open.
     */
    public static boolean start(ServerPlayer player,
                                Villager teacher) {
        ColonyTown town = ColonyRuntime.town(teacher);
        if (!valid(player, teacher, town)
                || !ProfessionWork.safe(player)) {
            return false;
        }
        Profession profession =
                MasterVocations.vocation(teacher, town);
        int tier = tier(player, teacher, town);
        if (tier == 0
                || known(player, profession, tier)) {
            return false;
        }
        CompoundTag activity = ProfessionWork
                .activity(player)
                .copy();
        CompoundTag trials = activity
                .getCompoundOrEmpty(TRIALS);
        CompoundTag prior = trials.getCompoundOrEmpty(
                profession.getSerializedName());
        // Only one open trial per profession: a claimed or absent record may be overwritten, an
        // open one must be claimed first.
        if (prior.getIntOr("tier", 0) > 0
                && !prior.getBooleanOr("claimed", false)) {
            return false;
        }
        CompoundTag trial = new CompoundTag();
        trial.putInt("tier", tier);
        // The baseline fixes the evidence count at this moment, so only work done after the trial
        // starts counts towards the goal.
        trial.putLong(
                "baseline",
                ProfessionEvidence.count(player,
                        profession));
        // The goal grows with tier: 15 needs 3, 30 needs 5, 50 needs 7 more pieces of evidence;
        // quote and claim recompute this and refuse a record that disagrees.
        trial.putInt("goal", 2 + tier / 10);
        trial.putString("teacher",
                teacher.getUUID().toString());
        trial.putString("town",
                town.charter.town());
        trial.putBoolean("claimed", false);
        trials.put(profession.getSerializedName(),
                trial);
        activity.put(TRIALS, trials);
        ProfessionWork.store(
                player,
                ProfessionWork.data(player),
                activity);
        return true;
    }

    /**
     * With no open trial, shows the entry text and the tier a new trial would start at; otherwise
     * shows progress against the goal.
     */
    public static Component status(ServerPlayer player,
                                   Villager teacher,
                                   ColonyTown town) {
        Profession profession =
                MasterVocations.vocation(teacher, town);
        CompoundTag trial = ProfessionWork
                .activity(player)
                .getCompoundOrEmpty(TRIALS)
                .getCompoundOrEmpty(
                        profession.getSerializedName());
        if (trial.getIntOr("tier", 0) == 0
                || trial.getBooleanOr("claimed", false)) {
            return MasterVocations.text(
                    "trial_entry",
                    Component.translatable(
                            profession.translationKey()),
                    tier(player, teacher, town));
        }
        // Progress is clamped at 0 from below in case the evidence count falls under the baseline,
        // and at the goal from above for display.
        long progress = Math.max(
                0L,
                ProfessionEvidence.count(player,
                        profession)
                        - trial.getLongOr(
                        "baseline",
                        0L));
        return MasterVocations.text(
                "trial_progress",
                Component.translatable(
                        profession
                                .translationKey()),
                Math.min(
                        progress,
                        trial.getIntOr("goal", 0)),
                trial.getIntOr("goal", 0),
                trial.getIntOr("tier", 0));
    }

    /**
     * Builds the item a claim would hand over for the current choice at this milestone; an empty
     * stack signals that no reward is possible.
     */
    private static ItemStack reward(ServerPlayer player,
                                    Profession profession,
                                    int milestone) {
        Choice selected =
                choice(player, profession, milestone);
        if (!selected.id().equals("reference")) {
            // The rune id is resolved through IndustryCatalog.id in the enchantment registry; an
            // id that is not registered yields an empty reward.
            Holder.Reference<Enchantment> enchantment =
                    player.registryAccess()
                            .lookupOrThrow(Registries.ENCHANTMENT)
                            .get(IndustryCatalog
                                            .id(selected.id()))
                            .orElse(null);
            if (enchantment == null) {
                return ItemStack.EMPTY;
            }
            // The book stores the rune at level 1 and uses a rune-specific item model built from
            // the same id.
            ItemStack book =
                    new ItemStack(Items.ENCHANTED_BOOK);
            ItemEnchantments.Mutable stored =
                    new ItemEnchantments.Mutable(
                            ItemEnchantments.EMPTY);
            stored.set(enchantment, 1);
            book.set(
                    DataComponents.STORED_ENCHANTMENTS,
                    stored.toImmutable());
            book.set(
                    DataComponents.ITEM_MODEL,
                    IndustryCatalog.id(
                            "rune_book_"
                                    + selected.id()));
            return book;
        }
        // The reference reward needs a profession service at exactly this milestone level;
        // orElseThrow throws if the profession has none.
        ProfessionServices.Service service =
                ProfessionServices.forTrade(profession)
                        .stream()
                        .filter(s -> s.level() == milestone)
                        .findFirst()
                        .orElseThrow();
        // A service without a document of its own is copied with "basic_report" as its document,
        // so a document can still be created.
        if (service.document().isEmpty()) {
            service = new ProfessionServices.Service(
                    service.trade(),
                    service.level(),
                    service.id(),
                    service.name(),
                    service.inputs(),
                    service.outputs(),
                    service.context(),
                    service.tier(),
                    "basic_report",
                    service.save());
        }
        return ProfessionDocuments.create(
                player,
                service);
    }

    /**
     * Redeems a quote; quick checks run before the commerce call, and everything that depends on
     * stored state is repeated inside it against a freshly read town.
     */
    public static boolean claim(ServerPlayer player,
                                Villager teacher,
                                Quote quote) {
        ColonyTown town = ColonyRuntime.town(teacher);
        // The player must have only their own inventory open, the quote must belong to this player
        // and teacher, and it must not be past its until time.
        if (!ProfessionWork.safe(player)
                || quote == null
                || !quote.customer().equals(player.getUUID())
                || !quote.teacher().equals(teacher.getUUID())
                || quote.until() < ColonyRuntime.now(player.level())
                || player.containerMenu != player.inventoryMenu
                || !valid(player, teacher, town)) {
            return false;
        }
        boolean reprint = quote.reprint();
        return ColonyCommerce.service(
                player,
                town.charter.town(),
                () -> {
                    // The town is read again by name from the colony state instead of reusing the
                    // captured one, so changes made since the outer check are seen.
                    ColonyTown current =
                            ColonyState.get(
                                            player.level()
                                                    .getServer())
                                    .town(town.charter.town());
                    if (!valid(
                            player,
                            teacher,
                            current)) {
                        return false;
                    }
                    Profession profession =
                            MasterVocations.vocation(
                                    teacher,
                                    current);
                    CompoundTag activity = ProfessionWork
                            .activity(player)
                            .copy();
                    CompoundTag trials = activity
                            .getCompoundOrEmpty(TRIALS);
                    CompoundTag trial =
                            trials.getCompoundOrEmpty(
                                    profession
                                            .getSerializedName());
                    // The milestone is derived exactly as in quote, and profession, tier and
                    // choice must all match what was quoted; a changed vocation or a cycled choice
                    // rejects the claim.
                    int milestone = reprint
                            ? activity.getCompoundOrEmpty(KNOWLEDGE)
                            .getIntOr(profession.getSerializedName(), 0)
                            : trial.getIntOr("tier", 0);
                    if (!profession.getSerializedName().equals(
                            quote.profession())
                            || milestone != quote.tier()
                            || !choice(player,
                            profession,
                            milestone)
                            .id()
                            .equals(quote.choice())) {
                        return false;
                    }
                    long now =
                            ColonyRuntime.now(player.level());
                    // Receipts map quote nonces to their until time; a nonce already present means
                    // this quote was redeemed, so it cannot pay out twice.
                    CompoundTag receipts = activity
                            .getCompoundOrEmpty(
                                    "master_receipts");
                    if (receipts.contains(
                            quote.nonce().toString())) {
                        return false;
                    }
                    // Expired receipts are pruned first, looping over a copied key set so removal
                    // does not disturb the iteration; an entry without a long value reads as
                    // Long.MAX_VALUE and is kept.
                    for (String key : new ArrayList<>(
                            receipts.keySet())) {
                        if (receipts.getLongOr(
                                key,
                                Long.MAX_VALUE)
                                < now) {
                            receipts.remove(key);
                        }
                    }
                    // At most 64 unexpired receipts may be held; beyond that no claim succeeds
                    // until some expire.
                    if (receipts.keySet().size() >= 64) {
                        return false;
                    }
                    // Repeats the tier conditions directly instead of through tier(): the
                    // teacher's level and the player's active learned level must both reach the
                    // milestone.
                    if (!Set.of(15, 30, 50)
                            .contains(milestone)
                            || MasterVocations.level(
                            current,
                            teacher,
                            profession)
                            < milestone
                            || !ProfessionWork.data(
                            player)
                            .active(profession)
                            || ProfessionWork.data(
                            player)
                            .learnedLevel(profession)
                            < milestone) {
                        return false;
                    }
                    // Normal claims recheck the trial record exactly as quote did; reprints skip
                    // this because they do not depend on an open trial.
                    if (!reprint) {
                        if (trial.getIntOr(
                                        "goal",
                                        0)
                                != 2
                                + milestone
                                / 10
                                || trial.getLongOr(
                                "baseline",
                                -1L)
                                < 0L) {
                            return false;
                        }
                        if (trial.getBooleanOr(
                                "claimed",
                                false)
                                || ProfessionEvidence.count(
                                player,
                                profession)
                                - trial.getLongOr(
                                "baseline",
                                0L)
                                < trial.getIntOr(
                                "goal",
                                0)) {
                            return false;
                        }
                    }
                    ItemStack output = reward(
                            player,
                            profession,
                            milestone);
                    if (output.isEmpty()) {
                        return false;
                    }
                    // Costs and the reward are applied to a snapshot of the inventory, which is
                    // written back only by restore below, after every take and the give have
                    // succeeded.
                    List<ItemStack> inventory =
                            CivicInventory.snapshot(
                                    player);
                    // The book is always 1; paper, lapis and amethyst follow the same formulas
                    // preview shows.
                    if (!ProfessionTransaction.take(
                            player,
                            inventory,
                            Items.BOOK,
                            1)
                            || !ProfessionTransaction.take(
                            player,
                            inventory,
                            Items.PAPER,
                            4 * milestone / 15)
                            || !ProfessionTransaction.take(
                            player,
                            inventory,
                            Items.LAPIS_LAZULI,
                            4 * milestone / 15)
                            || !ProfessionTransaction.take(
                            player,
                            inventory,
                            Items.AMETHYST_SHARD,
                            Math.max(
                                    1,
                                    milestone
                                            / 15))
                            || !ProfessionTransaction.give(
                            player,
                            inventory,
                            output)) {
                        return false;
                    }
                    // Only a normal claim closes the trial and raises knowledge, keeping the
                    // higher of the new milestone and any earlier one; a reprint leaves both
                    // untouched.
                    if (!reprint) {
                        trial.putBoolean(
                                "claimed",
                                true);
                        trials.put(
                                profession
                                        .getSerializedName(),
                                trial);
                        activity.put(TRIALS, trials);
                        CompoundTag knowledge =
                                activity
                                        .getCompoundOrEmpty(KNOWLEDGE);
                        knowledge.putInt(
                                profession
                                        .getSerializedName(),
                                Math.max(
                                        milestone,
                                        knowledge
                                                .getIntOr(
                                                        profession
                                                                .getSerializedName(),
                                                        0)));
                        activity.put(
                                KNOWLEDGE,
                                knowledge);
                    }
                    // The receipt is kept until the quote's own expiry, after which pruning may
                    // drop it, since the quote can no longer be claimed anyway.
                    receipts.putLong(
                            quote.nonce()
                                    .toString(),
                            quote.until());
                    activity.put(
                            "master_receipts",
                            receipts);
                    // The inventory is restored before the activity tag is stored; both happen
                    // only on this success path.
                    CivicInventory.restore(
                            player,
                            inventory);
                    ProfessionWork.store(
                            player,
                            ProfessionWork.data(
                                    player),
                            activity);
                    return true;
                });
    }

    /**
     * Lists every profession with an open trial, one progress line each, clamped as in status;
     * each line, including the first, is preceded by a newline, and the result is empty when
     * ProfessionWork is not ready or no trial is open.
     */
    public static Component journal(ServerPlayer player) {
        if (!ProfessionWork.ready()) {
            return Component.empty();
        }
        MutableComponent out = Component.empty();
        CompoundTag trials = ProfessionWork
                .activity(player)
                .getCompoundOrEmpty(TRIALS);
        for (Profession profession : Profession.values()) {
            CompoundTag trial =
                    trials.getCompoundOrEmpty(
                            profession
                                    .getSerializedName());
            if (trial.getIntOr("tier", 0) == 0
                    || trial.getBooleanOr("claimed", false)) {
                continue;
            }
            long progress = Math.max(
                    0L,
                    ProfessionEvidence.count(player,
                            profession)
                            - trial.getLongOr(
                            "baseline",
                            0L));
            out.append("\n").append(MasterVocations.text(
                    "trial_progress",
                    Component.translatable(
                            profession
                                    .translationKey()),
                    Math.min(
                            progress,
                            trial.getIntOr("goal", 0)),
                    trial.getIntOr("goal", 0),
                    trial.getIntOr("tier", 0)));
        }
        return out;
    }
}
