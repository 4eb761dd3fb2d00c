/*
 * Adds ambient behaviour to bats, glow squid and silverfish through three static entry points that
 * each take one mob and return nothing. bat pushes a bat away from the nearest nearby player who
 * is sprinting, using an item or swinging. squid pulses particles in step across a school and
 * steers each squid toward a leader or toward block light up to 10 along all-water paths.
 * silverfish shows debris beside infested blocks and draws idle silverfish together. No state is
 * kept between calls: timing comes from tickCount and game time, and groups sort by UUID so every
 * member picks the same leader.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.mobai.life.InfestationEmergence;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.squid.GlowSquid;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.phys.Vec3;

public final class LivingAmbient {
    public static void bat(ServerLevel l, Bat b) {
        if (b.isNoAi() || !b.isAlive()) return;
        // Only an active player within 8 blocks (squared distance under 64) and in sight counts,
        // and the closest one wins.
        ServerPlayer p = l.players().stream().filter(x -> !x.isSpectator() && (x.isSprinting() || x.isUsingItem() || x.isSwinging())
                && x.distanceToSqr(b) < 64 && b.hasLineOfSight(x)).min(Comparator.comparingDouble(b::distanceToSqr)).orElse(null);
        if (p == null) return;
        // Resting is read before it is cleared, so the takeoff sound plays only for a bat that was
        // hanging.
        boolean wasResting = b.isResting();
        b.setResting(false);
        // The push is a quarter-block step straight away from the player plus a small lift; a
        // player due west gives (.25, .12, 0).
        Vec3 away = b.position().subtract(p.position()).normalize().scale(.25).add(0, .12, 0);
        // Probes about one block out along the push and applies the velocity only when that block
        // is loaded air.
        BlockPos t = BlockPos.containing(b.position().add(away.scale(4)));
        if (l.hasChunkAt(t) && l.getBlockState(t).isAir()) b.setDeltaMovement(away);
        if (wasResting) b.playSound(SoundEvents.BAT_TAKEOFF, .4f, 1.1f);
    }

    public static void squid(GlowSquid s) {
        // Work runs at most every 10 ticks, and only for a live squid in water with no hurt or
        // dark ticks left and a player within 32 blocks.
        if (!(s.level() instanceof ServerLevel l) || s.isNoAi() || !s.isAlive() || !s.isInWater()
                || s.hurtTime > 0 || s.getDarkTicksRemaining() > 0 || s.tickCount % 10 != 0
                || l.players().stream().noneMatch(p -> p.distanceToSqr(s) < 1024)) return;
        // Sorting by UUID and taking the first gives every squid in a cluster the same leader; the
        // list can include the squid itself, which then leads.
        List<GlowSquid> group = l.getEntitiesOfClass(GlowSquid.class, s.getBoundingBox().inflate(7),
                g -> g.isAlive() && g.isInWater() && s.hasLineOfSight(g)).stream().sorted(Comparator.comparing(Entity::getUUID)).limit(8).toList();
        GlowSquid leader = group.isEmpty() ? s : group.getFirst();
        // Offsetting by the leader's UUID hash keeps one school flashing together while other
        // schools drift out of step; floorMod keeps the phase in 0..119, so particles show for 20
        // of every 120 ticks.
        long schoolPhase = Math.floorMod(l.getGameTime() + Math.floorMod(leader.getUUID().hashCode(), 120), 120);
        if (schoolPhase < 20)
            l.sendParticles(ParticleTypes.GLOW, s.getX(), s.getY() + .3, s.getZ(), 3, .3, .3, .3, .01);
        // Steering runs only every 40 ticks, a subset of the 10-tick passes above.
        if (s.tickCount % 40 != 0) return;
        // The squid starts by following a leader more than 3 blocks away; otherwise it has no goal
        // yet.
        Vec3 goal = leader != s && s.distanceToSqr(leader) > 9 ? leader.position() : null;
        int current = l.getBrightness(LightLayer.BLOCK, s.blockPosition());
        for (int i = 0; i < 6; i++) {
            BlockPos c = s.blockPosition().offset(s.getRandom().nextInt(9) - 4, s.getRandom().nextInt(5) - 2, s.getRandom().nextInt(9) - 4);
            if (!waterPath(s, l, c)) continue;
            int d = l.getBrightness(LightLayer.BLOCK, c);
            // A sample wins when there is no goal, when it is darker than a current light above
            // 10, or when it is brighter but at most 10; from light 4, samples 7 then 12 keep 7.
            if (goal == null || current > 10 && d < current || d > current && d <= 10) {
                goal = Vec3.atCenterOf(c);
                current = d;
            }
        }
        // The goal is checked again because a leader goal never went through waterPath; speed is
        // fixed at .12 per tick.
        if (goal != null && waterPath(s, l, BlockPos.containing(goal)))
            s.setDeltaMovement(goal.subtract(s.position()).normalize().scale(.12));
    }

    /**
     * Samples 13 evenly spaced points from the squid to the block centre, requires every one to be
     * loaded water, then requires Variants.visible from the eye.
     */
    private static boolean waterPath(GlowSquid s, ServerLevel l, BlockPos c) {
        Vec3 target = Vec3.atCenterOf(c);
        for (int i = 0; i <= 12; i++) {
            BlockPos p = BlockPos.containing(s.position().lerp(target, i / 12.0));
            if (!l.hasChunkAt(p) || !l.getFluidState(p).is(FluidTags.WATER)) return false;
        }
        return Variants.visible(l, s.getEyePosition(), target, s);
    }

    public static void silverfish(Silverfish s) {
        // Runs every 60 ticks and skips silverfish for which InfestationEmergence.waiting is true.
        if (!(s.level() instanceof ServerLevel l) || s.tickCount % 60 != 0 || s.isNoAi() || InfestationEmergence.waiting(s)) return;
        // Scans a 3 by 2 by 3 box at the feet and stops at the first infested block, whose own
        // state textures the particles.
        for (BlockPos p : BlockPos.betweenClosed(s.blockPosition().offset(-1, 0, -1), s.blockPosition().offset(1, 1, 1))) {
            if (l.hasChunkAt(p) && l.getBlockState(p).getBlock() instanceof InfestedBlock) {
                l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, l.getBlockState(p)), s.getX(), s.getY() + .12, s.getZ(), 2, .2, .02, .2, 0);
                break;
            }
        }
        if (s.getTarget() != null) return;
        // The colony leader is the lowest-UUID other silverfish within 5 blocks and in sight;
        // movement stops once it is within 2 blocks.
        List<Silverfish> colony = l.getEntitiesOfClass(Silverfish.class, s.getBoundingBox().inflate(5),
                o -> o != s && o.isAlive() && s.hasLineOfSight(o)).stream().sorted(Comparator.comparing(Entity::getUUID)).limit(3).toList();
        if (!colony.isEmpty() && s.distanceToSqr(colony.getFirst()) > 4) LoadedMobNavigation.move(s, colony.getFirst().blockPosition(), .6);
    }

    private LivingAmbient() {
    }
}
