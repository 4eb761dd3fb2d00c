/*
 * Rocket boosts while gliding cost elytra durability plus a cooldown. boostWear derives the
 * durability cost from the rocket's flight duration, and canPay compares that cost with the chest
 * item's remaining durability. payForBoost then applies the wear and starts the cooldown under the
 * BOOST group. payForBoost does not check affordability itself, so callers consult canPay first.
 * The enchantment and stack checks are hooks called by the mixins: forbidden and hasForbidden
 * always return false, and sanitize only rejects null.
 */
package dev.braritec.rpg.mobility;

import dev.braritec.rpg.combat.PearlActionCooldown;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.Enchantment;

/** Rocket boost cooldown and elytra durability accounting, plus disabled enchantment-check seams. */
public final class AerialMobilityRules {
    /**
     * Cooldown group id. RocketCooldownGroupMixin maps every firework rocket to it, so the
     * cooldown added in payForBoost blocks all rockets together.
     */
    public static final Identifier BOOST =
        Identifier.fromNamespaceAndPath("braritec_rpg", "rocket_boost");

    public static final int WEAR_PER_FLIGHT_DURATION = 2;

    private AerialMobilityRules() {}

    /** Shares the pearl action cooldown length. */
    public static int boostTicks() {
        return PearlActionCooldown.ticks();
    }

    /** Each flight-duration point costs two durability; a missing or zero duration counts as one. */
    public static int boostWear(ItemStack rocket) {
        Fireworks fireworks = rocket.get(DataComponents.FIREWORKS);
        // Clamping keeps the cost between 2 and 510. A negative duration also becomes 1 (cost 2),
        // a duration of 3 costs 6, and a duration above 255 is capped at 510.
        int duration = fireworks == null ? 1 : Math.clamp(fireworks.flightDuration(), 1, 255);
        return duration * WEAR_PER_FLIGHT_DURATION;
    }

    public static boolean hasWings(Player player) {
        return player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA);
    }

    /** Creative players always pass; others need enough durability to stay above one point after the wear. */
    public static boolean canPay(Player player, ItemStack rocket) {
        ItemStack wings = player.getItemBySlot(EquipmentSlot.CHEST);
        // && binds tighter than ||, so creative short-circuits everything. Example: max 432 with
        // damage 420 leaves 12 points, minus the one reserved point gives 11. A wear of 10 passes
        // and a wear of 12 fails. A non-damageable chest item never passes for a non-creative
        // player.
        return player.hasInfiniteMaterials()
            || wings.isDamageableItem() && wings.getMaxDamage() - wings.getDamageValue() - 1 >= boostWear(rocket);
    }

    /** Wears the elytra (except in creative) and starts the shared boost cooldown. */
    public static void payForBoost(Player player, ItemStack rocket) {
        ItemStack wings = player.getItemBySlot(EquipmentSlot.CHEST);
        sanitize(wings);
        if (!player.hasInfiniteMaterials()) {
            // The non-breaking damage call is why canPay reserves one point: the wear applied here
            // is meant never to break the elytra.
            wings.hurtWithoutBreaking(boostWear(rocket), player);
        }
        // The cooldown is added in creative too, so creative players are still rate-limited even
        // though they pay no durability.
        player.getCooldowns().addCooldown(BOOST, boostTicks());
    }

    /** Disabled seam: never rejects an enchantment. */
    @Deprecated(since = "1.0.0-rc.4")
    public static boolean forbidden(Enchantment enchantment) {
        return false;
    }

    @Deprecated(since = "1.0.0-rc.4")
    public static boolean hasForbidden(ItemStack stack) {
        // Always false, so ElytraAnvilMixin never clears the anvil output.
        return false;
    }

    /** Disabled seam: only checks the stack for null and leaves it unchanged. */
    @Deprecated(since = "1.0.0-rc.4")
    public static void sanitize(ItemStack stack) {
        Objects.requireNonNull(stack);
    }
}
