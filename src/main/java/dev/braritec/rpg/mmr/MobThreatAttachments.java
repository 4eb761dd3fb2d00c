/*
 * Registers two persistent per-entity attachments, a frozen threat snapshot and the spawn origin,
 * and hooks entity loading so that non-player living entities get both when they first spawn. The
 * load hook records the origin first and keeps any snapshot already attached. Otherwise it freezes
 * a fallback rating for eligible spawn reasons. freezeFinalSnapshot can later overwrite that
 * fallback with a final snapshot, but it never replaces a final one.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MobThreatAttachments {
    public static final AttachmentType<MobThreatSnapshot> THREAT_SNAPSHOT = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "mob_threat_snapshot"),
            builder -> builder.persistent(MobThreatSnapshot.CODEC)
    );
    public static final AttachmentType<MmrMobSpawnOrigin> MMR_SPAWN_ORIGIN = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "mmr_spawn_origin"),
            builder -> builder.persistent(MmrMobSpawnOrigin.CODEC)
    );
    /**
     * Guards initialize so the ALLOW_LOAD listener is registered once; a second registration would
     * run the hook twice per load.
     */
    private static boolean initialized;

    private MobThreatAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerEntityEvents.ALLOW_LOAD.register((entity, level, spawnReason, loadedFromDisk) -> {
            if (!(entity instanceof LivingEntity living) || entity instanceof Player) {
                return true;
            }
            // Only fresh spawns get an origin. Entities read from disk keep whatever the
            // persistent attachment restored, or read as UNKNOWN through spawnOrigin.
            if (!loadedFromDisk && !entity.hasAttached(MMR_SPAWN_ORIGIN)) {
                entity.setAttached(MMR_SPAWN_ORIGIN, MmrMobSpawnOrigin.from(spawnReason));
            }
            if (entity.hasAttached(THREAT_SNAPSHOT)) {
                return true;
            }
            if (!loadedFromDisk && MobThreatOrigins.isEligible(spawnReason)) {
                // The prefix marks this snapshot as replaceable, so a later freezeFinalSnapshot
                // call with a real origin still overwrites it.
                freezeFinalSnapshot(living, "VANILLA_FALLBACK:" + spawnReason.name());
            }
            return true;
        });
        BraritecRpgMod.LOGGER.info("Snapshots persistentes de amenaza de mobs registrados.");
    }

    public static MobThreatSnapshot get(Entity entity) {
        return entity.getAttached(THREAT_SNAPSHOT);
    }

    public static MmrMobSpawnOrigin spawnOrigin(Entity entity) {
        return entity.getAttachedOrElse(MMR_SPAWN_ORIGIN, MmrMobSpawnOrigin.UNKNOWN);
    }

    public static MobThreatSnapshot freezeFinalSnapshot(LivingEntity living, String origin) {
        if (living instanceof Player) {
            throw new IllegalArgumentException("Players cannot receive a mob threat snapshot");
        }
        MobThreatSnapshot current = living.getAttached(THREAT_SNAPSHOT);
        // An existing final snapshot is returned unchanged; only an absent or fallback snapshot is
        // recomputed and stored.
        if (!MobThreatSnapshot.canBeReplacedByFinal(current)) {
            return current;
        }
        MobThreatSnapshot snapshot = MobThreatSnapshot.frozen(MobThreatRating.calculate(living), origin);
        living.setAttached(THREAT_SNAPSHOT, snapshot);
        return snapshot;
    }
}
