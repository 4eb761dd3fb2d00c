/*
 * Spawns a short line of evoker fangs ahead of a mob and gates each of their hits. warning marks
 * up to three tiles with enchant rings, and launch places fangs on the same tiles. Both stop at
 * the first tile that is invalid or has its line blocked. Each fang carries TAG and an expiry tag
 * 40 ticks ahead. active re-checks the owner, the tile and the expiry, mayHit adds checks on the
 * target, and damage scales by the owner.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.mobai.life.CreatureAdventureConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.phys.Vec3;

/** Traverses authored tiles and validates the current source before every hit. */
public final class CanonicalFangs {
    public static final String TAG = "forest_canonical_fangs";
    public static final String UNTIL = "forest_canonical_fangs_until:";
    public static void warning(ServerLevel level, PathfinderMob source, Vec3 direction) {
        for (int n = 1; n <= 3; n++) {
            // Tile n lies 2n direction lengths from the source, so a unit direction gives tiles at
            // 2, 4 and 6 blocks.
            Vec3 point = source.position().add(direction.scale(n * 2));
            BlockPos pos = BlockPos.containing(point);
            if (!valid(level, source, pos) || !CombatSignals.clear(source, point.add(0, .5, 0))) break;
            BestiaryAttackGoal.ring(level, Vec3.atBottomCenterOf(pos), .5, ParticleTypes.ENCHANT);
        }
    }
    public static void launch(ServerLevel level, PathfinderMob source, Vec3 direction) {
        // The config's maxTargets caps the fang count, so a value of 0 or less spawns none.
        int count = Math.min(3, CreatureAdventureConfig.get(level.getServer()).maxTargets());
        for (int n = 1; n <= count; n++) {
            Vec3 point = source.position().add(direction.scale(n * 2));
            BlockPos pos = BlockPos.containing(point);
            if (!valid(level, source, pos) || !CombatSignals.clear(source, point.add(0, .5, 0))) break;
            EvokerFangs fang = new EvokerFangs(level, pos.getX() + .5, pos.getY(), pos.getZ() + .5,
                    (float) Math.atan2(direction.z, direction.x), n * 2, source);
            // The expiry tag stores the absolute game time 40 ticks from now, which active parses
            // back out.
            fang.addTag(TAG); fang.addTag(UNTIL + (level.getGameTime() + 40));
            level.addFreshEntity(fang);
        }
    }
    /**
     * A tile is usable only if the source is alive, the chunk is loaded, access is allowed, the
     * block below is solid, and the tile itself has no collision.
     */
    private static boolean valid(ServerLevel level, LivingEntity source, BlockPos pos) {
        return source.isAlive() && level.hasChunkAt(pos) && CreatureAccess.allows(level, pos, BestiaryTypes.actor(source))
                && level.getBlockState(pos.below()).isSolid() && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
    public static boolean active(EvokerFangs fang) {
        if (!(fang.level() instanceof ServerLevel level) || !(fang.getOwner() instanceof PathfinderMob source)
                || !valid(level, source, fang.blockPosition())) return false;
        // The first UNTIL tag decides the result. An unparsable value or a missing tag yields
        // false, and the window also rejects expiries more than 40 ticks ahead.
        for (String tag : fang.entityTags()) if (tag.startsWith(UNTIL)) try {
            long until = Long.parseLong(tag.substring(UNTIL.length())); return until >= level.getGameTime() && until <= level.getGameTime() + 40;
        } catch (NumberFormatException invalid) { return false; } return false;
    }
    public static boolean mayHit(EvokerFangs fang, LivingEntity target) {
        return active(fang) && fang.getOwner() instanceof Mob source && target.isAlive() && source.canAttack(target)
                && !source.isAlliedTo(target) && CreatureAccess.allows((ServerLevel) fang.level(), target.blockPosition(), BestiaryTypes.actor(source))
                && CombatSignals.clear(fang.getOwner(), target.getEyePosition());
    }
    /**
     * Fangs whose owner is not a PathfinderMob deal zero damage.
     */
    public static float damage(EvokerFangs fang, float base) {
        return fang.getOwner() instanceof PathfinderMob source ? CanonicalActions.scaledDamage(source, base) : 0;
    }
    private CanonicalFangs() { }
}
