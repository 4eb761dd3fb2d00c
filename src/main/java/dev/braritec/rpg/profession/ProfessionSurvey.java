/*
 * Runs exploration services as a timed survey: start records one pending job per player, tick
 * checks it on every call and cancels on any disruption, and once the deadline passes it calls
 * ProfessionServices.perform with a thread-local flag set. That flag lets perform skip its level
 * check and not start another survey.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

public final class ProfessionSurvey {

    public static boolean busy(ServerPlayer p) { return WORK.containsKey(p); }
    public static boolean executing(ServerPlayer p) { return EXECUTING.get() == p; }

    public static boolean start(ServerPlayer p, ProfessionServices.Service s) {
        BlockPos table = ProfessionServices.context(p, s);
        if (table == null || busy(p) || !ProfessionWork.safe(p)) return false;
        int duration = ProfessionBenefits.duration(p, Profession.EXPLORATION, 160);
        // The deadline is in game ticks, starting from a base duration of 160 ticks before
        // benefits; the message reports it in seconds.
        WORK.put(p, new Pending(s, p.level().dimension().identifier().toString(), table,
                p.level().getGameTime() + duration, ProfessionWork.bonus(p, Profession.EXPLORATION)));
        p.closeContainer();
        ProfessionWork.tell(p, "survey_started", duration / 20.0D);
        return true;
    }

    public static void cancel(ServerPlayer p) { if (WORK.remove(p) != null) ProfessionWork.tell(p, "work_interrupted"); }

    public static void tick(ServerPlayer p) {
        Pending s = WORK.get(p);
        if (s == null) return;
        // Cancels when the player dies, disconnects, changes dimension, is invalid or in combat,
        // moves more than 6 blocks from the table centre, the table stops being a cartography
        // table, or city access is lost.
        if (!p.isAlive() || p.hasDisconnected() || !s.dimension.equals(p.level().dimension().identifier().toString())
                || ProfessionWork.invalid(p) || SurvivalCombat.active(p) || p.distanceToSqr(s.table.getX() + 0.5,
                s.table.getY() + 0.5, s.table.getZ() + 0.5) > 36.0D || !p.level().getBlockState(s.table).is(Blocks.CARTOGRAPHY_TABLE)
                || !CityProtection.access(p, s.table)) { cancel(p); return; }
        if (p.level().getGameTime() < s.until) return;
        // The job is removed before perform, so a failed service is never retried on later ticks.
        WORK.remove(p);
        EXECUTING.set(p);
        try {
            ProfessionServices.perform(p, s.service);
        } finally {
            EXECUTING.remove();
        }
    }
    private ProfessionSurvey() {}

    /**
     * Weak keys let a player object be collected without an explicit removal.
     */
    private static final Map<ServerPlayer, Pending> WORK = new WeakHashMap<>();
    private static final ThreadLocal<ServerPlayer> EXECUTING = new ThreadLocal<>();
    private record Pending(ProfessionServices.Service service, String dimension, BlockPos table, long until, int bonus) {}
}
