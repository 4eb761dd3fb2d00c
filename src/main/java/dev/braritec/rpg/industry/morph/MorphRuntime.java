/*
 * Runs a player's temporary change into an animal form on the server. Holding a rune in the main
 * hand starts a draw. Releasing it after the preparation time uses up one rune and stores a new
 * session in the player's book. Each tick then counts the session down and ends it early when a
 * limit is broken, and finish puts the player back in the standing pose at a clear spot. Forms are
 * learned by watching a cat or fox through a spyglass. Short-lived per-player state sits in weak
 * maps keyed by the player object, while lasting state goes through MorphCarrier's book and form
 * code; death, leave and clear drop the short-lived entries.
 */
package dev.braritec.rpg.industry.morph;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.legends.LegendsRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MorphRuntime {
    /**
     * Snapshot taken when a draw starts. At release it is compared with the current state, so
     * moving more than 0.3 blocks, any change to the damage-taken stat, or lower absorption or
     * health interrupts the draw.
     */
    private record Draw(ServerLevel level, Vec3 position, ItemStack rune, long began, int damage, float absorbed, float health) {
    }

    /**
     * The animal being watched and the observation ticks gathered so far. These rise in steps of 5
     * because observe runs on every fifth tick.
     */
    private record Observation(UUID animal, MorphForm form, int ticks) {
        
    }

    /**
     * Weak keys let entries for discarded player objects be collected, and leave and clear also
     * remove entries explicitly.
     */
    private static final Map<ServerPlayer, Draw> DRAWS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Observation> OBSERVED = new WeakHashMap<>();
    /**
     * Counts consecutive ticks spent sneaking in place, for the return gesture.
     */
    private static final Map<ServerPlayer, Integer> RETURNING = new WeakHashMap<>();
    /**
     * Game time before which no further overlay notice is sent to that player.
     */
    private static final Map<ServerPlayer, Long> NOTICES = new WeakHashMap<>();
    /**
     * Game time before which finish will not try again.
     */
    private static final Map<ServerPlayer, Long> NEXT_RETURN = new WeakHashMap<>();
    /**
     * The player's position from the previous tick, used to tell whether they stood still.
     */
    private static final Map<ServerPlayer, Vec3> LAST_POS = new WeakHashMap<>();

    /**
     * Every message key is placed under the forest.morph. translation prefix.
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("forest.morph." + key, args);
    }

    /**
     * A nonzero form code means the player is morphed. A player that does not implement
     * MorphCarrier is never active.
     */
    public static boolean active(Player p) {
        return p instanceof MorphCarrier c && c.forest$morphForm() > 0;
    }

    /**
     * Casts without checking, so callers must pass a MorphCarrier player.
     */
    public static MorphBook.Retained retained(Player p) {
        return ((MorphCarrier)p).forest$morphBook();
    }

    public static MorphBook book(Player p) {
        return retained(p).book();
    }

    /**
     * Uses overworld game time, so cooldowns and expiries are measured on one clock whatever
     * dimension the player is in.
     */
    public static long clock(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime();
    }

    /**
     * One shared rate limit covers all keys. For example, a notice at time 100 drops every other
     * notice until time 140.
     */
    public static void notice(ServerPlayer p, String key) {
        long now = clock(p);
        if (now < NOTICES.getOrDefault(p, 0L)) return;
        NOTICES.put(p, now + 40L);
        p.sendOverlayMessage(text(key));
    }

    /**
     * Cumulative damage-taken statistic; release treats any change since the draw as a hit.
     */
    private static int damage(ServerPlayer p) {
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_TAKEN));
    }

    /**
     * Every gate must hold: ready economy and profession state, no open container, an empty
     * cursor, standing on the ground, not riding or ridden, and creature access at the player's
     * block.
     */
    private static boolean context(ServerPlayer p) {
        return EconomyRealm.player(p)
            && ArtifactRuntime.context(p)
            && EconomyJournal.ready()
            && ProfessionWork.ready()
            && !ProfessionWork.invalid(p)
            && !AccountRuntime.blocked(p)
            && !DungeonRewardJournal.locked(p)
            && p.containerMenu == p.inventoryMenu
            && p.inventoryMenu.getCarried().isEmpty()
            && ArenaJournal.canCapture(p)
            && !p.isSleeping()
            && !p.isPassenger()
            && !p.isVehicle()
            && p.onGround()
            && CreatureAccess.allows(p.level(), p.blockPosition(), p.getUUID());
    }

    private static boolean loaded(ServerPlayer p, AABB box) {
        ServerLevel l = p.level();
        // Boxes larger than 4096 cubic blocks are rejected before iterating, which bounds the
        // per-block loop below.
        if (box.getXsize() * box.getYsize() * box.getZsize() > 4096.0) return false;
        if (!l.getWorldBorder().isWithinBounds(BlockPos.containing(box.minX, box.minY, box.minZ))
                || !l.getWorldBorder().isWithinBounds(BlockPos.containing(box.maxX, box.maxY, box.maxZ))) return false;
        // Every block position the box touches must be loaded and allowed for this player.
        for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!l.hasChunkAt(at) || !CreatureAccess.allows(l, at, p.getUUID())) return false;
        }
        return true;
    }

    /**
     * Always uses standing dimensions, whatever the current pose, because the box must fit once
     * the player returns to normal.
     */
    private static AABB normalBox(ServerPlayer p, Vec3 at) {
        return p.getDimensions(Pose.STANDING).makeBoundingBox(at);
    }

    private static boolean normal(ServerPlayer p, Vec3 at) {
        AABB box = normalBox(p, at);
        return loaded(p, box) && p.level().noCollision(p, box);
    }

    /**
     * Always marks the book valid and leaves both optional parts empty.
     */
    private static void store(ServerPlayer p, MorphBook next) {
        ((MorphCarrier)p).forest$morphBook(new MorphBook.Retained(true, next, Optional.empty(), Optional.empty()));
    }

    /**
     * Only records a draw, and nothing is spent here. The checks run in order: config, projection,
     * rune in main hand with context, form learned, cooldown, and standing space. Pressing again
     * while morphed asks to end the form instead.
     */
    public static boolean begin(ServerPlayer p, ItemStack source) {
        if (active(p)) {
            requestEnd(p);
            return false;
        }
        MorphConfig cfg = MorphConfig.get(p.level().getServer()).orElse(null);
        // A missing config is reported the same way as a disabled one.
        if (cfg == null || !cfg.enabled() || !retained(p).valid()) {
            notice(p, "paused");
            return false;
        }
        if (!MorphProjection.permits(p.getUUID())) {
            notice(p, "bridge_unavailable");
            return false;
        }
        if (!(source.getItem() instanceof MorphRuneItem item)
                || source != p.getMainHandItem()
                || !context(p)
                || !LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot())) {
            notice(p, "context");
            return false;
        }
        MorphBook book = book(p);
        // Knowledge is a bitmask, so the form's bit must already be learned.
        if ((book.knowledge() & item.form.knowledge()) == 0) {
            notice(p, "observe." + item.form.id);
            return false;
        }
        if (clock(p) < book.readyAt()) {
            notice(p, "cooldown");
            return false;
        }
        if (!normal(p, p.position())) {
            notice(p, "space");
            return false;
        }
        // The rune is copied so that release can detect any later change to the held stack through
        // ItemStack.matches.
        DRAWS.put(p, new Draw(p.level(), p.position(), source.copy(), clock(p),
            damage(p), p.getAbsorptionAmount(), p.getHealth()));
        // Converts ticks to seconds. For example, 30 preparation ticks show as 1.5, while the
        // duration uses integer division.
        p.sendOverlayMessage(text("prepare", text("form." + item.form.id),
            cfg.preparationTicks() / 20.0D, cfg.durationTicks() / 20));
        return true;
    }

    public static boolean release(ServerPlayer p, ItemStack source) {
        // The draw is removed first, so each draw gets exactly one release attempt, whether it
        // succeeds or fails.
        Draw draw = DRAWS.remove(p);
        MorphConfig cfg = MorphConfig.get(p.level().getServer()).orElse(null);
        if (draw == null || cfg == null || !cfg.enabled() || !MorphProjection.permits(p.getUUID())
                || !(source.getItem() instanceof MorphRuneItem rune)
                || source != p.getMainHandItem()
                || !context(p)
                || active(p)
                || p.level() != draw.level()
                || !ItemStack.matches(source, draw.rune())
                || clock(p) - draw.began() < cfg.preparationTicks()
                || p.position().distanceToSqr(draw.position()) > 0.09D
                || damage(p) != draw.damage()
                || p.getAbsorptionAmount() < draw.absorbed()
                || p.getHealth() < draw.health()
                || !normal(p, p.position())) {
            notice(p, "interrupted");
            return false;
        }
        MorphBook.Retained before = retained(p);
        MorphBook b = before.book();
        // The book is checked again just before payment; failing here returns without a notice.
        if (!before.valid() || (b.knowledge() & rune.form.knowledge()) == 0 || clock(p) < b.readyAt()) return false;
        List<ItemStack> slots = ProfessionTransaction.inventory(p);
        int selected = p.getInventory().getSelectedSlot();
        if (!ItemStack.matches(slots.get(selected), source)) return false;
        // The rune is removed from the inventory list that commitSideEffects receives below.
        slots.get(selected).shrink(1);
        long now = clock(p);
        MorphSession session = new MorphSession(UUID.randomUUID(), rune.form,
            GlobalPos.of(p.level().dimension(), p.blockPosition()), p.position(), cfg.durationTicks(),
            now, now + cfg.durationTicks());
        // The cooldown counts from the start of the session: readyAt becomes now plus
        // cooldownTicks.
        MorphBook next = b.begin(session, now + cfg.cooldownTicks());
        MorphCarrier carrier = (MorphCarrier)p;
        // Form and pose are captured before store, so both rollback paths can restore them.
        int previousForm = carrier.forest$morphForm();
        net.minecraft.world.entity.Pose previousPose = p.getPose();
        // The new book is stored before the commit. The lambda handles a later rollback, and the
        // catch restores the same three values when the commit throws.
        try {
            store(p, next);
            ProfessionTransaction.commitSideEffects(p, slots, ProfessionWork.data(p),
                ProfessionWork.activity(p).copy(), () -> {
                    carrier.forest$morphBook(before);
                    carrier.forest$morphForm(previousForm);
                    p.setPose(previousPose);
                });
        } catch (RuntimeException failed) {
            carrier.forest$morphBook(before);
            carrier.forest$morphForm(previousForm);
            p.setPose(previousPose);
            notice(p, "payment_failed");
            return false;
        }
        // The form code and swimming pose are applied only after the commit has succeeded.
        carrier.forest$morphForm(rune.form.code);
        p.setPose(net.minecraft.world.entity.Pose.SWIMMING);
        LegendsRuntime.sharedCooldown(p);
        p.level().sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + 0.4D, p.getZ(),
            12, 0.3D, 0.3D, 0.3D, 0.02D);
        p.sendOverlayMessage(text("entered", text("form." + rune.form.id)));
        MorphProjection.publish(p);
        return true;
    }

    public static void cancelDraw(ServerPlayer p) {
        DRAWS.remove(p);
    }

    /**
     * Sets remaining to zero and then tries finish. If finish refuses, the session stays at zero
     * remaining, so tick keeps retrying finish.
     */
    public static boolean requestEnd(ServerPlayer p) {
        if (!active(p) || !retained(p).valid()) return false;
        MorphBook old = book(p);
        old.session().ifPresent(s -> store(p, old.progress(s, s.ending())));
        return finish(p);
    }

    /**
     * Like normal, but skips the world-border and creature-access checks, so the player can return
     * right where they stand even where access is denied.
     */
    private static boolean normalHere(ServerPlayer p) {
        AABB box = normalBox(p, p.position());
        if (box.getXsize() * box.getYsize() * box.getZsize() > 4096.0) return false;
        for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!p.level().hasChunkAt(at)) return false;
        }
        return p.level().noCollision(p, box);
    }

    /**
     * Returns where to restore the player, or null to stay morphed. It tries the current position
     * first; a downed player never moves. Next it tries rings of radius 1 to 3 around the player,
     * each swept from the current box. Last it tries the exact origin when that chunk is loaded.
     */
    private static Vec3 destination(ServerPlayer p, MorphSession session) {
        if (normalHere(p)) return p.position();
        if (WoundedService.down(p)) return null;
        for (int radius = 1; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only the ring's edge cells. For radius 2, (2,1) and (-1,2) are kept
                    // and (1,1) is skipped, giving 8, 16 and 24 candidates.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    Vec3 at = p.position().add(dx, 0.0D, dz);
                    AABB sweep = p.getBoundingBox().expandTowards(at.subtract(p.position()));
                    if (loaded(p, sweep) && p.level().noCollision(p, sweep) && normal(p, at)) return at;
                }
            }
        }
        if (session.origin().dimension() == p.level().dimension()
                && p.level().hasChunkAt(session.origin().pos())
                && normal(p, session.exactOrigin())) return session.exactOrigin();
        return null;
    }

    private static boolean finish(ServerPlayer p) {
        long now = clock(p);
        // Attempts are throttled to one per 20 ticks. For example, a refusal at 500 blocks retries
        // until 520.
        if (now < NEXT_RETURN.getOrDefault(p, 0L)) return false;
        NEXT_RETURN.put(p, now + 20L);
        MorphBook current = book(p);
        if (current.session().isEmpty()) return false;
        MorphSession session = current.session().get();
        if (EconomyJournal.locked(p) || DungeonRewardJournal.locked(p)) return false;
        Vec3 at = destination(p, session);
        if (at == null) {
            notice(p, "return_blocked");
            return false;
        }
        // The player is teleported only when the destination is more than about 0.03 blocks away.
        boolean move = p.position().distanceToSqr(at) > 0.001D;
        // Moving is refused while a container is open or the cursor holds an item.
        if (move && (p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty())) {
            notice(p, "cursor");
            return false;
        }
        // The session is ended in the book before the form code is cleared and the player is
        // moved.
        store(p, current.end());
        ((MorphCarrier)p).forest$morphForm(0);
        if (move) p.teleportTo(at.x, at.y, at.z);
        p.setPose(Pose.STANDING);
        p.refreshDimensions();
        RETURNING.remove(p);
        NEXT_RETURN.remove(p);
        LAST_POS.remove(p);
        p.sendOverlayMessage(text("returned"));
        MorphProjection.publish(p);
        return true;
    }

    /**
     * Records the position first. With no session it clears any stale form code, publishes, and
     * runs observe. Otherwise it keeps the pose, counts down, checks the return gesture, and
     * finishes when time is up.
     */
    public static void tick(ServerPlayer p) {
        if (p.connection == null || p.hasDisconnected() || !p.isAlive()) return;
        // Holds the position from the last tick, or null on the first tick.
        Vec3 previous = LAST_POS.put(p, p.position());
        MorphBook.Retained retained = retained(p);
        if (!retained.valid()) return;
        MorphBook current = retained.book();
        if (current.session().isEmpty()) {
            if (active(p)) ((MorphCarrier)p).forest$morphForm(0);
            if (p.tickCount % 10 == 0) MorphProjection.publish(p);
            if (p.tickCount % 5 == 0) observe(p);
            return;
        }
        MorphSession session = current.session().get();
        // Restores the form code from the session when it is missing while a session exists.
        if (!active(p)) ((MorphCarrier)p).forest$morphForm(session.form().code);
        p.setPose(Pose.SWIMMING);
        MorphConfig cfg = MorphConfig.get(p.level().getServer()).orElse(MorphConfig.DISABLED);
        boolean ending = !cfg.enabled()
            || !MorphProjection.permits(p.getUUID())
            || WoundedService.down(p)
            || p.isSleeping()
            || session.origin().dimension() != p.level().dimension()
            || p.position().distanceToSqr(session.exactOrigin()) > cfg.radius() * cfg.radius()
            || !CreatureAccess.allows(p.level(), p.blockPosition(), p.getUUID());
        // The countdown takes the smaller of the decremented count and the time left on the clock.
        // For example, remaining 100 with expires 5000 at clock 4950 becomes 50.
        MorphSession next = ending ? session.ending() : session.tick().at(clock(p));
        store(p, current.progress(session, next));
        // Sneaking while moving under about 0.03 blocks counts toward the gesture, and any other
        // tick resets the counter. With 40 gesture ticks, 40 consecutive still ticks are needed.
        if (p.isShiftKeyDown() && previous != null && p.position().distanceToSqr(previous) < 0.001D) {
            int held = RETURNING.getOrDefault(p, 0) + 1;
            RETURNING.put(p, held);
            if (held >= cfg.returnGestureTicks()) {
                requestEnd(p);
                return;
            }
        } else {
            RETURNING.remove(p);
        }
        // Runs on every tick once time is up, and finish applies its own throttle.
        if (next.remaining() == 0) finish(p);
        if (p.tickCount % 10 == 0) {
            MorphProjection.publish(p);
            p.level().sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + 0.45,
                p.getZ(), 1, 0.15D, 0.1D, 0.15D, 0.0D);
        }
    }

    /**
     * Only works while a spyglass is in use and the player is not morphed. It scans up to 64 live
     * cats or foxes in a 12-block box. It picks the nearest animal whose form is not yet learned,
     * that is visible and allowed, lies within 12 blocks, and sits inside the look cone.
     */
    private static void observe(ServerPlayer p) {
        if (active(p) || !retained(p).valid() || !EconomyRealm.player(p)
                || !EconomyJournal.ready()
                || p.containerMenu != p.inventoryMenu || !p.isUsingItem() || !p.getUseItem().is(net.minecraft.world.item.Items.SPYGLASS)) {
            OBSERVED.remove(p);
            return;
        }
        Animal chosen = null;
        MorphForm form = null;
        double nearest = 144.0D;
        Vec3 origin = p.getEyePosition();
        for (Animal a : p.level().getEntitiesOfClass(Animal.class, p.getBoundingBox().inflate(12.0D),
                a -> a.isAlive() && (net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).toString().equals("minecraft:cat")
                    || net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).toString().equals("minecraft:fox"))).stream().limit(64L).toList()) {
            String key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).toString();
            MorphForm f = key.equals("minecraft:cat") ? MorphForm.CAT : key.equals("minecraft:fox") ? MorphForm.FOX : null;
            if (f == null || (book(p).knowledge() & f.knowledge()) != 0
                    || !CreatureAccess.allows(p.level(), a.blockPosition(), p.getUUID()) || !p.hasLineOfSight(a)) continue;
            Vec3 toward = a.getBoundingBox().getCenter().subtract(origin);
            double distance = toward.lengthSqr();
            // Skips animals at near-zero distance, where normalizing the direction would be
            // meaningless.
            if (distance > nearest || distance < 0.01D) continue;
            // A dot product of at least 0.985 means within about 10 degrees of the look direction.
            if (toward.normalize().dot(p.getLookAngle()) < 0.985D) continue;
            chosen = a;
            form = f;
            nearest = distance;
        }
        if (chosen == null) {
            OBSERVED.remove(p);
            return;
        }
        Observation before = OBSERVED.get(p);
        // Ticks add up only while the same animal stays chosen; switching animals restarts at 5.
        // With 60 observation ticks, 12 consecutive scans are needed.
        int ticks = before != null && before.animal().equals(chosen.getUUID()) ? before.ticks() + 5 : 5;
        MorphConfig cfg = MorphConfig.get(p.level().getServer()).orElse(MorphConfig.DISABLED);
        if (!cfg.enabled()) {
            OBSERVED.remove(p);
            return;
        }
        if (ticks < cfg.observationTicks()) {
            OBSERVED.put(p, new Observation(chosen.getUUID(), form, ticks));
            return;
        }
        OBSERVED.remove(p);
        MorphBook.Retained prior = retained(p);
        // Same pattern as release: store the learned book, then commit, and restore the prior book
        // if the commit rolls back or throws.
        try {
            store(p, prior.book().learn(form));
            ProfessionTransaction.commitSideEffects(p, ProfessionTransaction.inventory(p), ProfessionWork.data(p),
                ProfessionWork.activity(p).copy(), () -> ((MorphCarrier)p).forest$morphBook(prior));
        } catch (RuntimeException failed) {
            ((MorphCarrier)p).forest$morphBook(prior);
            notice(p, "paused");
            return;
        }
        p.sendOverlayMessage(text("learned", text("form." + form.id)));
    }

    /**
     * True when the player is morphed but time is up, that is, waiting for finish to succeed.
     */
    public static boolean pending(Player p) {
        return active(p) && retained(p).valid() && book(p).session().map(s -> s.remaining() == 0).orElse(false);
    }

    /**
     * Unmorphed players always pass. Morphed players fail once time is up; otherwise the target
     * must be in the same dimension, within the radius, and inside a loaded, allowed
     * swimming-sized box.
     */
    public static boolean movement(ServerPlayer p, Vec3 at) {
        if (!active(p)) return true;
        MorphSession session = book(p).session().orElse(null);
        if (session == null || session.remaining() == 0) return false;
        MorphConfig cfg = MorphConfig.get(p.level().getServer()).orElse(MorphConfig.DISABLED);
        return session.origin().dimension() == p.level().dimension()
            && at.distanceToSqr(session.exactOrigin()) <= cfg.radius() * cfg.radius()
            && loaded(p, p.getDimensions(Pose.SWIMMING).makeBoundingBox(at));
    }

    /**
     * The session is ended outright with no teleport; the notice throttle is kept.
     */
    public static void death(ServerPlayer p) {
        DRAWS.remove(p);
        OBSERVED.remove(p);
        RETURNING.remove(p);
        NEXT_RETURN.remove(p);
        LAST_POS.remove(p);
        if (retained(p).valid()) store(p, book(p).end());
        ((MorphCarrier)p).forest$morphForm(0);
        MorphProjection.forget(p);
    }

    public static void leave(ServerPlayer p) {
        DRAWS.remove(p);
        OBSERVED.remove(p);
        RETURNING.remove(p);
        NEXT_RETURN.remove(p);
        LAST_POS.remove(p);
        NOTICES.remove(p);
        // The session is kept with zero remaining rather than ended, so a later tick hands it to
        // finish.
        if (active(p) && retained(p).valid()) {
            MorphBook b = book(p);
            b.session().ifPresent(session -> store(p, b.progress(session, session.ending())));
        }
        MorphProjection.forget(p);
    }

    /**
     * Removes all entries belonging to that server, along with its config and projection state.
     */
    public static void clear(MinecraftServer s) {
        DRAWS.keySet().removeIf(p -> p.level().getServer() == s);
        OBSERVED.keySet().removeIf(p -> p.level().getServer() == s);
        RETURNING.keySet().removeIf(p -> p.level().getServer() == s);
        NOTICES.keySet().removeIf(p -> p.level().getServer() == s);
        NEXT_RETURN.keySet().removeIf(p -> p.level().getServer() == s);
        LAST_POS.keySet().removeIf(p -> p.level().getServer() == s);
        MorphConfig.clear(s);
        MorphProjection.clear();
    }

    /**
     * Builds the help text: configured limits in seconds, each form as known or unknown, and any
     * time remaining.
     */
    public static Component document(ServerPlayer p) {
        MorphConfig cfg = MorphConfig.get(p.level().getServer()).orElse(MorphConfig.DISABLED);
        MutableComponent out = Component.empty()
            .append(Component.translatable("help.braritec_rpg.metamorphosis.details")).append("\n\n")
            .append(text("limits", cfg.preparationTicks() / 20.0D, cfg.durationTicks() / 20,
                cfg.radius(), cfg.cooldownTicks() / 20, cfg.returnGestureTicks() / 20.0D));
        if (!retained(p).valid()) return out.append("\n").append(text("paused"));
        for (MorphForm form : MorphForm.values()) {
            out.append("\n").append(text((book(p).knowledge() & form.knowledge()) != 0 ? "known" : "unknown", text("form." + form.id)));
        }
        book(p).session().ifPresent(session -> out.append("\n")
            .append(text("remaining", session.remaining() / 20.0D)));
        return out;
    }

    private MorphRuntime() {
    }
}
