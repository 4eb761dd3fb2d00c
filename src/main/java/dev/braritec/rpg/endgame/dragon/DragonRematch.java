/*
 * Runs an optional rematch against the End dragon in which every eligible nearby player must
 * approve it, then drives a per-server Session through crystal, seal, landing and exposed stages.
 * accept() gathers votes and builds the Session, tick() advances the stages, schedules and
 * resolves area attacks, and ends the Session through finish() or cancel(). protects() and hover()
 * let the dragon's own code ask whether it is shielded and where to hover. All state sits in
 * static maps keyed by server, so each server has at most one Session and one pending vote.
 */
package dev.braritec.rpg.endgame.dragon;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.endgame.EndEchoCompassItem;
import dev.braritec.rpg.endgame.EndgameRuntime;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.wounded.WoundedService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DragonRematch {
    /**
     * Added to the dragon when a Session starts and removed on finish or cancel; tick() uses it to
     * return a leftover tagged dragon to its holding pattern when no Session exists.
     */
    public static final String TAG = "forest_optional_dragon_rematch";
    /**
     * Weak keys let an entry go once its server is no longer referenced; clear(server) removes all
     * three maps' entries together.
     */
    private static final Map<MinecraftServer, Session> sessions = new WeakHashMap<>();
    /**
     * Maps each voting player to the game tick at which the approval expires.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> votes = new WeakHashMap<>();
    /**
     * Dragon UUID that the current votes were cast for, so approvals for an earlier dragon can be
     * dropped.
     */
    private static final Map<MinecraftServer, UUID> proposedDragon = new WeakHashMap<>();

    /**
     * Mutable state for one attempt; objective runs from CRYSTALS to SEALS, LANDING and EXPOSED,
     * and a timed-out EXPOSED falls back to SEALS.
     */
    public static final class Session {
        public final UUID dragon;
        public final Set<UUID> players;
        public final List<BlockPos> seals;
        public final BlockPos center;
        /**
         * Indices into seals that have been fully channelled; three indices move the attempt to
         * LANDING.
         */
        public final Set<Integer> solved = new HashSet<>();
        /**
         * At most one active channel per player, keyed by player UUID.
         */
        public final Map<UUID, Channel> channels = new HashMap<>();
        public DragonRematchRules.Objective objective = DragonRematchRules.Objective.CRYSTALS;
        public long started;
        public long deadline;
        /**
         * Game tick at which tick() may prepare the next Hazard; reset to now + 100 after each
         * impact and after an exposure ends.
         */
        public long nextAttack;
        public Hazard hazard;
        /**
         * Passed to DragonRematchRules.attack and incremented on each prepare(), so attack choice
         * can vary from one attack to the next.
         */
        public int cycle;
        public int remainingCrystals;

        private Session(EnderDragon dragon, Set<UUID> players, List<BlockPos> seals, BlockPos center, long now) {
            this.dragon = dragon.getUUID();
            // Participants and seal positions are fixed copies; later joiners never become
            // participants.
            this.players = Set.copyOf(players);
            this.seals = List.copyOf(seals);
            this.center = center;
            this.started = now;
            this.nextAttack = now + 100;
        }
    }

    /**
     * Progress of one player on one seal; ticks grows by 10 on each tick() call and completes at
     * 60, that is after six uninterrupted calls.
     */
    public static final class Channel {
        public final int seal;
        public int ticks;

        private Channel(int seal) {
            this.seal = seal;
        }
    }

    /**
     * marks holds the ember centres for EMBERS, or just the arena centre for WAVE and SWEEP;
     * direction is a horizontal vector from the centre toward the first participant.
     */
    public record Hazard(DragonRematchRules.Attack kind, long impact, List<Vec3> marks, Vec3 direction) {
    }

    private DragonRematch() {
    }

    public static Session session(ServerLevel level) {
        return sessions.get(level.getServer());
    }

    public static Session session(EnderDragon dragon) {
        // Returns the server's Session only when it belongs to this dragon, so another dragon in
        // the End is never protected or steered.
        return dragon.level() instanceof ServerLevel l && session(l) != null && session(l).dragon.equals(dragon.getUUID()) ? session(l) : null;
    }

    public static void clear(MinecraftServer server) {
        sessions.remove(server);
        votes.remove(server);
        proposedDragon.remove(server);
    }

    public static void clear() {
        sessions.clear();
        votes.clear();
        proposedDragon.clear();
    }

    public static boolean local(ServerPlayer p) {
        // "Local" means in the End and within 160 blocks horizontally of the world origin,
        // measured in x and z only.
        return Level.END.equals(p.level().dimension()) && Math.hypot(p.getX(), p.getZ()) <= 160.0;
    }

    /**
     * Borrowed ClassArena profiles are excluded, just like spectators, creative players and
     * players far from the island.
     */
    private static boolean eligible(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isCreative() && local(p) && !ClassArena.borrowedProfile(p);
    }

    /**
     * Resolves the dragon through the dragon fight's stored UUID; null when there is no fight, no
     * UUID or the entity is not loaded.
     */
    private static EnderDragon dragon(ServerLevel l) {
        var fight = l.getDragonFight();
        return fight != null && fight.dragonUUID() != null && l.getEntity(fight.dragonUUID()) instanceof EnderDragon d ? d : null;
    }

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("dragon_rematch.braritec_rpg." + key, args);
    }

    /**
     * An empty component means the player may accept; each non-empty return is the first failing
     * check, and accept() shows it to the player.
     */
    public static Component availabilityComponent(ServerPlayer p) {
        if (!eligible(p)) {
            return text("requires_survival");
        }
        if (WoundedService.down(p)) {
            return text("wounded_accept");
        }
        var fight = p.level().getDragonFight();
        if (fight == null || !fight.hasPreviouslyKilledDragon()) {
            return text("first_dragon");
        }
        var d = dragon(p.level());
        if (d == null || !d.isAlive()) {
            return text("summon");
        }
        // The rematch needs a nearly unhurt dragon: with a max health of 200, health must be at
        // least 190.
        if (d.getHealth() >= d.getMaxHealth() * 0.95f) {
            return Component.empty();
        }
        return text("fresh_dragon");
    }

    public static String availability(ServerPlayer p) {
        return LibraryDocuments.plain(p, availabilityComponent(p));
    }

    public static void open(ServerPlayer p) {
        p.openMenu(new SimpleMenuProvider((id, inv, who) -> new DragonRematchMenu(id, inv, p), text("title")));
    }

    /**
     * Returns false only outside the local area. Otherwise the compass opens the menu, explains
     * why the player cannot channel, or starts a channel, and it always reports that it was
     * handled.
     */
    public static boolean compass(ServerPlayer p) {
        if (!local(p)) {
            return false;
        }
        var s = session(p.level());
        if (s == null) {
            open(p);
            return true;
        }
        if (WoundedService.down(p)) {
            s.channels.remove(p.getUUID());
            brief(p, text("wounded_channel"));
            return true;
        }
        if (!s.players.contains(p.getUUID())) {
            brief(p, text("not_participant"));
            return true;
        }
        if (s.objective != DragonRematchRules.Objective.SEALS) {
            brief(p, objectiveComponent(s, p.level()));
            return true;
        }
        // Picks the lowest-indexed unsolved seal whose block centre is within 3 blocks (squared
        // distance 9) while the player stands on ground; a new channel replaces any the player
        // already had.
        for (int i = 0; i < s.seals.size(); i++) {
            if (s.solved.contains(i) || !(s.seals.get(i).distToCenterSqr(p.position()) <= 9.0) || !p.onGround()) continue;
            s.channels.put(p.getUUID(), new Channel(i));
            brief(p, text("channel_start", i + 1, 3.0));
            return true;
        }
        brief(p, text("approach_rune"));
        return true;
    }

    /**
     * Each call records one approval; the attempt starts only once every eligible local player
     * holds an unexpired approval for the same dragon and all four ground spots are unclaimed.
     */
    public static boolean accept(EndgameRuntime runtime, ServerPlayer p) {
        if (session(p.level()) != null) {
            return false;
        }
        var reason = availabilityComponent(p);
        if (!reason.getString().isEmpty()) {
            brief(p, reason);
            return false;
        }
        var now = p.level().getGameTime();
        var approvals = votes.computeIfAbsent(p.level().getServer(), k -> new HashMap<>());
        // Votes cast for a different dragon no longer count
        if (!dragon(p.level()).getUUID().equals(proposedDragon.put(p.level().getServer(), dragon(p.level()).getUUID()))) {
            approvals.clear();
        }
        // An approval lasts 1200 ticks, which is the 60 seconds shown in the "proposed" notice.
        approvals.put(p.getUUID(), now + 1200);
        var nearby = p.level().players().stream().filter(DragonRematch::eligible).toList();
        // Every eligible player nearby must hold an unexpired approval
        if (!nearby.stream().allMatch(watcher -> approvals.getOrDefault(watcher.getUUID(), 0L) > now)) {
            for (var watcher : nearby) {
                notice(watcher, text("proposed", 60));
            }
            return false;
        }
        var d = dragon(p.level());
        // The arena centre must be standable at the origin. The three seals sit about 20 blocks
        // out, at roughly equal angles around it ((20,0) and (-10,±17), with the latter about 19.7
        // blocks away).
        var center = surface(p.level(), 0, 0);
        if (center == null || !runtime.platform().unclaimed(p.level(), center)) {
            brief(p, text("protected_ground"));
            return false;
        }
        var seals = new ArrayList<BlockPos>();
        for (var xz : new int[][]{{20, 0}, {-10, 17}, {-10, -17}}) {
            var q = surface(p.level(), xz[0], xz[1]);
            if (q == null || !runtime.platform().unclaimed(p.level(), q)) {
                brief(p, text("rune_ground"));
                return false;
            }
            seals.add(q);
        }
        // The centre's height is replaced by the lowest seal's Y, and crystal counting, hazards,
        // landing and hovering are all measured from it.
        center = new BlockPos(0, seals.stream().mapToInt(Vec3i::getY).min().orElseThrow(), 0);
        var s = new Session(d, new HashSet<>(nearby.stream().map(Entity::getUUID).toList()), seals, center, now);
        s.remainingCrystals = crystals(p.level(), s);
        sessions.put(p.level().getServer(), s);
        votes.remove(p.level().getServer());
        proposedDragon.remove(p.level().getServer());
        // Tagging and switching to HOVERING happen only after the Session is stored, so protects()
        // and hover() see it at once.
        d.entityTags().add(TAG);
        d.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
        for (var w : nearby) {
            w.closeContainer();
            notice(w, text("started", 3.0));
        }
        return true;
    }

    public static void withdraw(ServerPlayer p) {
        var v = votes.get(p.level().getServer());
        if (v != null) {
            v.remove(p.getUUID());
        }
        brief(p, text("withdrawn"));
    }

    /**
     * Returns the first block above the heightmap top when the chunk is already loaded, the block
     * below has a sturdy top face, that spot has no fluid, and both it and the block above have no
     * collision; otherwise null. It never loads chunks.
     */
    private static BlockPos surface(ServerLevel level, int x, int z) {
        var chunk = level.getChunkSource().getChunkNow(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        if (chunk == null) {
            return null;
        }
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        var q = new BlockPos(x, y + 1, z);
        return level.isInsideBuildHeight(q.above()) && level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP) && level.getFluidState(q).isEmpty() && level.getBlockState(q).getCollisionShape(level, q).isEmpty() && level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty() ? q : null;
    }

    /**
     * Order matters: expired votes are pruned, the Session ends on a missing or dying dragon,
     * newcomers or a timeout, then the objective advances, hazards run and status bars are sent.
     */
    public static void tick(EndgameRuntime runtime, MinecraftServer server) {
        var l = server.getLevel(Level.END);
        if (l == null) {
            return;
        }
        var d = dragon(l);
        var s = session(l);
        var v = votes.get(server);
        if (v != null) {
            v.entrySet().removeIf(e -> e.getValue() <= l.getGameTime());
        }
        if (s == null) {
            // remove() returns true only if the tag was present, so only a dragon left over from a
            // Session is reset.
            if (d != null && d.entityTags().remove(TAG)) {
                d.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            }
            return;
        }
        // No dragon is passed to cancel here, because the loaded one is absent or different and
        // must not be changed.
        if (d == null || !d.getUUID().equals(s.dragon)) {
            cancel(l, s, null, text("dragon_unavailable"));
            return;
        }
        // Completion is detected on the first tick the dragon has zero health or has begun its
        // death animation.
        if (d.getHealth() <= 0 || d.dragonDeathTime > 0) {
            finish(l, s, d);
            return;
        }
        var players = l.players().stream().filter(other -> s.players.contains(other.getUUID()) && eligible(other)).toList();
        // Any eligible player who is not a participant cancels the attempt.
        if (l.players().stream().anyMatch(other -> eligible(other) && !s.players.contains(other.getUUID()))) {
            cancel(l, s, d, text("newcomer"));
            return;
        }
        long now = l.getGameTime();
        // 36000 ticks is the 30 minutes passed to the message; an empty participant list also
        // guarantees that prepare() below always has a first player.
        if (players.isEmpty() || now - s.started >= 36000) {
            cancel(l, s, d, text("attempt_ended", 30));
            return;
        }
        if (s.objective == DragonRematchRules.Objective.CRYSTALS) {
            // Crystals are recounted each call while in CRYSTALS; reaching zero switches to SEALS
            // in the same call, so the seal block below runs immediately.
            s.remainingCrystals = crystals(l, s);
            if (s.remainingCrystals == 0) {
                s.objective = DragonRematchRules.Objective.SEALS;
            }
        }
        if (s.objective == DragonRematchRules.Objective.SEALS) {
            var it = s.channels.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                var p = server.getPlayerList().getPlayer(entry.getKey());
                var c = entry.getValue();
                // A channel is dropped if its player is offline or not a current participant,
                // hurt, downed, airborne, more than 3 blocks from the seal, no longer holding an
                // End Echo compass, or the seal was already solved by someone else.
                if (p == null || !players.contains(p) || p.hurtTime > 0 || WoundedService.down(p) || !p.onGround() || s.seals.get(c.seal).distToCenterSqr(p.position()) > 9.0 || !holding(p) || s.solved.contains(c.seal)) {
                    it.remove();
                    if (p != null) {
                        brief(p, text("channel_interrupted"));
                    }
                    continue;
                }
                c.ticks += 10;
                if (c.ticks >= 60) {
                    s.solved.add(c.seal);
                    it.remove();
                    brief(p, text("channel_complete", c.seal + 1));
                }
            }
            for (int i = 0; i < s.seals.size(); i++) {
                // Solved seals show END_ROD particles and unsolved ones show PORTAL particles,
                // both in a 2-block ring.
                ring(l, Vec3.atCenterOf(s.seals.get(i)), 2.0, s.solved.contains(i) ? ParticleTypes.END_ROD : ParticleTypes.PORTAL, 16);
            }
            // Clearing the hazard on entering LANDING means a pending attack never lands, since
            // hazards only resolve in CRYSTALS and SEALS.
            if (s.solved.size() == 3) {
                s.objective = DragonRematchRules.Objective.LANDING;
                s.deadline = now + 600;
                s.hazard = null;
                d.getPhaseManager().setPhase(EnderDragonPhase.LANDING);
            }
        }
        if (s.objective == DragonRematchRules.Objective.LANDING) {
            // Landing counts only when the dragon is in a sitting phase within 15 blocks (squared
            // 225) of the centre; otherwise it has 600 ticks before the attempt is cancelled.
            if (d.getPhaseManager().getCurrentPhase().isSitting() && d.position().distanceToSqr(Vec3.atCenterOf(s.center)) < 225.0) {
                s.objective = DragonRematchRules.Objective.EXPOSED;
                s.deadline = now + 300;
                d.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
            } else if (now >= s.deadline) {
                cancel(l, s, d, text("landing_failed"));
                return;
            }
        }
        // Exposure lasts 300 ticks; afterwards every seal must be channelled again and the next
        // attack waits 100 ticks.
        if (s.objective == DragonRematchRules.Objective.EXPOSED && now >= s.deadline) {
            s.objective = DragonRematchRules.Objective.SEALS;
            s.solved.clear();
            s.channels.clear();
            d.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
            s.nextAttack = now + 100;
        }
        // Keep the dragon grounded while it is exposed
        if (s.objective == DragonRematchRules.Objective.EXPOSED
                && d.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.TAKEOFF) {
            d.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
        }
        // Attacks run only during CRYSTALS and SEALS. A Hazard is telegraphed every call until its
        // impact tick, then resolved and cleared.
        if (s.objective == DragonRematchRules.Objective.CRYSTALS || s.objective == DragonRematchRules.Objective.SEALS) {
            if (s.hazard != null) {
                warn(l, s, s.hazard);
                if (now >= s.hazard.impact) {
                    impact(l, d, s.hazard, players);
                    s.hazard = null;
                    s.nextAttack = now + 100;
                }
            } else if (now >= s.nextAttack) {
                s.hazard = prepare(s, players, now, d.getHealth(), d.getMaxHealth());
                l.playSound(null, d.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 0.8f, 0.7f);
            }
        }
        for (var p : players) {
            var c = s.channels.get(p.getUUID());
            brief(p, objectiveComponent(s, l)
                    .append(c == null ? Component.empty() : text("channel_remaining", Math.max(0, ((60 - c.ticks) + 19) / 20))));
        }
    }

    private static boolean holding(ServerPlayer p) {
        return p.getMainHandItem().getItem() instanceof EndEchoCompassItem || p.getOffhandItem().getItem() instanceof EndEchoCompassItem;
    }

    /**
     * Counts living End crystals in a box extending 128 blocks from the centre in every direction.
     */
    private static int crystals(ServerLevel l, Session s) {
        return l.getEntitiesOfClass(EndCrystal.class, new AABB(s.center).inflate(128, 128, 128), c -> c.isAlive()).size();
    }

    public static MutableComponent objectiveComponent(Session s, ServerLevel l) {
        var out = switch (s.objective) {
            case CRYSTALS -> text("objective_crystals", s.remainingCrystals);
            case SEALS -> text("objective_seals", s.solved.size(), s.seals.size());
            case LANDING -> text("objective_landing");
            // Remaining ticks are turned into whole seconds rounded up and never go below zero.
            case EXPOSED -> text("objective_exposed", Math.max(0L, ((s.deadline - l.getGameTime()) + 19) / 20));
        };
        if (s.hazard != null) {
            // The hazard's translation key is built from its enum name in lower case, for example
            // hazard_sweep.
            out.append(" | ").append(text("hazard_" + s.hazard.kind.name().toLowerCase(Locale.ROOT), Math.max(0L, ((s.hazard.impact - l.getGameTime()) + 19) / 20)));
        }
        return out;
    }

    public static String objective(Session s, ServerLevel l) {
        return objectiveComponent(s, l).getString();
    }

    /**
     * Always strikes 60 ticks after preparing. Embers target the positions of the first three
     * players in list order, while other kinds centre on the arena; players must be non-empty
     * because getFirst() is used.
     */
    public static Hazard prepare(Session s, List<ServerPlayer> players, long now, float health, float max) {
        var kind = DragonRematchRules.attack(s.cycle++, health, max);
        var center = Vec3.atCenterOf(s.center);
        var marks = kind == DragonRematchRules.Attack.EMBERS ? players.stream().limit(3).map(p -> p.position()).toList() : List.of(center);
        var toward = players.getFirst().position().subtract(center);
        return new Hazard(kind, now + 60, marks, new Vec3(toward.x, 0, toward.z).normalize());
    }

    public static boolean contains(Hazard h, Vec3 pos) {
        return switch (h.kind) {
            // An ember hits within a 4-block circle in x and z, and only within 4 blocks
            // vertically of the mark.
            case EMBERS -> h.marks.stream().anyMatch(m -> Math.abs(pos.y - m.y) <= 4 && DragonRematchRules.circle(pos.x, pos.z, m.x, m.z, 4.0));
            case WAVE -> DragonRematchRules.wave(pos.x, pos.z, h.marks.getFirst().x, h.marks.getFirst().z);
            case SWEEP -> {
                var c = h.marks.getFirst();
                yield DragonRematchRules.sweep(pos.x, pos.z, c.x, c.z, h.direction.x, h.direction.z);
            }
        };
    }

    private static void warn(ServerLevel l, Session s, Hazard h) {
        if (h.kind == DragonRematchRules.Attack.EMBERS) {
            for (var m : h.marks) {
                // Each ember mark is outlined with a 4-block ring of dragon breath particles at
                // the mark's height.
                ring(l, m, 4, PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1), 24);
            }
        } else if (h.kind == DragonRematchRules.Attack.WAVE) {
            // Rings at radius 14 and 22 around the centre mark out the wave's area.
            groundRing(l, h.marks.getFirst(), 14, 32);
            groundRing(l, h.marks.getFirst(), 22, 40);
        } else {
            // Sweep: mark both edges of the lane along its direction
            var c = h.marks.getFirst();
            // Points are placed every 2 blocks up to 28 blocks each way along the lane; (-dz, dx)
            // is perpendicular to the direction, so each pair sits 3 blocks to either side.
            for (int k = -14; k <= 14; k++) {
                var v = c.add(h.direction.scale(k * 2));
                for (int side : new int[]{-1, 1}) {
                    groundPoint(l, v.x - h.direction.z * 3 * side, v.z + h.direction.x * 3 * side);
                }
            }
        }
    }

    private static void ring(ServerLevel l, Vec3 c, double r, ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            // Spreads count particles evenly around the circle; with count 16 they are 22.5
            // degrees apart.
            double a = i * Math.PI * 2 / count;
            l.sendParticles(particle, c.x + Math.cos(a) * r, c.y + .15, c.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    private static void groundRing(ServerLevel l, Vec3 c, double r, int count) {
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2 / count;
            groundPoint(l, c.x + Math.cos(a) * r, c.z + Math.sin(a) * r);
        }
    }

    private static void groundPoint(ServerLevel l, double x, double z) {
        // Points over unloaded or unstandable ground are skipped, so telegraph lines can have
        // gaps.
        var q = surface(l, (int) Math.floor(x), (int) Math.floor(z));
        if (q != null) {
            l.sendParticles(ParticleTypes.END_ROD, x, q.getY() + .15, z, 1, 0, 0, 0, 0);
        }
    }

    // Point the attack comes from for a player at pos, used for the line-of-sight check
    public static Vec3 incoming(ServerLevel l, Hazard h, Vec3 pos) {
        // For embers the source is the nearest mark, raised one block; the ground checks below do
        // not apply.
        if (h.kind == DragonRematchRules.Attack.EMBERS) {
            return h.marks.stream().min(Comparator.comparingDouble(pos::distanceToSqr)).orElseThrow().add(0.0, 1.0, 0.0);
        }
        var ground = surface(l, (int) Math.floor(pos.x), (int) Math.floor(pos.z));
        // No source, and so no damage, when the ground under the player cannot be found or the
        // player is more than 4 blocks above or below it.
        if (ground == null || Math.abs(pos.y - ground.getY()) > 4) {
            return null;
        }
        var c = h.marks.getFirst();
        double x;
        double z;
        if (h.kind == DragonRematchRules.Attack.WAVE) {
            // For a wave the source lies 14 blocks from the centre along the horizontal line
            // toward the player, on the inner warning ring.
            var delta = pos.subtract(c).multiply(1, 0, 1).normalize();
            x = c.x + delta.x * 14;
            z = c.z + delta.z * 14;
        } else {
            // along is the player's distance along the lane and cross is the signed distance
            // across it; the source is on the lane edge 3 blocks out on the player's side, level
            // with the player's position along it.
            double along = (pos.x - c.x) * h.direction.x + (pos.z - c.z) * h.direction.z;
            double cross = -(pos.x - c.x) * h.direction.z + (pos.z - c.z) * h.direction.x;
            double side = cross >= 0.0 ? 3.0 : -3.0;
            x = c.x + h.direction.x * along - h.direction.z * side;
            z = c.z + h.direction.z * along + h.direction.x * side;
        }
        var edge = surface(l, (int) Math.floor(x), (int) Math.floor(z));
        return edge == null ? null : new Vec3(x, edge.getY() + .8, z);
    }

    /**
     * A player inside the area is hit only when a block-collider ray from the source to their eyes
     * is unobstructed; a null source means no damage.
     */
    public static void impact(ServerLevel l, EnderDragon dragon, Hazard h, List<ServerPlayer> players) {
        for (var p : players) {
            if (!contains(h, p.position())) {
                continue;
            }
            var start = incoming(l, h, p.position());
            if (start != null && l.clip(new ClipContext(start, p.getEyePosition(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS) {
                // A sweep deals 8 damage and the other kinds deal 6, attributed to the dragon as a
                // mob attack.
                p.hurtServer(l, l.damageSources().mobAttack(dragon), h.kind == DragonRematchRules.Attack.SWEEP ? 8.0f : 6.0f);
                l.sendParticles(PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1), p.getX(), p.getY() + .5, p.getZ(), 12, .3, .3, .3, .02);
            }
        }
    }

    /**
     * While a Session exists the dragon is shielded except in EXPOSED; sources that bypass
     * invulnerability always get through.
     */
    public static boolean protects(EnderDragon d, DamageSource source) {
        var s = session(d);
        return s != null && s.objective != DragonRematchRules.Objective.EXPOSED && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public static Vec3 hover(EnderDragon d) {
        var s = session(d);
        // Hover point 30 blocks above the centre; null without a Session, so the dragon's normal
        // targets apply.
        return s == null ? null : Vec3.atCenterOf(s.center).add(0, 30, 0);
    }

    private static void finish(ServerLevel l, Session s, EnderDragon d) {
        // Participants are told of the win only when DragonRematchState.finish returns true; the
        // tag and Session are removed either way.
        if (DragonRematchState.get(l.getServer()).finish(d.getUUID(), s.players)) {
            for (var id : s.players) {
                var p = l.getServer().getPlayerList().getPlayer(id);
                if (p != null) {
                    notice(p, text("finished"));
                }
            }
        }
        d.entityTags().remove(TAG);
        sessions.remove(l.getServer());
    }

    /**
     * Notices reach only participants who are online; offline ones get nothing.
     */
    private static void cancel(ServerLevel l, Session s, EnderDragon d, Component text) {
        if (d != null) {
            d.entityTags().remove(TAG);
            d.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }
        sessions.remove(l.getServer());
        for (var id : s.players) {
            var p = l.getServer().getPlayerList().getPlayer(id);
            if (p != null) {
                notice(p, text);
            }
        }
    }

    private static Component localized(ServerPlayer p, Component message) {
        // Bridged players get a literal string that LibraryDocuments resolves on the server
        // instead of a translatable component.
        return FunctionMenus.bridged(p) ? Component.literal(LibraryDocuments.plain(p, message)) : message;
    }

    private static void notice(ServerPlayer p, Component message) {
        p.sendSystemMessage(localized(p, message));
    }

    private static void brief(ServerPlayer p, Component message) {
        // The true flag sends the message to the action bar instead of chat, which suits the
        // status repeated on every tick() call.
        p.sendSystemMessage(localized(p, message), true);
    }
}
