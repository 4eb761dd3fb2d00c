/*
 * Classifies colony work items into an ActionStatus (category plus short code) and renders a
 * town's jobs as a chat report, either the ones needing intervention or the ones running normally.
 * task is the single classifier. intervention reduces its category to a flag, and group filters,
 * sorts, buckets and prints jobs by calling task repeatedly. The viewer-aware overload adds
 * owner-only material stock figures and route coordinates that the level-only overload never
 * shows.
 */
package dev.braritec.rpg.settlement.colony;

import static dev.braritec.rpg.industry.ui.ActionStatus.Category.INTERVENTION;
import static dev.braritec.rpg.industry.ui.ActionStatus.Category.UNAUTHORIZED;
import static dev.braritec.rpg.industry.ui.ActionStatus.Category.UNKNOWN;
import static dev.braritec.rpg.industry.ui.ActionStatus.Category.WAITING;
import static dev.braritec.rpg.industry.ui.ActionStatus.Category.WORKING;

import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ColonyStatus {

    public static ActionStatus task(ServerLevel level, ColonyWork work) {
        String raw = work.reason();
        // Authorization is checked first, so a "not_authorized" job reports permission even when
        // its chunks are unloaded.
        if (raw.equals("not_authorized")) return ActionStatus.of(UNAUTHORIZED, "permission");
        // With either endpoint's chunk unloaded the job cannot be observed, so any stored reason
        // is ignored and UNKNOWN is reported.
        if (!level.hasChunkAt(work.source()) || !level.hasChunkAt(work.target())) {
            return ActionStatus.of(UNKNOWN, "unobserved");
        }
        // An empty worker string means no worker is assigned. Otherwise the string must parse as a
        // UUID and resolve to an entity in this level, and a string that fails to parse is treated
        // like a missing entity.
        if (!work.worker().isEmpty()) {
            try { if (level.getEntity(UUID.fromString(work.worker())) == null) {
                return ActionStatus.of(UNKNOWN, "unobserved");
            }} catch (IllegalArgumentException invalid) {
                return ActionStatus.of(UNKNOWN, "unobserved");
            }
        }
        // The text after the 9-character "material/" prefix is passed to ColonyRecipes.resolve,
        // e.g. "material/x" resolves "x", and the resulting item's hover name fills the message.
        if (raw.startsWith("material/")) {
            return new ActionStatus(INTERVENTION, "materials", ColonyRuntime.text("missing_material",
                    new ItemStackName(ColonyRecipes.resolve(raw.substring(9))).name()));
        }
        // An empty reason means nothing blocks the job: phase QUEUED gives WAITING/"waiting", any
        // other phase gives WORKING/"working".
        if (raw.isEmpty()) return ActionStatus.of(work.phase().equals("QUEUED") ? WAITING : WORKING,
                work.phase().equals("QUEUED") ? "waiting" : "working");
        // Several raw reasons share one code, and any reason not listed here falls to
        // "conditions".
        String code = switch (raw) {
            case "no_walkable_entry", "path_blocked", "worker_outside_scope" -> "route";
            case "worker_resting", "worker_recovering" -> "rest";
            case "depot_full", "output_full", "store_full" -> "output";
            case "need_tool" -> "tool";
            case "unloaded", "worker_unavailable", "chunk_unloaded" -> "unobserved";
            default -> "conditions";
        };
        // Only "rest" waits and only "unobserved" is unknown; route, output, tool and conditions
        // all need intervention. The detail text keeps the raw reason, so "path_blocked" gets code
        // "route" but text "blocked.path_blocked".
        var category = code.equals("rest") ? WAITING : code.equals("unobserved") ? UNKNOWN : INTERVENTION;
        return new ActionStatus(category, code, ColonyRuntime.text("blocked." + raw));
    }

    /** Display name of the item a blocked task is missing. */
    private record ItemStackName(net.minecraft.world.item.Item item) {
        Component name() {
            return new net.minecraft.world.item.ItemStack(item).getHoverName();
        }
    }

    /**
     * task only produces UNAUTHORIZED, UNKNOWN, INTERVENTION, WAITING or WORKING, so this is false
     * exactly for WAITING and WORKING. Each call reclassifies the job from scratch.
     */
    public static boolean intervention(ServerLevel level, ColonyWork work) {
        var c = task(level, work).category();
        return c == UNAUTHORIZED || c == INTERVENTION || c == UNKNOWN;
    }

    /**
     * Passes no viewer, so the owner stock block and route coordinates are always omitted.
     */
    public static Component group(ServerLevel level, ColonyTown town, boolean problems) {
        return group(level, town, problems, null);
    }

    public static Component group(ServerPlayer viewer, ColonyTown town, boolean problems) {
        return group(viewer.level(), town, problems, viewer);
    }

    private static Component group(ServerLevel level, ColonyTown town, boolean problems,
                                   ServerPlayer viewer) {
        var out = Component.empty();
        if (town == null) return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").document();
        // problems=true keeps blocked jobs and false keeps healthy ones. Sorting is by category
        // declaration order, then ascending priority, then id, so the output is stable for equal
        // categories.
        var selected = town.live().stream()
                .filter(candidate -> intervention(level, candidate) == problems)
                .sorted(Comparator.comparing((ColonyWork candidate) -> task(level, candidate).category())
                        .thenComparingInt(ColonyWork::priority)
                        .thenComparingLong(ColonyWork::id))
                .toList();
        out.append(ActionStatus.text("council_count", selected.size()));
        // Jobs share a group only when every field matches, including both permission flags and
        // the permitted depot list. Record equality is what makes Cause usable as a map key.
        record Cause(String reason, ActionStatus.Category category, String workType,
                     String recipe, long source, long target, List<Long> depots,
                     boolean sourceAllowed, boolean targetAllowed) {}
        var groups = new LinkedHashMap<Cause, List<ColonyWork>>();
        for (var w : selected) {
            var status = task(level, w);
            // Depot positions are sorted longs, so two jobs seeing the same depots produce equal
            // lists and land in the same group.
            var depots = town.stores.values().stream()
                    .filter(store -> !store.retired)
                    .filter(store -> ColonyRuntime.permitted(level, town, store.pos, false))
                    .map(store -> store.pos.asLong()).sorted().toList();
            var key = new Cause(w.reason(), status.category(), w.type(), w.recipe(),
                    w.source().asLong(), w.target().asLong(), depots,
                    ColonyRuntime.permitted(level, town, w.source(), false),
                    ColonyRuntime.permitted(level, town, w.target(), false));
            // LinkedHashMap keeps first-seen order, so groups appear in the sort order of their
            // first job.
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(w);
        }
        // At most five groups are rendered; the rest are only counted after the loop.
        for (var entry : groups.entrySet().stream().limit(5).toList()) {
            var jobs = entry.getValue();
            // The first job stands for its whole group, so its status and route are shown for all
            // members.
            var w = jobs.getFirst();
            var status = task(level, w);
            out.append("\n").append(Component.translatable("paths.braritec_rpg.colony.group",
                    jobs.size(), status.brief()));
            // Stock figures need an owner viewer (matched by UUID string), a material block that
            // is not UNKNOWN, and both endpoints permitted.
            if (viewer != null && town.charter.owner().equals(viewer.getStringUUID())
                    && w.reason().startsWith("material/")
                    && status.category() != ActionStatus.Category.UNKNOWN
                    && entry.getKey().sourceAllowed() && entry.getKey().targetAllowed()) {
                var item = ColonyRecipes.resolve(w.reason().substring(9));
                // Stock counts ordinary matching stacks in non-retired permitted stores. An
                // unpermitted store is skipped and marks the figures as pending.
                long stock = 0, reserved = 0, transit = 0;
                boolean pending = false;
                for (var store : town.stores.values()) {
                    if (store.retired) continue;
                    if (!ColonyRuntime.permitted(level, town, store.pos, false)) { pending = true; continue; }
                    for (var stack : store.items)
                        if (stack.is(item) && ColonyTown.ordinary(stack)) stock += stack.getCount();
                }
                // Cargo counts as transit in COLLECT, TRAVEL or RETURN and as reserved in any
                // other phase; a job in TRAVEL carrying 5 adds 5 to transit. Jobs with an
                // unpermitted endpoint are skipped and set pending.
                for (var task : jobs) {
                    if (!ColonyRuntime.permitted(level, town, task.source(), false)
                            || !ColonyRuntime.permitted(level, town, task.target(), false)) {
                        pending = true; continue;
                    }
                    for (var stack : task.cargo()) if (stack.is(item)) {
                        if (Set.of("COLLECT", "TRAVEL", "RETURN").contains(task.phase())) transit += stack.getCount();
                        else reserved += stack.getCount();
                    }
                }
                out.append("\n").append(Component.translatable("identity.braritec_rpg.colony.stock_scope",
                        stock, reserved, transit));
                out.append("\n").append(Component.translatable("paths.braritec_rpg.colony." + (pending
                        ? "pending" : "need_details")));
            }
            // Route coordinates need only a viewer and both endpoints permitted, not ownership.
            if (viewer != null && entry.getKey().sourceAllowed() && entry.getKey().targetAllowed()) {
                out.append("\n").append(Component.translatable("identity.braritec_rpg.colony.route_scope",
                        w.source().toShortString(), w.target().toShortString()));
            }
            // Lists at most three member jobs, by type and id.
            for (var job : jobs.stream().limit(3).toList())
                out.append("\n").append(ColonyRuntime.text("job." + job.type())).append(" #" + job.id());
            out.append("\n").append(ActionStatus.text(status.code() + ".next"));
            // The last observed route position is stored as a packed BlockPos long in string form.
            // An unparsable value is dropped silently.
            var observed = town.string("route_observed/" + w.id());
            if (!observed.isEmpty()) try {
                out.append("\n").append(ActionStatus.text("last_segment",
                        BlockPos.of(Long.parseLong(observed)).toShortString()));
            } catch (NumberFormatException ignored) {}
        }
        // For example 8 groups show five and report 3 more causes.
        if (groups.size() > 5)
            out.append("\n").append(Component.translatable("progress.braritec_rpg.colony.more_causes", groups.size() - 5));
        return out.append("\n").append(ActionStatus.text("council_actions"));
    }

    private ColonyStatus() {}
}
