/*
 * Keeps, per helper player, part of an interrupted Suture so that a later attempt on the same
 * victim and deadline starts further along. interrupted records a pause, resume always consumes
 * it, and clear drops entries of a stopping server; weak keys let entries go with their players.
 */
package dev.braritec.rpg.industry.mastery;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Progresso de Sutura interrompido, retomável por pouco tempo. */
public final class SutureMemory {
    /**
     * ticks is the retained progress; until is the overworld game time after which the pause
     * expires.
     */
    private record Pause(java.util.UUID victim, long deadline, int ticks, long until) {}
    private static final java.util.Map<ServerPlayer, Pause> PAUSED = new java.util.WeakHashMap<>();

    public static void interrupted(ServerPlayer helper, java.util.UUID victim, long deadline, int duration, long remaining) {
        if (!WorkRunes.has(helper, WorkRunes.Kind.SUTURE)) return;
        // Elapsed ticks are clamped to the retained fraction; e.g. duration 200, remaining 50 and
        // fraction 0.5 give 150, capped to 100.
        int progress = (int) Math.clamp(duration - remaining, 0.0,
            duration * RunicArtRules.get().sutureRetainedFraction());
        if (progress > 0) PAUSED.put(helper, new Pause(victim, deadline, progress,
            helper.level().getServer().overworld().getGameTime() + RunicArtRules.get().suturePauseTicks()));
    }

    public static int resume(ServerPlayer helper, ServerPlayer victim, long deadline, int duration) {
        Pause pause = PAUSED.remove(helper);
        WorkRunes.Bound rune = WorkRunes.bound(helper, WorkRunes.Kind.SUTURE);
        long now = helper.level().getServer().overworld().getGameTime();
        if (pause == null || rune == null || !pause.victim().equals(victim.getUUID())
                || pause.deadline() != deadline || pause.until() < now) return duration;
        // Retained ticks are re-capped against the new duration, and the rune is worn only when
        // progress is used; e.g. duration 200 and 100 ticks return 100, never below 1.
        int retained = Math.min(pause.ticks(), (int) (duration * RunicArtRules.get().sutureRetainedFraction()));
        if (retained > 0) WorkRunes.wear(helper, rune);
        return Math.max(1, duration - retained);
    }

    public static void clear(MinecraftServer server) {
        PAUSED.keySet().removeIf(p -> p.level().getServer() == server);
    }
    private SutureMemory() {}
}
