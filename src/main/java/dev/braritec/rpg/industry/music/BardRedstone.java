/*
 * Gates bard parts on electric power. prepare reserves energy for a part and records whether it is
 * waiting, and ready also needs a connected battery. operation charges one impulse per automated
 * action and then reserves again. When enforcement is off for the level, every check passes and
 * actions run uncharged.
 */
package dev.braritec.rpg.industry.music;

import dev.braritec.rpg.industry.electric.ElectricService;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

public final class BardRedstone {
    public static int buffer(BardService.Part part) {
        // Ceiling of 20 / period plus one, e.g. period 15 gives 3 beats; a jukebox adds one more
        // impulse, and the total is capped at 10000.
        int beats = (20 + part.score.period() - 1) / part.score.period() + 1;
        return (int)Math.min(10000L, (long)ElectricService.config().impulseAction()
                * (beats + (part.jukebox == null ? 0 : 1)));
    }

    public static boolean prepare(BardService.Part part) {
        if (!ElectricService.enforced(part.level)) { part.powerWaiting = false; return true; }
        boolean available = ElectricService.requestReserve(part.level, part.instrument, buffer(part));
        part.powerWaiting = !available;
        return available;
    }

    public static boolean ready(BardService.Part part) {
        return prepare(part) && (!ElectricService.enforced(part.level)
                || ElectricService.batteryConnected(part.level, part.instrument));
    }

    public static boolean operation(BardService.Part part, BooleanSupplier action) {
        if (!part.automated || !ElectricService.enforced(part.level)) return action.getAsBoolean();
        boolean complete = ElectricService.action(
                part.level, part.instrument, ElectricService.config().impulseAction(), action);
        if (complete) prepare(part);
        return complete;
    }

    public static void notice(ServerPlayer player, BardService.Part part) {
        notice(player, part, "redstone_supply");
    }

    public static void notice(ServerPlayer player, BardService.Part part, String reason) {
        long now = part.level.getGameTime();
        if (reason.equals("redstone_supply")) part.powerWaiting = true;
        // The redstone_supply reason marks the part as waiting even when the message is held back;
        // messages repeat at most once per 100 ticks.
        if (now < part.powerNoticeAt) return;
        part.powerNoticeAt = now + 100L;
        player.sendOverlayMessage(BardService.text(reason));
    }

    private BardRedstone() {}
}
