/*
 * Tracks at most one timed field per source mob: a "living_budget" reservation, a ground "gel"
 * patch that slows nearby targets, or a "grab" that slows one victim. Callers create fields
 * through reserveLivingBudget, gel or grab. tick must run every server tick to expire fields whose
 * source died, whose end passed or whose point lost access, and to pulse gel and grab effects.
 * Slowness is only ever added through control, which needs BallistaControlState to accept a
 * reservation, so every field shares one per-target immunity. clear drops the entries that belong
 * to a stopping server.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.industry.siege.BallistaControlState;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-owned living status zones. They never add hidden visual entities or persist. */
public final class AdventureFields {
    private AdventureFields() {
    }

    /**
     * One active field. victim and applied are set only for grabs, end is a game time on the
     * field's own level clock, and kind selects how tick treats it.
     */
    private record Field(ServerLevel level, Mob source, LivingEntity victim, Vec3 point, long end, String kind,
                         MobEffectInstance applied) {
    }

    /**
     * Weak keys let a discarded source mob lose its field without an explicit release. A put for a
     * mob that already has a field replaces it, so each mob owns at most one field of any kind.
     */
    private static final Map<Mob, Field> FIELDS = new WeakHashMap<>();
    /**
     * Maps a target to the game time until which it counts as immune. immune reads a missing entry
     * as 0, which means not immune.
     */
    private static final Map<LivingEntity, Long> IMMUNE = new WeakHashMap<>();

    // Reserves or reuses the source's living budget field; new fields are refused once the level's cap is reached.
    public static boolean reserveLivingBudget(ServerLevel level, Mob source, Vec3 point, int duration) {
        // Durations outside 1..100 ticks and points the source may not act on are rejected before
        // the cap is checked.
        if (duration < 1 || duration > 100 || !allowed(level, source, BlockPos.containing(point))) {
            return false;
        }
        // Only unexpired fields in the same level count toward the cap. A source that already has
        // a field skips this check so it can renew. For example, with maxFields 4 and four live
        // fields, a fifth mob is refused while any of the four can still refresh.
        if (!FIELDS.containsKey(source) && FIELDS.values().stream()
                .filter(field -> field.level() == level && field.end() > level.getGameTime()).count()
                >= CreatureAdventureConfig.get(level.getServer()).maxFields()) {
            return false;
        }
        // Overwrites any existing field for this source, including a gel or grab, and restarts the
        // timer from now.
        FIELDS.put(source, new Field(level, source, null, point, level.getGameTime() + duration, "living_budget", null));
        return true;
    }

    public static boolean livingBudget(Mob source) {
        Field field = FIELDS.get(source);
        // Holds only while the budget field exists, its source is alive, the level clock is before
        // end and the point is still allowed. This check never removes stale entries; tick does
        // that.
        return field != null && field.kind().equals("living_budget") && field.source().isAlive()
                && field.level().getGameTime() < field.end()
                && allowed(field.level(), source, BlockPos.containing(field.point()));
    }

    public static void releaseLivingBudget(Mob source) {
        Field field = FIELDS.get(source);
        // Gel and grab fields are left in place, so releasing a budget never cancels another kind.
        if (field != null && field.kind().equals("living_budget")) FIELDS.remove(source);
    }

    public static boolean immune(LivingEntity target, long now) {
        // If the local map does not mark the target, the shared ballista control state decides,
        // using the overworld clock so timing agrees across dimensions.
        if (IMMUNE.getOrDefault(target, 0L) > now) return true;
        try {
            return target.level() instanceof ServerLevel level && BallistaControlState
                    .get(level.getServer()).immune(target.getUUID(), level.getServer().overworld().getGameTime());
        } catch (RuntimeException invalid) {
            // A runtime failure while consulting the shared state counts as immune, so a failed
            // lookup never lets Slowness through.
            return true;
        }
    }

    public static boolean control(LivingEntity target, long now, int ticks, Entity source) {
        // A target that already has Slowness from any source is skipped, so a field never stacks
        // on an existing effect or shortens it.
        if (immune(target, now) || target.hasEffect(MobEffects.SLOWNESS)) return false;
        // The immunity length comes from config. 80 is used only when the level is not a
        // ServerLevel, and the next check then returns false anyway.
        int immunity = target.level() instanceof ServerLevel level
                ? CreatureAdventureConfig.get(level.getServer()).controlImmunityTicks() : 80;
        // The shared state must accept a reservation for this UUID with these ticks and immunity.
        // If it refuses, the target is left untouched.
        if (!(target.level() instanceof ServerLevel authority) || !BallistaControlState
                .get(authority.getServer()).reserve(target.getUUID(), authority.getServer().overworld().getGameTime(),
                        ticks, immunity)) {
            return false;
        }
        // Amplifier 0 is the level that release looks for before it removes the effect.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 0), source);
        return true;
    }

    private static boolean allowed(ServerLevel level, Mob source, BlockPos point) {
        // Access is judged for the construct's creator when the source is a BestiaryConstruct, and
        // with a null owner otherwise.
        return CreatureAccess.allows(level, point, source instanceof BestiaryConstruct construct
                ? construct.creator() : null);
    }

    public static void gel(ServerLevel level, Mob source, Vec3 point) {
        if (!allowed(level, source, BlockPos.containing(point))) return;
        // This count includes fields of every kind and expired ones that tick has not yet swept. A
        // source that already has a field gets no exemption. When the cap is reached, the gel is
        // skipped silently.
        if (FIELDS.values().stream().filter(field -> field.level() == level).count()
                < CreatureAdventureConfig.get(level.getServer()).maxFields()) {
            FIELDS.put(source, new Field(level, source, null, point,
                    level.getGameTime() + CreatureAdventureConfig.get(level.getServer()).gelLifeTicks(),
                    "gel", null));
        }
    }

    public static void grab(ServerLevel level, Mob source, LivingEntity target) {
        // A field is recorded only if control succeeded, and grabTicks sets both the Slowness
        // duration and the field's end.
        if (control(target, level.getGameTime(), CreatureAdventureConfig.get(level.getServer()).grabTicks(), source)) {
            // The applied instance is stored so release can tell whether the Slowness still on the
            // victim is the one this grab added.
            FIELDS.put(source, new Field(level, source, target, target.position(),
                    level.getGameTime() + CreatureAdventureConfig.get(level.getServer()).grabTicks(), "grab",
                    target.getEffect(MobEffects.SLOWNESS)));
        }
    }

    public static void release(Mob source) {
        // Any kind of field is removed, but only grabs also undo their effect.
        Field field = FIELDS.remove(source);
        if (field != null && field.kind().equals("grab") && field.victim() != null) {
            MobEffectInstance effect = field.victim().getEffect(MobEffects.SLOWNESS);
            long remaining = Math.max(0L, field.end() - field.level().getGameTime());
            // Slowness is removed only when it is the very instance stored at grab time, still at
            // amplifier 0, and not lasting past the grab's end. For example, a grab ending at tick
            // 200 and released at 150 leaves 50 remaining: an effect with 50 or fewer ticks left
            // is removed, while one at 120 ticks stays.
            if (effect == field.applied() && effect != null && effect.getAmplifier() == 0
                    && effect.getDuration() <= remaining) {
                field.victim().removeEffect(MobEffects.SLOWNESS);
            }
        }
    }

    public static void tick(MinecraftServer server) {
        // The loop iterates a copy so it can remove entries and call release without a
        // concurrent-modification failure.
        for (var entry : List.copyOf(FIELDS.entrySet())) {
            Field field = entry.getValue();
            ServerLevel level = field.level();
            long now = level.getGameTime();
            // Each field uses its own level's clock. Dead sources, expired fields and points that
            // are no longer allowed are dropped without release, so a grab's Slowness simply runs
            // out.
            if (!field.source().isAlive() || now >= field.end() || !allowed(level, field.source(), BlockPos.containing(field.point()))) {
                FIELDS.remove(entry.getKey());
                continue;
            }
            if (field.kind().equals("grab")) {
                LivingEntity victim = field.victim();
                // A grab breaks when the victim dies, raises a shield, moves more than 3.5 blocks
                // away (12.25 squared) or leaves the source's sight. release then strips the
                // Slowness it added.
                if (victim == null || !victim.isAlive() || victim.isBlocking()
                        || field.source().distanceToSqr(victim) > 12.25D || !Variants.visible(level, field.source(), victim)) {
                    release(field.source());
                } else if (now % 5L == 0L) {
                    level.sendParticles(ParticleTypes.BUBBLE, field.source().getX(), field.source().getEyeY(),
                            field.source().getZ(), 3, 0.15, 0.15, 0.15, 0.0);
                }
            } else if (field.kind().equals("gel") && now % 10L == 0L) {
                level.sendParticles(ParticleTypes.ITEM_SLIME, field.point().x, field.point().y + 0.05,
                        field.point().z, 4, 0.6, 0.03, 0.6, 0.0);
                // The box is 3 blocks wide and spans 0.3 below to 1.0 above the point. Candidates
                // must be attackable and not allied, and the list is cut to maxTargets in the
                // order getEntitiesOfClass returns them.
                List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                                new AABB(field.point().subtract(1.5, 0.3, 1.5), field.point().add(1.5, 1.0, 1.5)),
                                candidate -> candidate != field.source() && field.source().canAttack(candidate)
                                        && !field.source().isAlliedTo(candidate))
                        .stream().limit(CreatureAdventureConfig.get(level.getServer()).maxTargets()).toList();
                for (LivingEntity victim : targets) {
                    // Each victim's own block must be allowed and the victim must be visible.
                    // control's result is ignored because the gel keeps running either way.
                    if (allowed(level, field.source(), victim.blockPosition()) && Variants.visible(level, field.source(), victim)) {
                        control(victim, now, CreatureAdventureConfig.get(level.getServer()).gelControlTicks(), field.source());
                    }
                }
            }
        }
    }

    public static void clear(MinecraftServer server) {
        // Only entries whose level belongs to this server are removed; fields of any other server
        // instance in the same process stay.
        FIELDS.entrySet().removeIf(entry -> entry.getValue().level().getServer() == server);
        IMMUNE.keySet().removeIf(entry -> entry.level().getServer() == server);
    }
}
