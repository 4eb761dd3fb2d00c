/*
 * Lets an EcosCreature channel one short buff to up to two nearby visible allies that are neither
 * neutral nor bosses. start builds a Channel in a static map keyed by the source. tick, called per
 * game tick, counts down 60 ticks, refreshes effects and draws particle lines every 10 ticks,
 * drops broken links, and returns whether the channel is still active. stop and remove strip only
 * effects shaped like the ones this class applies.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.endgame.ecos.EcosCreature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/** Gestiona una resonancia corta, protegida por línea de visión y con caps explícitos. */
public final class VisibleResonanceSupport {
    private record Link(EcosCreature recipient, Holder<MobEffect> effect) {}
    private static final class Channel {
        /**
         * Remaining lifetime, counted down once per tick call.
         */
        int ticks = 60;
        final List<Link> links = new ArrayList<>();
    }
    /**
     * Entries vanish once a source creature is no longer referenced elsewhere.
     */
    private static final Map<EcosCreature, Channel> CHANNELS = new WeakHashMap<>();

    public static void start(EcosCreature source) {
        if (!(source.level() instanceof ServerLevel level)) return;
        // Stopping first strips the effects of any previous channel and restarts the 60-tick
        // timer.
        stop(source);
        Channel channel = new Channel();
        // The nearest two are taken before the effect filter, so a skipped candidate is not
        // replaced by the third-nearest.
        for (EcosCreature candidate : level.getEntitiesOfClass(EcosCreature.class, source.getBoundingBox().inflate(8.0),
                entity -> entity != source && !entity.species.neutral && !entity.species.boss && entity.isAlive()
                        && source.hasLineOfSight(entity)).stream().sorted(Comparator.comparingDouble(source::distanceToSqr)).limit(2).toList()) {
            // The effect is fixed per source, and floorMod keeps negative hash codes in 0..3; for
            // example, a hash of -5 gives 3, which is regeneration.
            Holder<MobEffect> effect = switch (Math.floorMod(source.getUUID().hashCode(), 4)) {
                case 0 -> MobEffects.SPEED;
                case 1 -> MobEffects.STRENGTH;
                case 2 -> MobEffects.RESISTANCE;
                default -> MobEffects.REGENERATION;
            };
            // Recipients that already have the effect, or are immune to it, are skipped so their
            // existing effect is never overwritten or later removed.
            if (candidate.hasEffect(effect) || !candidate.canBeAffected(new MobEffectInstance(effect, 25))) continue;
            channel.links.add(new Link(candidate, effect));
        }
        // An empty channel is never stored, so tick returns false at once.
        if (!channel.links.isEmpty()) CHANNELS.put(source, channel);
    }

    public static boolean tick(EcosCreature source) {
        Channel channel = CHANNELS.get(source);
        if (channel == null) return false;
        // Starting from 60, the predecrement yields 59 active calls; the call that reaches 0 stops
        // the channel.
        if (!source.isAlive() || source.hurtTime > 0 || --channel.ticks <= 0) {
            stop(source);
            return false;
        }
        ServerLevel level = (ServerLevel) source.level();
        for (Iterator<Link> iterator = channel.links.iterator(); iterator.hasNext();) {
            Link link = iterator.next();
            EcosCreature recipient = link.recipient();
            // 64.0 is 8 blocks squared, and changing level or losing sight also breaks a link.
            if (!recipient.isAlive() || recipient.level() != level || recipient.distanceToSqr(source) > 64.0
                    || !source.hasLineOfSight(recipient)) {
                remove(link);
                iterator.remove();
                continue;
            }
            // Refreshes happen at counts 50, 40, 30, 20 and 10.
            if (channel.ticks % 10 == 0) {
                MobEffectInstance current = recipient.getEffect(link.effect());
                // Only a missing effect, or a level-0 one with at most 25 ticks left, is
                // refreshed, which leaves stronger or longer effects from elsewhere untouched.
                if (current == null || current.getAmplifier() == 0 && current.getDuration() <= 25) {
                    recipient.addEffect(new MobEffectInstance(link.effect(), 25, 0, false, true, true));
                }
                Vec3 from = source.getEyePosition(), to = recipient.getEyePosition();
                for (int i = 0; i < 8; i++) {
                    // Dividing i by 7 spreads eight points from 0 to 1 inclusive, so both eye
                    // positions get a particle.
                    Vec3 point = from.lerp(to, i / 7.0);
                    level.sendParticles(ParticleTypes.ENCHANT, point.x, point.y, point.z, 1, 0, 0, 0, 0);
                }
            }
        }
        // Once every link has broken, the channel ends early without waiting for the timer.
        if (channel.links.isEmpty()) {
            CHANNELS.remove(source);
            return false;
        }
        // The source stays still while any link is active.
        source.getNavigation().stop();
        return true;
    }

    private static void remove(Link link) {
        MobEffectInstance current = link.recipient().getEffect(link.effect());
        // Only a level-0 effect with at most 25 ticks left, the shape this class applies, is
        // removed.
        if (current != null && current.getAmplifier() == 0 && current.getDuration() <= 25) link.recipient().removeEffect(link.effect());
    }

    public static void stop(EcosCreature source) {
        Channel channel = CHANNELS.remove(source);
        if (channel != null) channel.links.forEach(VisibleResonanceSupport::remove);
    }

    private VisibleResonanceSupport() {}
}
