/*
 * Lets a player write a basic field report that turns work done in other trades into scribing
 * credit. A report is allowed once at least four units of non-scribing work have been added since
 * the last one. It consumes a book and four paper, builds the basic_report document through
 * ProfessionDocuments and hands it over. It then resets the baselines and commits slots, mastery
 * data and activity state together.
 */
package dev.braritec.rpg.profession;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ProfessionFieldReport {
    /**
     * Sums work counts over every trade except scribing, so reports cannot build on their own
     * scribing work.
     */
    public static long source(ServerPlayer p) {
        return Arrays.stream(Profession.values())
                .filter(t -> t != Profession.SCRIBING)
                .mapToLong(t -> ProfessionEvidence.count(p, t))
                .sum();
    }

    public static boolean write(ServerPlayer p) {
        if (!ProfessionWork.safe(p)) {
            return false;
        }
        CompoundTag state = ProfessionWork.activity(p).copy();
        CompoundTag baselines = state.getCompoundOrEmpty("report_baselines");
        long source = source(p);
        long last = baselines.getLongOr("basic", 0L);
        // Baselines start at 0; with a last baseline of 10 and a source of 13 the difference is 3,
        // so the report is refused until one more unit is recorded.
        if (source - last < 4) {
            ProfessionWork.tell(p, "report_need");
            return false;
        }
        List<ItemStack> slots = ProfessionTransaction.inventory(p);
        // take and give work on the same slots list that commit later receives.
        if (!ProfessionTransaction.take(p, slots, Items.BOOK, 1)
                || !ProfessionTransaction.take(p, slots, Items.PAPER, 4)) {
            ProfessionWork.tell(p, "materials");
            return false;
        }
        // The level of 15 is below 30, so the document gets no progress or plan sections, and the
        // basic_report key selects the per-trade work listing.
        ProfessionServices.Service service = new ProfessionServices.Service(
                "scribing",
                15,
                "scribing_basic",
                "field_notes",
                Map.of("minecraft:book", 1, "minecraft:paper", 4),
                Map.of(),
                "lectern",
                0,
                "basic_report",
                ""
        );
        ItemStack document = ProfessionDocuments.create(p, service);
        if (!ProfessionTransaction.give(p, slots, document)) {
            ProfessionWork.tell(p, "space");
            return false;
        }
        baselines.putLong("basic", source);
        // Every trade's baseline is refreshed; the scribing entry stores the combined source
        // rather than scribing's own count.
        for (Profession trade : Profession.values()) {
            baselines.putLong(trade.getSerializedName(), trade == Profession.SCRIBING
                    ? source
                    : ProfessionEvidence.count(p, trade));
        }
        state.put("report_baselines", baselines);
        // The report earns 12 experience and one unit under the verified_record action, computed
        // against the same state that commit saves.
        ProfessionMasteryData after = ProfessionEvidence.stage(p, Profession.SCRIBING, "verified_record", 12, 1, state);
        ProfessionTransaction.commit(p, slots, after, state);
        ProfessionWork.tell(p, "report_done");
        return true;
    }

    private ProfessionFieldReport() {
    }
}
