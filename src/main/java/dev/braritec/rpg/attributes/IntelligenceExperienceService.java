/*
 * Keeps each online player's Intelligence experience remainder in memory and applies the rules
 * with the player's stored Intelligence and the server's configured percent. The map holds only
 * non-zero carries. Entries are dropped when a player leaves or the server stops, so remainders do
 * not survive a reconnect. rewardCheckpoint lets a caller snapshot a carry before awarding and put
 * it back later.
 */
package dev.braritec.rpg.attributes;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerPlayer;

public final class IntelligenceExperienceService {
    private static final Map<UUID, Integer> CARRY = new HashMap<>();
    private static boolean initialized;

    private IntelligenceExperienceService() {
    }

    /**
     * Registers the cleanup listeners once; repeated calls return early, so no listener is ever
     * registered twice.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.LEAVE.register(player -> CARRY.remove(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> CARRY.clear());
    }

    /**
     * The returned Runnable restores the carry as it was when this was called, removing the entry
     * if there was none, so the map still holds no zero entries.
     */
    public static Runnable rewardCheckpoint(ServerPlayer player) {
        Integer before = CARRY.get(player.getUUID());
        return () -> {
            if (before == null) {
                CARRY.remove(player.getUUID());
            } else {
                CARRY.put(player.getUUID(), before);
            }
        };
    }

    public static int apply(ServerPlayer player, int basePoints) {
        PlayerProgressionData data = PlayerProgressionAttachments.getOrCreate(player);
        var result = IntelligenceExperienceRules.apply(
            basePoints,
            data.primaryAttributes().intelligence(),
            CARRY.getOrDefault(player.getUUID(), 0),
            RpgServerConfigService.current(player.level().getServer())
                .attributes()
                .experiencePercentPerIntelligence()
        );
        if (result.carriedHundredths() == 0) {
            CARRY.remove(player.getUUID());
        } else {
            CARRY.put(player.getUUID(), result.carriedHundredths());
        }
        return result.awardedPoints();
    }
}
