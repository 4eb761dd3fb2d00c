/*
 * Lets a colony town run stonecutter jobs that turn one input item into one facet item. plan scans
 * the town's stations and picks the first facet kind below its stock target whose input is in
 * stock and whose recipe resolves. It enqueues a job whose recipe is PREFIX plus the kind id.
 * reserve then takes one input from town stock, and perform swaps that cargo for the cut result on
 * a copy of the town handed to ColonyCommit. Recipe lookup is cached per server and rebuilt when
 * the recipe manager instance changes; clear drops the entry. diagnostic reads the blocked reason
 * that plan leaves in town strings.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.lapidary.FacetConfig;
import dev.braritec.rpg.industry.lapidary.FacetKind;
import dev.braritec.rpg.industry.lapidary.FacetService;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class ColonyLapidary {
    private static final String PREFIX = "facet_cut/";
    /**
     * Keeps the recipe manager the map was built from, so a replaced manager is detected by
     * identity comparison rather than by content.
     */
    private record CuttingRecipes(Object manager, Map<FacetKind, StonecutterRecipe> recipes) {}
    /**
     * Weak keys let an entry go away with its server even if clear is never called.
     */
    private static final Map<MinecraftServer, CuttingRecipes> RECIPES = new WeakHashMap<>();

    private ColonyLapidary() {}
    public static void clear(MinecraftServer s) { RECIPES.remove(s); }
    public static boolean handles(String r) { return r.startsWith(PREFIX); }
    /**
     * Returns null for recipe strings without the prefix, and callers treat null as an invalid
     * job.
     */
    private static FacetKind kind(String r) { return handles(r) ? FacetKind.from(r.substring(PREFIX.length())) : null; }
    /**
     * Every condition must hold: chunk loaded, charter allowing both crafting and logistics,
     * station authorized and permitted, block still a stonecutter, and a facet config present with
     * enabled set. A missing config fails the check.
     */
    private static boolean allowed(ServerLevel l, ColonyTown t, BlockPos p) {
        return l.hasChunkAt(p) && t.charter.activities().contains("crafting") && t.charter.activities().contains("logistics")
                && ColonyExecution.authorizedStation(t, p) && ColonyRuntime.permitted(l, t, p, false) && l.getBlockState(p).is(Blocks.STONECUTTER)
                && FacetConfig.get(l.getServer()).filter(FacetConfig::enabled).isPresent();
    }
    private static boolean occupied(ServerLevel l, BlockPos p) {
        // Any player in the level with a stonecutter menu open within 8 blocks (64 is 8 squared)
        // of the block centre counts as occupying it, even if that menu belongs to a different
        // stonecutter nearby.
        return l.players().stream().anyMatch(player -> player.containerMenu instanceof StonecutterMenu && player.distanceToSqr(Vec3.atCenterOf(p)) <= 64.0D);
    }

    public static Component diagnostic(ServerLevel level, ColonyTown town) {
        if (town == null) return FacetService.text("colony_none");
        String reason = town.string("lapidary_blocked");
        // substring(8) drops the eight-character "missing:" prefix, leaving the item id that plan
        // stored.
        if (reason.startsWith("missing:")) return FacetService.text("colony_missing", new ItemStack(ColonyRecipes.resolve(reason.substring(8))).getHoverName());
        if (reason.equals("recipe_unavailable")) return FacetService.text("colony_recipe");
        // With no blocked reason, counts live facet jobs: two queued cuts give colony_work with 2,
        // and none gives colony_ready.
        long jobs = town.live().stream().filter(w -> handles(w.recipe())).count();
        return FacetService.text(jobs > 0 ? "colony_work" : "colony_ready", jobs);
    }
    /**
     * Rebuilds the cache when needed, then checks the cached recipe again against a fresh one-item
     * input. Returns EMPTY unless the output is exactly one plain unit of the kind's item.
     */
    private static ItemStack result(ServerLevel l, FacetKind k) {
        // Stonecutter recipes per facet kind are cached until the server's recipe manager changes
        var s = l.getServer(); var mgr = s.getRecipeManager(); var cached = RECIPES.get(s);
        if (cached == null || cached.manager() != mgr) {
            Map<FacetKind, StonecutterRecipe> map = new EnumMap<>(FacetKind.class);
            for (var holder : mgr.getRecipes()) {
                if (!(holder.value() instanceof StonecutterRecipe r)) continue;
                for (FacetKind candidate : FacetKind.values()) {
                    var input = new SingleRecipeInput(new ItemStack(candidate.input));
                    if (!r.matches(input, l)) continue;
                    var out = r.assemble(input);
                    // Only recipes giving one unmodified item qualify, and putIfAbsent keeps the
                    // first match in the manager's iteration order.
                    if (out.is(candidate.item()) && out.getCount() == 1 && out.getComponentsPatch().isEmpty()) { map.putIfAbsent(candidate, r); }
                }
            }
            cached = new CuttingRecipes(mgr, Map.copyOf(map)); RECIPES.put(s, cached);
        }
        var r = cached.recipes().get(k); if (r == null) return ItemStack.EMPTY;
        var input = new SingleRecipeInput(new ItemStack(k.input));
        if (!r.matches(input, l)) return ItemStack.EMPTY; var out = r.assemble(input);
        return out.is(k.item()) && out.getCount() == 1 && out.getComponentsPatch().isEmpty() ? out : ItemStack.EMPTY;
    }

    /**
     * At most 128 station keys are examined per call. Each station gets at most one new job,
     * because the loop breaks after enqueueing.
     */
    public static void plan(ServerLevel l, ColonyTown t, ColonyConfig cfg, long n) {
        if (!t.charter.activities().contains("crafting") || !t.charter.activities().contains("logistics")) return;
        for (String key : t.strings.keySet().stream().filter(k -> k.startsWith("station/")).limit(128).toList()) {
            // Keys are "station/" followed by a packed BlockPos long, so a non-numeric suffix
            // throws NumberFormatException.
            var s = BlockPos.of(Long.parseLong(key.substring(8)));
            // Seeding zero targets makes facet items show up as stock targets without starting any
            // work.
            if (!allowed(l, t, s)) continue; for (FacetKind k : FacetKind.values()) t.targets.putIfAbsent(ColonyRecipes.id(k.item()), 0);
            if (occupied(l, s) || t.busy("machine/" + s.asLong())) continue;
            for (FacetKind k : FacetKind.values()) {
                // Targets are clamped to 0..64. At the seeded 0, the count check always skips the
                // kind, so nothing is cut until a target is raised.
                int target = Math.clamp(t.targets.getOrDefault(ColonyRecipes.id(k.item()), 0), 0, 64);
                if (t.count(k.item()) >= target || t.live().stream().anyMatch(w -> w.recipe().equals(PREFIX + k.id))) continue;
                // Blocked reasons overwrite one another, so the last failing kind is reported; a
                // successful enqueue clears it.
                if (t.count(k.input) < 1) { t.strings.put("lapidary_blocked", "missing:" + ColonyRecipes.id(k.input)); continue; }
                if (result(l, k).isEmpty()) { t.strings.put("lapidary_blocked", "recipe_unavailable"); continue; }
                t.strings.remove("lapidary_blocked");
                // The job runs from the depot to the station and locks "machine/" plus the
                // position, which the busy check above uses to prevent a second job here.
                ColonyPlanner.enqueue(t, "processing", ColonyRuntime.depot(t), s, PREFIX + k.id, "machine/" + s.asLong(), 4, n, cfg);
                break;
            }
        }
    }

    static ArrayList<ItemStack> reserve(ServerLevel l, ColonyTown t, ColonyWork w) {
        var k = kind(w.recipe()); if (k == null || !allowed(l, t, w.target()) || result(l, k).isEmpty()) return null;
        // A null result from take means stock lacks the item, and the reservation is refused.
        var taken = t.take(Map.of(k.input, 1)); return taken == null ? null : new ArrayList<>(taken);
    }

    static boolean perform(ServerLevel l, ColonyTown t, ColonyWork w) {
        var k = kind(w.recipe()); if (k == null || !allowed(l, t, w.target())) return false;
        // A nearby open menu puts the job back to WORK and reports it as handled, so it retries
        // later instead of failing.
        if (occupied(l, w.target())) { t.work.put(w.id(), w.state("WORK", 0)); return true; }
        // Cargo must be exactly the single ordinary input unit that reserve took.
        if (w.cargo().size() != 1 || !w.cargo().getFirst().is(k.input) || w.cargo().getFirst().getCount() != 1 || !ColonyTown.ordinary(w.cargo().getFirst())) return false;
        int target = Math.clamp(t.targets.getOrDefault(ColonyRecipes.id(k.item()), 0), 0, 64);
        // If stock has reached the target since planning, the job returns its input uncut.
        if (t.count(k.item()) >= target) { t.work.put(w.id(), w.state("RETURN", 0)); return true; }
        ItemStack out = result(l, k); if (out.isEmpty()) return false;
        // Cargo is replaced by the one cut item on a copy of the town, and whether that copy is
        // applied is decided by begin.
        var next = ColonyCommit.copy(l, t); next.work.put(w.id(), w.cargo(List.of(out), w.tool()).state("RETURN", 0));
        return ColonyCommit.begin(l, t, next, List.of());
    }
}
