/*
 * Sends action-bar hints and builds tooltip lines for the resonance weapons, acting only on the
 * server and only for server players. All failure messages pass through one throttle that
 * remembers each player's last message key and server tick, so repeated failures do not flood the
 * action bar. Charge progress is sent as a percentage every few ticks, and the use key appears as
 * the player's own keybind.
 */
package dev.braritec.rpg.resonance;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ResonanceWeaponHints {
    /**
     * Weak keys let entries for players who are no longer referenced be dropped without explicit
     * cleanup.
     */
    private static final Map<ServerPlayer, Notice> LAST_FAILURE = new WeakHashMap<>();
    private record Notice(String key, long tick) {}

    private ResonanceWeaponHints() {}

    public static void recovering(Level level, Player player) {
        failure(level, player, "rhythm.braritec_rpg.combat.recovery.wait");
    }

    public static void missingAmmo(Level level, Player player) {
        failure(level, player, "resonance.braritec_rpg.no_ammo");
    }

    /**
     * True when the player's ammunition search for this weapon finds a non-empty stack.
     */
    public static boolean hasAmmo(Player player, ItemStack weapon) {
        return !player.getProjectile(weapon).isEmpty();
    }

    public static void ready(Level level, LivingEntity user) {
        // The true flag shows the message on the action bar instead of in chat.
        if (level.isClientSide() || !(user instanceof ServerPlayer player)) return;
        player.sendSystemMessage(useHint("resonance.braritec_rpg.ready_click"), true);
    }

    public static void shortDraw(Level level, LivingEntity user) {
        failure(level, user, "resonance.braritec_rpg.hold_longer");
    }

    public static void shortStaffDraw(Level level, LivingEntity user) {
        failure(level, user, "resonance.braritec_rpg.staff_hold_longer");
    }

    /**
     * For a wand past its charge time, the ready hint shows on the exact tick and then on every
     * multiple of 20, so a required time of 13 gives ticks 13, 20 and 40. A staff past its charge
     * time gets nothing here. Before the charge time, progress shows every fifth tick.
     */
    public static void charging(Level level, LivingEntity user, int elapsed, int required, boolean staff) {
        if (level.isClientSide() || !(user instanceof ServerPlayer player) || elapsed < 0) return;
        if (!staff && elapsed >= required) {
            if (elapsed == required || elapsed % 20 == 0) player.sendSystemMessage(useHint(
                    "resonance.braritec_rpg.wand_ready"), true);
            return;
        }
        if (elapsed >= required || elapsed % 5 != 0) return;
        player.sendSystemMessage(Component.translatable(
                "resonance.braritec_rpg.charging", chargePercent(elapsed, required)), true);
    }

    /** Progress clamped to 0-100, so over-charging and negative elapsed values stay in range. */
    public static int chargePercent(int elapsed, int required) {
        // Widening to long keeps elapsed times 100 from overflowing int. For example, elapsed 17
        // and required 34 give 1700 / 34 = 50.
        if (required <= 0) throw new IllegalArgumentException("Charge duration must be positive");
        return (int) Math.min(100L, Math.max(0L, elapsed * 100L / required));
    }

    /**
     * The use keybind is passed as the translation argument, so the text shows whatever key the
     * player has bound.
     */
    public static MutableComponent useHint(String key) {
        return Component.translatable(key, Component.keybind("key.use"));
    }

    private static void failure(Level level, LivingEntity user, String key) {
        if (level.isClientSide() || !(user instanceof ServerPlayer player)) return;
        long tick = level.getServer().getTickCount();
        Notice previous = LAST_FAILURE.get(player);
        // The same message is not repeated within 40 ticks; a different message always shows.
        if (previous != null && previous.key().equals(key) && tick >= previous.tick()
                && tick - previous.tick() < 40L) return;
        // A suppressed repeat does not refresh the stored tick, so a failure that keeps happening
        // reappears every 40 ticks. With a stamp at tick 100, the same key is dropped at 139 and
        // shown at 140. The tick >= check lets the message through when the counter is below the
        // stored tick.
        LAST_FAILURE.put(player, new Notice(key, tick));
        player.sendSystemMessage(useHint(key).withStyle(net.minecraft.ChatFormatting.YELLOW), true);
    }

    /**
     * Adds the ammunition and use lines for both kinds. The loaded or unloaded line appears only
     * for staffs, in green when the staff is charged.
     */
    public static void tooltip(java.util.function.Consumer<Component> output, boolean staff, boolean charged) {
        output.accept(Component.translatable("resonance.braritec_rpg.ammo")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        output.accept(useHint(staff ? "resonance.braritec_rpg.staff_use" : "resonance.braritec_rpg.wand_use")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        if (staff) output.accept(Component.translatable(charged ? "resonance.braritec_rpg.loaded"
                : "resonance.braritec_rpg.unloaded")
                .withStyle(charged ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.DARK_GRAY));
    }
}
