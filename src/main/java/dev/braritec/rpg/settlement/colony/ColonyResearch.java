/*
 * Writes a town report book at a lectern when the town is focused on research. plan needs the
 * research activity and a research diplomatic priority. It also needs no running report job, 1
 * book and 2 paper in stock, at least 8 deliveries since the last report, and fewer than 2 stored
 * reports. It then queues a job at the first permitted lectern station. perform checks the carried
 * cargo, writes the book, and swaps it in as the job's cargo for the return trip.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;

/** Periodic town reports written at lectern stations. */
public final class ColonyResearch {
    private ColonyResearch() {
    }

    public static void plan(ServerLevel l, ColonyTown t, ColonyConfig cfg, long now) {
        if (!t.charter.activities().contains("research")
                || !DiplomacyService.priority(l, t).equals("research") || t.busy("research_report")
                || t.count(Items.BOOK) < 1 || t.count(Items.PAPER) < 2
                || t.number("delivered") < t.number("report_deliveries") + 8) return;
        // Counts report stacks, not items, in non-retired stores by the colony_report flag that
        // perform sets.
        long reports = t.stores.values().stream().filter(s -> !s.retired).flatMap(s -> s.items.stream())
                .filter(s -> s.getOrDefault(DataComponents.CUSTOM_DATA,
                        CustomData.EMPTY).copyTag().getBooleanOr("colony_report", false)).count();
        if (reports >= 2) return;
        // Stops at the first permitted lectern station found, so only one job is queued per call.
        for (String entry : t.strings.keySet()) {
            if (!entry.startsWith("station/")) continue;
            BlockPos p = BlockPos.of(Long.parseLong(entry.substring(8)));
            if (ColonyRuntime.permitted(l, t, p, false) && l.getBlockState(p).is(Blocks.LECTERN)) {
                ColonyPlanner.enqueue(t, "research", ColonyRuntime.depot(t), p, "report",
                        "research_report", 4, now, cfg);
                return;
            }
        }
    }

    public static boolean perform(ServerLevel l, ColonyTown t, Villager resident, ColonyWork w) {
        if (!ColonyExecution.authorizedStation(t, w.target()) || !l.getBlockState(w.target()).is(Blocks.LECTERN)
                || !ColonyRuntime.permitted(l, t, w.target(), false)) return false;
        // Only ordinary book and paper count. Exactly 1 book and 2 paper are required; any other
        // amount returns false with nothing changed.
        int books = w.cargo().stream().filter(s -> s.is(Items.BOOK) && ColonyTown.ordinary(s))
                .mapToInt(ItemStack::getCount).sum();
        int paper = w.cargo().stream().filter(s -> s.is(Items.PAPER) && ColonyTown.ordinary(s))
                .mapToInt(ItemStack::getCount).sum();
        if (books != 1 || paper != 2) return false;
        StringBuilder report = new StringBuilder("Informe del poblado / Village report\n");
        report.append(t.charter.center().toShortString()).append("\nEntregas reales / Actual deliveries: ")
                .append(t.number("delivered")).append("\n");
        // Up to 20 goals, sorted by key, each written as current stock / target.
        for (Map.Entry<String, Integer> goal : t.targets.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .limit(20).toList()) {
            report.append(goal.getKey()).append(": ").append(t.count(ColonyRecipes.resolve(goal.getKey())))
                    .append(" / ").append(goal.getValue()).append("\n");
        }
        report.append("Proyecto / Project: ").append(t.string("project_kind")).append("\n")
                .append(t.string("project_blocked"));
        ItemStack book = LibraryDocuments.book("Informe comunitario / Community report",
                CivicRuntime.identity(resident).fullName(), LibraryDocuments.pages(report.toString()), 0);
        // The flag lets plan count existing reports, and the colony tag records which town wrote
        // the book.
        CustomData.update(DataComponents.CUSTOM_DATA, book, tag -> {
            tag.putBoolean("colony_report", true); tag.putString("colony", t.charter.town());
        });
        // Saving the current delivery count makes the next report wait for 8 more deliveries.
        t.numbers.put("report_deliveries", t.number("delivered"));
        // The book replaces the book and paper, so the inputs are consumed. Because the town is
        // changed directly here, the state is marked dirty.
        t.work.put(w.id(), w.cargo(List.of(book), w.tool()).state("RETURN", 0));
        ColonyState.get(l.getServer()).setDirty(); return true;
    }
}
