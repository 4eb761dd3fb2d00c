/*
 * Builds, validates, stores and queries a per-attempt dungeon plan laid over the terrain around a
 * challenge generator. observe runs a breadth-first walk from the generator, picks a layout and
 * one room per wave, and records each room as a step-by-step path from a shared entry. The record
 * and its Room type reject any state that breaks those path and range rules. The immutable plan
 * advances through progress, begin, choose and hold, each returning a new validated copy. Static
 * helpers read the plan from the generator to pick room types, species, spawn sites and hazard
 * permission, and ready and notice tell players what still blocks the next wave.
 */
package dev.braritec.rpg.challenge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Server-observed staged dungeon geometry and attempt state. */
public record SpatialDungeonPlan(int schema, long attempt, String layout, BlockPos entry, List<Room> rooms,
        List<BlockPos> detour, String chosen, List<Integer> started, List<Integer> completed, long began,
        String situation, int heldTicks, long heldAt) {
    /**
     * Older-shaped constructor; the situation is empty and the hold counter and its timestamp
     * start at zero.
     */
    public SpatialDungeonPlan(int schema, long attempt, String layout, BlockPos entry, List<Room> rooms,
            List<BlockPos> detour, String chosen, List<Integer> started, List<Integer> completed, long began) {
        this(schema, attempt, layout, entry, rooms, detour, chosen, started, completed, began, "", 0, 0L);
    }
    /**
     * A wave's target position together with the walk from the plan entry to it.
     */
    public record Room(BlockPos center, List<BlockPos> path) {
        public static final Codec<Room> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("center").forGetter(Room::center),
                BlockPos.CODEC.listOf(1, 256).fieldOf("path").forGetter(Room::path)).apply(i, Room::new));
        /**
         * Enforces that the path ends at the center and holds 1 to 256 steps, and that each step
         * moves exactly one block along X or Z while rising or falling at most one; a diagonal
         * step or a two-block drop throws. This also checks the room that room builds from the
         * detour.
         */
        public Room {
            center = center.immutable();
            path = List.copyOf(path);
            if (path.isEmpty() || path.size() > 256 || !path.getLast().equals(center)) throw new IllegalArgumentException("Observed room path");
            for (int i = 1; i < path.size(); i++) {
                BlockPos a = path.get(i - 1), b = path.get(i);
                if (Math.abs(a.getX() - b.getX()) + Math.abs(a.getZ() - b.getZ()) != 1 || Math.abs(a.getY() - b.getY()) > 1) throw new IllegalArgumentException("Disconnected room path");
            }
        }
    }

    /**
     * List bounds mirror the constructor checks, and the four optional fields have defaults so
     * data without them still decodes.
     */
    public static final Codec<SpatialDungeonPlan> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 3).fieldOf("schema").forGetter(SpatialDungeonPlan::schema),
            Codec.LONG.fieldOf("attempt").forGetter(SpatialDungeonPlan::attempt),
            Codec.STRING.fieldOf("layout").forGetter(SpatialDungeonPlan::layout),
            BlockPos.CODEC.fieldOf("entry").forGetter(SpatialDungeonPlan::entry),
            Room.CODEC.listOf(1, 8).fieldOf("rooms").forGetter(SpatialDungeonPlan::rooms),
            BlockPos.CODEC.listOf(0, 256).fieldOf("detour").forGetter(SpatialDungeonPlan::detour),
            Codec.STRING.fieldOf("chosen").forGetter(SpatialDungeonPlan::chosen),
            Codec.intRange(1, 8).listOf(0, 8).fieldOf("started").forGetter(SpatialDungeonPlan::started),
            Codec.intRange(1, 8).listOf(0, 8).fieldOf("completed").forGetter(SpatialDungeonPlan::completed),
            Codec.LONG.optionalFieldOf("began", 0L).forGetter(SpatialDungeonPlan::began),
            Codec.STRING.optionalFieldOf("situation", "").forGetter(SpatialDungeonPlan::situation),
            Codec.intRange(0, 120).optionalFieldOf("held_ticks", 0).forGetter(SpatialDungeonPlan::heldTicks),
            Codec.LONG.optionalFieldOf("held_at", 0L).forGetter(SpatialDungeonPlan::heldAt)
    ).apply(i, SpatialDungeonPlan::new));

    /**
     * Copies every list so the record stays immutable, then rejects any inconsistent state with
     * IllegalArgumentException.
     */
    public SpatialDungeonPlan {
        entry = entry.immutable();
        rooms = List.copyOf(rooms);
        detour = List.copyOf(detour);
        started = List.copyOf(started);
        completed = List.copyOf(completed);
        // Rooms number 1 to 8, and neither wave history may list a wave twice.
        if (rooms.isEmpty() || rooms.size() > 8 || new HashSet<>(started).size() != started.size() || new HashSet<>(completed).size() != completed.size()) throw new IllegalArgumentException("Spatial room history");
        // Every room path begins at the same entry, which is why observe builds each route from
        // one search tree rooted there.
        for (Room room : rooms) if (!room.path().getFirst().equals(entry)) throw new IllegalArgumentException("Spatial entrance");
        // Completed waves are not range-checked here; the containsAll test below keeps them inside
        // started, which is.
        for (int wave : started) if (wave < 1 || wave > rooms.size()) throw new IllegalArgumentException("Spatial wave history");
        // A situation is accepted if it is empty, one of the four built-in kinds, or known to
        // IdentityEncounterCatalog.
        if (schema < 1 || schema > 3 || heldTicks < 0 || heldTicks > 120
                || !(Set.of("", "front_court", "exposed_walk", "side_route", "watch_post").contains(situation)
                        || dev.braritec.rpg.industry.living.IdentityEncounterCatalog.situation(situation) != null)) throw new IllegalArgumentException("Spatial attempt state");
        // compact is accepted although observe only reaches it by downgrading another layout; the
        // chosen check is also what makes choose reject unknown routes.
        if (attempt < 1 || !Set.of("courtyard", "gallery", "crossroads", "chamber", "detour", "antechamber", "compact").contains(layout) || !Set.of("undecided", "direct", "detour").contains(chosen) || !started.containsAll(completed)) throw new IllegalArgumentException("Spatial attempt state");
    }

    /**
     * Repeats are ignored so histories stay duplicate-free. Example: with started [1] and
     * heldTicks 40, progress(2, false) gives started [1, 2] and heldTicks 0, while progress(1,
     * true) keeps 40 and adds 1 to completed. A wave beyond the room count makes the constructor
     * throw.
     */
    public SpatialDungeonPlan progress(int wave, boolean done) {
        ArrayList<Integer> s = new ArrayList<>(started), c = new ArrayList<>(completed);
        if (!s.contains(wave)) s.add(wave);
        if (done && !c.contains(wave)) c.add(wave);
        // Held ticks reset only when a wave is started for the first time.
        return new SpatialDungeonPlan(schema, attempt, layout, entry, rooms, detour, chosen, s, c, began,
                situation, started.contains(wave) ? heldTicks : 0, heldAt);
    }

    /**
     * Stamps the tick the attempt began and carries everything else over.
     */
    public SpatialDungeonPlan begin(long tick) {
        return new SpatialDungeonPlan(schema, attempt, layout, entry, rooms, detour, chosen, started, completed, tick, situation, heldTicks, heldAt);
    }

    public SpatialDungeonPlan choose(String route) {
        return new SpatialDungeonPlan(schema, attempt, layout, entry, rooms, detour, route, started, completed, began, situation, heldTicks, heldAt);
    }

    /**
     * Clamps the counter to 0..120 and records the tick of this observation, which observeHold
     * compares against.
     */
    public SpatialDungeonPlan hold(int ticks, long observed) {
        return new SpatialDungeonPlan(schema, attempt, layout, entry, rooms, detour, chosen, started, completed, began, situation, Math.clamp(ticks, 0, 120), observed);
    }

    /**
     * Accrues hold time for a watch_post plan while a qualifying participant stands within 4
     * blocks (squared 16) of the current room center with that room's path walkable for them. A
     * second call in the same tick, a reached cap of 120, or an inactive generator changes
     * nothing.
     */
    public SpatialDungeonPlan observeHold(ServerLevel l, ChallengeGenerator g) {
        if (!situation.equals("watch_post") || !g.active() || heldTicks >= 120 || heldAt == l.getGameTime()) return this;
        boolean present=g.participants().stream().map(id->l.getServer().getPlayerList().getPlayer(id))
                .anyMatch(p->p!=null&&p.level()==l&&p.isAlive()&&!p.isSpectator()
                        &&p.distanceToSqr(Vec3.atCenterOf(room(g.currentWave()).center()))<=16&&dev.braritec.rpg.industry.living.LivingTools.access(p,g.pos(),false)&&valid(l,g.currentWave(),p));
        // With nobody present progress is cleared; an already-zero counter is returned untouched
        // so heldAt is not rewritten.
        if(!present) return heldTicks==0?this:hold(0,l.getGameTime());
        // A first sighting, a clock that went backwards, or a gap over 20 ticks restarts the
        // window at zero from now.
        if(heldAt==0||l.getGameTime()<heldAt||l.getGameTime()-heldAt>20) return hold(0,l.getGameTime());
        if(l.getGameTime()-heldAt<20) return this;
        // Only an observation exactly 20 ticks after the last one counts. Example: heldAt 100,
        // present again at 120 gives 20 with heldAt 120; six such steps reach 120, while a check
        // first made at 125 restarts at zero.
        return hold(heldTicks+20,l.getGameTime());
    }

    /**
     * Once the detour is chosen, wave 2 targets the detour end along the detour path; otherwise
     * wave 0 and below clamp to the first room and waves past the list to the last.
     */
    public Room room(int wave) {
        if (chosen.equals("detour") && wave == 2 && !detour.isEmpty()) return new Room(detour.getLast(), detour);
        return rooms.get(Math.clamp(wave - 1, 0, rooms.size() - 1));
    }

    /**
     * Infers the route without storing it; callers pass the result to choose. The first qualifying
     * participant in list order decides: within 3 blocks of the detour end with the whole detour
     * walkable gives detour, and within 3 blocks of the second room's center (the only room if
     * there is one) after wave 0 gives direct.
     */
    public String observedChoice(ServerLevel l, ChallengeGenerator g) {
        if (!chosen.equals("undecided")) return chosen;
        for (UUID id : g.participants()) { ServerPlayer p = l.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.level() == l && p.isAlive() && !p.isSpectator()) {
                if (!detour.isEmpty() && p.distanceToSqr(Vec3.atCenterOf(detour.getLast())) < 9 && detour.stream().allMatch(q -> walkable(l, q, p))) return "detour";
                if (g.currentWave() > 0 && p.distanceToSqr(Vec3.atCenterOf(rooms.get(Math.min(1, rooms.size() - 1)).center())) < 9) return "direct";
            } }
        return chosen;
    }

    /**
     * Every spatial room except the final one gets a type fixed by layout; antechamber and compact
     * keep the planned type, and wave and risk always carry over.
     */
    public static DungeonRunPlanner.Room roomRule(ChallengeGenerator g, DungeonRunPlanner.Room o, int total) {
        if (!g.spatial().isEmpty() && o.wave() != total) return new DungeonRunPlanner.Room(o.wave(), switch (g.spatial().get().layout()) { case "courtyard", "crossroads" -> DungeonRunPlanner.RoomType.ARROW_GALLERY; case "gallery", "chamber" -> DungeonRunPlanner.RoomType.FROSTED_FLOOR; case "detour" -> DungeonRunPlanner.RoomType.SPORE_CELLAR; default -> o.type(); }, o.risk());
        return o;
    }

    /** Situation-specific spawn pairs for spatial waves, otherwise a hashed overworld pair or the fallback. */
    public static String species(ChallengeGenerator g, int wave, int index, String fallback) {
        // Situation pairs apply only before the final wave; a catalog identity wins over the
        // built-in kinds, and index 0 takes the first species while any other index takes the
        // second.
        if (g.spatial().isPresent() && wave < g.totalWaves()) {
            String kind = g.spatial().get().situation();
            var identity = dev.braritec.rpg.industry.living.IdentityEncounterCatalog.situation(kind);
            if (identity != null) return identity.species(index);
            if (kind.equals("front_court")) return index == 0 ? "braritec_rpg:forest_shoal_cuirassier" : "minecraft:skeleton";
            if (kind.equals("exposed_walk")) return index == 0 ? "braritec_rpg:forest_vault_anchorer" : "minecraft:blaze";
            if (kind.equals("watch_post")) return index == 0 ? "braritec_rpg:forest_ember_bearer" : "minecraft:wither_skeleton";
        }
        // Other spatial plans in the overworld, including side_route or empty situations, use a
        // pick hashed from structure, attempt and wave.
        if (g.spatial().isEmpty() || !g.dimensionId().equals("minecraft:overworld") || wave == g.totalWaves()) return fallback;
        int k = Math.floorMod(Objects.hash(g.structureId(), g.spatial().get().attempt(), wave), 5);
        // The same k also sets the companion mob: spider for 2, skeleton for 0 or 4, zombie for 1
        // or 3.
        return index == 0 ? "braritec_rpg:" + switch (k) { case 0 -> "troll"; case 1 -> "dungeons_enchanter"; case 2 -> "dungeons_wraith"; case 3 -> "dungeons_whisperer"; default -> "dungeons_necromancer"; } :
                k == 2 ? "minecraft:spider" : k == 0 || k == 4 ? "minecraft:skeleton" : "minecraft:zombie";
    }

    /**
     * All player messages use keys under this prefix; notice passes target coordinates as the
     * arguments.
     */
    public static Component text(String key, Object... args) { return Component.translatable("paths.braritec_rpg." + key, args); }
    /**
     * Beyond GeneralChallengeRuntime.safe, a spot needs loaded chunks above and below, no fluid at
     * feet or head height, no magma underfoot, and the actor's access to that block; the search,
     * valid and observedChoice all share this test.
     */
    private static boolean walkable(ServerLevel l, BlockPos p, ServerPlayer actor) { return GeneralChallengeRuntime.safe(l, p) && l.hasChunkAt(p.above()) && l.hasChunkAt(p.below()) && l.getFluidState(p).isEmpty() && l.getFluidState(p.above()).isEmpty() && !l.getBlockState(p.below()).is(Blocks.MAGMA_BLOCK)
            && dev.braritec.rpg.industry.living.LivingTools.access(actor, p, false); }
    /**
     * Horizontal neighbor offsets as {dx, dz}; their order decides which neighbor becomes the
     * entry and which step the search tries first.
     */
    private static final int[][] DIRS = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };

    /**
     * Returns empty when no walkable neighbor exists, fewer than 8 nearby spots are reached, a
     * fixed identity point is out of reach, or a route exceeds 256 steps. waves must be 1 to 8 or
     * the constructor throws.
     */
    public static Optional<SpatialDungeonPlan> observe(ServerLevel l, ChallengeGenerator g, int waves, ServerPlayer actor) {
        BlockPos root = g.pos();
        LinkedHashMap<BlockPos, BlockPos> parent = new LinkedHashMap<>(); ArrayDeque<BlockPos> q = new ArrayDeque<>();
        // Only the first walkable neighbor in DIRS order seeds the search; it maps to itself so
        // path knows where to stop.
        for (int[] d : DIRS) { BlockPos p = root.offset(d[0], 0, d[1]); if (walkable(l, p, actor)) { parent.put(p, p); q.add(p); break; } }
        if (q.isEmpty()) return Optional.empty();
        BlockPos entry = q.getFirst();
        while (!q.isEmpty() && parent.size() < 2048) { BlockPos p = q.removeFirst();
            // Per direction a level step is tried before stepping up, then down, and only the
            // first acceptable one is taken.
            for (int[] d : DIRS) for (int dy : new int[]{0,1,-1}) { BlockPos n = p.offset(d[0], dy, d[1]);
                // Spots stay within 12 blocks (squared 144) and 3 levels of the generator. A step
                // up or down also needs air two above the lower spot, which is head room at the
                // higher one.
                if (!parent.containsKey(n) && n.distSqr(root) <= 144 && Math.abs(n.getY() - root.getY()) <= 3 && walkable(l, n, actor) &&
                        (dy == 0 || l.isEmptyBlock((dy > 0 ? p : n).above(2)))) { parent.put(n, p); q.addLast(n); break; } }
        }
        // Room centers come only from spots within 10 blocks (squared 100), so the outer ring of
        // the search only supplies routes.
        List<BlockPos> candidates = parent.keySet().stream().filter(p -> p.distSqr(root) <= 100).toList();
        if (candidates.size() < 8) return Optional.empty();
        // The attempt number is the activation plus one and, with the structure, seeds the layout
        // draw.
        long observed = g.activation() + 1L; int v = Math.floorMod(Objects.hash(g.structureId(), observed), 6);
        String[] names = { "courtyard", "gallery", "crossroads", "chamber", "detour", "antechamber" }; String layout = names[v];
        String hostile = "";
        String kind = GeneralChallengeRuntime.structureType(g.structureId());
        // The last matching combat entry wins; an unmatched structure leaves hostile empty.
        for (var d : dev.braritec.rpg.industry.living.LivingEncounterCatalog.ALL) if (d.combat() && kind.equals("braritec_rpg:living_" + d.id())) hostile = d.kind();
        if (hostile.equals("side_route")) layout = "detour"; else if (hostile.equals("exposed_walk")) layout = "gallery"; else if (hostile.equals("front_court")) layout = "courtyard"; else if (hostile.equals("watch_post")) layout = "antechamber";
        var situation = dev.braritec.rpg.industry.living.IdentityEncounterCatalog.situation(hostile);
        if (situation != null) layout = situation.layout();
        // Identity plans use the search only for reachability: each wave takes a fixed offset from
        // an anchor at (-14, -1, -12) from the generator, cycling through the points when waves
        // outnumber them.
        if (situation != null) { BlockPos anchor = root.offset(-14, -1, -12); ArrayList<Room> fixed = new ArrayList<>();
            for (int wave = 0; wave < waves; wave++) { var c = situation.points().get(wave % situation.points().size());
                BlockPos p = anchor.offset(c.get(0), c.get(1), c.get(2)); if (!parent.containsKey(p)) return Optional.empty();
                var path = path(parent, p); if (path.size() > 256) return Optional.empty(); fixed.add(new Room(p, path)); }
            // A detour needs the side spot at (5, 1, 10) from the anchor reached with a route of 6
            // to 256 steps, or there is no plan.
            List<BlockPos> shortcut = List.of(); if (layout.equals("detour")) { BlockPos side = anchor.offset(5, 1, 10);
                if (!parent.containsKey(side)) return Optional.empty(); shortcut = path(parent, side); if (shortcut.size() < 6 || shortcut.size() > 256) return Optional.empty(); }
            return Optional.of(new SpatialDungeonPlan(3, observed, layout, entry, fixed, shortcut, "undecided", List.of(), List.of(), l.getGameTime(), hostile, 0, 0L)); }
        // Terrain features that decide whether the drawn layout can stay: ground 2 above the
        // entry, cover, at least 100 candidates, and a spot with 3 or more same-level reached
        // neighbors.
        boolean high = candidates.stream().anyMatch(p -> p.getY() >= entry.getY() + 2);
        boolean cover = candidates.stream().anyMatch(p -> cover(l, p)); boolean wide = candidates.size() >= 100;
        boolean junction = candidates.stream().anyMatch(p -> Arrays.stream(DIRS).filter(d -> parent.containsKey(p.offset(d[0], 0, d[1]))).count() >= 3);
        // && binds tighter than ||, so crossroads needs both width and a junction; antechamber is
        // never downgraded.
        if ((layout.equals("gallery") && !high) || (layout.equals("courtyard") && !cover) || Set.of("crossroads", "chamber", "detour").contains(layout) && !wide || layout.equals("crossroads") && !junction) layout = "compact";
        ArrayList<Room> rooms = new ArrayList<>(); BlockPos previous = entry;
        // Each wave takes the best-scoring candidate at least 3 blocks from the generator, scored
        // from squared distance to the previous room so rooms spread out, except the first
        // antechamber room, which prefers the spot nearest the entry. Galleries alternate
        // entry-level and raised rooms; courtyards use only covered spots.
        for (int wave = 0; wave < waves; wave++) { int turn = wave; BlockPos from = previous; boolean elevated = layout.equals("gallery") && wave % 2 == 1; String family = layout;
            BlockPos center = candidates.stream().filter(p -> p.distSqr(root) >= 9).filter(p -> !family.equals("gallery") || (elevated ? p.getY() >= entry.getY() + 2 : p.getY() == entry.getY())).filter(p -> !family.equals("courtyard") || cover(l, p)).max(Comparator.comparingDouble((BlockPos p) -> {
                double distance = family.equals("antechamber") && turn == 0 ? -p.distSqr(entry) : p.distSqr(from);
                // Chamber alternates near the generator on even turns and far on odd ones.
                // Example, turn 0 from the entry: a spot 50 from entry and 16 from root scores 50
                // − 1600 = −1550, beating one at 80 and 25 with 80 − 2500 = −2420, before the
                // small bias below.
                if (family.equals("courtyard") && cover(l, p)) distance += 30; if (family.equals("chamber")) distance += turn % 2 == 0 ? -100 * p.distSqr(root) : 10 * p.distSqr(root);
                // Crossroads favors spread along X on even turns and along Z on odd ones.
                if (family.equals("crossroads")) distance += 8 * (turn % 2 == 0 ? Math.abs(p.getX() - root.getX()) : Math.abs(p.getZ() - root.getZ()));
                if (elevated) distance += 40 * (p.getY() - entry.getY());
                // One point per block along X or Z, with a sign set by the attempt's parity,
                // breaks near-ties differently between attempts; exact ties fall to the packed
                // position.
                distance += ((turn % 2 == 0 ? p.getX() - root.getX() : p.getZ() - root.getZ()) * ((observed & 1L) == 0 ? 1 : -1));
                return distance;
            }).thenComparingLong(BlockPos::asLong)).orElse(entry);
            // An over-long route aborts the whole plan rather than being truncated.
            var path = path(parent, center); if (path.size() > 256) return Optional.empty();
            rooms.add(new Room(center, path)); previous = center;
        }
        List<BlockPos> shortcut = List.of();
        // The side spot is the candidate farthest from the entry that stays at least 3 blocks
        // (squared 9) from every block of the final room's route; if none qualifies or its route
        // is under 6 or over 256 steps, the plan becomes compact with no detour.
        if (layout.equals("detour")) { HashSet<BlockPos> direct = new HashSet<>(rooms.getLast().path());
            BlockPos side = candidates.stream().filter(p -> direct.stream().allMatch(x -> x.distSqr(p) >= 9)).max(Comparator.comparingDouble(p -> p.distSqr(entry))).orElse(entry);
            shortcut = path(parent, side); if (shortcut.size() < 6 || shortcut.size() > 256) { layout = "compact"; shortcut = List.of(); } }
        // New plans start undecided with empty histories, schema 3, began set to now and the hold
        // counter cleared.
        return Optional.of(new SpatialDungeonPlan(3, observed, layout, entry, rooms, shortcut, "undecided", List.of(), List.of(), l.getGameTime(), hostile, 0, 0L));
    }
    /**
     * Follows parent links back from c to the self-linked entry or an unknown spot, then reverses
     * so the list runs entry-first as the constructor demands. It stops at 257 entries so callers
     * can detect over-long routes; a spot absent from the map yields just itself.
     */
    private static List<BlockPos> path(Map<BlockPos, BlockPos> p, BlockPos c) { ArrayList<BlockPos> r = new ArrayList<>(); BlockPos x = c; while (r.size() <= 256) { r.add(x); BlockPos y = p.get(x); if (y == null || y.equals(x)) break; x = y; } Collections.reverse(r); return List.copyOf(r); }
    /**
     * Covered when a loaded, solid block stands two blocks away in a cardinal direction, one level
     * up.
     */
    private static boolean cover(ServerLevel l, BlockPos p) { for (int[] d : DIRS) { BlockPos c = p.offset(d[0] * 2, 1, d[1] * 2); if (l.hasChunkAt(c) && l.getBlockState(c).isSolid()) return true; } return false; }

    /**
     * The current wave's whole route, the detour once chosen, must still be walkable and
     * accessible for this player.
     */
    public boolean valid(ServerLevel l, int wave, ServerPlayer p) { return room(wave).path().stream().allMatch(q -> walkable(l, q, p)); }
    public static BlockPos center(ChallengeGenerator g, int wave) { return g.spatial().map(s -> s.room(wave).center()).orElse(g.pos()); }
    /**
     * Compact plans never get hazards; otherwise some room-route block within 6 blocks of the wave
     * center must be one DungeonRoomRuntime.exposed rejects for this room type, judged by its
     * offset from the center. Detour blocks are not considered.
     */
    public static boolean hazardAllowed(ChallengeGenerator g, int wave, DungeonRunPlanner.Room room) { if (g.spatial().isEmpty()) return true; SpatialDungeonPlan s = g.spatial().get(); if (s.layout().equals("compact")) return false; Vec3 center = Vec3.atCenterOf(center(g, wave)); return s.rooms().stream().flatMap(r -> r.path().stream()).anyMatch(p -> p.distSqr(center(g, wave)) <= 36 && !DungeonRoomRuntime.exposed(room.type(), Vec3.atCenterOf(p).subtract(center))); }
    /**
     * At least one listed player, online in this level, alive and not spectating, must have access
     * to both the generator and the site and, with a plan, a walkable route for the wave.
     */
    public static boolean siteAllowed(ServerLevel l, ChallengeGenerator g, BlockPos p, List<UUID> allowed, int wave) { return allowed.stream().map(id -> l.getServer().getPlayerList().getPlayer(id)).anyMatch(player -> player != null && player.level() == l && player.isAlive() && !player.isSpectator() && dev.braritec.rpg.industry.living.LivingTools.access(player, g.pos(), false) && dev.braritec.rpg.industry.living.LivingTools.access(player, p, false) && (g.spatial().isEmpty() || g.spatial().get().valid(l, wave, player))); }
    /**
     * Without a plan, eight unchecked sites at 3 blocks around the generator, cardinal and
     * diagonal, on its level.
     */
    public static List<BlockPos> sites(ServerLevel l, ChallengeGenerator g, int wave) { if (g.spatial().isEmpty()) return Arrays.stream(new int[][] { { 3, 0 }, { -3, 0 }, { 0, 3 }, { 0, -3 }, { 3, 3 }, { -3, -3 }, { 3, -3 }, { -3, 3 } }).map(d -> g.pos().offset(d[0], 0, d[1])).toList();
        // With a plan, sites are deduplicated room and detour route blocks within 6 blocks of the
        // wave center that pass safe, nearest first, packed position breaking ties, at most 8; the
        // list can be empty.
        SpatialDungeonPlan s = g.spatial().get(); BlockPos c = s.room(wave).center(); return Stream.concat(s.rooms().stream().flatMap(r -> r.path().stream()), s.detour().stream()).distinct().filter(p -> p.distSqr(c) <= 36 && GeneralChallengeRuntime.safe(l, p)).sorted(Comparator.comparingDouble((BlockPos p) -> p.distSqr(c)).thenComparingLong(BlockPos::asLong)).limit(8).toList(); }
    /**
     * Returns true as soon as one eligible participant is within 6 blocks of an intact, accessible
     * room center with any watch_post hold finished. Ineligible players are skipped silently; each
     * other failing player gets a notice for the first failed check, in the order unloaded chunk,
     * missing access, changed terrain, unfinished hold, too far.
     */
    public boolean ready(ServerLevel l, ChallengeGenerator g, int wave) { for (UUID id : g.participants()) { ServerPlayer p = l.getServer().getPlayerList().getPlayer(id); if (p == null || p.level() != l || !p.isAlive() || p.isSpectator() || !dev.braritec.rpg.industry.living.LivingTools.access(p, g.pos(), false)) continue;
        if (room(wave).path().stream().anyMatch(q -> !l.hasChunkAt(q))) notice(p, "unobserved", g); else if (room(wave).path().stream().anyMatch(q -> !dev.braritec.rpg.industry.living.LivingTools.access(p, q, false))) notice(p, "permission", g); else if (!valid(l, wave, p)) notice(p, "changed", g); else if (situation.equals("watch_post") && heldTicks < 120) notice(p, "hold_position", g); else if (p.distanceToSqr(Vec3.atCenterOf(room(wave).center())) <= 36) return true; else notice(p, "approach", g); } return false; }
    /**
     * Last notice key per player, so a repeated reason within one activation and wave is sent
     * once; weak keys let entries go with their players.
     */
    private static final Map<ServerPlayer, String> NOTICES = new WeakHashMap<>();
    /**
     * The key is stored even when unchanged, so alternating reasons each resend. A hold notice
     * points at the current wave's center, at least wave 1; others point at the next wave's,
     * capped at the final wave.
     */
    public static void notice(ServerPlayer p, String reason, ChallengeGenerator g) { String key = g.rewardIdentity() + ":" + g.activation() + ":" + g.currentWave() + ":" + reason; if (key.equals(NOTICES.put(p, key))) return; BlockPos target = center(g, reason.equals("hold_position") ? Math.max(1, g.currentWave()) : Math.min(g.totalWaves(), g.currentWave() + 1)); p.sendSystemMessage(text(reason, target.getX(), target.getY(), target.getZ())); }
}
