/*
 * Produces the wind that pushes sailing ships, finds the sail rig on a hull and rates how much the
 * wind helps. Wind is a pure function of the seed, the game tick and the config, so every caller
 * sees the same value for a given tick. `rig` scans the ship's stored cells once. `view` combines
 * the rig, the world state around it and the wind into a state key, which `indicator` turns into
 * text for players.
 */
package dev.braritec.rpg.industry.naval;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Deterministic wind, rig detection and sail assistance. */
public final class ShipSails {
    /** Hoist point above the first uncovered mast, or null when no sail is rigged. */
    public record Rig(BlockPos top) {
        public boolean present() {
            return top != null;
        }
    }

    /**
     * `assist` is a fraction in [0, maximumAssistPercent/100]; `state` is a translation key that
     * `indicator` passes to `ShipService.text`.
     */
    public record View(Vec3 wind, double assist, String state) {
    }

    /**
     * Finds a mast of two stacked fences above the bottom layer, flanked by wool on both sides across the
     * heading, with nothing above it up to the height limit.
     */
    public static Rig rig(ShipLedger.Ship ship) {
        HashMap<BlockPos, BlockState> cells = new HashMap<>();
        for (ShipLedger.Cell c : ship.cells) cells.put(c.local(), ShipService.decode(c.state()));
        Vec3 heading = ShipRules.heading(cells.keySet());
        // This is a horizontal unit vector perpendicular to the heading: a ship along Z gets X,
        // and a ship along X gets Z.
        BlockPos across = new BlockPos(heading.x == 0 ? 1 : 0, 0, heading.x == 0 ? 0 : 1);
        int bottom = cells.keySet().stream().mapToInt(Vec3i::getY).min().orElse(0);
        // Sorting makes the choice of mast repeatable when several candidates exist, because a
        // HashMap's key order is not fixed.
        for (BlockPos at : cells.keySet().stream().sorted().toList()) {
            if (at.getY() <= bottom || !cells.get(at).is(BlockTags.FENCES)) continue;
            BlockState upper = cells.get(at.above());
            if (upper == null || !upper.is(BlockTags.FENCES)) continue;
            boolean cloth = true;
            // This needs four wool cells: one on each side of the lower fence and one on each side
            // of the upper fence.
            for (int side : new int[]{-1, 1}) for (int rise = 0; rise < 2; rise++) {
                BlockPos q = at.offset(across.getX() * side, rise, across.getZ() * side);
                BlockState state = cells.get(q);
                if (state == null || !state.is(BlockTags.WOOL)) cloth = false;
            }
            if (!cloth) continue;
            boolean covered = false;
            // The scan covers the mast column and both flanking columns, from just above the upper
            // fence up to the hull's height limit. Any stored cell there means the rig is covered.
            for (int side = -1; side <= 1; side++) for (int y = at.getY() + 2; y <= bottom + ShipRules.MAX_HEIGHT; y++)
                if (cells.containsKey(new BlockPos(at.getX() + across.getX() * side, y, at.getZ() + across.getZ() * side))) covered = true;
            if (!covered) return new Rig(at.above(2));
        }
        return new Rig(null);
    }

    /**
     * Spreads the input bits through xor-shift and multiply steps, so neighbouring inputs give
     * unrelated outputs.
     */
    private static long mix(long n) {
        n = (n ^ (n >>> 30)) * 0xbf58476d1ce4e5b9L;
        n = (n ^ (n >>> 27)) * 0x94d049bb133111ebL;
        return n ^ (n >>> 31);
    }

    private static double unit(long n) {
        // The top 53 bits are scaled into [0, 1).
        return (n >>> 11) * 0x1.0p-53;
    }

    private static Vec3 sample(long seed, long period, SailingConfig c) {
        // Each period gets its own hash. The calm roll uses `mix(h)`, the angle uses `h` and the
        // strength uses `mix(h + 1)`, so the three draws are independent. Strength is either zero
        // or between 0.4 and 1.0.
        long h = mix(seed + period * 0x9e3779b97f4a7c15L);
        if (unit(mix(h)) < c.calmPercent() / 100.0) return Vec3.ZERO;
        double angle = unit(h) * Math.PI * 2, strength = 0.4 + 0.6 * unit(mix(h + 1));
        return new Vec3(Math.sin(angle) * strength, 0, Math.cos(angle) * strength);
    }

    public static Vec3 wind(long seed, long tick, SailingConfig c) {
        // `floorDiv` and `floorMod` keep phase in [0, period) for negative ticks too.
        long period = Math.floorDiv(tick, c.periodTicks());
        int phase = Math.floorMod(tick, c.periodTicks());
        Vec3 current = sample(seed, period, c);
        if (phase >= c.transitionTicks()) return current;
        // Smoothstep eases the blend from the previous period's wind. With a period of 6000, a
        // transition of 600 and tick 12300, the phase is 300, so t is 0.5 and the result is the
        // midpoint.
        double t = (double) phase / c.transitionTicks(); t = t * t * (3 - 2 * t);
        return sample(seed, period - 1, c).lerp(current, t);
    }

    public static double assistance(Vec3 heading, Vec3 wind, int maximumPercent) {
        // The dot product with the normalized heading scales the wind's strength by how closely it
        // points along the bow; wind from ahead or abeam gives zero. A following wind of strength
        // 0.8 with a maximum of 30 gives 0.24.
        return Math.clamp(heading.normalize().dot(wind), 0, 1) * maximumPercent / 100.0;
    }

    public static View view(ShipService.Live live) {
        // The checks run in order, and the first failure returns zero wind with its own state key.
        if (!live.rig.present()) return new View(Vec3.ZERO, 0, "sail_missing");
        ServerLevel level = (ServerLevel) live.root.level();
        SailingConfig cfg = SailingConfig.get(level.getServer()).filter(SailingConfig::enabled).orElse(null);
        if (cfg == null) return new View(Vec3.ZERO, 0, "wind_paused");
        // The rig top is stored in ship-local cells, so it is moved into world space using the
        // ship's position and yaw.
        BlockPos top = BlockPos.containing(ShipService.point(live, live.rig.top(), live.ship.position, live.ship.yaw));
        if (!level.hasChunkAt(top)) return new View(Vec3.ZERO, 0, "wind_unloaded");
        // Dimensions without skylight have no wind.
        if (!level.dimensionType().hasSkyLight()) return new View(Vec3.ZERO, 0, "wind_calm");
        // A motion-blocking block anywhere above the hoist point blocks the wind.
        if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, top.getX(), top.getZ()) > top.getY()) return new View(Vec3.ZERO, 0, "wind_covered");
        // Seed and time always come from the overworld, so every dimension with skylight shares
        // one wind.
        ServerLevel world = level.getServer().overworld();
        Vec3 wind = wind(world.getSeed(), world.getGameTime(), cfg);
        Vec3 heading = ShipRules.rotate(ShipRules.heading(live.ship.cells.stream().map(ShipLedger.Cell::local).toList()), live.ship.yaw);
        double assist = assistance(heading, wind, cfg.maximumAssistPercent());
        // A squared length below 0.0025 means a strength under 0.05. Sampled winds are either zero
        // or at least 0.4, so this is met only by a calm wind or during a blend.
        return new View(wind, assist, wind.lengthSqr() < 0.0025 ? "wind_calm" : assist < 0.0001 ? "wind_against" : "wind_following");
    }

    public static Component indicator(View view) {
        if (view.wind().lengthSqr() < 0.0025) return ShipService.text(view.state());
        String[] directions = {"s", "se", "e", "ne", "n", "nw", "w", "sw"};
        // `atan2(x, z)` measures the angle from +Z, which Minecraft treats as south. Each 45°
        // sector indexes the array, so wind (1,0,0) gives sector 2, "e".
        int sector = Math.floorMod((int) Math.round(Math.atan2(view.wind().x, view.wind().z) / (Math.PI / 4)), 8);
        return ShipService.text("wind_indicator", ShipService.text("wind." + directions[sector]), Math.round(view.assist() * 100));
    }

    public static Component document(ServerPlayer p) {
        MutableComponent out = ShipService.text("sail_intro").append("\n\n").append(ShipService.text("sail_pattern"));
        SailingConfig cfg = SailingConfig.get(p.level().getServer()).filter(SailingConfig::enabled).orElse(null);
        // Tick counts are divided by 20, the game's ticks per second, and integer division
        // truncates to whole seconds.
        return out.append("\n\n").append(cfg == null ? ShipService.text("wind_paused")
            : ShipService.text("sail_values", cfg.maximumAssistPercent(), cfg.periodTicks() / 20, cfg.transitionTicks() / 20))
            .append("\n\n").append(ShipService.text("sail_limits"));
    }
    private ShipSails() {
    }
}
