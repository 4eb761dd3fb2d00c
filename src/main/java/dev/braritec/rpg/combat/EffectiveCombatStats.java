/*
 * Builds a multi-line translatable chat message that sums up a server player's current combat
 * numbers. It reads the held weapon's attack range, the shared dual-wield delay from DualWeapons
 * and several attributes, and formats them to two decimals. It then appends sections that apply
 * only to the held weapon: ranged, kinetic, dual-wield, flail and blocking notes.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.industry.weapons.MeleeFamily;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.BlocksAttacks;

/** Presentación de las estadísticas de combate efectivas del jugador. */
public final class EffectiveCombatStats {
    private EffectiveCombatStats() {}

    private static String number(double value) {
        // Locale.ROOT keeps a dot as the decimal separator on every server locale, so 1.2 becomes
        // "1.20".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static MutableComponent text(String key, Object... arguments) {
        // All keys share the mastery.braritec_rpg.combat. prefix, so callers pass only the
        // suffix.
        return Component.translatable("mastery.braritec_rpg.combat." + key, arguments);
    }

    public static Component document(ServerPlayer player) {
        ItemStack weapon = player.getWeaponItem();
        AttackRange range = player.getAttackRangeWith(weapon);
        double minimum = range.effectiveMinRange(player);
        // Flails report a minimum reach of at least 1.15, the same figure the flail_commitment
        // line shows below.
        if (MeleeFamily.of(weapon) == MeleeFamily.FLAIL) minimum = Math.max(minimum, 1.15);
        Float sharedDelay = DualWeapons.delay(player);
        // When a shared dual delay exists, speed is recovered from it so the shown value is the
        // slower hand's. A delay of 16.67 ticks reads as 1.20.
        double attackSpeed = sharedDelay == null ? player.getAttributeValue(Attributes.ATTACK_SPEED)
                : 20.0 / sharedDelay;

        MutableComponent document = Component.empty()
                .append(CombatStylePresentation.document(player)).append("\n\n")
                .append(text("observed")).append("\n")
                .append(text("context", text(CombatAttribution.pvpContext(player) ? "context_pvp" : "context_pve")))
                .append("\n")
                .append(text("attack", number(player.getAttributeValue(Attributes.ATTACK_DAMAGE)),
                        number(attackSpeed), number(minimum), number(range.effectiveMaxRange(player)))).append("\n")
                .append(text("defence", number(player.getAttributeValue(Attributes.ARMOR)),
                        number(player.getAttributeValue(Attributes.ARMOR_TOUGHNESS)), number(player.getHealth()),
                        number(player.getMaxHealth()), number(player.getAbsorptionAmount()))).append("\n")
                .append(text("mobility", number(player.getAttributeValue(Attributes.MOVEMENT_SPEED)),
                        number(player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)))).append("\n")
                .append(text("limits")).append("\n")
                .append(text("control", 2, 5, 8, 12, 6.0)).append("\n")
                .append(text("support", 2.0F, 2.0));

        // Each optional section starts with its own newline, so the message never ends on a blank
        // line.
        if (weapon.getItem() instanceof ProjectileWeaponItem) document.append("\n").append(text("ranged_limits"));
        if (weapon.has(DataComponents.KINETIC_WEAPON)) document.append("\n").append(text("kinetic_limits"));
        if (sharedDelay != null) document.append("\n").append(text("dual_limits"));
        if (MeleeFamily.of(weapon) == MeleeFamily.FLAIL) {
            // The flail figures are literals here and are not derived from the weapon.
            document.append("\n").append(text("flail_commitment", 0.3, 1.15)).append("\n")
                    .append(text("flail_pvp_impact", number(2.0)));
        }

        // The blocking source is the item in use, then the main hand, then the off hand. The first
        // one with a BLOCKS_ATTACKS component wins.
        BlocksAttacks blocking = player.isUsingItem()
                ? player.getUseItem().get(DataComponents.BLOCKS_ATTACKS) : null;
        if (blocking == null) blocking = player.getMainHandItem().get(DataComponents.BLOCKS_ATTACKS);
        if (blocking == null) blocking = player.getOffhandItem().get(DataComponents.BLOCKS_ATTACKS);
        if (blocking != null) {
            // The delay is shown in ticks and in seconds at 20 ticks per second, so 5 ticks reads
            // as 0.25.
            document.append("\n").append(text("block_start", blocking.blockDelayTicks(),
                    blocking.blockDelayTicks() / 20.0));
        }
        return document;
    }
}
