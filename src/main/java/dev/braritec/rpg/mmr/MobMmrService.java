/*
 * Connects live mobs to their MMR profiles in the shared state from `MmrStateRepository`. Profiles
 * are created lazily on first lookup. Removals call `onEntityRemoved` to compact profiles of
 * destroyed mobs, and a conversion listener carries a profile over to the converted mob. Lookups
 * that must not open the Roaming authority go through `stateIfOpen`. Everything returns null or
 * does nothing when the mob is not in a server level.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.identity.MobMmrIdentityService;
import dev.braritec.rpg.neutral.NeutralMobTypes;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MobMmrService {

    /**
     * Stops the conversion listener from being registered twice.
     */
    private static boolean initialized;

    private MobMmrService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerLivingEntityEvents.MOB_CONVERSION.register(MobMmrService::transferConversion);
        BraritecRpgMod.LOGGER.info("MMR competitivo global y perezoso de mobs registrado.");
    }

    public static void onEntityRemoved(Entity entity) {
        if (!(entity instanceof Mob mob) || !(entity.level() instanceof ServerLevel level)) {
            return;
        }

        // Only mobs removed for good, on a server with an overworld, are compacted.
        if (level.getServer().overworld() == null || mob.getRemovalReason() == null
                || !mob.getRemovalReason().shouldDestroy()) {
            return;
        }

        // Uses `stateIfOpen` so that removing an entity never opens the MMR authority.
        MmrWorldState state = MmrStateRepository.stateIfOpen(level.getServer());
        if (state != null) {
            state.compactDestroyedMobProfile(mob.getUUID());
        }
    }

    /**
     * Returns a profile only when the MMR authority is already open; never creates one.
     */
    public static MobMmrProfile profileIfPresent(Mob mob) {
        MinecraftServer server = server(mob);
        if (server == null) {
            return null;
        }
        MmrWorldState state = MmrStateRepository.stateIfOpen(server);
        return state == null ? null : state.mobProfile(mob.getUUID());
    }

    /**
     * Returns the mob's profile, creating it from the legacy neutral state, the threat
     * snapshot or the calculated threat rating, in that order.
     */
    public static MobMmrProfile ensureInitialized(Mob mob) {
        MinecraftServer server = server(mob);
        if (server == null) {
            return null;
        }

        MmrWorldState state = MmrStateRepository.state(server);
        MobMmrProfile existing = state.mobProfile(mob.getUUID());
        if (existing != null) {
            return existing;
        }

        NeutralMobMmrState legacyNeutral = NeutralMobMmrAttachments.get(mob);
        MobThreatSnapshot threat = MobThreatAttachments.get(mob);
        int baseline;
        // The legacy neutral rating is used only for mobs that currently count as neutral. Any
        // other mob starts from its threat snapshot or a freshly calculated threat rating.
        if (NeutralMobTypes.isNeutral(mob) && legacyNeutral != null) {
            baseline = legacyNeutral.rating();
        } else if (threat != null) {
            baseline = threat.threatMmr();
        } else {
            baseline = MobThreatRating.calculate(mob);
        }
        return state.getOrCreateMobProfile(mob.getUUID(), baseline);
    }

    public static MobMmrProfile profile(Mob mob) {
        return ensureInitialized(mob);
    }

    /**
     * Falls back to the calculated threat rating when no profile is available, for example outside
     * a server level.
     */
    public static int rating(Mob mob) {
        MobMmrProfile profile = ensureInitialized(mob);
        return profile == null ? MobThreatRating.calculate(mob) : profile.rating();
    }

    public static void reconcileIdentity(Mob mob) {
        MobMmrIdentityService.reconcile(mob);
    }

    /**
     * Runs for every mob conversion. Split-on-death children each get a new profile derived from
     * the parent through `MobLineagePolicy`. Any other conversion moves the previous mob's profile
     * to the new UUID, using the previous rating as the baseline.
     */
    private static void transferConversion(Mob previous, Mob converted, ConversionParams params) {
        MinecraftServer server = server(converted);
        if (server == null) {
            return;
        }

        // The parent is initialized first, so a split from a mob that had no profile still
        // inherits from its threat-based rating.
        if (params.type() == ConversionType.SPLIT_ON_DEATH) {
            MobMmrProfile parent = ensureInitialized(previous);
            int childBaseline = MobThreatRating.calculate(converted);
            int inherited = parent == null ? childBaseline
                    : MobLineagePolicy.splitChildRating(parent.rating(), childBaseline);
            MmrStateRepository.state(server).getOrCreateMobProfile(converted.getUUID(), inherited);
            return;
        }

        MobMmrProfile previousProfile = ensureInitialized(previous);
        int baseline = previousProfile == null ? MobThreatRating.calculate(converted) : previousProfile.rating();
        MmrStateRepository.state(server).transferMobProfile(previous.getUUID(), converted.getUUID(), baseline);
    }

    private static MinecraftServer server(Mob mob) {
        return mob.level() instanceof ServerLevel level ? level.getServer() : null;
    }
}
