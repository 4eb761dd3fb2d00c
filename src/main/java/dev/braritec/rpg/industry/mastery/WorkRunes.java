/*
 * Gates rune enchantment effects on two things: the player's profession level and what the player
 * has equipped. bound passes the shared readiness checks, requires the kind's level in one of its
 * eligible professions, and then returns the first equipped item that carries the kind's
 * enchantment. has and wear both build on that result. For HOME_THREAD, tick records a trail of
 * the player's recent positions every ten server ticks, and use replays that trail as particles
 * when the player sneak-uses a compass or spyglass, wearing the bound item. clear drops all
 * per-player state belonging to a stopping server.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class WorkRunes {
    /**
     * Each kind names its enchantment id, a minimum profession level and the professions that can
     * unlock it; reaching the level in any one listed profession is enough.
     */
    public enum Kind {
        COLLECTION("work_collection", 15, Set.of(Profession.MINING, Profession.WOODWORKING,
                Profession.AGRICULTURE, Profession.BOTANY, Profession.FISHING)),
        HOME_THREAD("work_home_thread", 15, Set.of(Profession.EXPLORATION, Profession.ARCHAEOLOGY,
                Profession.LOGISTICS, Profession.TRACKING, Profession.NAVIGATION, Profession.AVIATION)),
        SUTURE("work_suture", 30, Set.of(Profession.MEDICINE)),
        DOSING("work_dosing", 30, Set.of(Profession.ALCHEMY));

        public final String id;
        public final int level;
        public final Set<Profession> professions;
        Kind(String id, int level, Set<Profession> professions) {
            this.id = id;
            this.level = level;
            // Set.copyOf keeps an unmodifiable copy, so the shared enum constant cannot be changed
            // through the caller's set.
            this.professions = Set.copyOf(professions);
        }
    }

    /**
     * Pairs the slot with the exact stack found there, so wear can later check that the same stack
     * is still in that slot.
     */
    public record Bound(EquipmentSlot slot, ItemStack item) {}
    /**
     * The dimension is kept as a string so that points from another dimension can be discarded by
     * simple comparison.
     */
    private record Point(String dimension, BlockPos position, long tick) {}
    /**
     * Weak keys let entries disappear once a player object is no longer referenced; clear also
     * empties both maps for each server.
     */
    private static final Map<ServerPlayer, ArrayDeque<Point>> PATHS = new WeakHashMap<>();
    /**
     * Holds the overworld game time before which another trace request shows nothing.
     */
    private static final Map<ServerPlayer, Long> TRACE_WAIT = new WeakHashMap<>();

    private WorkRunes() {}

    /**
     * Every check must pass; any single failure disables all runes for the player.
     */
    public static boolean ready(ServerPlayer player) {
        return ProfessionWork.ready() && !ProfessionWork.invalid(player)
                && !AccountRuntime.blocked(player) && !TutorialService.borrowed(player)
                && ArtifactRuntime.context(player);
    }

    /**
     * Returns null in four cases: the player is not ready, no listed profession reaches
     * kind.level, the enchantment id is missing from the registry, or no equipped item carries it.
     * Slots are scanned in EquipmentSlot.VALUES order and the first match wins, so when two items
     * are enchanted only the earlier slot is reported and worn.
     */
    public static Bound bound(ServerPlayer player, Kind kind) {
        if (!ready(player) || kind.professions.stream().noneMatch(p ->
                ProfessionWork.level(player, p) >= kind.level)) return null;
        Holder.Reference<Enchantment> enchantment = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(IndustryCatalog.id(kind.id)).orElse(null);
        if (enchantment == null) return null;
        for (var slot : EquipmentSlot.VALUES) {
            var item = player.getItemBySlot(slot);
            if (item.isEmpty()) continue;
            var enchantments = item.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            if (enchantments.getLevel(enchantment) > 0) return new Bound(slot, item);
        }
        return null;
    }

    /**
     * Stricter than the two-argument form: the acting profession must itself belong to the kind
     * and meet the level. For example, with MINING 20 and WOODWORKING 5, a WOODWORKING action
     * under COLLECTION (level 15) returns null, even though bound(player, COLLECTION) succeeds
     * through MINING.
     */
    public static Bound bound(ServerPlayer player, Kind kind, Profession action) {
        return kind.professions.contains(action) && ready(player)
                && ProfessionWork.level(player, action) >= kind.level ? bound(player, kind) : null;
    }

    public static boolean has(ServerPlayer player, Kind kind) { return bound(player, kind) != null; }

    public static void wear(ServerPlayer player, Bound bound) {
        // The identity comparison means nothing is damaged if the stack was moved or replaced
        // after bound was computed; undamageable items are never hurt.
        if (bound != null && bound.item() == player.getItemBySlot(bound.slot())
                && bound.item().isDamageableItem()) bound.item().hurtAndBreak(1, player, bound.slot());
    }

    /**
     * The result follows enum declaration order.
     */
    public static List<Kind> forProfession(Profession profession) {
        return Arrays.stream(Kind.values()).filter(k -> k.professions.contains(profession)).toList();
    }

    public static void tick(MinecraftServer server) {
        // Work happens only on every tenth server tick.
        if (server.getTickCount() % 10 != 0) return;
        for (var player : server.getPlayerList().getPlayers()) {
            var bound = bound(player, Kind.HOME_THREAD);
            // Losing the rune discards the whole trail, so re-equipping starts from an empty path.
            if (bound == null) { PATHS.remove(player); continue; }
            var points = PATHS.computeIfAbsent(player, ignored -> new ArrayDeque<>());
            // Both this method and use measure age with overworld game time, so the two share one
            // clock.
            long now = server.overworld().getGameTime();
            var dimension = player.level().dimension().identifier().toString();
            // Points from another dimension, or older than traceMaxAgeTicks, are purged before a
            // new one is added, so changing dimension wipes the trail.
            points.removeIf(p -> !p.dimension().equals(dimension)
                    || now - p.tick() > RunicArtRules.get().traceMaxAgeTicks());
            // Only record a new point once the player has moved at least four blocks
            if (!points.isEmpty() && points.getLast().position().distSqr(player.blockPosition()) < 16) continue;
            // The check uses squared distance: from a last point at (0,64,0), a move to (3,64,2)
            // gives 13 and is skipped, while a move to (4,64,0) gives 16 and is recorded.
            points.addLast(new Point(dimension, player.blockPosition().immutable(), now));
            while (points.size() > RunicArtRules.get().tracePoints()) points.removeFirst();
        }
    }

    /**
     * Returns null for anything other than a sneaking main-hand use of a compass or spyglass, and
     * also when no bound HOME_THREAD item exists. Every handled use returns SUCCESS, including
     * uses blocked by the cooldown and uses with no trail.
     */
    public static InteractionResult use(ServerPlayer player, ItemStack used, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                || (!used.is(Items.COMPASS) && !used.is(Items.SPYGLASS))) return null;
        var bound = bound(player, Kind.HOME_THREAD);
        if (bound == null) return null;
        long now = player.level().getServer().overworld().getGameTime();
        // For example, a use at game time 1000 sets the wait to 1040, and any request before 1040
        // succeeds without sending particles.
        if (TRACE_WAIT.getOrDefault(player, 0L) > now) return InteractionResult.SUCCESS;
        // The wait is set before the trail is checked, so an attempt with no trail also starts the
        // cooldown.
        TRACE_WAIT.put(player, now + 40);
        var points = PATHS.get(player);
        if (points == null) return InteractionResult.SUCCESS;
        int sent = 0;
        // Iteration runs from oldest to newest, so when more than 24 points qualify, the newest
        // ones are left out.
        for (var point : points) {
            var pos = point.position();
            // A point is shown only if it is in the current dimension, within the age limit,
            // within traceRange blocks (compared squared), in a loaded chunk and accessible
            // according to LivingTools.access; skipped points do not count toward the cap of 24.
            if (sent >= 24 || !point.dimension().equals(player.level().dimension().identifier().toString())
                    || now - point.tick() > RunicArtRules.get().traceMaxAgeTicks()
                    || pos.distSqr(player.blockPosition()) > RunicArtRules.get().traceRange()
                    * RunicArtRules.get().traceRange()
                    || !player.level().hasChunkAt(pos)
                    || !LivingTools.access(player, pos, false)) continue;
            // The particle is sent only to this player and is centred on the block, just above its
            // floor.
            player.level().sendParticles(player, ParticleTypes.END_ROD, false, false,
                    pos.getX() + 0.5, pos.getY() + 0.12, pos.getZ() + 0.5, 1, 0.02, 0.02, 0.02, 0);
            sent++;
        }
        // Durability is spent only when at least one point was shown, one point of damage per
        // trace.
        if (sent > 0) wear(player, bound);
        return InteractionResult.SUCCESS;
    }

    /**
     * Removes every player of the given server from both maps, then clears SutureMemory for that
     * server too.
     */
    public static void clear(MinecraftServer server) {
        PATHS.keySet().removeIf(p -> p.level().getServer() == server);
        TRACE_WAIT.keySet().removeIf(p -> p.level().getServer() == server);
        SutureMemory.clear(server);
    }
}
