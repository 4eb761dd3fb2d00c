/*
 * Turns a community design into colony building projects. The design is saved in a town's string
 * and number maps, as one legacy string or as 8000-character parts checked by a SHA-256 digest.
 * design rebuilds a cached, ordered block plan from that saved form, preflight checks a player's
 * request in a fixed order of reasons, and begin queues a copy of the town carrying the project
 * and design. clear removes every saved design key, in both layouts.
 */
package dev.braritec.rpg.building.community;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.settlement.colony.ColonyBlueprints;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTown;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class CreationColony {
    private record Cached(String json, ColonyBlueprints.Plan plan) {
    }

    /**
     * Keyed by town name, holding up to 16 entries; once full, the earliest inserted key is
     * evicted first.
     */
    private static final LinkedHashMap<String, Cached> CACHE = new LinkedHashMap<>();

    /**
     * An invalid saved design makes this throw IllegalArgumentException, so callers must expect a
     * failure rather than an empty plan.
     */
    public static ColonyBlueprints.Plan design(ColonyTown town) {
        String json = snapshot(town);
        Cached cached = CACHE.get(town.charter.town());
        // A hit needs the same rebuilt JSON, so any change to the saved design rebuilds the plan
        // even when the town name is cached.
        if (cached != null && cached.json.equals(json)) {
            return cached.plan;
        }
        CreationModel.Design d = CreationModel.parse(json);
        ArrayList<ColonyBlueprints.Cell> cells = new ArrayList<>();
        for (CreationModel.Cell c : d.cells()) {
            BlockState s = c.block();
            int cost = CreationModel.units(s);
            cells.add(new ColonyBlueprints.Cell(c.at(), s, s.getBlock().asItem(), cost));
        }
        // Cells sort bottom layer first; within a layer, cells that cost units come before free
        // ones, then by z and x. Example: at y = 2, a cost-3 cell is placed before a cost-0 cell
        // whatever their coordinates.
        cells.sort(Comparator.comparingInt((ColonyBlueprints.Cell c) -> c.offset().getY())
                .thenComparingInt(c -> c.cost() == 0 ? 1 : 0)
                .thenComparingInt(c -> c.offset().getZ())
                .thenComparingInt(c -> c.offset().getX()));
        ColonyBlueprints.Plan plan = new ColonyBlueprints.Plan("community", List.copyOf(cells), d.size().getX(), d.size().getZ());
        if (CACHE.size() >= 16) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        CACHE.put(town.charter.town(), new Cached(json, plan));
        return plan;
    }

    /**
     * Returns the first failing reason code, or "ready"; modular designs are always refused before
     * any town lookup.
     */
    public static String preflight(ServerPlayer p, CreationModel.Design d, BlockPos origin) {
        if (d.modular()) {
            return "module_required";
        }
        ColonyTown town = ColonyRuntime.town(p.level(), origin);
        if (town == null || !ColonyRuntime.mayManage(p, town.charter.town())) {
            return "colony_permission";
        }
        if (!town.charter.enabled() || !town.charter.activities().contains("building")) {
            return "colony_building_disabled";
        }
        if (town.number("under_attack") > 0L) {
            return "combat";
        }
        if (!town.string("project_kind").isEmpty() || ColonyCommit.locked(p.level().getServer(), town.charter.town())) {
            return "project_busy";
        }
        // Existing town string entries plus design cells may not pass 8000, e.g. 7900 strings and
        // 150 cells give "limit".
        if (town.strings.size() + d.cells().size() > 8000) {
            return "limit";
        }
        for (CreationModel.Cell c : d.cells()) {
            BlockPos at = origin.offset(c.at());
            if (!CreationAccess.allowed(p, at) || !ColonyRuntime.permitted(p.level(), town, at, true)
                    || ColonyRuntime.structural(town, at)) {
                return "permission";
            }
            // Every target must still be air, so the plan never overwrites blocks placed since the
            // design was chosen.
            if (!p.level().getBlockState(at).isAir()) {
                return "space_changed";
            }
        }
        return new CreationSpace(p.level(), d, origin).supported() ? "ready" : "unsupported";
    }

    /**
     * Preflight runs again here, so a request that became invalid since an earlier check is
     * refused with its reason.
     */
    public static String begin(ServerPlayer p, CreationModel.Design d, BlockPos origin) {
        String reason = preflight(p, d, origin);
        if (!reason.equals("ready")) {
            return reason;
        }
        ColonyTown town = ColonyRuntime.town(p.level(), origin);
        // Changes go to a copy, leaving the live town untouched until ColonyCommit.begin accepts
        // the project.
        ColonyTown after = ColonyCommit.copy(p.level(), town);
        after.strings.put("project_kind", "community");
        snapshot(after, d);
        after.numbers.put("project_anchor", origin.asLong());
        // The anchor is the origin packed with asLong, and building progress starts at cell index
        // 0.
        after.numbers.put("project_cell", 0L);
        return ColonyCommit.begin(p.level(), town, after, List.of()) ? "project_queued" : "busy";
    }

    /**
     * Schema 0 or 1 reads a single legacy string; schema 2 joins numbered parts, and any other
     * case throws.
     */
    private static String snapshot(ColonyTown town) {
        long schema = town.number("community_design_schema");
        String legacy = town.string("community_design");
        if (schema == 0 || schema == 1) {
            if (legacy.isEmpty()) {
                throw new IllegalArgumentException("invalid_saved_design");
            }
            return legacy;
        }
        // Schema 2 must not also carry a legacy string, so a save holding both layouts is refused.
        if (schema != 2 || !legacy.isEmpty()) {
            throw new IllegalArgumentException("invalid_saved_design");
        }
        // toIntExact throws ArithmeticException if the stored count does not fit in an int, before
        // the range check runs.
        int count = Math.toIntExact(town.number("community_design_parts"));
        if (count < 1 || count > 34) {
            throw new IllegalArgumentException("invalid_saved_design");
        }
        StringBuilder out = new StringBuilder();
        for (int n = 0; n < count; n++) {
            String part = town.string("community_design/" + n);
            if (part.isEmpty() || part.length() > 8000) {
                throw new IllegalArgumentException("invalid_saved_design");
            }
            out.append(part);
        }
        String json = out.toString();
        // The joined text must match the stored digest, so a missing or altered part is rejected
        // instead of parsed.
        if (!ArenaFiles.sha(json.getBytes(StandardCharsets.UTF_8)).equals(town.string("community_design_sha256"))) {
            throw new IllegalArgumentException("invalid_saved_design");
        }
        return json;
    }

    /**
     * Clearing first removes the legacy string and any leftover parts from a longer earlier
     * design.
     */
    private static void snapshot(ColonyTown town, CreationModel.Design design) {
        clear(town);
        String json = CreationModel.json(design).toString();
        // Rounds up to whole 8000-character parts, e.g. 16001 characters give 3 parts of 8000,
        // 8000 and 1; 34 parts cap the JSON at 272000 characters.
        int count = (json.length() + 7999) / 8000;
        if (count > 34) {
            throw new IllegalArgumentException("file_bounds");
        }
        for (int n = 0; n < count; n++) {
            town.strings.put("community_design/" + n,
                    json.substring(n * 8000, Math.min(json.length(), (n + 1) * 8000)));
        }
        town.numbers.put("community_design_schema", 2L);
        town.numbers.put("community_design_parts", (long) count);
        town.strings.put("community_design_sha256", ArenaFiles.sha(json.getBytes(StandardCharsets.UTF_8)));
    }

    public static void clear(ColonyTown town) {
        town.strings.remove("community_design");
        town.strings.remove("community_design_sha256");
        // One- or two-digit suffixes cover every part index the writer can produce, which is at
        // most 33.
        town.strings.keySet().removeIf(k -> k.matches("community_design/[0-9]{1,2}"));
        town.numbers.remove("community_design_schema");
        town.numbers.remove("community_design_parts");
    }

    private CreationColony() {
    }
}
