/*
 * Builds the combat status text for a player from their held items, attack charge, an energy
 * reading supplied from outside, and weapon-specific rules. style sorts the loadout into an id.
 * document uses that id both to pick translation keys (id.title, id.decision) and to decide which
 * sections follow, and it always ends with the limits line. Energy comes from a reader installed
 * through energy. Until one is installed, the reader returns null and the status shows energy as
 * unobserved.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.industry.spell.SpellRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.weapons.MeleeFamily;
import dev.braritec.rpg.resonance.ResonanceWeapon;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;

/** Builds the player-facing combat status document. */
public final class CombatStylePresentation {
    /**
     * Energy snapshot shown in the state line; exhausted adds a notice.
     */
    public record EnergyView(int current, boolean exhausted) {}
    private static Function<ServerPlayer, EnergyView> ENERGY = player -> null;
    /**
     * Replaces the shared energy reader for every later document; null is rejected.
     */
    public static void energy(Function<ServerPlayer, EnergyView> reader) {
        ENERGY = Objects.requireNonNull(reader);
    }
    private CombatStylePresentation() {}
    private static Component text(String path, Object... args) {
        return Component.translatable("rhythm.braritec_rpg.combat." + path, args);
    }
    /**
     * Checks run in priority order: a paired dual-weapon loadout wins over any melee family, and a
     * sword with a blocking offhand item counts only when nothing earlier matched. Each returned
     * id needs matching title and decision translation keys.
     */
    public static String style(ServerPlayer player) {
        var main = player.getMainHandItem(); MeleeFamily family = MeleeFamily.of(main);
        if (DualWeapons.paired(player)) return "dual_swords";
        if (family != null) return family.name().toLowerCase(Locale.ROOT);
        if (main.getItem() instanceof ResonanceWeapon) return "magic";
        if (main.getItem() instanceof ProjectileWeaponItem || main.is(Items.TRIDENT))
            return "ranged";
        if (main.is(ItemTags.SWORDS) && player.getOffhandItem().has(DataComponents.BLOCKS_ATTACKS))
            return "sword_shield";
        return "other";
    }
    public static Component document(ServerPlayer player) {
        // Dead, spectating or account-blocked players get only the unauthorized status, with no
        // combat detail.
        if (!player.isAlive() || player.isSpectator() || AccountRuntime.blocked(player))
            return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "context").document();
        var main = player.getMainHandItem(); String id = style(player);
        EnergyView energy = ENERGY.apply(player);
        // Attack charge is the strength scale at half a tick, shown as a rounded percentage: 0.734
        // becomes 73.
        MutableComponent out = Component.empty().append(text("equipped", text(id + ".title"),
                        main.isEmpty() ? text("empty_hand") : main.getHoverName(),
                        player.getOffhandItem().isEmpty() ? text("empty_hand")
                                : player.getOffhandItem().getHoverName()))
                .append("\n").append(text("state", Math.round(player.getAttackStrengthScale(.5F) * 100),
                        energy == null ? Component.translatable("rhythm.braritec_rpg.combat.unobserved")
                                : energy.current()));
        MeleeFamily family = MeleeFamily.of(main);
        // A two-handed melee weapon with anything in the offhand adds the two-handed notice and
        // the offhand next step.
        if (family != null && family.twoHanded && !player.getOffhandItem().isEmpty())
            out.append("\n").append(Component.translatable(
                    "melee.braritec_rpg.two_handed")).append("\n")
                    .append(ActionStatus.text("offhand.next"));
        if (energy != null && energy.exhausted())
            out.append("\n").append(ActionStatus.text("exhausted.next"));
        if (family == MeleeFamily.FLAIL)
            out.append("\n").append(text("flail.cost", 0.3D, 1.15D));
        if (main.getItem() instanceof ResonanceWeapon weapon) {
            SpellFormula formula = SpellFormula.read(main);
            // Preparation time is the draw in ticks divided by 20, so 30 ticks shows as 1.5
            // seconds.
            if (formula != null) out.append("\n").append(formula.name()).append("\n")
                    .append(text("magic.preparation", SpellRuntime.draw(main, player) / 20D));
            // Without a formula, the weapon's reference damage and base charge time are shown in
            // seconds, using the wand charge for wands and the staff charge for everything else.
            if (formula != null) SpellRuntime.tooltip(main, line -> out.append("\n").append(line));
            else out.append("\n").append(text("resonance.reference",
                    weapon.targetDamage(), (weapon.resonanceKind()
                            == ResonanceWeapon.Kind.WAND ? weapon.resonanceTier()
                            .wandChargeTicks() : weapon.resonanceTier()
                            .staffChargeTicks()) / 20D));
        }
        // Projectile weapons that carry a spell formula were described above, so their ammunition
        // section is skipped.
        if (main.getItem() instanceof ProjectileWeaponItem && SpellFormula.read(main) == null) {
            if (CrossbowItem.isCharged(main)) out.append("\n").append(text("ammo.loaded"));
            else {
                // count stays 0 when the player has no usable projectile.
                var ammo = player.getProjectile(main); int count = 0;
                if (!ammo.isEmpty()) {
                    // Slots 0 to 35 are the main inventory and hotbar. Slots that
                    // LivingTools.inventoryAccess refuses are left out of the total, and the
                    // offhand is added separately.
                    for (int i = 0; i < 36; i++) {
                        var stack = player.getInventory().getItem(i);
                        if (LivingTools.inventoryAccess(player, i)
                                && ItemStack.isSameItemSameComponents(stack, ammo))
                            count += stack.getCount();
                    }
                    if (ItemStack.isSameItemSameComponents(player.getOffhandItem(), ammo))
                        count += player.getOffhandItem().getCount();
                }
                out.append("\n").append(text("ammo.current", ammo.isEmpty()
                        ? text("ammo.empty") : ammo.getHoverName(), count));
                // Creative players get an extra note.
                if (player.isCreative()) out.append("\n").append(text("ammo.creative"));
            }
            // This check sits outside the charged branch, so it also applies to loaded crossbows.
            if (player.getCooldowns().isOnCooldown(main))
                out.append("\n").append(text("recovery.wait"));
        }
        // Parry costs come from CombatStyleRules; the riposte duration of 30 ticks shows as 1.5
        // seconds.
        if (id.equals("sword_shield")) out.append("\n").append(text("parry.cost",
                CombatStyleRules.PERFECT_PARRY_ENERGY,
                CombatStyleRules.STANDARD_PARRY_ENERGY,
                CombatStyleRules.RIPOSTE_DURATION_TICKS / 20D));
        out.append("\n").append(text(id + ".decision"));
        if (main.getItem() instanceof ResonanceWeapon)
            out.append("\n").append(text("magic.scope"));
        // The limits line is always last.
        return out.append("\n").append(text("limits"));
    }
}
