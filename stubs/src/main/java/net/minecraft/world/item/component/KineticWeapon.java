// Stand-in for Minecraft's net.minecraft.world.item.component.KineticWeapon: the charge behaviour of a spear.
package net.minecraft.world.item.component;

import java.util.Optional;

/**
 * Both sound fields accept any Optional here, unlike the game's record, which types them as sound
 * event holders.
 */
public record KineticWeapon(int contactCooldownTicks, int delayTicks, Optional<Condition> dismountConditions,
        Optional<Condition> knockbackConditions, Optional<Condition> damageConditions, float forwardMovement,
        float damageMultiplier, Optional<?> sound, Optional<?> hitSound) {
    public KineticWeapon(int contactCooldownTicks, int delayTicks, Condition dismount, Condition knockback, Condition damage,
            float forwardMovement, float damageMultiplier, Optional<?> sound, Optional<?> hitSound) {
        this(contactCooldownTicks, delayTicks, Optional.of(dismount), Optional.of(knockback), Optional.of(damage), forwardMovement, damageMultiplier, sound, hitSound);
    }

    public record Condition(int maxDurationTicks, float minSpeed, float minRelativeSpeed) {
        public static Condition ofAttackerSpeed(int maxDurationTicks, float minSpeed) {
            return new Condition(maxDurationTicks, minSpeed, 0.0F);
        }

        public static Condition ofRelativeSpeed(int maxDurationTicks, float minRelativeSpeed) {
            return new Condition(maxDurationTicks, 0.0F, minRelativeSpeed);
        }
    }
}
