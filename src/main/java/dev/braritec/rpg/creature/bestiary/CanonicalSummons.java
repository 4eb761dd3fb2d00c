/*
 * Tracks summoned mobs through entity tags: a bound marker, the caster's UUID, and an expiry in
 * wall-clock milliseconds set 30000 ms ahead. raise spawns one such child beside a BestiaryMonster
 * caster. inherit copies an existing binding onto a mob produced by a bound parent. expire
 * discards a bound mob once its expiry passes, its caster is gone or access is refused; otherwise
 * the mob takes on the caster's target. testVex relies on a separate quota ledger kept as tags on
 * an Evoker, where nativeRaised records each child and nativeCapacity prunes stale entries and
 * reports how many of three slots remain.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.phys.Vec3;

public final class CanonicalSummons {
    /**
     * These prefixes are stored on entities, and later code parses what follows each one: a UUID
     * for PARENT, epoch millis for UNTIL, and "<uuid>:<millis>" for NATIVE_QUOTA. Those suffix
     * formats must stay as they are.
     */
    private static final String TAG = "forest_canonical_bound_v1";
    private static final String PARENT = "forest_canonical_parent:";
    private static final String UNTIL = "forest_canonical_until:";
    private static final String NATIVE_QUOTA = "forest_test_vex_quota:";

    private CanonicalSummons() {
    }

    public static boolean bound(Entity entity) {
        return entity != null && entity.entityTags().contains(TAG);
    }

    /**
     * Returns the number from the first UNTIL tag, or -1 if there is none or it does not parse.
     * Callers treat any negative value as having no valid expiry.
     */
    private static long until(Entity entity) {
        for (String tag : entity.entityTags()) {
            if (tag.startsWith(UNTIL)) {
                try {
                    return Long.parseLong(tag.substring(UNTIL.length()));
                } catch (NumberFormatException invalid) {
                    return -1L;
                }
            }
        }
        return -1L;
    }

    /**
     * Example: at now = 1000 the child gets UNTIL+31000. Requiring persistence keeps the child
     * from despawning before expire removes it.
     */
    public static void bind(Mob child, Mob caster) {
        child.addTag(TAG);
        child.addTag(PARENT + caster.getStringUUID());
        child.addTag(UNTIL + (System.currentTimeMillis() + 30000L));
        child.setPersistenceRequired();
        child.setCanPickUpLoot(false);
    }

    /**
     * Returns 3 minus the number of live quota entries. It returns -1 outside a server level, on
     * any malformed entry, on an expiry more than 30000 ms ahead, or once the count passes 3. As a
     * side effect it removes entries that have expired or whose child is loaded but dead. A child
     * that is not loaded still counts until its expiry.
     */
    public static int nativeCapacity(Mob caster) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return -1;
        }
        int used = 0;
        long now = System.currentTimeMillis();
        // Iterates over a copy because removeTag can change the caster's tag set during the loop.
        for (String tag : List.copyOf(caster.entityTags())) {
            if (!tag.startsWith(NATIVE_QUOTA)) {
                continue;
            }
            try {
                // Quota tags hold "<child uuid>:<expiry millis>".
                String value = tag.substring(NATIVE_QUOTA.length());
                // Splitting at the last colon leaves the UUID before it and the millis after it,
                // matching the layout nativeRaised writes.
                int separator = value.lastIndexOf(':');
                if (separator < 0) {
                    return -1;
                }
                UUID id = UUID.fromString(value.substring(0, separator));
                long expiry = Long.parseLong(value.substring(separator + 1));
                // No bind call writes an expiry more than 30000 ms ahead, so a larger value is
                // rejected as not coming from one.
                if (expiry > now + 30000L) {
                    return -1;
                }
                Entity body = level.getEntity(id);
                if (expiry <= now || body != null && !body.isAlive()) {
                    caster.removeTag(tag);
                } else if (++used > 3) {
                    return -1;
                }
            } catch (IllegalArgumentException invalid) {
                return -1;
            }
        }
        return 3 - used;
    }

    /**
     * Reads the expiry from the child's UNTIL tag, so bind must run on the child first. Without
     * it, until gives -1 and the next capacity check prunes the entry as expired.
     */
    public static void nativeRaised(Mob caster, Mob child) {
        caster.addTag(NATIVE_QUOTA + child.getStringUUID() + ":" + until(child));
    }

    /**
     * Returns an empty string on success, or a key naming the check that failed: configuration,
     * vex_summoner, permission or budget.
     */
    public static String testVex(ServerPlayer player, Mob body) {
        if (!(body instanceof Vex vex)) {
            return "configuration";
        }
        // Only living Evokers within 12 blocks that are in a creative context, owned by this
        // player and able to see the vex qualify. Of these, the one with the smallest squared
        // distance is chosen.
        Evoker caster = player.level().getEntitiesOfClass(Evoker.class, body.getBoundingBox().inflate(12.0),
                        entity -> entity.isAlive() && CreativeMobContexts.test(entity)
                                && player.getUUID().equals(CreativeMobContexts.owner(entity))
                                && entity.hasLineOfSight(body)).stream()
                .min(Comparator.comparingDouble(body::distanceToSqr))
                .orElse(null);
        if (caster == null) {
            return "vex_summoner";
        }
        if (!CreatureAccess.allows(player.level(), caster.blockPosition(), player.getUUID())) {
            return "permission";
        }
        int remaining = nativeCapacity(caster);
        if (remaining < 0) {
            return "configuration";
        }
        if (remaining == 0) {
            return "budget";
        }
        // The 600-tick limited life is independent of the 30000 ms tag expiry that expire checks.
        vex.setOwner(caster);
        vex.setLimitedLife(600);
        bind(vex, caster);
        CreativeMobContexts.temporary(vex, 600);
        return "";
    }

    /**
     * The child receives the parent's existing expiry rather than a fresh 30 seconds, plus every
     * PARENT tag, so it lapses together with the original summon. Unbound parents leave the child
     * untouched.
     */
    public static void inherit(Mob child, Entity parent) {
        if (!bound(parent)) {
            return;
        }
        long end = until(parent);
        child.addTag(TAG);
        child.addTag(UNTIL + end);
        for (String tag : parent.entityTags()) {
            if (tag.startsWith(PARENT)) {
                child.addTag(tag);
            }
        }
        child.setCanPickUpLoot(false);
        child.setPersistenceRequired();
        // Zero drop chance in every slot keeps summoned gear from dropping.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            child.setDropChance(slot, 0.0F);
        }
    }

    public static void expire(Mob mob) {
        if (!bound(mob) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        long end = until(mob);
        UUID parent = null;
        // With several PARENT tags the last parsable one wins. Any tag that fails to parse
        // discards the mob immediately.
        for (String tag : mob.entityTags()) {
            if (tag.startsWith(PARENT)) {
                try {
                    parent = UUID.fromString(tag.substring(PARENT.length()));
                } catch (IllegalArgumentException invalid) {
                    mob.discard();
                    return;
                }
            }
        }
        // The mob is discarded when its expiry is negative, more than 30000 ms ahead or already
        // reached. It is also discarded when the parent is missing, is not a loaded living Mob, or
        // access is denied at the mob's position for the caster's actor. Example: with end =
        // 30000, the mob is discarded at t = 30000.
        if (end < 0L || end > System.currentTimeMillis() + 30000L
                || System.currentTimeMillis() >= end
                || parent == null || !(level.getEntity(parent) instanceof Mob caster) || !caster.isAlive()
                || !CreatureAccess.allows(level, mob.blockPosition(), BestiaryTypes.actor(caster))) {
            mob.discard();
            return;
        }
        if (mob.getTarget() == null && caster.getTarget() != null && caster.hasLineOfSight(caster.getTarget())) {
            mob.setTarget(caster.getTarget());
        }
    }

    /**
     * Tries the spot two blocks toward negative X first, then positive X, and returns true only
     * when a child is actually added.
     */
    public static boolean raise(BestiaryMonster caster, BestiaryKind.Ability action, LivingEntity target) {
        if (!(caster.level() instanceof ServerLevel level) || !caster.summonRoom(level)
                || target == null || !target.isAlive() || !caster.hasLineOfSight(target)) {
            return false;
        }
        // Actions without their own case summon a zombie. The cube type depends on the caster's
        // kind.
        EntityType<?> entityType = switch (action) {
            case SUMMON_BLAZE -> EntityTypes.BLAZE;
            case SUMMON_CUBES -> BestiaryTypes.type(caster.kind == BestiaryKind.CANON_COPPER_MONSTROSITY
                    ? BestiaryKind.CANON_COPPER_CUBE
                    : caster.kind == BestiaryKind.CANON_VENGEFUL_HEART_OF_ENDER
                    ? BestiaryKind.CANON_BLASTLING : BestiaryKind.CANON_REDSTONE_CUBE);
            case SUMMON_DECOY -> EntityTypes.ILLUSIONER;
            case CAULDRON -> BestiaryTypes.type(BestiaryKind.CANON_PINK_SLIME);
            case STORM_SUMMON -> BestiaryTypes.type(BestiaryKind.CANON_SHIELD_GENERATOR);
            default -> EntityTypes.ZOMBIE;
        };
        for (int side : new int[]{-1, 1}) {
            BlockPos point = caster.blockPosition().offset(side * 2, 0, 0);
            // A side is skipped when its chunk is unloaded, access is refused, the block below is
            // not solid, the spot holds fluid, or CombatSignals.clear fails for the caster and the
            // spot's center.
            if (!level.hasChunkAt(point) || !CreatureAccess.allows(level, point, BestiaryTypes.actor(caster))
                    || !level.getBlockState(point.below()).isSolid() || !level.getBlockState(point).getFluidState().isEmpty()
                    || !CombatSignals.clear(caster, Vec3.atCenterOf(point))) {
                continue;
            }
            Entity entity = entityType.create(level, EntitySpawnReason.MOB_SUMMONED);
            // A type that does not create a Mob ends the whole attempt rather than trying the
            // other side.
            if (!(entity instanceof Mob child)) {
                return false;
            }
            child.snapTo(Vec3.atBottomCenterOf(point));
            // Drop chances are zeroed after finalizeSpawn, so they override whatever spawn setup
            // chose.
            child.finalizeSpawn(level, level.getCurrentDifficultyAt(point), EntitySpawnReason.MOB_SUMMONED, null);
            long end = System.currentTimeMillis() + 30000L;
            child.addTag(TAG);
            child.addTag(PARENT + caster.getStringUUID());
            child.addTag(UNTIL + end);
            child.setPersistenceRequired();
            child.setCanPickUpLoot(false);
            CreativeMobContexts.inherit(child, caster);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                child.setDropChance(slot, 0.0F);
            }
            child.setTarget(target);
            // A child that collides or that the level refuses is discarded, and the loop moves on
            // to the other side.
            if (!level.noCollision(child) || !level.addFreshEntity(child)) {
                child.discard();
                continue;
            }
            // caster.raised receives the same end value that was written into the UNTIL tag.
            caster.raised(child, end);
            return true;
        }
        return false;
    }
}
