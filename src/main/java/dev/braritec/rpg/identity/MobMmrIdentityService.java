/*
 * Decides on the server whether a mob earns a proper name and keeps its two attachments
 * consistent. reconcile runs for every mob on entity load and after conversions: an existing
 * identity is only republished, while a mob without one has its MMR resolved, is checked against
 * the threshold and, if it qualifies, receives a new identity seeded from its UUID. publish
 * mirrors the private identity into the synced public view. initialize must run once to hook both
 * server events.
 */
package dev.braritec.rpg.identity;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.mmr.MobMmrProfile;
import dev.braritec.rpg.mmr.MobMmrService;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import dev.braritec.rpg.mmr.MobThreatRating;
import dev.braritec.rpg.mmr.MobThreatSnapshot;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MobMmrIdentityService {
    private static boolean initialized;

    private MobMmrIdentityService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerEntityEvents.ENTITY_LOAD.register(MobMmrIdentityService::onEntityLoad);
        ServerLivingEntityEvents.MOB_CONVERSION.register(MobMmrIdentityService::transferConversion);
        BraritecRpgMod.LOGGER.info("Asignacion de nombres propios para mobs con MMR >= 2000 registrada.");
    }

    private static void onEntityLoad(Entity entity, ServerLevel level) {
        if (entity instanceof Mob mob) {
            reconcile(mob);
        }
    }

    public static MobMmrIdentity reconcile(Mob mob) {
        MobMmrIdentity current = MobMmrIdentityAttachments.get(mob);
        // On the client the attachments are only read, never assigned.
        if (!(mob.level() instanceof ServerLevel)) {
            return current;
        }
        // Republishing restores the public view, which is not persisted and so is missing after a
        // reload.
        if (current != null) {
            publish(mob, current);
            return current;
        }

        MobMmrProfile competitive = MobMmrService.profileIfPresent(mob);
        MobThreatSnapshot frozen = MobThreatAttachments.get(mob);
        Integer competitiveRating = competitive == null ? null : competitive.rating();
        Integer frozenRating = frozen == null ? null : frozen.threatMmr();
        // The live threat calculation runs only when neither stored rating exists; otherwise the 0
        // is never picked, since effectiveMmr prefers competitive, then frozen. Example:
        // competitive absent and frozen 2150 gives 2150, which qualifies.
        int evaluatedRating = competitiveRating == null && frozenRating == null
                ? MobThreatRating.calculate(mob)
                : 0;
        int effectiveMmr = MobMmrNameRules.effectiveMmr(
                competitiveRating,
                frozenRating,
                evaluatedRating
        );
        if (!MobMmrNameRules.qualifies(effectiveMmr)) {
            return null;
        }

        EnemyProfile enemyProfile = EnemyAttachments.profile(mob);
        // A valid procedural name is reused as the proper name; an invalid non-blank one makes
        // generatedName throw IllegalArgumentException out of this method.
        String existingProceduralName = enemyProfile == null ? "" : enemyProfile.proceduralName();
        long seed = MobMmrNameRules.generationSeed(mob.getUUID());
        MobMmrIdentity assigned = MobMmrIdentity.assigned(
                seed,
                MobMmrNameRules.generatedName(existingProceduralName, seed),
                effectiveMmr
        );
        mob.setAttached(MobMmrIdentityAttachments.IDENTITY, assigned);
        publish(mob, assigned);
        return assigned;
    }

    private static void publish(Mob mob, MobMmrIdentity identity) {
        MobMmrPublicIdentity view = MobMmrPublicIdentity.from(identity);
        // Skips the write, and so a resync, when clients already hold an equal view; a missing
        // view compares unequal and gets set.
        if (!view.equals(MobMmrIdentityAttachments.publicView(mob))) {
            mob.setAttached(MobMmrIdentityAttachments.PUBLIC_IDENTITY, view);
        }
    }

    private static void transferConversion(Mob previous, Mob converted, ConversionParams params) {
        // Ordinary conversions keep the previous mob's identity, and a previous mob without one
        // leads to a fresh evaluation. Split-on-death results drop any identity they carry and are
        // each evaluated by their own UUID.
        if (params.type() != ConversionType.SPLIT_ON_DEATH) {
            MobMmrIdentity previousIdentity = MobMmrIdentityAttachments.get(previous);
            if (previousIdentity != null) {
                converted.setAttached(MobMmrIdentityAttachments.IDENTITY, previousIdentity);
                publish(converted, previousIdentity);
                return;
            }
        } else {
            converted.removeAttached(MobMmrIdentityAttachments.IDENTITY);
            converted.removeAttached(MobMmrIdentityAttachments.PUBLIC_IDENTITY);
        }
        reconcile(converted);
    }
}
