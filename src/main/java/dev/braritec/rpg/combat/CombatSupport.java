/*
 * Heals a living, injured player by a fixed amount on each totem pulse. Outside PvP the heal is
 * applied directly. In PvP, a receipt tick in the player's profession activity data limits pulses
 * to one per interval, and the heal and the receipt are committed together through
 * ProfessionTransaction.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.server.level.ServerPlayer;

/** Totem healing pulse, rate-limited and committed transactionally in PvP contexts. */
public final class CombatSupport {
    public static final int TOTEM_INTERVAL_TICKS = 40;
    public static final float TOTEM_HEAL = 2F;
    private static final String RECEIPT = "forest_totem_support_until";

    public static boolean totem(ServerPlayer player) {
        if (!player.isAlive() || player.getHealth() >= player.getMaxHealth()) return false;
        if (!CombatAttribution.pvpContext(player)) {
            float old = player.getHealth();
            player.heal(TOTEM_HEAL);
            return player.getHealth() > old;
        }
        // Overworld game time gives one clock, whatever dimension the player is in.
        long now = player.level().getServer().overworld().getGameTime();
        // Edits a copy, so the stored activity changes only through the commit.
        var activity = ProfessionWork.activity(player).copy();
        // A receipt of any other tag type blocks pulses instead of being overwritten.
        if (activity.contains(RECEIPT) && !(activity.get(RECEIPT)
                instanceof net.minecraft.nbt.LongTag))
            return false;
        long until = activity.getLongOr(RECEIPT, 0L);
        // With until at 1040, a pulse at tick 1039 is refused and one at 1040 is allowed; a
        // negative receipt always refuses.
        if (until < 0L || until > now) return false;
        float old = player.getHealth(); player.heal(TOTEM_HEAL);
        if (player.getHealth() <= old) return false;
        // The receipt is written only after the heal actually raised health.
        activity.putLong(RECEIPT, now + TOTEM_INTERVAL_TICKS);
        try {
            // The callback that restores the pre-heal health is passed to the commit alongside the
            // new activity.
            ProfessionTransaction.commitSideEffects(player,
                    ProfessionTransaction.inventory(player), ProfessionWork.data(player),
                    activity, () -> player.setHealth(old));
            return true;
        } catch (RuntimeException exception) {
            org.slf4j.LoggerFactory.getLogger("ForestCombatSupport").error(
                    "Support pulse could not commit; native health restored ({})",
                    exception.getClass().getSimpleName());
            return false;
        }
    }

    private CombatSupport() {}
}
